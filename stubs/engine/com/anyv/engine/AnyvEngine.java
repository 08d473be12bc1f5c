/*
 * Stand-in for the vendor's conferencing engine SDK (package com.anyv.engine) and the MCU server it
 * talks to, which no registry serves. It acts locally, with no network: an MCU login succeeds once
 * a usable server address is set, and is answered with front_login; a room login checks the room
 * (a full room, where curUserCount >= maxUserCount, is refused with ERR_ROOM_OVERFLOW); once the
 * classroom sets up its devices, the mix user (the room's front user, sending audio and video) and
 * the local user enter with their devices; starting a broadcast turns the local device on and
 * reports its state; the camera preview and a received video are plain placeholder views. Every
 * event goes out as an anyv.broadcast.action.* broadcast on the application context.
 */
package com.anyv.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class AnyvEngine {
    private static final int LOCAL_USER_ID = 100001;
    private static final int MIC_ID = 0;
    private static final int CAMERA_ID = 0;
    private static final int CAMERA_CLOSED = -1;
    private static final int FRONT_PREVIEW_COLOR = 0xff3366cc;
    private static final int BACK_PREVIEW_COLOR = 0xff33aa66;
    private static final int REMOTE_VIDEO_COLOR = 0xff555555;

    private final Context mContext;
    private String mServerIp;
    private String mUserName;
    private RoomUserInfo mLocalUser;
    private RoomUserInfo mMixUser;
    private boolean mDevicesReady;
    private boolean mConnected = true;
    private int mCameraId = CAMERA_CLOSED;
    private View mPreviewView;
    private final Set<String> mReceiving = new HashSet<String>();

    public AnyvEngine(Context context) {
        mContext = context.getApplicationContext();
    }

    public void release() {
        logout();
    }

    /** An address with a port out of range is refused and leaves no address set. */
    public int setServerAddr(String ip, int port) {
        mServerIp = port > 0 && port <= 65535 ? ip : null;
        return mServerIp == null ? -1 : 0;
    }

    /** Returns 0 when the login is taken; the MCU's answer comes as a front_login broadcast. */
    public int login(String userName, String pwd) {
        if (mServerIp == null) {
            return -1;
        }
        logout();
        mUserName = userName;
        send(new Intent(CommonDefine.ACTION_FRONT_LOGIN).putExtra(CommonDefine.EXTRA_RESULT, 0));
        return 0;
    }

    public void logout() {
        logoutRoom();
        mUserName = null;
    }

    /** The local user's id in this MCU session; 0 while logged out. */
    public int getLocalUserId() {
        return mUserName == null ? 0 : LOCAL_USER_ID;
    }

    /**
     * Answers with a room_login broadcast and returns the same result: 0, or the error code that
     * refused the room.
     */
    public int loginRoom(RoomInfo room) {
        int result = 0;
        if (mUserName == null) {
            result = CommonDefine.ERR_FAIL_CONNECT;
        } else if (room.getCurUserCount() >= room.getMaxUserCount()) {
            result = CommonDefine.ERR_ROOM_OVERFLOW;
        } else {
            logoutRoom();
            mConnected = true;
            mLocalUser = new RoomUserInfo(LOCAL_USER_ID, mUserName, CommonDefine.TERMINAL_MOBILE);
            mMixUser = new RoomUserInfo(room.getFrontUserId(), room.getRoomName(),
                    CommonDefine.TERMINAL_PC);
            mMixUser.getMediaInfoList().add(newDevice(CommonDefine.MEDIA_TYPE_AUDIO, MIC_ID,
                    CommonDefine.MEDIA_STATE_ON));
            mMixUser.getMediaInfoList().add(newDevice(CommonDefine.MEDIA_TYPE_VIDEO, CAMERA_ID,
                    CommonDefine.MEDIA_STATE_ON));
        }
        send(new Intent(CommonDefine.ACTION_ROOM_LOGIN).putExtra(CommonDefine.EXTRA_RESULT, result));
        return result;
    }

    public void logoutRoom() {
        releaseDevices();
        mLocalUser = null;
        mMixUser = null;
    }

    /**
     * Sets up the mixer and the local microphone, then reports the room's users (the mix user
     * first) with their devices.
     */
    public int initDevices() {
        if (mLocalUser == null) {
            return -1;
        }
        mDevicesReady = true;
        mLocalUser.getMediaInfoList().add(newDevice(CommonDefine.MEDIA_TYPE_AUDIO, MIC_ID,
                CommonDefine.MEDIA_STATE_OFF));
        sendUserEnter(mMixUser);
        sendUserEnter(mLocalUser);
        return 0;
    }

    /** Drops the local devices, the preview and the received videos, without reports. */
    public void releaseDevices() {
        mDevicesReady = false;
        mCameraId = CAMERA_CLOSED;
        mPreviewView = null;
        mReceiving.clear();
        if (mLocalUser != null) {
            mLocalUser.getMediaInfoList().clear();
        }
    }

    /**
     * Opens the camera (the capture size, rates and codec have no use in a placeholder); the local
     * user gains a video device.
     */
    public int openCamera(int cameraId, int width, int height, int frameRate, int bitRate,
            int codec) {
        if (!mDevicesReady) {
            return -1;
        }
        mCameraId = cameraId;
        MediaInfo camera = newDevice(CommonDefine.MEDIA_TYPE_VIDEO, CAMERA_ID,
                CommonDefine.MEDIA_STATE_OFF);
        mLocalUser.getMediaInfoList().add(camera);
        sendAVInfo(camera);
        updatePreview();
        return 0;
    }

    /** Stops a running video broadcast and removes the camera from the local user's devices. */
    public void closeCamera() {
        if (mCameraId == CAMERA_CLOSED) {
            return;
        }
        MediaInfo camera = findDevice(mLocalUser, CommonDefine.MEDIA_TYPE_VIDEO, CAMERA_ID);
        setState(camera, CommonDefine.MEDIA_STATE_OFF);
        mLocalUser.getMediaInfoList().remove(camera);
        camera.setOperation(CommonDefine.MEDIA_OP_REMOVE);
        sendAVInfo(camera);
        mCameraId = CAMERA_CLOSED;
        updatePreview();
    }

    public int switchCamera(int cameraId) {
        if (mCameraId == CAMERA_CLOSED) {
            return -1;
        }
        mCameraId = cameraId;
        updatePreview();
        return 0;
    }

    /** The preview placeholder: black while the camera is closed, one colour per camera. */
    public View startPreview(Context context) {
        mPreviewView = new View(context);
        updatePreview();
        return mPreviewView;
    }

    public void stopPreview() {
        mPreviewView = null;
    }

    /** Only the local user's own devices can be started, and not while the connection is lost. */
    public int startBroadcast(int userId, int mediaType, int mediaId) {
        MediaInfo device = findLocalDevice(userId, mediaType, mediaId);
        if (device == null || !mConnected) {
            return -1;
        }
        setState(device, CommonDefine.MEDIA_STATE_ON);
        return 0;
    }

    public int stopBroadcast(int userId, int mediaType, int mediaId) {
        MediaInfo device = findLocalDevice(userId, mediaType, mediaId);
        if (device == null) {
            return -1;
        }
        setState(device, CommonDefine.MEDIA_STATE_OFF);
        return 0;
    }

    /**
     * The placeholder view of a remote video, or null when that user is not sending that video
     * (or the connection is lost).
     */
    public View startRecvVideo(Context context, int userId, int mediaId) {
        if (!mConnected || mMixUser == null || mMixUser.getUserId() != userId) {
            return null;
        }
        MediaInfo video = findDevice(mMixUser, CommonDefine.MEDIA_TYPE_VIDEO, mediaId);
        if (video == null || video.getMediaState() != CommonDefine.MEDIA_STATE_ON) {
            return null;
        }
        mReceiving.add(userId + ":" + mediaId);
        View view = new View(context);
        view.setBackgroundColor(REMOTE_VIDEO_COLOR);
        return view;
    }

    public int stopRecvVideo(int userId, int mediaId) {
        return mReceiving.remove(userId + ":" + mediaId) ? 0 : -1;
    }

    /** The connection to the MCU is lost: the local broadcasts stop and nothing is received. */
    public void onDisconnect() {
        mConnected = false;
        mReceiving.clear();
        if (mLocalUser != null) {
            for (MediaInfo device : mLocalUser.getMediaInfoList()) {
                setState(device, CommonDefine.MEDIA_STATE_OFF);
            }
        }
    }

    public void onReconnected() {
        mConnected = true;
    }

    private void updatePreview() {
        if (mPreviewView != null) {
            mPreviewView.setBackgroundColor(mCameraId == CAMERA_CLOSED ? Color.BLACK
                    : mCameraId == CommonDefine.CAP_DEV_FRONT ? FRONT_PREVIEW_COLOR : BACK_PREVIEW_COLOR);
        }
    }

    private MediaInfo newDevice(int mediaType, int mediaId, int state) {
        MediaInfo info = new MediaInfo(mediaType, mediaId);
        info.setMediaState(state);
        return info;
    }

    private MediaInfo findLocalDevice(int userId, int mediaType, int mediaId) {
        if (mLocalUser == null || userId != LOCAL_USER_ID) {
            return null;
        }
        return findDevice(mLocalUser, mediaType, mediaId);
    }

    private MediaInfo findDevice(RoomUserInfo user, int mediaType, int mediaId) {
        for (MediaInfo info : user.getMediaInfoList()) {
            if (info.getMediaType() == mediaType && info.getMediaID() == mediaId) {
                return info;
            }
        }
        return null;
    }

    /** Changes a local device's state and reports it when it changed. */
    private void setState(MediaInfo device, int state) {
        if (device.getMediaState() == state) {
            return;
        }
        device.setMediaState(state);
        String action = device.getMediaType() == CommonDefine.MEDIA_TYPE_AUDIO
                ? CommonDefine.ACTION_AUDIO_STATE : CommonDefine.ACTION_VIDEO_STATE;
        send(new Intent(action).putExtra(CommonDefine.EXTRA_USER_ID, LOCAL_USER_ID)
                .putExtra(CommonDefine.EXTRA_MEDIA_ID, device.getMediaID())
                .putExtra(CommonDefine.EXTRA_STATE, state));
    }

    private void sendUserEnter(RoomUserInfo user) {
        send(new Intent(CommonDefine.ACTION_USER_ENTER)
                .putExtra(CommonDefine.EXTRA_USER_INFO, new RoomUserInfo(user)));
    }

    private void sendAVInfo(MediaInfo device) {
        send(new Intent(CommonDefine.ACTION_AV_INFO)
                .putExtra(CommonDefine.EXTRA_USER_ID, LOCAL_USER_ID)
                .putExtra(CommonDefine.EXTRA_MEDIA_INFO, new MediaInfo(device)));
    }

    private void send(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
