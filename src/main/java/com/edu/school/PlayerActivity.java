/*
 * Full-screen video player that reads its launching intent to pick a source mode (13 or 15
 * courseware, 14 live, any other value a direct URL). Depending on the mode, it either asks
 * LoginHelper for a play URL or starts playback at once. PlayerView UI events are routed into
 * handler messages and helper methods. Touches pass through a GestureDetector: a short press
 * becomes delayed message 10, which toggles the toolbar, while the first scroll step fixes
 * horizontal seeking or vertical volume control for the rest of the gesture. The flags mHome and
 * mPaused let onResume choose between restarting the stream and resuming it. onPause saves a play
 * record once a stream has prepared.
 */
package com.edu.school;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.edu.school.utils.AnyvDatabase;
import com.edu.school.utils.AnyvLog;
import com.edu.school.utils.DataParser;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.LiveEntity;
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.utils.VolumeControl;
import com.edu.school.view.GestureControlView;
import com.edu.school.view.KnowledgePointView;
import com.edu.school.view.PlayBufferView;
import com.edu.school.view.PlayerView;
import com.edu.school.view.VideoQualityView;

import java.util.ArrayList;

public class PlayerActivity extends Activity {
	private static final String TAG = "PlayerActivity";
	private static final int PROGRESS_RATIO = 5;
	/**
	 * Gesture modes stored in mControl; 0 means no mode is active.
	 */
	private static final int CONTROL_PROGRESS = 14;
	private static final int CONTROL_VOLUME = 13;
	/**
	 * Handler message codes; they share one switch with the quality codes 2 to 4 and the tap code
	 * 10, so they must stay distinct from them.
	 */
	private static final int ADD_COLLECT = 11;
	private static final int CANCEL_COLLECT = 12;

	private static final int CLOSE_ACTIVITY = 15;
	// 0: no touch action, 9: scroll, 10: click
	protected int mTouchAction = 0;
	/**
	 * Set by the first scroll step of a gesture and cleared when ACTION_UP reaches onTouchEvent;
	 * startBuffering reads it to hold back the buffer popup while seeking.
	 */
	protected int mControl ;

	private VolumeControl mVolumeControl;
	private GestureDetector mDetector;
	private GestureControlView mPlayControl;
	private PlayerView mContentView;
	private PlayBufferView mBufferView ;
	
	private VideoQualityView mVQView;
	/**
	 * Filled only in live mode by onLiveVideoListResult; the quality picker and changeVideoQuality
	 * read it.
	 */
	private ArrayList<LiveEntity> mLiveSrc;
	/**
	 * Quality currently shown on the label; it lags mOldVQ until the newly requested stream has
	 * prepared.
	 */
	private int mVideoQuality;
	private String mUrl;
	private String mTitle;
	private String mId;
	private String mThumbnailUrl;
	/**
	 * Stays true while buffering so that onTouchEvent can recreate the buffer view after a seek
	 * gesture dismissed it.
	 */
	private boolean mBuffering;
	private boolean mPaused;
	private boolean mHome;
	/**
	 * Popup offset for the quality picker, computed once in initVideoQualityView.
	 */
	private int mX;
	private int mY;
	/**
	 * Both flags are reset by PlayerView onStart. mSuccess is set in doOnPrepared and gates
	 * addPlayRecord, and mCompleted makes the saved progress -1.
	 */
	protected boolean mCompleted;
	protected boolean mSuccess;
	private int mOldVQ;
	
	// 13: courseware list, 14: live course, 15: collect list, 16: play record list
	private int mSrc;
	
	/**
	 * True only between onPrepared and the next onStart or onError; it gates toolbar toggling and
	 * seeking.
	 */
	protected boolean mIsToolAvailable;
	
