package com.edu.school.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.anyv.engine.AnyvEngine;
import com.anyv.engine.CommonDefine;
import com.anyv.engine.MediaInfo;
import com.anyv.engine.RoomInfo;
import com.anyv.engine.RoomUserInfo;

import java.util.ArrayList;

/**
 * The app's wrapper over the conferencing engine: MCU login, the room, its users and their
 * devices, the local camera and the remote video. The engine reports through broadcasts that
 * InteractiveClassroomActivity hands back to the on... methods here, which keep the user list and
 * tell the EventListener.
 */
public class EngineAgent {
    private static final String TAG = "EngineAgent";
    private static final int AV_MODE_VIDEO = 3;
    private static final int MEDIA_ID = 0;
    private static final int NO_MEDIA = -1;

    private static EngineAgent mInstance;

    /**
     * True in a new process until MainActivity clears it. A classroom re-created by the system
     * finds no engine state behind it and closes at once.
     */
    public boolean mRecreateBySystem = true;

    private AnyvEngine mEngine;
    private boolean mInRoom;
    private int mMixUserId;
    private int mUserRight;
    private int mAVMode = AV_MODE_VIDEO;
    private boolean mConfInitCompleted;
    private boolean mForeground = true;
    private boolean mConnected = true;
    private final ArrayList<RoomUser> mRoomUserList = new ArrayList<RoomUser>();
    private EventListener mEventListener;

    private int mCameraId;
    private int mCaptureWidth;
    private int mCaptureHeight;
    private int mFrameRate;
    private int mBitRate;
    private int mCodecId;
    private boolean mPreviewOn;
    private ViewGroup mCaptureLayout;
    private View mPreviewView;

    private ViewGroup mRmtVideoLayout;
    private View mRecvView;
    private int mRecvUserId;
    private int mRecvMediaId = NO_MEDIA;

    public interface EventListener {
        void updateUserState();

        void onVideoState(int state);

        void onAudioState(int state);

        void onUserKicked();
    }

    public static EngineAgent getInstance() {
        if (mInstance == null) {
            mInstance = new EngineAgent();
        }
        return mInstance;
    }

    private EngineAgent() {
    }

    /**
     * Returns 0 when the engine runs. It reports on the application context of the one given.
     */
    public int startEngine(Context context) {
        if (mEngine == null) {
            mEngine = new AnyvEngine(context);
        }
        return 0;
    }

    public void releaseEngine() {
        if (mEngine != null) {
            mEngine.release();
            mEngine = null;
        }
        mInRoom = false;
        mRoomUserList.clear();
    }

    public int setServerAddr(String ip, int port) {
        return mEngine == null ? -1 : mEngine.setServerAddr(ip, port);
    }

    /** Returns 0 when the engine took the MCU login; it answers with a front_login broadcast. */
    public int login(String userName, String pwd) {
        return mEngine == null ? -1 : mEngine.login(userName, pwd);
    }

    public void logout() {
        if (mEngine != null) {
            mEngine.logout();
        }
        mInRoom = false;
        mRoomUserList.clear();
    }

    /**
     * Keeps the room (its front user is the mix user) and asks the engine in; the engine answers
     * with room_login. A room still held, even the same one, is left first, so every call gets
     * its own answer.
     */
    public int loginRoom(RoomInfo room) {
        if (mEngine == null) {
            return -1;
        }
        if (mInRoom) {
            logoutRoom();
        }
        mMixUserId = room.getFrontUserId();
        mUserRight = room.getUserRight();
        mRoomUserList.clear();
        mAVMode = AV_MODE_VIDEO;
        mConfInitCompleted = false;
        mConnected = true;
        int ret = mEngine.loginRoom(room);
        mInRoom = ret == 0;
        AnyvLog.i(TAG, "loginRoom " + room.getRoomID() + " ret=" + ret);
        return ret;
    }

    public void logoutRoom() {
        if (mEngine != null) {
            mEngine.logoutRoom();
        }
        mInRoom = false;
        mRoomUserList.clear();
    }

    /** Frees what the classroom set up: preview, received video, devices and the listener. */
    public void releaseRoomRes() {
        removePreviewView();
        removeRecvView();
        mPreviewOn = false;
        mConfInitCompleted = false;
        if (mEngine != null) {
            mEngine.releaseDevices();
        }
        mCaptureLayout = null;
        mRmtVideoLayout = null;
        mEventListener = null;
    }

