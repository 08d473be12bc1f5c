/*
 * Owns at most one MediaPlayer at a time. start replaces it by calling stop, and the player
 * callbacks ignore any player other than mMediaPlayer. mPrepared and mCompleted gate the player
 * calls and decide what the play button does. mHandler runs three jobs on the UI thread: a
 * progress refresh each second while playing, a delayed toolbar hide and buffer-percentage
 * reports. The surface callback attaches whichever player exists to the display. UIListener is
 * called without null checks, so setUIListener must come before start or any toolbar tap.
 */
package com.edu.school.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.edu.school.R;
import com.edu.school.utils.AnyvLog;
import com.edu.school.utils.DataUtil;

/**
 * Plays one URL at a time with the platform's MediaPlayer on a SurfaceView and draws its own
 * toolbar: back, title, knowledge points and favourite on top; play/pause, seek bar with time and
 * the video-quality text at the bottom. Positions and durations are in seconds, the unit
 * DataUtil.formatePlayTime shows.
 */
public class PlayerView extends RelativeLayout {
    private static final String TAG = "PlayerView";

    /**
     * Any mode value other than 1 is treated as on demand.
     */
    private static final int MODE_LIVE = 1;

    /**
     * Each job is removed by its own what code, so cancelling one job leaves the others queued.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_HIDE_TOOLBAR = 2;
    private static final int MSG_BUFFER_PERCENT = 3;

    /**
     * Progress refresh period in milliseconds while the stream plays.
     */
    private static final int PROGRESS_INTERVAL = 1000;
    /** The toolbar hides itself after this long while a stream plays. */
    private static final int TOOLBAR_SHOW_TIME = 5000;

    public interface UIListener {
        void onStartBuffering();
        void onStopBuffering();
        void onStart();// 开始加载新的播放地址
        void onRetry();// 出错后点击重试
        void onPrepared();
        void onError();
        void onBufferPercentage(int percent);
        void onClickVideoQuality();
        void onClickBack();
        void onCancelCollect();
        void onAddCollect();
        void onHideToolbar();
        void onComplete();
        void onClickKnowledgePoint();// 点击知识点
    }

