/*
 * Runs the classroom screen: it joins local camera and audio capture, remote video and the user
 * list to the EngineAgent singleton, and keeps audio routing in step with wired and Bluetooth
 * headsets. Engine events reach it two ways: broadcast intents caught by the registered receiver,
 * and EngineAgent.EventListener callbacks set in initUserData. Both feed shared fields such as
 * mVideoState, mAudioState and mReconnecting. Touches go through a GestureDetector: a short tap
 * toggles the toolbar, and a vertical drag changes volume through a floating overlay. Leaving by
 * confirm dialog, kick dialog or failed reconnect ends in closeActivity, which runs release at
 * most once before finish.
 */
package com.edu.school;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.anyv.engine.AnyvAudioEngine;
import com.anyv.engine.MediaInfo;
import com.edu.school.utils.AnyvLog;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.EngineAgent;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.utils.RoomUser;
import com.edu.school.utils.SubtitleParam;
import com.edu.school.utils.VolumeControl;
import com.edu.school.view.AnyvDialogConfirm;
import com.edu.school.view.AnyvProgressDialog;
import com.edu.school.view.GestureControlView;
import com.edu.school.view.InteractiveClassroomView;
import com.edu.school.view.InteractiveClsroomUserView;

import java.util.ArrayList;

public class InteractiveClassroomActivity extends Activity {
    private static final String TAG = "InteractiveClassroomActivity";
    /**
     * Handler message ids and delays in milliseconds: the toolbar and tap toggling are enabled 1.5
     * s after creation, and the toolbar hides itself 10 s after it is shown or the screen resumes.
     */
    private static final int CONF_INIT_MSG = 2;
    private static final int CONF_INIT_DELAY = 1500;
    private static final int HIDE_BOTTOM_MSG = 3;
    private static final int HIDE_BOTTOM_DELAY = 10 * 1000;

    private static final int PREVIEW_WIDTH = 200;
    private static final int PREVIEW_HEIGHT = 150;
    private static final int MARGIN = 16;
    private static final int PREVIEW_WIDTH_MINI = 8;
    private static final int PREVIEW_HEIGHT_MINI = 6;

    /**
     * Static pixel sizes filled from the base constants through DataUtil.dip2px in initView; they
     * are shared by all instances and stay 0 until initView has run once.
     */
    private static int PREVIEW_WIDTH_MINI_PX;
    private static int PREVIEW_HEIGHT_MINI_PX;
    private static int PREVIEW_WIDTH_PX;
    private static int PREVIEW_HEIGHT_PX;
    private static int MARGIN_PX;

    /**
     * Guards release so it runs at most once, whether reached from closeActivity or onDestroy.
     */
    private boolean mHasReleased;
    /**
     * False until the CONF_INIT_MSG timer fires; until then taps do not toggle the toolbar.
     */
    private boolean mConfInitCompleted;
    /**
     * Whether the local preview is in its large state; changeLocalVideoSize flips it before acting
     * on it.
     */
    private boolean mPreviewShow = false;
    private VolumeControl mVolumeControl;
    /**
     * Set to 10 by onDown and to 9 by onScroll; the delayed message 10 reads it to tell a tap from
     * a drag.
     */
    protected int mTouchAction;
    protected int mControl;// 控制音量
    private static final int CONTROL_VOLUME = 1;
    private GestureControlView mControlView;
    private GestureDetector mDetector;
    private EngineAgent mEngineAgent;
    /**
     * Handler created on the main thread, so every delayed UI step below runs on the UI thread.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONF_INIT_MSG:
                    confInitComplete();
                    break;
                case HIDE_BOTTOM_MSG:
                    hideBottom();
                    break;
                case 10:
                    // a touch that was not followed by a scroll counts as a click
                    if (mTouchAction == 10) {
                        onClick();
                    }
                    break;

            }
        }

    };

    /**
     * Runs once, 1.5 s after onCreate; from then on taps may toggle the toolbar.
     */
    protected void confInitComplete() {
        mEngineAgent.confInitComplete();
        mConfInitCompleted = true;
        mContentView.setVisibilityOfToolbar(View.VISIBLE);
    }

