/*
 * Builds the classroom screen: a remote video frame, a local video frame, a subtitle overlay, and
 * a bottom toolbar of five items plus a camera-switch button. The host gets the two frames to
 * place video renderers in. The view reports toolbar taps through UIListener and itself updates
 * only icons, labels and visibility. Audio and video state icons are set from outside with
 * updateAudioState and updateVideoState; the audio/video mode toggle is the one state the view
 * changes itself, in mCurrentMode. showSubtitle shows one subtitle at a time, reusing a single
 * TextSurfaceView.
 */
package com.edu.school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.edu.school.R;
import com.edu.school.utils.SubtitleParam;

public class InteractiveClassroomView extends RelativeLayout {
    private static final String TAG = "InteractiveClassroomView";

    /**
     * Sizes mBottomItems and the loop that wires them; it must match the five ids read in initView
     * and the five cases in setBottomItemOnClickListener.
     */
    private static final int BOTTOM_ITEM_COUNT = 5;
    private static final int VIDEO_MODE = 1;// 当前处于视频模式
    private static final int AUDIO_MODE = 2;// 当前处于语音模式

    protected UIListener mUIListener;
    private View mParentView;
    private FrameLayout mRmtVideoView;// 远端视频区域
    private FrameLayout mLocalVideoView;// 本地视频区域
    private RelativeLayout mBottom;// 底部控件
    /**
     * Indexes 0 to 4 map to video, audio, mode, user list and back, in that order.
     */
    private LinearLayout[] mBottomItems = new LinearLayout[BOTTOM_ITEM_COUNT];// 底部控件项
    private TextView mVideoText;
    private ImageView mModeImg;
    private TextView mModeText;
    private ImageView mCameraSwitch;
    private FrameLayout mTextSurfaceLayout;// 字幕区域
    private TextSurfaceView mTextSurfaceView;// 字幕view
    private ImageView mAudio;
    private ImageView mVideo;
    /**
     * Starts in video mode, so the first tap on the mode item switches to audio mode.
     */
    private int mCurrentMode = VIDEO_MODE;
    /**
     * Kept so showSubtitle can create the TextSurfaceView lazily on first use.
     */
    private Context mContext;

    public interface UIListener {
        void onClickAudio();

        void onClickVideo();

        void onClickAudioMode();

        void onClickVideoMode();

        void onSwitch();

        void onClickUserList();

        void onClickBack();// 离开课堂
    }

    public void setUIListener(UIListener listener) {
        this.mUIListener = listener;
    }

    public FrameLayout getLocalVideoView() {
        return mLocalVideoView;
    }

    public FrameLayout getRmtVideoView() {
        return mRmtVideoView;
    }

    public int getVisibilityOfToolbar() {
        return mBottom.getVisibility();
    }

    public void setVisibilityOfToolbar(int visibility) {
        mBottom.setVisibility(visibility);
    }

    /**
     * A view's height is 0 until it has been laid out, so this is meaningful only after layout.
     */
    public int getBottomToolbarH() {
        return mBottom.getHeight();
    }

    public void setVisibilityOfCameraSwitch(int visibility) {
        mCameraSwitch.setVisibility(visibility);
    }

    public void setVideoText(int resid) {
        mVideoText.setText(resid);
    }

    public void setVideoBgRes(int resid) {
        mParentView.setBackgroundResource(resid);
    }

    /**
     * Creates the subtitle view once and reuses it, resetting its first-draw state on later calls.
     */
    public void showSubtitle(SubtitleParam param) {
        // Clears the overlay first so the reused view is detached before the addView below; a view
        // that still has a parent cannot be added again.
        mTextSurfaceLayout.removeAllViews();
        if (mTextSurfaceView == null) {
            mTextSurfaceView = new TextSurfaceView(mContext, true);
        } else {
            mTextSurfaceView.resetFirstDraw();
        }
        // A new time-up listener is set on each call and removes the subtitle from the overlay
        // when its display time ends.
        mTextSurfaceView.setTimeUpListener(new TextSurfaceView.TimeUpListener() {
            @Override
            public void timeup() {
                mTextSurfaceLayout.removeAllViews();
            }
        });
        mTextSurfaceView.setFontColor(param.mColor);
        // Drawable alpha runs from 0, transparent, to 255, opaque.
        mTextSurfaceView.getBackground().setAlpha(param.mAlpha);
        mTextSurfaceView.setContent(param.mText);
        mTextSurfaceView.setMove(param.isMove);
        mTextSurfaceView.setFontSize(param.mFontSize);
        mTextSurfaceView.setTimes(param.mTimes);
        mTextSurfaceView.setOrientation(param.mOrient);
        mTextSurfaceLayout.addView(mTextSurfaceView);
        mTextSurfaceView.setZOrderOnTop(param.isZOnTop);
    }

