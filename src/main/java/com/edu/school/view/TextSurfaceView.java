/*
 * Draws one line of text on a translucent SurfaceView, either once or scrolled sideways by a
 * background thread. When scrolling, surfaceChanged starts a thread whose run loop calls draw
 * under the holder's lock and sleeps speed milliseconds between frames. draw both paints the frame
 * and advances the shared x position. Each full pass across the view decrements mTimes; at zero
 * the loop stops and a message on mHandler calls the TimeUpListener. surfaceDestroyed clears loop
 * so the thread ends.
 */
package com.edu.school.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.edu.school.utils.AnyvLog;

public class TextSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String TAG = "TextSurfaceView";
    private boolean isMove = false;// 是否移动
    /**
     * Only MOVE_LEFT and MOVE_RIGHT move the text; any other value puts it at minus its width on
     * the first draw and never moves it.
     */
    private int orientation = MOVE_RIGHT;
    private long speed = 15;// 移动速度
    private String bgColor = "#E7E7E7";// 背景颜色
    private int bgalpha = 60;
    private int fontColor = 0xFFFFFF;// 字体颜色，默认为白色
    /**
     * Applied after the font colour in draw, so the colour's own alpha byte is ignored: the
     * default 0xFFFFFF still paints opaque white.
     */
    private int fontAlpha = 0xFF;
    private float fontSize = 20;// 字体大小
    private boolean loop = true;
    /**
     * Volatile so an older drawing thread sees the replacement written from surfaceChanged and
     * leaves its loop.
     */
    private volatile Thread mDrawThread;
    private SurfaceHolder mSurfaceHolder;
    private String content;
    private float x = 0;
    private boolean mFirstDraw = true;
    /**
     * Passes left before scrolling stops. When it holds 800000 it is never decremented, so
     * scrolling lasts until the surface goes; a start value of 0 or less is decremented past zero
     * and never stops it either.
     */
    public int mTimes;

    private static final int MSG_TIME_UP = 1;
    public static final int MOVE_LEFT = 0;
    public static final int MOVE_RIGHT = 1;

    public interface TimeUpListener {
        void timeup();
    }

    private TimeUpListener mTimeUpListener = null;

    public void resetFirstDraw() {
        mFirstDraw = true;
    }

    /**
     * Built with the constructing thread's looper, so timeup runs on that thread even though the
     * message is sent from the drawing thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIME_UP && mTimeUpListener != null) {
                mTimeUpListener.timeup();
            }
        }
    };


    public TextSurfaceView(Context context) {
        super(context);
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        setBackgroundColor(Color.parseColor(bgColor));
        getBackground().setAlpha(bgalpha); // 0~255 transparent ~ opaque
    }

    public TextSurfaceView(Context context, boolean turnOnMoving) {
        this(context);
        this.isMove = turnOnMoving;
        setLoop(isMove());
    }


    /**
     * Each surface change while moving starts a new drawing thread, which the previous one leaves
     * to. Otherwise the text is drawn once.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (isMove) {
            this.loop = true;
            mDrawThread = new Thread(this);
            mDrawThread.start();
        } else {
            draw();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ends the run loop after its current frame and drops any pending time-up message, so the
        // listener is not called after the surface is gone.
        loop = false;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_TIME_UP);
        }
    }

    /**
     * Paints one frame and, when moving, sets x for the next. Example moving left, view 400 pixels
     * wide, text 100 wide: x starts at 400 and drops by 2 per frame; the frame at x = -102 is off
     * screen, then x returns to 400 and one pass is counted, 252 frames in all.
     */
    private void draw() {
        Canvas canvas = mSurfaceHolder.lockCanvas();
        if (mSurfaceHolder == null || canvas == null) {
            return;
        }
        Paint p = new Paint();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.SANS_SERIF);
        p.setTextSize(fontSize);
        p.setColor(fontColor);
        p.setAlpha(fontAlpha);

        float contentWidth = p.measureText(content);
        if (mFirstDraw) {
            if (orientation == MOVE_LEFT) {
                this.x = getWidth();
            } else {
                this.x = -contentWidth;
            }
            mFirstDraw = false;
        }
        canvas.drawText(content, x, getHeight() / 2 + 5, p);
        mSurfaceHolder.unlockCanvasAndPost(canvas);
        if (isMove) {
            int w = getWidth();
            if (orientation == MOVE_LEFT) {
                // The text has fully left the left edge: restart at the right edge and count the
                // pass.
                if (x < -contentWidth) {
                    x = w;
                    if (mTimes != 800000) {
                        mTimes--;
                        if (mTimes == 0) {
                            loop = false;
                            mHandler.sendEmptyMessage(MSG_TIME_UP);

                        }
                    }
                } else {
                    x -= 2;
                }
            } else if (orientation == MOVE_RIGHT) {
                // Mirror of the left case: once x reaches the width, restart fully hidden off the
                // left side.
                if (x >= w) {
                    x = -contentWidth;
                    if (mTimes != 800000) {
                        mTimes--;
                        if (mTimes == 0) {
                            loop = false;
                            mHandler.sendEmptyMessage(MSG_TIME_UP);
                        }
                    }
                } else {
                    x += 2;
                }
            }
        }
    }

    /**
     * 实现接口的方法
     */
    public void run() {
        // Checked before every frame, so clearing loop or installing a newer thread stops this one
        // within one sleep.
        while (loop && mDrawThread == Thread.currentThread()) {
            synchronized (mSurfaceHolder) {
                draw();
            }
            if (!loop) {
                break;
            }
            try {
                Thread.sleep(speed);
            } catch (InterruptedException e) {
                e.printStackTrace();
                AnyvLog.e(TAG, e.getMessage() + "\n" + e);
            }
        }
    }

    public void setTimeUpListener(TimeUpListener timeUpListener) {
        mTimeUpListener = timeUpListener;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setTimes(int times) {
        this.mTimes = times;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public boolean isMove() {
        return isMove;
    }

    public void setMove(boolean move) {
        this.isMove = move;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
        setBackgroundColor(Color.parseColor(bgColor));
        getBackground().setAlpha(bgalpha);
    }

    public void setBgalpha(int bgalpha) {
        this.bgalpha = bgalpha;
        getBackground().setAlpha(bgalpha);
    }

    public void setFontColor(String fontColor) {
        this.fontColor = Color.parseColor(fontColor);
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public void setFontAlpha(int fontAlpha) {
        this.fontAlpha = fontAlpha;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }


}