	// video quality codes: 2 high, 3 normal, 4 smooth
	protected Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Message 10 is posted 200 ms after onDown; a scroll in between sets mTouchAction to
			// 9, so only a press without scrolling counts as a click.
			case 10:
				if(mTouchAction == 10){
					onClick();
				}
				break;
			case 2:
				changeVideoQuality(2);
				break;
			case 3:
				changeVideoQuality(3);
				break;
			case 4:
				changeVideoQuality(4);
				break;
			case ADD_COLLECT:
				collect(true);
				break;
			case CANCEL_COLLECT:
				collect(false);
				break;
			case CLOSE_ACTIVITY:
				closeActivity(R.string.cannt_play);
				break;
			}
		}
	};
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_activity);
		// initView must run before startPlay, because startPlay may call mContentView.start right
		// away.
		initView();
		startPlay();
		startGestureListener();
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Consumed by onResume, which then restarts the stream from mUrl instead of resuming it.
		mHome = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		boolean changeSrc = false;
		if(mHome){
			changeSrc = true;
			mHome = false;
		}
		// When onPause stopped playback, coming back from Home restarts mUrl and any other return
		// resumes; if nothing was paused, a return from Home only shows the toolbar.
		if(mPaused){
			mPaused = false;
			if(changeSrc){
				mContentView.start(mUrl);
			}else{
				mContentView.resume();
			}
		}else if(changeSrc){
			mContentView.showToolbar();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A record is saved only after a stream prepared during this session; addPlayRecord skips
		// live mode itself.
		if(mSuccess){
			addPlayRecord();
		}
		// mPaused is set only when the stream was actually playing, so a stream that was already
		// stopped is not resumed in onResume.
		if(mContentView.isPlaying()){
			mPaused = true;
			mContentView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// The detector sees each event first. An ACTION_UP it does not consume ends the gesture:
		// the mode is cleared, the control popup goes, and the buffer view is rebuilt if buffering
		// is still going on.
		if(!(ret = mDetector.onTouchEvent(ev))){
			if(ev.getAction() == (MotionEvent.ACTION_UP)){
				mControl = 0;
				if(mPlayControl != null){
					mPlayControl.dismiss();
					mPlayControl = null;
				}
				if(mBuffering){
					initPlayBufferView();
				}
			}
			ret = super.onTouchEvent(ev);
		}
		return ret;
	}

	/**
	 * Setting both values keeps the first doOnPrepared from changing the quality label.
	 */
	public void setDefaultVQ(int defaultVQ) {
		mOldVQ = defaultVQ;
		mVideoQuality = defaultVQ;
	}
	
	/**
	 * gap is onScroll distanceY, which is positive when the finger moves up, so dragging up raises
	 * the volume. Each 2 pixels make one percent, and the cast truncates: 5.6 adds 2 and 1.9 adds
	 * 0. The result is clamped to 0..100.
	 */
	protected void controlVolume(float gap) {
		int percent = mVolumeControl.getPercentVol();
		int add = (int) (gap / 2.0F);
		percent += add;
		if(percent < 0){
			percent = 0;
		}else if(percent > 100){
			percent = 100;
		}
		if(percent == 0){
			mPlayControl.setControlImg(R.mipmap.ic_gesture_volume_no);
		}else{
			mPlayControl.setControlImg(R.mipmap.ic_gesture_volume);
		}
		mPlayControl.setControlText(percent + "%");
		mVolumeControl.setVolume(percent);
	}

	/**
	 * gap is onScroll distanceX, which is positive when the finger moves left, so that means
	 * rewind. Each pixel moves one position unit: position 10000 with gap 30.5 becomes 9969
	 * through the compound-assignment cast. The result is clamped to 0..duration.
	 */
	protected void controlProgress(float gap) {
		int curPosition = mContentView.getCurrentPosition();
		int duration = mContentView.getDuration();
		int imgId;
		if(gap > 0){
			curPosition -= gap;
			if(curPosition < 0){
				curPosition = 0;
			}
			imgId = R.mipmap.ic_gesture_rewind;
		}else{
			curPosition += Math.abs(gap);
			if(curPosition > duration){
				curPosition = duration;
			}
			imgId = R.mipmap.ic_gesture_forward;
		}
		mContentView.seekTo(curPosition);
		mPlayControl.setControlImg(imgId);
		mPlayControl.setControlText(DataUtil.formatePlayTime(duration,curPosition));
		// Reaching the clamped end also calls seekToEnd.
		if(curPosition == duration){
			mContentView.seekToEnd();
		}
	}

	protected void onClick() {
		if(mIsToolAvailable){
			mContentView.changeVisibilityOfToolbar();
		}
	}
	
	protected void changeVideoQuality(int videoQuality) {
		// Only mOldVQ changes here. mVideoQuality and the quality label follow in doOnPrepared,
		// once the new stream is prepared.
		mOldVQ = videoQuality;
		mContentView.stop();
		if(mBufferView != null){
			mBufferView.dismiss();
		}
		// The first source with the requested quality wins; if none matches, mUrl keeps its old
		// value and the current stream simply restarts.
		int size = mLiveSrc.size();
		for(int i = 0; i < size; i++){
			LiveEntity live = mLiveSrc.get(i);
			if(live.getVideoQuality() == videoQuality){
				mUrl = live.getUrl();
				break;
			}
		}
		mContentView.start(mUrl);
	}

	protected void doOnRetry() {
		mContentView.start(mUrl);
	}

	protected void doClickVQ() {
		// The picker opens only with two or more sources; with one source, onLiveVideoListResult
		// has already greyed the label.
		if(mLiveSrc.size() >= 2){
			initVideoQualityView();
			if(!mVQView.isShowing()){
				// Quality codes 2, 3 and 4 map to indexes 0, 1 and 2, the same order as the flags
				// in initVideoQualityView.
				mVQView.setVideoQuality(mVideoQuality - 2);
				mVQView.showAtLocation(mContentView, Gravity.BOTTOM | Gravity.LEFT, mX, mY);
			}else{
				mVQView.dismiss();
			}
		}
	}

	/**
	 * Turns on the toolbar and play-record saving. In live mode it also commits the pending
	 * quality from mOldVQ and sets the label, where any code other than 2 or 4 reads as normal.
	 */
	protected void doOnPrepared() {
		mIsToolAvailable = true;
		mSuccess = true;
		if(mSrc == 14){
			int title = R.string.video_quality_normal;
			mVideoQuality = mOldVQ;
			switch(mVideoQuality){
			case 2:
				title = R.string.video_quality_high;
				break;
			case 4:
				title = R.string.video_quality_smooth;
				break;
			}
			mContentView.setVideoQualityText(title);
		}
	}

	/**
	 * Prefers quality 3; otherwise it takes the last entry. For example, sources with qualities 2
	 * and 4 yield no 3, so the stream with quality 4 plays and becomes the default. The null check
	 * works because nothing sets mUrl earlier in live mode.
	 */
	protected void onLiveVideoListResult(String json) {
		mLiveSrc = DataParser.parseLiveSrcByJson(json);
		if(mLiveSrc == null || mLiveSrc.size() == 0){
			closeActivity(R.string.no_live_src);
		}else{
			int size = mLiveSrc.size();
			for(int i = 0; i < size; i++){
				LiveEntity live = mLiveSrc.get(i);
				if(live.getVideoQuality() == 3){
					mUrl = live.getUrl();
					setDefaultVQ(3);
					break;
				}
			}
			if(mUrl == null){
				LiveEntity live = mLiveSrc.get(size - 1);
				mUrl = live.getUrl();
				setDefaultVQ(live.getVideoQuality());
			}
			if(size == 1){
				mContentView.setVQTextColor(getResources().getColor(R.color.color_dark_gray));
			}
			mContentView.start(mUrl);
		}
	}

	/**
	 * Only the first URL of the parsed list is played.
	 */
	protected void onCWVideoListResult(String json) {
		ArrayList<String> list = DataParser.parseVideoListByJson(json);
		if(list == null || list.size() == 0){
			closeActivity(R.string.cannt_play);
		}else{
			mUrl = list.get(0);
			mContentView.start(mUrl);
		}
	}

	/**
	 * During a seek gesture the buffer view is not created; mBuffering stays true, so ACTION_UP
	 * creates it later.
	 */
	protected void startBuffering() {
		mBuffering = true;
		if(mControl == CONTROL_PROGRESS){
			return;
		}
		initPlayBufferView();
	}

	protected void stopBuffering() {
		mBuffering = false;
		// Dismissing fires the listener set in initPlayBufferView, which nulls mBufferView.
		if(mBufferView != null){
			mBufferView.dismiss();
		}
	}
	
	/**
	 * The buffer popup is shown lazily, on the first percentage update after initPlayBufferView
	 * has created it.
	 */
	protected void bufferPercentage(int percent) {
		if(mBufferView != null){
			mBufferView.setBufferProgress(percent);
			if(!mBufferView.isShowing()){
				mBufferView.showAtLocation(mContentView, Gravity.CENTER, 0, 0);
			}
		}
	}
	
	/**
	 * -1 finishes without a toast, as the back button does.
	 */
	protected void closeActivity(int resId){
		if(resId != -1){
			toastToUser(resId);
		}
		finish();
	}

	/**
	 * Runs on the first step of a vertical gesture and shows the current volume centred over the
	 * player.
	 */
	protected void initVolumeControl() {
		if(mPlayControl == null){
			mPlayControl = new GestureControlView(this);
		}
		if(mVolumeControl == null){
			mVolumeControl = new VolumeControl(this);
		}
		mVolumeControl.initVolume(AudioManager.STREAM_MUSIC);
		int percent = mVolumeControl.getVolume();
		int imgId = R.mipmap.ic_gesture_volume;
		if(percent == 0){
			imgId = R.mipmap.ic_gesture_volume_no;
		}
		mPlayControl.setControlImg(imgId);
		mPlayControl.setControlText(mVolumeControl.getPercentVol() + "%");
		mPlayControl.showAtLocation(mContentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Lists three fixed entries; tapping entry n seeks to n thirds of the duration with integer
	 * division. For a duration of 90000 that gives 0, 30000 and 60000.
	 */
	protected void showKPView() {
		final KnowledgePointView dialog = new KnowledgePointView(PlayerActivity.this,R.style.dialog_popup_tyle2);
		dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int duration = mContentView.getDuration();
				int one_third = duration / 3;
				int position_TS = one_third * position;
				mContentView.seekTo(position_TS);
			}
		});
		ArrayList<String> strdata = new ArrayList<String>();
		strdata.add("知识点一");
		strdata.add("知识点二");
		strdata.add("知识点三");
		dialog.setDataList(strdata);
		// 设置对话框的样式
		Window dialogWindow = dialog.getWindow();
		// 获取Window的LayoutParams
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.RIGHT;
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Runs on the first step of a horizontal gesture. It hides the buffer popup and shows the
	 * current time with an icon chosen by drag direction.
	 */
	protected void initPlayControl(float gap) {
		if(mBufferView != null){
			mBufferView.dismiss();
		}
		if(mPlayControl == null){
			mPlayControl = new GestureControlView(this);
		}
		String time = DataUtil.formatePlayTime(mContentView.getDuration(), mContentView.getCurrentPosition());
		int imgId = R.mipmap.ic_gesture_forward;
		if(gap > 0){
			imgId = R.mipmap.ic_gesture_rewind;
		}
		mPlayControl.setControlImg(imgId);
		mPlayControl.setControlText(time);
		mPlayControl.showAtLocation(mContentView, Gravity.CENTER, 0, 0);
	}
	
	private void addPlayRecord(){
		if(mSrc != 14){
			// Progress -1 marks a finished video; otherwise the current position is stored along
			// with the current time.
			int progress = -1;
			if(!mCompleted){
				progress = mContentView.getCurrentPosition();
			}
			AnyvDatabase db = AnyvDatabase.getInstance();
			db.addPlayRecord(mId, mTitle, mUrl, getThumbnailUrl(), progress, System.currentTimeMillis());
		}
	}
	
	private void initPlayBufferView() {
		// The view is created lazily and nulled on dismiss, so the null checks elsewhere mean "no
		// buffer popup exists".
		if(mBufferView == null){
			mBufferView = new PlayBufferView(PlayerActivity.this);
			mBufferView.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mBufferView = null;
				}
			});
		}
	}
	
	private void initView() {
		mContentView = (PlayerView) findViewById(R.id.contentView);
		mContentView.setUIListener(new PlayerView.UIListener() {
			@Override
			public void onStartBuffering() {
				startBuffering();
			}
			
			@Override
			public void onStopBuffering() {
				stopBuffering();
			}
			
			// Each new start clears the flags, so seeking, toolbar toggling and record saving wait
			// for the next onPrepared.
			@Override
			public void onStart() {
				mIsToolAvailable = false;
				mCompleted = false;
				mSuccess = false;
			}
			
			@Override
			public void onRetry() {
				doOnRetry();
			}
			
			@Override
			public void onPrepared() {
				doOnPrepared();
			}
			
			@Override
			public void onError() {
				mIsToolAvailable = false;
			}
			
			@Override
			public void onBufferPercentage(int percent) {
				bufferPercentage(percent);
			}
			
			@Override
			public void onClickVideoQuality() {
				doClickVQ();
			}
			
			@Override
			public void onClickBack() {
				closeActivity(-1);
			}

			@Override
			public void onCancelCollect() {
				mHandler.sendEmptyMessage(CANCEL_COLLECT);
			}

			@Override
			public void onAddCollect() {
				mHandler.sendEmptyMessage(ADD_COLLECT);
			}

			// The quality picker closes together with the toolbar.
			@Override
			public void onHideToolbar() {
				if(mVQView != null){
					mVQView.dismiss();
				}
			}
			@Override
			public void onComplete() {
				mCompleted = true;
			}
			@Override
			public void onClickKnowledgePoint() {
				showKPView();
			}
		});
	}
	
	private void startGestureListener(){
		mDetector = new GestureDetector(PlayerActivity.this, new GestureDetector.OnGestureListener(){
			// Counts onScroll calls since the last onDown; only the first call decides the gesture
			// mode.
			private int mScrollTimes;
			@Override
			public boolean onDown(MotionEvent e) {
				mTouchAction = 10;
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
				if(1 == mScrollTimes){
					// The dominant axis of the first step picks the mode; for example, distanceX
					// -8 with distanceY 3 means progress. Even when seeking is not allowed, mode
					// CONTROL_PROGRESS is kept, and it still holds back the buffer popup.
					if(Math.abs(distanceX) > Math.abs(distanceY)){
						mControl = CONTROL_PROGRESS;
						if(needControlProgress()){
							initPlayControl(distanceX);
						}
					}else{
						mControl = CONTROL_VOLUME;
						initVolumeControl();
					}
				}else{
					switch(mControl){
					case CONTROL_VOLUME:
						controlVolume(distanceY);
						break;
					case CONTROL_PROGRESS:
						if(needControlProgress()){
							Log.e(TAG, "onScroll x=" + distanceX);
							controlProgress(distanceX);
						}
						break;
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
	
	private void startPlay(){
		Intent intent = getIntent();
		// The mode comes from "video_src", defaulting to 13; live mode uses PlayerView mode 1 and
		// every other source uses mode 2.
		mSrc = intent.getIntExtra("video_src",13);
		if(mSrc == 14){
			mContentView.setMode(1);
		}else{
			mContentView.setMode(2);
		}
		if(mSrc == 13 || mSrc == 15){
			mTitle = intent.getStringExtra("cwname");
			mId = intent.getStringExtra("cwid");
			mThumbnailUrl = intent.getStringExtra("picurl");
			ifCollect();
			mContentView.setTitle(mTitle);
			LoginHelper helper = LoginHelper.getInstance();
			helper.setCWUrlListener(new LoginHelper.CoursewareUrlListener() {
				
				@Override
				public void onCWUrlResult(String json) {
					onCWVideoListResult(json);
				}
			});
			helper.reqCWPlayUrl(mId);
		}else if(mSrc == 14){
			mTitle = intent.getStringExtra("video_title");
			mContentView.setTitle(mTitle);
			String ltid = intent.getStringExtra("ltid");
			LoginHelper helper = LoginHelper.getInstance();
			helper.setLiveCSUrlListener(new LoginHelper.LiveCourseUrlListener() {
				
				@Override
				public void onLiveCSUrlResult(String json) {
					onLiveVideoListResult(json);
				}
			});
			helper.reqLiveCSPlayUrl(ltid);
		}else{
			mTitle = intent.getStringExtra("video_title");
			mContentView.setTitle(mTitle);
			mId = intent.getStringExtra("cwid");
			ifCollect();
			mUrl = intent.getStringExtra("url");
			int pos = intent.getIntExtra("video_pos", 0);
			mContentView.setPlayPosition(pos);
			mContentView.start(mUrl);
		}
	}
	
	/**
	 * Registers a new result listener on the instance from getInstance before sending the request.
	 * The toast and the toolbar state depend on both isCollect and result.
	 */
	private void collect(final boolean isCollect){
		LoginHelper helper = LoginHelper.getInstance();
		helper.setCollectResultListener(new LoginHelper.CollectResultListener() {
			@Override
			public void onCollectResult(boolean result) {
				if(isCollect){
					if(result){
						toastToUser(R.string.add_collect_success);
						mContentView.setCollectState(true);
					}else{
						toastToUser(R.string.add_collect_failed);
					}
				}else{
					if(result){
						toastToUser(R.string.cancel_collect_success);
						mContentView.setCollectState(false);
					}else{
						toastToUser(R.string.cancel_collect_failed);
					}
				}
			}
		});
		helper.collect(mId, helper.getUserName(), PreferenceUtil.getUserType(),isCollect);
	}
	
	private void ifCollect(){
		LoginHelper helper = LoginHelper.getInstance();
		helper.setIfCollectResultListener(new LoginHelper.IfCollectResultListener() {
			
			@Override
			public void onIfCollectResult(boolean result) {
				AnyvLog.d(TAG, "onIfCollectResult " + result);
				// Only a positive answer changes the state; false leaves the view as it is.
				if(result){
					mContentView.setCollectState(true);
				}
			}
		});
		helper.ifCollect(mId, helper.getUserName(), PreferenceUtil.getUserType());
	}
	
	private void toastToUser(int strId){
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sources 13 and 15 use the intent thumbnail, 16 looks it up in the stored play record, and
	 * any other source yields null.
	 */
	private String getThumbnailUrl(){
		String url = null;
		AnyvDatabase db = AnyvDatabase.getInstance();
		switch(mSrc){
		case 13:
		case 15:
			url = mThumbnailUrl;
			break;
		case 16:
			url = db.getThumbnailOfPlayRecord(mId);
			break;
		}
		return url;
	}
	
	private boolean needControlProgress(){
		// Seeking needs a non-live, prepared and unfinished stream.
		return mSrc != 14 && mIsToolAvailable && !mCompleted;
	}
	
	private void initVideoQualityView() {
		// Built once, so the flags and popup position reflect mLiveSrc when the picker first
		// opens. Flag indexes 0, 1 and 2 stand for qualities 2, 3 and 4; sources of quality 3 and
		// 4 give {0,1,1}.
		if(mVQView == null){
			mVQView = new VideoQualityView(this);
			int size = mLiveSrc.size();
			int[] quality = new int[3];
			for(int i = 0; i < size; i++){
				int q = mLiveSrc.get(i).getVideoQuality();
				switch(q){
				case 2:
					quality[0] = 1;
					break;
				case 3:
					quality[1] = 1;
					break;
				case 4:
					quality[2] = 1;
					break;
				}
			}
			mVQView.configQV(quality);
			mVQView.setUIListener(new VideoQualityView.UIListener() {
				
				@Override
				public void onVideoSmooth() {
					mVQView.dismiss();
					mHandler.sendEmptyMessage(4);
				}
				
				@Override
				public void onVideoNormal() {
					mVQView.dismiss();
					mHandler.sendEmptyMessage(3);
				}
				
				@Override
				public void onVideoHigh() {
					mVQView.dismiss();
					mHandler.sendEmptyMessage(2);
				}
			});
			int[] location = new int[2];
			mY=mContentView.getBottomH();
			mContentView.getVQLocation(location);
			// The picker is placed one label-width left of the quality label, at the player's
			// bottom height.
			mX = location[0] - mContentView.getVQWidth();
		}
	}
	
	private void release(){
		mContentView.release();
	}
}