    /**
     * Only state 2, streaming, shows the broadcast icon; any other state, such as 0 or 1, falls
     * back to the normal video icon.
     */
    public void updateVideoState(int state) {
        int resid = R.mipmap.ic_video_nor;
        switch (state) {
            case 2:
                resid = R.mipmap.ic_video_broadcast; // 推流
                break;
            default:
                break;
        }
        mVideo.setImageResource(resid);
    }

    /**
     * Maps 0 to the normal icon, 1 to the waiting (applying) icon and 2 to the broadcasting icon;
     * unknown states such as 3 keep the normal icon.
     */
    public void updateAudioState(int state) {
        int resid = R.mipmap.ic_audio_nor;
        switch (state) {
        case 0:
            resid = R.mipmap.ic_audio_nor;
            break;
        case 1: 
            resid = R.mipmap.ic_audio_waiting; // 申请中
            break;
        case 2:
            resid = R.mipmap.ic_audio_broadcast; // 推流中
            break;
        default:
            break;
        }
        mAudio.setImageResource(resid);
    }

    /**
     * Flips mCurrentMode and shows the mode just entered. Starting in VIDEO_MODE, one tap sets
     * AUDIO_MODE, shows the audio-mode icon and text, and calls onClickAudioMode; a second tap
     * reverses all of it. Expects mUIListener to be set, which the toolbar click handler checks
     * before calling this.
     */
    protected void onAVModeChanged() {
        if (mCurrentMode == VIDEO_MODE) {
            mCurrentMode = AUDIO_MODE;
            mModeImg.setImageResource(R.mipmap.ic_audio_mode);
            mModeText.setText(R.string.audio_mode);
            mUIListener.onClickAudioMode();
        } else {
            mCurrentMode = VIDEO_MODE;
            mModeImg.setImageResource(R.mipmap.ic_video_mode);
            mModeText.setText(R.string.video_mode);
            mUIListener.onClickVideoMode();
        }

    }

    public InteractiveClassroomView(Context context) {
        super(context);
        initView(context);
    }

    public InteractiveClassroomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InteractiveClassroomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // Inflated with attachToRoot set so the ids below resolve among this view's children.
        LayoutInflater.from(context).inflate(R.layout.interactive_classroom_view, this, true);
        mParentView = findViewById(R.id.parent);
        mRmtVideoView = (FrameLayout) findViewById(R.id.video_view);
        mLocalVideoView = (FrameLayout) findViewById(R.id.local_video);
        mTextSurfaceLayout = (FrameLayout) findViewById(R.id.conf_sub_title);

        mBottom = (RelativeLayout) findViewById(R.id.bottom);
        mBottomItems[0] = (LinearLayout) findViewById(R.id.video_parent);
        mBottomItems[1] = (LinearLayout) findViewById(R.id.audio_parent);
        mBottomItems[2] = (LinearLayout) findViewById(R.id.mode_parent);
        mBottomItems[3] = (LinearLayout) findViewById(R.id.userlist_parent);
        mBottomItems[4] = (LinearLayout) findViewById(R.id.back_parent);
        mVideoText = (TextView) findViewById(R.id.video_text);
        mModeImg = (ImageView) findViewById(R.id.mode_img);
        mModeText = (TextView) findViewById(R.id.mode_text);
        mCameraSwitch = (ImageView) findViewById(R.id.camera_switch);
        for (int i = 0; i < BOTTOM_ITEM_COUNT; i++) {
            setBottomItemOnClickListener(i);
        }
        mAudio = (ImageView) findViewById(R.id.audio);
        mVideo = (ImageView) findViewById(R.id.video);
        // The camera switch sits outside the five bottom items and has its own handler.
        mCameraSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUIListener != null) {
                    mUIListener.onSwitch();
                }
            }
        });
    }

    /**
     * Each listener captures its own index and reads mUIListener at click time, so a listener set
     * after initView still receives taps. With no listener set, taps do nothing, including the
     * mode toggle.
     */
    private void setBottomItemOnClickListener(final int index) {
        mBottomItems[index].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUIListener != null) {
                    switch (index) {
                    case 0:
                        mUIListener.onClickVideo();
                        break;
                    case 1:
                        mUIListener.onClickAudio();
                        break;
                    case 2:
                        onAVModeChanged();
                        break;
                    case 3:
                        mUIListener.onClickUserList();
                        break;
                    case 4:
                        mUIListener.onClickBack();
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }
}