    public ArrayList<RoomUser> getRoomUserList() {
        return mRoomUserList;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /** The mix user is kept first in the list, the others in the order they entered. */
    public void onUserEnter(Intent intent) {
        RoomUserInfo info = (RoomUserInfo) intent.getSerializableExtra(CommonDefine.EXTRA_USER_INFO);
        if (info == null) {
            return;
        }
        RoomUser user = new RoomUser();
        user.setUserInfo(info);
        int index = indexOfUser(info.getUserId());
        if (index >= 0) {
            mRoomUserList.set(index, user);
        } else if (info.getUserId() == mMixUserId) {
            mRoomUserList.add(0, user);
        } else {
            mRoomUserList.add(user);
        }
        userStateChanged();
    }

    /** The local user leaving is the local user put out of the room. */
    public void onUserLeave(Intent intent) {
        int userId = intent.getIntExtra(CommonDefine.EXTRA_USER_ID, -1);
        if (userId == getLocalUserId()) {
            if (mEventListener != null) {
                mEventListener.onUserKicked();
            }
            return;
        }
        int index = indexOfUser(userId);
        if (index >= 0) {
            mRoomUserList.remove(index);
            if (userId == mRecvUserId) {
                removeRecvView();
            }
            userStateChanged();
        }
    }

    /** A device added to or removed from a user. */
    public void onAVInfoChanged(Intent intent) {
        RoomUser user = findUser(intent.getIntExtra(CommonDefine.EXTRA_USER_ID, -1));
        MediaInfo info = (MediaInfo) intent.getSerializableExtra(CommonDefine.EXTRA_MEDIA_INFO);
        if (user == null || info == null) {
            return;
        }
        user.updateDeviceInfo(info);
        if (user.getUserId() == mRecvUserId && info.getMediaID() == mRecvMediaId
                && info.getMediaType() == CommonDefine.MEDIA_TYPE_VIDEO
                && info.getOperation() == CommonDefine.MEDIA_OP_REMOVE) {
            removeRecvView();
        }
        userStateChanged();
    }

    public void onAudioStateChanged(Intent intent) {
        int state = onDeviceStateChanged(intent, CommonDefine.MEDIA_TYPE_AUDIO);
        if (state >= 0 && mEventListener != null) {
            mEventListener.onAudioState(state);
        }
        userStateChanged();
    }

    public void onVideoStateChanged(Intent intent) {
        int state = onDeviceStateChanged(intent, CommonDefine.MEDIA_TYPE_VIDEO);
        if (state >= 0 && mEventListener != null) {
            mEventListener.onVideoState(state);
        }
        userStateChanged();
    }

    public int getLocalUserId() {
        return mEngine == null ? 0 : mEngine.getLocalUserId();
    }

    public int getMixUserId() {
        return mMixUserId;
    }

    public int getUserRight() {
        return mUserRight;
    }

    /**
     * The device as the user list holds it. Before the user entered it is a bare address of that
     * device (type and id), enough to receive it once it is sent.
     */
    public MediaInfo getDeviceInfo(int userId, int mediaId, int mediaType) {
        RoomUser user = findUser(userId);
        MediaInfo info = user == null ? null : user.getDeviceInfo(mediaType, mediaId);
        return info != null ? info : new MediaInfo(mediaType, mediaId);
    }

    /** The state of the user's first device of the type; 0 when there is none. */
    public int getUserDeviceState(int userId, int mediaType) {
        RoomUser user = findUser(userId);
        if (user == null) {
            return 0;
        }
        int mediaId = user.getDefaultMediaId(mediaType);
        return mediaId < 0 ? 0 : user.getDeviceInfo(mediaType, mediaId).getMediaState();
    }

    /** Devices of the type that the other users are sending. */
    public int numbersOfBroadcastMedia(int mediaType) {
        int localUserId = getLocalUserId();
        int num = 0;
        for (RoomUser user : mRoomUserList) {
            if (user.getUserId() != localUserId) {
                num += user.numbersOfBroadcastMedia(mediaType);
            }
        }
        return num;
    }

    public int startBroadcastAudio(int userId, int mediaId) {
        return mEngine == null ? -1
                : mEngine.startBroadcast(userId, CommonDefine.MEDIA_TYPE_AUDIO, mediaId);
    }

    public int stopBroadcastAudio(int userId, int mediaId) {
        return mEngine == null ? -1
                : mEngine.stopBroadcast(userId, CommonDefine.MEDIA_TYPE_AUDIO, mediaId);
    }

    public int startBroadcastVideo(int userId, int mediaId) {
        return mEngine == null ? -1
                : mEngine.startBroadcast(userId, CommonDefine.MEDIA_TYPE_VIDEO, mediaId);
    }

    /** Shows the user's video in the remote video layout, in place of one shown before. */
    public int startRecvVideo(int userId, MediaInfo info) {
        if (mEngine == null || mRmtVideoLayout == null) {
            return -1;
        }
        if (mRecvView != null && userId == mRecvUserId && info.getMediaID() == mRecvMediaId) {
            return 0;
        }
        View view = mEngine.startRecvVideo(mRmtVideoLayout.getContext(), userId, info.getMediaID());
        if (view == null) {
            return -1;
        }
        removeRecvView();
        mRecvView = view;
        mRecvUserId = userId;
        mRecvMediaId = info.getMediaID();
        mRmtVideoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setRecvState(userId, mRecvMediaId, CommonDefine.MEDIA_STATE_ON);
        return 0;
    }

    public void stopRecvVideo(int userId, MediaInfo info) {
        if (userId == mRecvUserId && info.getMediaID() == mRecvMediaId) {
            removeRecvView();
        }
    }

    public void setRmtVideoLayout(ViewGroup layout) {
        mRmtVideoLayout = layout;
    }

    public void setCaptureLayout(ViewGroup layout) {
        mCaptureLayout = layout;
    }

    /** Camera on shows the preview in the capture layout and sends the local video; off stops both. */
    public void showPreview(boolean show) {
        mPreviewOn = show;
        if (mEngine == null) {
            return;
        }
        int localUserId = getLocalUserId();
        if (show) {
            if (mPreviewView == null && mCaptureLayout != null) {
                mPreviewView = mEngine.startPreview(mCaptureLayout.getContext());
                mCaptureLayout.addView(mPreviewView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            mEngine.startBroadcast(localUserId, CommonDefine.MEDIA_TYPE_VIDEO, MEDIA_ID);
        } else {
            removePreviewView();
            mEngine.stopBroadcast(localUserId, CommonDefine.MEDIA_TYPE_VIDEO, MEDIA_ID);
        }
    }

    public void initCaptureConfig() {
        mCameraId = PreferenceUtil.getCameraId();
        mCaptureWidth = PreferenceUtil.getLocalVideoWidth();
        mCaptureHeight = PreferenceUtil.getLocalVideoHeight();
        mFrameRate = PreferenceUtil.getLocalVideoFrameRate();
        mBitRate = PreferenceUtil.getLocalVideoBitRate();
        mCodecId = PreferenceUtil.getLocalVideoCodecId();
    }

    /** The engine then reports the room's users, the mix user first, with their devices. */
    public int initMixerAndSelfDevice() {
        return mEngine == null ? -1 : mEngine.initDevices();
    }

    /** A preview left on when the camera closed sends the local video again. */
    public int openCamera() {
        if (mEngine == null) {
            return -1;
        }
        int ret = mEngine.openCamera(mCameraId, mCaptureWidth, mCaptureHeight, mFrameRate,
                mBitRate, mCodecId);
        if (ret == 0 && mPreviewOn) {
            startBroadcastVideo(getLocalUserId(), MEDIA_ID);
        }
        return ret;
    }

    public void closeCamera() {
        if (mEngine != null) {
            mEngine.closeCamera();
        }
    }

    /** Turns to the other camera and saves it as the one to open next time. */
    public void switchCamera() {
        int cameraId = mCameraId == CommonDefine.CAP_DEV_FRONT
                ? CommonDefine.CAP_DEV_BACK : CommonDefine.CAP_DEV_FRONT;
        if (mEngine != null && mEngine.switchCamera(cameraId) == 0) {
            mCameraId = cameraId;
            PreferenceUtil.saveCameraId(cameraId);
        }
    }

    /** 3 video mode, 4 audio mode. */
    public void setAVMode(int mode) {
        mAVMode = mode;
    }

    public int getAVMode() {
        return mAVMode;
    }

    /** The classroom is ready: the mix user's video shows from now on. */
    public void confInitComplete() {
        mConfInitCompleted = true;
        updateMixVideo();
    }

    public void didEnterForeground() {
        mForeground = true;
        updateMixVideo();
    }

    /** Nothing is received in the background. */
    public void didEnterBackground() {
        mForeground = false;
        updateMixVideo();
    }

    /** The local broadcasts are dropped with the connection, and nothing is received. */
    public void onDisconnect() {
        mConnected = false;
        removeRecvView();
        RoomUser local = findUser(getLocalUserId());
        if (local != null) {
            for (MediaInfo info : local.getDeviceList()) {
                info.setMediaState(CommonDefine.MEDIA_STATE_OFF);
            }
        }
        if (mEngine != null) {
            mEngine.onDisconnect();
        }
    }

    public void onReconnected() {
        mConnected = true;
        if (mEngine != null) {
            mEngine.onReconnected();
        }
        updateMixVideo();
    }

    /** @return the new state when the local user's device changed, else -1 */
    private int onDeviceStateChanged(Intent intent, int mediaType) {
        int userId = intent.getIntExtra(CommonDefine.EXTRA_USER_ID, -1);
        int mediaId = intent.getIntExtra(CommonDefine.EXTRA_MEDIA_ID, MEDIA_ID);
        int state = intent.getIntExtra(CommonDefine.EXTRA_STATE, CommonDefine.MEDIA_STATE_OFF);
        RoomUser user = findUser(userId);
        MediaInfo info = user == null ? null : user.getDeviceInfo(mediaType, mediaId);
        if (info != null) {
            info.setMediaState(state);
        }
        if (mediaType == CommonDefine.MEDIA_TYPE_VIDEO && state != CommonDefine.MEDIA_STATE_ON
                && userId == mRecvUserId && mediaId == mRecvMediaId) {
            removeRecvView();
        }
        return userId == getLocalUserId() ? state : -1;
    }

    private void userStateChanged() {
        updateMixVideo();
        if (mEventListener != null) {
            mEventListener.updateUserState();
        }
    }

    /**
     * In video mode, in the foreground and connected, the mix user's video shows once the
     * classroom is ready and while the mix user sends it.
     */
    private void updateMixVideo() {
        RoomUser mix = findUser(mMixUserId);
        int mediaId = mix == null ? NO_MEDIA : mix.getDoneMediaId(CommonDefine.MEDIA_TYPE_VIDEO);
        boolean show = mInRoom && mConfInitCompleted && mForeground && mConnected
                && mAVMode == AV_MODE_VIDEO && mediaId != NO_MEDIA;
        if (show) {
            startRecvVideo(mMixUserId, mix.getDeviceInfo(CommonDefine.MEDIA_TYPE_VIDEO, mediaId));
        } else if (mRecvView != null && mRecvUserId == mMixUserId) {
            removeRecvView();
        }
    }

    private void removeRecvView() {
        if (mRecvView != null) {
            if (mEngine != null) {
                mEngine.stopRecvVideo(mRecvUserId, mRecvMediaId);
            }
            if (mRmtVideoLayout != null) {
                mRmtVideoLayout.removeView(mRecvView);
            }
            setRecvState(mRecvUserId, mRecvMediaId, CommonDefine.MEDIA_STATE_OFF);
            mRecvView = null;
            mRecvMediaId = NO_MEDIA;
        }
    }

    private void removePreviewView() {
        if (mPreviewView != null) {
            if (mEngine != null) {
                mEngine.stopPreview();
            }
            if (mCaptureLayout != null) {
                mCaptureLayout.removeView(mPreviewView);
            }
            mPreviewView = null;
        }
    }

    private void setRecvState(int userId, int mediaId, int state) {
        RoomUser user = findUser(userId);
        MediaInfo info = user == null ? null : user.getDeviceInfo(CommonDefine.MEDIA_TYPE_VIDEO, mediaId);
        if (info != null) {
            info.setRecvState(state);
        }
    }

    private int indexOfUser(int userId) {
        for (int i = 0; i < mRoomUserList.size(); i++) {
            if (mRoomUserList.get(i).getUserId() == userId) {
                return i;
            }
        }
        return -1;
    }

    private RoomUser findUser(int userId) {
        int index = indexOfUser(userId);
        return index < 0 ? null : mRoomUserList.get(index);
    }
}