    private UIListener mUIListener;
    /**
     * Compared against in every player callback, so a player released by start or stop can no
     * longer change this view.
     */
    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    /**
     * Null while no surface exists; a player created in that time gets its display later, when
     * surfaceCreated runs.
     */
    private SurfaceHolder mSurfaceHolder;
    private View mTopBar;
    private View mBottomBar;
    private TextView mTitle;
    private ImageView mCollect;
    private TextView mKnowledgePoint;
    private ImageView mPlay;
    private SeekBar mSeekBar;
    private TextView mTime;
    private TextView mVQText;
    private TextView mRetry;
    private String mUrl;
    /** Seconds where the next prepared stream starts; 0 or -1 start at the beginning. */
    private int mPlayPosition;
    /**
     * The last percentage reported by MediaPlayer, repeated to the caller when buffering starts
     * again.
     */
    private int mBufferPercent;
    /**
     * True from onPlayPrepared until stop. Position, duration, seek and play calls check it
     * because MediaPlayer allows them only after preparation.
     */
    private boolean mPrepared;
    /**
     * Set once playback reaches the end; the play button then starts over instead of resuming.
     */
    private boolean mCompleted;
    private boolean mCollected;
    /**
     * True while the user drags the seek bar; the progress refresh and the toolbar auto-hide hold
     * off until the drag ends.
     */
    private boolean mTracking;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PROGRESS:
                updateProgress();
                // The refresh chain stops by itself once playback pauses or ends; resume and
                // onPlayPrepared start it again.
                if (isPlaying()) {
                    sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL);
                }
                break;
            case MSG_HIDE_TOOLBAR:
                hideToolbar();
                break;
            case MSG_BUFFER_PERCENT:
                reportBufferPercent(msg.arg1);
                break;
            }
        }
    };

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setUIListener(UIListener listener) {
        mUIListener = listener;
    }

    /**
     * 1 is a live stream: no seek bar, time, favourite or knowledge points, and the quality text is
     * shown. 2 is on demand: the other way round.
     */
    public void setMode(int mode) {
        boolean live = mode == MODE_LIVE;
        // INVISIBLE keeps the seek bar's space in the layout, while the other controls are removed
        // with GONE.
        mSeekBar.setVisibility(live ? View.INVISIBLE : View.VISIBLE);
        mTime.setVisibility(live ? View.GONE : View.VISIBLE);
        mCollect.setVisibility(live ? View.GONE : View.VISIBLE);
        mKnowledgePoint.setVisibility(live ? View.GONE : View.VISIBLE);
        mVQText.setVisibility(live ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Where the next start begins, in seconds. -1 (a record played to the end) starts from the
     * beginning. It is used once, by the next stream that gets prepared.
     */
    public void setPlayPosition(int position) {
        mPlayPosition = position;
    }

    /**
     * Drops the current stream and prepares url. onStart and onStartBuffering are called at once,
     * onStopBuffering and onPrepared once the stream is ready, onError if it cannot be played.
     */
    public void start(String url) {
        // Releases any earlier player first, so only one player exists at a time.
        stop();
        mUrl = url;
        mRetry.setVisibility(View.GONE);
        mUIListener.onStart();
        mUIListener.onStartBuffering();
        // The buffer popup of the caller needs an attached window, so the first percentage goes
        // through the handler.
        mHandler.obtainMessage(MSG_BUFFER_PERCENT, 0, 0).sendToTarget();
        showToolbar();
        // The field is set before the listeners are attached, so their mp == mMediaPlayer checks
        // match this player.
        MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        setPlayerListeners(player);
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
            // Without a surface yet, the display is attached later in surfaceCreated.
            if (mSurfaceHolder != null) {
                player.setDisplay(mSurfaceHolder);
            }
            // Asynchronous: onPlayPrepared runs later, from the OnPreparedListener.
            player.prepareAsync();
        } catch (Exception e) {
            onPlayError("start: " + e);
        }
    }

    /** Releases the current stream, if any; start plays again. */
    public void stop() {
        // Pending refreshes and buffer reports of the old stream are dropped, but a pending
        // toolbar hide stays queued.
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        mHandler.removeMessages(MSG_BUFFER_PERCENT);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // mPlayPosition is not reset here, so a position set before start survives the stop that
        // start itself calls.
        mPrepared = false;
        mCompleted = false;
        mBufferPercent = 0;
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        // formatePlayTime takes the duration first and the position second, so both zero here
        // shows an empty 0 of 0.
        mTime.setText(DataUtil.formatePlayTime(0, 0));
        mPlay.setImageResource(R.drawable.player_play);
    }

    public void pause() {
        // Does nothing unless the stream is actually playing.
        if (isPlaying()) {
            mMediaPlayer.pause();
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mPlay.setImageResource(R.drawable.player_play);
            // A paused stream keeps its toolbar.
            showToolbar();
        }
    }

    public void resume() {
        // Skips the call before preparation, after the end (a replay needs start) and while the
        // stream already plays.
        if (mPrepared && !mCompleted && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            mPlay.setImageResource(R.drawable.player_pause);
            // Removing before sending keeps a single refresh chain running.
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            showToolbar();
        }
    }

    public boolean isPlaying() {
        // mPrepared is checked first, so mMediaPlayer is only touched while a prepared player
        // exists.
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public void release() {
        stop();
        // Also drops the pending toolbar hide, which stop leaves queued.
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Seconds played, 0 before the stream is prepared. */
    public int getCurrentPosition() {
        // MediaPlayer works in milliseconds, and integer division rounds down, e.g. 65400 ms gives
        // 65 seconds.
        return mPrepared ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    /** Length in seconds, 0 before the stream is prepared and for a live stream. */
    public int getDuration() {
        // MediaPlayer reports -1 when the duration is unknown, as with a live stream; the clamp
        // turns that into a length of 0.
        return mPrepared ? Math.max(mMediaPlayer.getDuration(), 0) / 1000 : 0;
    }

    public void seekTo(int position) {
        if (mPrepared) {
            // Seconds become milliseconds, e.g. 90 becomes 90000. The bar and time text update at
            // once instead of waiting for the next refresh.
            mMediaPlayer.seekTo(position * 1000);
            showProgress(position, getDuration());
        }
    }

    /** Skips to the end: playback stops there and counts as completed. */
    public void seekToEnd() {
        if (mPrepared && !mCompleted) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            // The target is in milliseconds, and the clamp keeps an unknown duration of -1 out of
            // seekTo.
            mMediaPlayer.seekTo(Math.max(mMediaPlayer.getDuration(), 0));
            // Completion is reported here directly; the mCompleted check in onPlayComplete keeps a
            // later player callback from reporting it a second time.
            onPlayComplete();
        }
    }

    /** Shows the toolbar; while a stream plays it hides itself again after TOOLBAR_SHOW_TIME. */
    public void showToolbar() {
        mTopBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_HIDE_TOOLBAR);
        // A paused, finished or unprepared stream, or a drag in progress, leaves the toolbar up
        // with no hide timer.
        if (isPlaying() && !mTracking) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, TOOLBAR_SHOW_TIME);
        }
    }

    public void changeVisibilityOfToolbar() {
        // The bottom bar's visibility stands for both bars, since showToolbar and hideToolbar set
        // them together.
        if (mBottomBar.getVisibility() == View.VISIBLE) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    public void setVideoQualityText(int resid) {
        mVQText.setText(resid);
    }

    public void setVQTextColor(int color) {
        mVQText.setTextColor(color);
    }

    /**
     * Fills location[0] and location[1] with the quality text's position on screen, so the array
     * needs at least two slots.
     */
    public void getVQLocation(int[] location) {
        mVQText.getLocationOnScreen(location);
    }

    public int getVQWidth() {
        return mVQText.getWidth();
    }

    public int getBottomH() {
        return mBottomBar.getHeight();
    }

    /** The toggle shows this state; tapping it asks to cancel or to add the favourite. */
    public void setCollectState(boolean collected) {
        mCollected = collected;
        mCollect.setImageResource(collected ? R.drawable.player_collected : R.drawable.player_collect);
    }

    private void onPlayPrepared(MediaPlayer mp) {
        mPrepared = true;
        // Example: a saved 125 seeks to 125000 ms, while 0 and -1 skip the seek and start at the
        // beginning.
        if (mPlayPosition > 0) {
            mp.seekTo(mPlayPosition * 1000);
        }
        // Cleared, so a later start, such as a replay after the end, begins at 0 unless
        // setPlayPosition is called again.
        mPlayPosition = 0;
        // The bar's maximum is the length in seconds, so bar progress and player positions use the
        // same unit.
        mSeekBar.setMax(getDuration());
        mp.start();
        mPlay.setImageResource(R.drawable.player_pause);
        // A first 0% report still queued from start is dropped, now that the stream is ready.
        mHandler.removeMessages(MSG_BUFFER_PERCENT);
        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        mUIListener.onStopBuffering();
        mUIListener.onPrepared();
        showToolbar();
    }

    private void onPlayComplete() {
        // Guards against a second report, e.g. seekToEnd followed by the player's own completion
        // callback.
        if (mCompleted) {
            return;
        }
        mCompleted = true;
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        mPlay.setImageResource(R.drawable.player_play);
        // Shows the full length, e.g. 300 of 300, since the last one-second refresh may have
        // stopped short of the end.
        showProgress(getDuration(), getDuration());
        showToolbar();
        mUIListener.onComplete();
    }

    private void onPlayError(String reason) {
        AnyvLog.e(TAG, "cannot play " + mUrl + ", " + reason);
        // stop releases the failed player and nulls the field, so later callbacks from it fail the
        // mp == mMediaPlayer check.
        stop();
        mRetry.setVisibility(View.VISIBLE);
        showToolbar();
        // Buffering is ended before onError, so the caller can clear its buffer indicator first.
        mUIListener.onStopBuffering();
        mUIListener.onError();
    }

    private void onClickPlay() {
        if (isPlaying()) {
            pause();
        } else if (mCompleted) {
            // Played to the end: a new start from the beginning, so the caller sees onStart and
            // onPrepared again.
            start(mUrl);
        } else {
            resume();
        }
    }

    private void setPlayerListeners(MediaPlayer player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mMediaPlayer) {
                    onPlayPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mMediaPlayer) {
                    onPlayComplete();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mMediaPlayer) {
                    onPlayError("what " + what + ", extra " + extra);
                }
                // Handled, so MediaPlayer does not call onCompletion after the error.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp != mMediaPlayer) {
                    // Callbacks from a replaced player are left unhandled by returning false.
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mUIListener.onStartBuffering();
                    // The caller gets the last known percentage at once instead of waiting for the
                    // next buffering update.
                    reportBufferPercent(mBufferPercent);
                    return true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mUIListener.onStopBuffering();
                    return true;
                }
                // Other info codes are left unhandled.
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mp == mMediaPlayer) {
                    mBufferPercent = percent;
                    // Secondary progress uses the bar's seconds, e.g. a max of 300 at 40% gives
                    // 120; with a length of 0 it stays 0.
                    mSeekBar.setSecondaryProgress(mSeekBar.getMax() * percent / 100);
                    reportBufferPercent(percent);
                }
            }
        });
    }

    private void reportBufferPercent(int percent) {
        // The caller shows a popup over this view, which needs the window to be there.
        if (getWindowToken() != null) {
            mUIListener.onBufferPercentage(percent);
        }
    }

    private void hideToolbar() {
        // A pending hide is removed, so a manual hide does not run onHideToolbar a second time
        // later.
        mHandler.removeMessages(MSG_HIDE_TOOLBAR);
        mTopBar.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.GONE);
        mUIListener.onHideToolbar();
    }

    private void updateProgress() {
        // No refresh while dragging, so the thumb stays where the user holds it.
        if (mPrepared && !mTracking) {
            showProgress(getCurrentPosition(), getDuration());
        }
    }

    private void showProgress(int position, int duration) {
        mSeekBar.setProgress(position);
        mTime.setText(DataUtil.formatePlayTime(duration, position));
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.player_view, this, true);
        mSurfaceView = (SurfaceView) findViewById(R.id.player_surface);
        mTopBar = findViewById(R.id.player_top);
        mBottomBar = findViewById(R.id.player_bottom);
        mTitle = (TextView) findViewById(R.id.player_title);
        mCollect = (ImageView) findViewById(R.id.player_collect);
        mKnowledgePoint = (TextView) findViewById(R.id.player_kp);
        mPlay = (ImageView) findViewById(R.id.player_play);
        mSeekBar = (SeekBar) findViewById(R.id.player_seek);
        mTime = (TextView) findViewById(R.id.player_time);
        mVQText = (TextView) findViewById(R.id.player_vq);
        mRetry = (TextView) findViewById(R.id.player_retry);
        mTime.setText(DataUtil.formatePlayTime(0, 0));

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Kept so that a player created later by start can be given this surface.
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
                if (mMediaPlayer != null) {
                    // The player only loses its display here; it is not paused or released.
                    mMediaPlayer.setDisplay(null);
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the time text here; progress set from code is written by
                // showProgress itself.
                if (fromUser) {
                    mTime.setText(DataUtil.formatePlayTime(getDuration(), progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
                // No hide during a drag; onStopTrackingTouch calls showToolbar, which starts the
                // timer again.
                mHandler.removeMessages(MSG_HIDE_TOOLBAR);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTracking = false;
                // After the end the dragged value is not applied; a play tap then starts the
                // stream over.
                if (!mCompleted) {
                    seekTo(seekBar.getProgress());
                }
                showToolbar();
            }
        });
        setToolbarClickListener(R.id.player_back);
        setToolbarClickListener(R.id.player_collect);
        setToolbarClickListener(R.id.player_kp);
        setToolbarClickListener(R.id.player_play);
        setToolbarClickListener(R.id.player_vq);
        setToolbarClickListener(R.id.player_retry);
    }

    /**
     * Every toolbar tap keeps the toolbar up for another TOOLBAR_SHOW_TIME.
     */
    private void setToolbarClickListener(final int id) {
        findViewById(id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbar();
                // showToolbar runs before the action, so the hide timer follows the state before
                // the tap; pause and resume call showToolbar again with the new state.
                if (id == R.id.player_play) {
                    onClickPlay();
                } else if (id == R.id.player_back) {
                    mUIListener.onClickBack();
                } else if (id == R.id.player_collect) {
                    if (mCollected) {
                        mUIListener.onCancelCollect();
                    } else {
                        mUIListener.onAddCollect();
                    }
                } else if (id == R.id.player_kp) {
                    mUIListener.onClickKnowledgePoint();
                } else if (id == R.id.player_vq) {
                    mUIListener.onClickVideoQuality();
                } else if (id == R.id.player_retry) {
                    // The view does not restart by itself; playing again needs a new start call,
                    // e.g. from the onRetry handler.
                    mRetry.setVisibility(View.GONE);
                    mUIListener.onRetry();
                }
            }
        });
    }
}