    private BroadcastReceiver mBCReceiver;
    private InteractiveClassroomView mContentView;
    private AnyvDialogConfirm mConfirmDialog;
    private MediaInfo mVideoInfo;
    private int mUserId;
    protected int mVideoState;
    protected int mAudioState;
    private int mUserRight;

    /**
     * True between a reconnect-in-progress state and its success or failure; doReconnectCancel
     * reads it to decide whether a dialog cancel counts as failure.
     */
    private boolean mReconnecting;
    private AnyvProgressDialog mReconnectDialog;

    /**
     * Snapshots of mAudioState and mVideoState taken when the conference reports state 3, replayed
     * after state 4.
     */
    private int mAudioStaWhenReconnecting;

    private int mVideoStaWhenReconnecting;

    protected boolean mHasKicked;
    private AnyvDialogConfirm mKickDialog;

    private InteractiveClsroomUserView mUserList;
    private ArrayList<RoomUser> mRoomUserList = new ArrayList<RoomUser>();
    /**
     * Time of the last camera-switch request, used to reject switches less than one second apart.
     */
    private long mOperaTime;
    /**
     * Desired loudspeaker routing; set false in initMedia when a Bluetooth headset is already on,
     * then applied in every onResume.
     */
    private boolean mSpeakerState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the engine flags a system re-creation, nothing is set up and mHasReleased is set
        // first, so onDestroy skips release, which would otherwise use the uninitialised
        // mEngineAgent.
        if (EngineAgent.getInstance().mRecreateBySystem) {
            mHasReleased = true;
            finish();
        } else {
            setContentView(R.layout.interactive_classroom_activity);
            initView();
            initBCReceiver();
            initMedia();
            initUserData();
            startGestureListener();
            // Toolbar and tap toggling stay disabled until this message fires.
            mHandler.sendEmptyMessageDelayed(CONF_INIT_MSG, CONF_INIT_DELAY);

            // On the one device matched by SDK level 13 and the Build.DEVICE check, mPreviewShow
            // is set true so changeLocalVideoSize flips it back to false and shrinks the preview
            // frame to its mini size, while showPreview(true) keeps the preview running.
            if (Build.VERSION.SDK_INT == 13) {
                if (Build.DEVICE.equals("hws7300u")) {
                    mPreviewShow = true;
                    changeLocalVideoSize();
                    mEngineAgent.showPreview(true);
                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        showConfirmDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mEngineAgent.openCamera();

        mEngineAgent.didEnterForeground();
        // Each resume queues another hide message without removing an earlier one, so the toolbar
        // may hide sooner than 10 s after a toggle.
        mHandler.sendEmptyMessageDelayed(HIDE_BOTTOM_MSG, HIDE_BOTTOM_DELAY);
        // Reapplies the saved routing, because other apps may have changed the audio mode while
        // this one was in the background.
        setPlayoutSpeaker(mSpeakerState);
    }

    @Override
    protected void onPause() {

        super.onPause();
        mEngineAgent.closeCamera();

        mEngineAgent.didEnterBackground();
    }

    @Override
    protected void onDestroy() {
        if (!mHasReleased) {
            release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes down and scroll events; an up it does not consume falls through to
        // close the volume overlay and end volume mode.
        if (mDetector != null && mDetector.onTouchEvent(event)) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mControl = 0;
            if (mControlView != null) {
                mControlView.dismiss();
                mControlView = null;
            }
        }
        return super.onTouchEvent(event);
    }

    protected void hideBottom() {
        mContentView.setVisibilityOfToolbar(View.GONE);
    }

    /**
     * Adds half the scroll distance to the current percentage and clamps it to 1..100. For
     * example, at 40% a step with distanceY 12 gives 46%. GestureDetector reports distanceY as the
     * previous y minus the current y, so dragging upward raises the volume.
     */
    protected void controlVolume(float dis) {
        int percent = mVolumeControl.getPercentVol();
        int pre = (int) (dis / 2);
        percent += pre;
        if (percent < 1) {
            percent = 1;
        } else if (percent > 100) {
            percent = 100;
        }
        if (percent == 0) {
            mControlView.setControlImg(R.mipmap.ic_gesture_volume_no);
        } else {
            mControlView.setControlImg(R.mipmap.ic_gesture_volume);
        }
        mControlView.setControlText(percent + "%");
        mVolumeControl.setVolume(percent);
    }

    /**
     * Called on the first mostly-vertical scroll of a gesture: it reuses or creates the overlay
     * and the VolumeControl, reads the stream set by setVolumeControlStream, and shows the current
     * level centred over the content view.
     */
    protected void initVolumeControl() {
        if (mControlView == null) {
            mControlView = new GestureControlView(this);
        }
        if (mVolumeControl == null) {
            mVolumeControl = new VolumeControl(this);
        }
        mVolumeControl.initVolume(getVolumeControlStream());
        int volume = mVolumeControl.getVolume();
        int res = R.mipmap.ic_gesture_volume;
        if (volume == 0) {
            res = R.mipmap.ic_gesture_volume_no;
        }
        mControlView.setControlImg(res);
        mControlView.setControlText(mVolumeControl.getPercentVol() + "%");
        mControlView.showAtLocation(mContentView, Gravity.CENTER, 0, 0);

    }

    protected void onClick() {
        if (mConfInitCompleted) {
            changeVisibilityOfToolbar();
        }
    }

    /**
     * Shows a scrolling subtitle from a meeting_char broadcast. The colour has its lowest byte and
     * third byte swapped and alpha forced to 0xff: 0x00123456 gives r=0x56, g=0x3400, b=0x120000
     * and so 0xff563412, and the default 0xffff0000 becomes 0xff0000ff.
     */
    protected void onMeetingChar(Intent intent) {
        int rollTime = intent.getIntExtra("roll_time", 1);
        int color = intent.getIntExtra("color", 0xffff0000);
        String text = intent.getStringExtra("message");
        int r = color & 0x000000ff;
        int g = color & 0x0000ff00;
        int b = color & 0x00ff0000;
        int a = 0xff000000;
        color = a | (r << 16) | g | (b >> 16);
        SubtitleParam param = new SubtitleParam();
        param.mColor = color;
        param.mAlpha = 0;
        param.mText = text;
        param.isMove = true;
        param.mFontSize = getResources().getDimensionPixelSize(R.dimen.font_size_extra_large);
        param.mTimes = rollTime;
        param.mOrient = 0;
        param.isZOnTop = true;
        mContentView.showSubtitle(param);
    }

    /**
     * Ignored once the user has been kicked. States 0 and 3 start reconnecting, with 3 also saving
     * the broadcast states and telling the engine; 1 and 4 end it, with 4 also restoring saved
     * broadcasts; 2 ends the reconnect and closes the activity.
     */
    protected void onConfState(final int result) {
        if (!mHasKicked) {
            switch (result) {
                case 0:
                case 3:
                    mReconnecting = true;
                    if (result == 3) {
                        mVideoStaWhenReconnecting = mVideoState;
                        mAudioStaWhenReconnecting = mAudioState;
                        mEngineAgent.onDisconnect();
                    }
                    showReconnectDialog();
                    break;
                case 1:
                case 4:
                    // mReconnecting is cleared before cancel(), because cancel() runs the dialog's
                    // cancel listener, doReconnectCancel, which would otherwise treat the cancel
                    // as a failure and close the activity.
                    mReconnecting = false;
                    if (result == 4) {
                        mEngineAgent.onReconnected();
                        // restore the broadcasts that were running before the reconnect
                        if (mAudioStaWhenReconnecting == 2) {
                            onAudio();
                        }
                        if (mVideoStaWhenReconnecting == 2) {
                            mEngineAgent.startBroadcastVideo(mEngineAgent.getLocalUserId(), 0);
                        }
                    }
                    toastToUser(R.string.reconnect_success);
                    if (mReconnectDialog != null) {
                        mReconnectDialog.cancel();
                    }
                    break;
                // mReconnecting is cleared first so the cancel listener does not call
                // reconnectFailed; it is then called here exactly once.
                case 2:
                    mReconnecting = false;
                    if (mReconnectDialog != null) {
                        mReconnectDialog.cancel();
                    }
                    reconnectFailed();
                    break;

            }
        }
    }

    protected void doReconnectCancel() {
        if (mReconnectDialog != null) {
            mReconnectDialog.stopLoading();
            mReconnectDialog = null;
        }
        // Reached from the dialog's cancel listener. If cancelled while still
        // reconnecting, this counts as a failure and closes the activity.
        // Clears the flag before reporting, so a later cancel of the same dialog cannot call
        // reconnectFailed a second time.
        if (mReconnecting) {
            mReconnecting = false;
            reconnectFailed();
        }
    }

    /**
     * cancel() runs the dialog's cancel listener, which nulls mConfirmDialog before the activity
     * closes.
     */
    protected void doConfirmExit() {
        mConfirmDialog.cancel();
        closeActivity();
    }

    /**
     * Toggles the local audio broadcast: device state 0 starts it; any other state stops it only
     * when mUserRight is 3, and otherwise nothing happens. It is also replayed by onConfState to
     * restore audio after a reconnect.
     */
    protected void onAudio() {
        int userId = mEngineAgent.getLocalUserId();
        int state = mEngineAgent.getUserDeviceState(userId, 1);
        if (state == 0) {
            mEngineAgent.startBroadcastAudio(userId, 0);
        } else if (mUserRight == 3) {
            mEngineAgent.stopBroadcastAudio(userId, 0);
        }

    }

    /**
     * Switches the engine to AV mode 3. Remote video is received only if
     * numbersOfBroadcastMedia(2) reports at least one stream, and the background turns black to
     * sit behind it; otherwise the placeholder image stays.
     */
    protected void clickVideoMode() {
        mEngineAgent.setAVMode(3);
        int num = mEngineAgent.numbersOfBroadcastMedia(2);
        if (num > 0) {
            mEngineAgent.startRecvVideo(mUserId, mVideoInfo);
            mContentView.setVideoBgRes(R.drawable.black);
        } else {
            mContentView.setVideoBgRes(R.mipmap.ic_video_bg);
        }

    }

    /**
     * AV mode 4 stops receiving remote video and shows the placeholder background.
     */
    protected void clickAudioMode() {
        mEngineAgent.setAVMode(4);
        mContentView.setVideoBgRes(R.mipmap.ic_video_bg);
        mEngineAgent.stopRecvVideo(mUserId, mVideoInfo);
    }

    /**
     * Called from the engine's updateUserState callback. In AV mode 3 it swaps the background by
     * the same broadcast count as clickVideoMode, and it refreshes the user list only while that
     * dialog is open.
     */
    protected void doUpdateUserState() {
        if (mEngineAgent.getAVMode() == 3) {
            int num = mEngineAgent.numbersOfBroadcastMedia(2);
            if (num <= 0) {
                mContentView.setVideoBgRes(R.mipmap.ic_video_bg);
            } else {
                mContentView.setVideoBgRes(R.drawable.black);
            }
        }
        if (mUserList != null) {
            updateUserNum();
            mUserList.setUserList(mRoomUserList);
        }
    }

    /**
     * A new dialog is built on every call; its cancel listener clears mUserList so
     * doUpdateUserState stops refreshing it. Its height fills the screen above the bottom toolbar
     * less a margin at top and bottom: a screen of 1080 px, a toolbar of 120 px and MARGIN_PX of
     * 32 give 1080 - 120 - 64 = 896 px.
     */
    protected void showUserListDialog() {
        mUserList = new InteractiveClsroomUserView(this, R.style.dialog_popup_tyle);
        mUserList.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mUserList = null;
            }
        });
        Window dialogWindow = mUserList.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int bh = mContentView.getBottomToolbarH();
        int sh = DataUtil.getScreenH(getWindowManager().getDefaultDisplay());
        int h = sh - bh - MARGIN_PX * 2;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = h;
        lp.x = MARGIN_PX;
        lp.y = MARGIN_PX;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        dialogWindow.setAttributes(lp);
        updateUserNum();
        mUserList.setUserList(mRoomUserList);
        mUserList.show();

    }

    /**
     * Toggles the local preview between large and small. On the matched device it resizes the
     * capture frame, to full size with top and right margins or to the mini size with none, and
     * leaves the preview running. On other devices it turns the engine preview on or off. The
     * button text and camera-switch visibility follow the new state in both cases.
     */
    protected void changeLocalVideoSize() {
        mPreviewShow = !mPreviewShow;
        boolean adaptedDevice = false;
        if (Build.VERSION.SDK_INT == 13) {
            if (Build.DEVICE.equals("hws7300u")) {
                adaptedDevice = true;
            }
        }
        FrameLayout localVideo = null;
        RelativeLayout.LayoutParams lp = null;
        if (adaptedDevice) {
            localVideo = mContentView.getLocalVideoView();
            lp = (RelativeLayout.LayoutParams) localVideo.getLayoutParams();
        }
        if (mPreviewShow) {
            mContentView.setVideoText(R.string.close_camera);
            mContentView.setVisibilityOfCameraSwitch(View.VISIBLE);
            if (adaptedDevice) {
                lp.width = PREVIEW_WIDTH_PX;
                lp.height = PREVIEW_HEIGHT_PX;
                lp.topMargin = MARGIN_PX;
                lp.rightMargin = MARGIN_PX;
                localVideo.setLayoutParams(lp);
            } else {
                mEngineAgent.showPreview(true);
            }
        } else {
            mContentView.setVideoText(R.string.open_camera);
            mContentView.setVisibilityOfCameraSwitch(View.GONE);
            if (adaptedDevice) {
                lp.width = PREVIEW_WIDTH_MINI_PX;
                lp.height = PREVIEW_HEIGHT_MINI_PX;
                lp.topMargin = 0;
                lp.rightMargin = 0;
                localVideo.setLayoutParams(lp);
            } else {
                mEngineAgent.showPreview(false);
            }

        }

    }

    /**
     * Refills the shared mRoomUserList from the engine's list, leaving out its first entry. A null
     * or empty list leaves mRoomUserList empty. The same list object is passed to the user dialog
     * on each refresh.
     */
    private void updateUserNum() {
        mRoomUserList.clear();
        ArrayList<RoomUser> list = EngineAgent.getInstance().getRoomUserList();
        if (list != null && list.size() > 0) {
            mRoomUserList.addAll(list);
            mRoomUserList.remove(0);
        }
    }

    /**
     * Showing the toolbar first removes any pending hide and re-arms the 10 s timer; hiding it
     * leaves pending messages in place.
     */
    private void changeVisibilityOfToolbar() {
        int visibility = mContentView.getVisibilityOfToolbar();
        if (visibility == View.GONE) {
            mHandler.removeMessages(HIDE_BOTTOM_MSG);
            mContentView.setVisibilityOfToolbar(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(HIDE_BOTTOM_MSG, HIDE_BOTTOM_DELAY);
        } else {
            mContentView.setVisibilityOfToolbar(View.GONE);
        }

    }

    /**
     * At most one reconnect dialog exists at a time; repeated reconnect states reuse it.
     * Cancelling it, by the user or by onConfState, goes through doReconnectCancel.
     */
    private void showReconnectDialog() {
        if (mReconnectDialog == null) {
            mReconnectDialog = new AnyvProgressDialog(this, R.style.dialog_popup_tyle);
            mReconnectDialog.setText(R.string.reconnecting);
            mReconnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    doReconnectCancel();
                }
            });
            mReconnectDialog.show();
        }
    }

    /**
     * A new dialog is built on each back press; only its left button is wired, and it leads to
     * doConfirmExit.
     */
    private void showConfirmDialog() {
        mConfirmDialog = new AnyvDialogConfirm(this, R.style.dialog_exit_tyle);
        mConfirmDialog.setTitle(R.string.promt_exit_classroom);
        mConfirmDialog.setMessage(R.string.msg_exit_classroom);
        mConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmDialog = null;
            }
        });
        mConfirmDialog.setLeftBtn(R.string.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doConfirmExit();
            }
        });

        mConfirmDialog.show();
    }

    /**
     * Shown from onUserKicked after mHasKicked is set, so later conference states are ignored; its
     * button closes the activity.
     */
    private void showKickDialog() {
        mKickDialog = new AnyvDialogConfirm(this, R.style.dialog_exit_tyle);
        mKickDialog.setTitle(R.string.msg_exit_classroom);
        mKickDialog.setMessage(R.string.promt_kicked_classroom);
        mKickDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mKickDialog = null;
            }
        });
        mKickDialog.setLeftBtn(R.string.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        mKickDialog.show();
    }

    private void toastToUser(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes the whole activity, so any failed or abandoned reconnect ends the classroom session.
     */
    private void reconnectFailed() {
        toastToUser(R.string.reconnect_failed);
        closeActivity();
    }

    /**
     * Must run after initView, because it hands the content view's local and remote video frames
     * to the engine. Audio processing switches and modes come from saved preferences.
     */
    private void initMedia() {
        mEngineAgent = EngineAgent.getInstance();
        mEngineAgent.setAVMode(3);
        mEngineAgent.setCaptureLayout(mContentView.getLocalVideoView());
        mEngineAgent.initCaptureConfig();
        mEngineAgent.initMixerAndSelfDevice();
        mEngineAgent.setRmtVideoLayout(mContentView.getRmtVideoView());// 设置远端视频Layout
        AnyvAudioEngine.EnableAEC(PreferenceUtil.getAecSwitchState());
        AnyvAudioEngine.EnableAGC(PreferenceUtil.getAgcSwitchState());
        AnyvAudioEngine.EnableANS(PreferenceUtil.getAnsSwitchState());
        AnyvAudioEngine.EnableVAD(PreferenceUtil.getVadSwitchState());
        AnyvAudioEngine.SetAGCMode(PreferenceUtil.getAgcMode());
        AnyvAudioEngine.SetANSLevel(PreferenceUtil.getAnsMode());
        // Hardware volume keys now adjust this stream, and initVolumeControl later reads it back
        // through getVolumeControlStream.
        setVolumeControlStream(0);
        if (isBTHeadsetConnected()) {
            mSpeakerState = false;
        }

    }

    /**
     * Counts a Bluetooth headset as connected if SCO or A2DP routing is on.
     */
    private boolean isBTHeadsetConnected() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        return audioManager != null && (audioManager.isBluetoothScoOn() ||
                audioManager.isBluetoothA2dpOn());
    }

    /**
     * Records the requested routing even when no AudioManager is available, so onResume retries
     * it; returns -1 in that case and 0 otherwise. The order of setMode and setSpeakerphoneOn
     * differs by API level and brand.
     */
    private int setPlayoutSpeaker(boolean loudspeakerOn) {
        int apiLevel = Build.VERSION.SDK_INT;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mSpeakerState = loudspeakerOn;
        if (null == audioManager) {
            AnyvLog.e(TAG, "Could not change audio routing - no audio manager");
            return -1;
        }
        if ((3 == apiLevel) || (4 == apiLevel)) {
            // 1.5 and 1.6 devices
            if (loudspeakerOn) {
                // route audio to back speaker
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                // route audio to earpiece
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        } else {
            if ((Build.BRAND.equals("Samsung") || Build.BRAND.equals("samsung")) &&
                    ((5 == apiLevel) || (6 == apiLevel) || (7 == apiLevel))) {
                if (loudspeakerOn) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(loudspeakerOn);
                } else {
                    audioManager.setSpeakerphoneOn(loudspeakerOn);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } else {

                if (loudspeakerOn) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                    // Routing away from the loudspeaker also starts Bluetooth SCO, which release
                    // undoes when mSpeakerState is false.
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
            }
        }
        return 0;
    }

    /**
     * Engine broadcasts are forwarded to EngineAgent handlers, except conf_state and meeting_char,
     * which this activity handles. A wired headset plug-in or a Bluetooth headset connection moves
     * audio off the loudspeaker, and an audio-becoming-noisy broadcast moves it back.
     */
    private void initBCReceiver() {
        mBCReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AnyvLog.d(TAG, " action=" + intent.getAction());
                String action = intent.getAction();
                if ("anyv.broadcast.action.user_enter".equals(action)) {
                    mEngineAgent.onUserEnter(intent);
                } else if ("anyv.broadcast.action.user_leave".equals(action)) {
                    mEngineAgent.onUserLeave(intent);
                } else if ("anyv.broadcast.action.av_info".equals(action)) {
                    mEngineAgent.onAVInfoChanged(intent);
                } else if ("anyv.broadcast.action.audio_state".equals(action)) {
                    mEngineAgent.onAudioStateChanged(intent);
                } else if ("anyv.broadcast.action.video_state".equals(action)) {
                    mEngineAgent.onVideoStateChanged(intent);
                } else if ("anyv.broadcast.action.conf_state".equals(action)) {
                    onConfState(intent.getIntExtra("result", -1));
                } else if ("anyv.broadcast.action.meeting_char".equals(intent.getAction())) {
                    onMeetingChar(intent);
                } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                    // Only the plug-in event, state 1, is handled here; unplugging arrives as
                    // ACTION_AUDIO_BECOMING_NOISY.
                    if (intent.getIntExtra("state", 0) == 1) {
                        setPlayoutSpeaker(false);
                    }
                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                    if (device != null && state == BluetoothHeadset.STATE_CONNECTED) {
                        setPlayoutSpeaker(false);
                    }

                } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    setPlayoutSpeaker(true);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("anyv.broadcast.action.user_enter");
        intentFilter.addAction("anyv.broadcast.action.user_leave");
        intentFilter.addAction("anyv.broadcast.action.av_info");
        intentFilter.addAction("anyv.broadcast.action.audio_state");
        intentFilter.addAction("anyv.broadcast.action.video_state");
        intentFilter.addAction("anyv.broadcast.action.mixer_param");
        intentFilter.addAction("anyv.broadcast.action.conf_state");
        intentFilter.addAction("anyv.broadcast.action.meeting_char");
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // From Android 13 a dynamically registered receiver must state its export flag; not
        // exported means only this app and the system can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBCReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBCReceiver, intentFilter);
        }
    }

    /**
     * Teardown order: cancel the pending conference-init timer, shrink or stop the preview, stop
     * Bluetooth SCO if it was started, reset AV mode, stop listening to broadcasts, then free room
     * resources and log out.
     */
    private void release() {
        mHandler.removeMessages(CONF_INIT_MSG);
        if (mPreviewShow) {
            changeLocalVideoSize();
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (!mSpeakerState && audioManager != null) {
            // setPlayoutSpeaker(false) started Bluetooth SCO
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        mEngineAgent.setAVMode(3);
        closeBCReceiver();
        mEngineAgent.releaseRoomRes();
        mEngineAgent.logoutRoom();
    }

    /**
     * The only exit path for in-app closes; it sets mHasReleased so the following onDestroy does
     * not release again.
     */
    private void closeActivity() {
        if (!mHasReleased) {
            release();
            mHasReleased = true;
        }
        finish();
    }

    private void closeBCReceiver() {
        if (mBCReceiver != null) {
            unregisterReceiver(mBCReceiver);
            mBCReceiver = null;
        }
    }

    /**
     * The listener's mScrollTimes counts scroll events since the last down; only the first event
     * of a drag decides whether it controls volume.
     */
    private void startGestureListener() {
        mDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            private int mScrollTimes = 0;

            @Override
            public boolean onDown(MotionEvent e) {
                // 10 marks a touch, 9 a scroll
                mTouchAction = 10;
                // If no scroll follows within 200 ms, this message still sees mTouchAction 10 and
                // treats the touch as a click. Messages are not removed, so each down posts its
                // own.
                mHandler.sendEmptyMessageDelayed(10, 200);
                mScrollTimes = 0;
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                mTouchAction = 9;
                mScrollTimes++;
                // The first scroll step picks volume mode only when movement is mostly vertical; a
                // mostly horizontal start leaves mControl unset, so the whole drag has no effect.
                if (1 == mScrollTimes) {
                    if (Math.abs(distanceX) < Math.abs(distanceY)) {
                        mControl = CONTROL_VOLUME;
                        initVolumeControl();
                    }
                } else {
                    if (mControl == CONTROL_VOLUME) {
                        controlVolume(distanceY);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Reads the mixed user id, its video device info and this user's rights once, then registers
     * the engine listener. Its state callbacks keep mVideoState and mAudioState current for the
     * reconnect snapshot in onConfState.
     */
    private void initUserData() {
        mUserId = mEngineAgent.getMixUserId();
        mVideoInfo = mEngineAgent.getDeviceInfo(mUserId, 0, 2);

        mUserRight = mEngineAgent.getUserRight();
        mEngineAgent.setEventListener(new EngineAgent.EventListener() {

            @Override
            public void updateUserState() {
                doUpdateUserState();
            }

            @Override
            public void onVideoState(int state) {
                mVideoState = state;
                mContentView.updateVideoState(state);
            }

            @Override
            public void onAudioState(int state) {
                mAudioState = state;
                mContentView.updateAudioState(state);
            }

            @Override
            public void onUserKicked() {
                mHasKicked = true;
                showKickDialog();
            }
        });
    }

    private void initView() {
        mContentView = (InteractiveClassroomView) findViewById(R.id.contentView);
        mContentView.setUIListener(new InteractiveClassroomView.UIListener() {

            @Override
            public void onClickVideoMode() {
                clickVideoMode();
            }

            @Override
            public void onClickVideo() {
                changeLocalVideoSize();
            }

            @Override
            public void onClickAudioMode() {
                clickAudioMode();

            }

            @Override
            public void onClickAudio() {
                onAudio();
            }

            @Override
            public void onClickUserList() {
                showUserListDialog();
            }

            @Override
            public void onSwitch() {
                // Rejects a switch within 1000 ms of the last attempt, and still updates
                // mOperaTime: taps at 0, 0.8 and 1.6 s switch only at 0, since 1.6 is measured
                // from 0.8.
                long now = System.currentTimeMillis();
                if (now - mOperaTime <= 1000) {
                    mOperaTime = now;
                    toastToUser(R.string.opera_over_frequency);
                } else {
                    mOperaTime = now;
                    mEngineAgent.switchCamera();
                }
            }

            @Override
            public void onClickBack() {
                showConfirmDialog();
            }
        });

        // These statics are written on every activity creation and read by changeLocalVideoSize
        // and showUserListDialog.
        PREVIEW_WIDTH_MINI_PX = DataUtil.dip2px(InteractiveClassroomActivity.this, PREVIEW_WIDTH_MINI);
        PREVIEW_HEIGHT_MINI_PX = DataUtil.dip2px(InteractiveClassroomActivity.this, PREVIEW_HEIGHT_MINI);
        PREVIEW_WIDTH_PX = DataUtil.dip2px(InteractiveClassroomActivity.this, PREVIEW_WIDTH);
        PREVIEW_HEIGHT_PX = DataUtil.dip2px(InteractiveClassroomActivity.this, PREVIEW_HEIGHT);
        MARGIN_PX = DataUtil.dip2px(InteractiveClassroomActivity.this, MARGIN);

    }

}
