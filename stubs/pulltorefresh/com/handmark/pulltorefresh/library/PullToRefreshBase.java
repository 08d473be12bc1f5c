/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of the customised
 * pull-to-refresh fork the app was built with; no registry serves that fork. Written from the
 * app's calls: a vertical container holding a header, the refreshable view and a footer. A pull
 * down at the top of the content (or up at its end, in Mode.BOTH) reveals the header (footer);
 * released past its height it refreshes and calls the OnRefreshListener. Nothing is added inside
 * the refreshable view itself.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends can be pulled (the start only, or BOTH); as a pull's direction, the end pulled. */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    /** A pull moves the layout by half the finger's travel. */
    private static final float FRICTION = 2.0f;
    /** How long a refresh's result text stays before the header or footer closes. */
    private static final long RESULT_SHOW_TIME = 1000;

    private final T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mLoadingHeight;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private boolean mIsBeingDragged;
    private float mInitialX;
    private float mInitialY;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnPullEventListener<T> mOnPullEventListener;

    private final Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLoadingHeight = (int) (64 * context.getResources().getDisplayMetrics().density);

        // The header sits just above the top edge and the footer just below the bottom one;
        // scrolling this container reveals them. Each is visible only while in use.
        mHeaderLayout = new LoadingLayout(context, true);
        mHeaderLayout.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight);
        lp.topMargin = -mLoadingHeight;
        addView(mHeaderLayout, lp);

        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        mFooterLayout = new LoadingLayout(context, false);
        mFooterLayout.setVisibility(View.INVISIBLE);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight);
        lp.bottomMargin = -mLoadingHeight;
        addView(mFooterLayout, lp);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the content is at its top, so a pull down can start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the content is at its end, so a pull up can start. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public LoadingLayout getHeaderLayout() {
        return mHeaderLayout;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        mOnPullEventListener = listener;
    }

    /** The header's look (start) or the footer's (end); the app asks for one at a time. */
    public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return includeStart ? mHeaderLayout : mFooterLayout;
    }

    /** True while the header is revealed: pulled, refreshing or showing its result. */
    public boolean isHeaderShown() {
        return getScrollY() < 0;
    }

    /**
     * Starts a refresh from the start as if the header had been pulled and released: the header
     * opens (unless showHeader is false) and the refresh listener is called.
     */
    public void setRefreshing(boolean showHeader) {
        removeCallbacks(mResetRunnable);
        mCurrentMode = Mode.PULL_FROM_START;
        scrollTo(0, showHeader ? -mLoadingHeight : 0);
        setState(State.REFRESHING);
    }

    /** Ends the refresh and closes the header or footer at once. */
    public void onRefreshComplete() {
        removeCallbacks(mResetRunnable);
        reset();
    }

    /**
     * Ends the refresh showing textId, with the icon iconId unless it is -1, on the header or
     * footer that was refreshing, and closes it a moment later.
     */
    public void onRefreshComplete(int textId, int iconId) {
        removeCallbacks(mResetRunnable);
        if (mState != State.REFRESHING) {
            reset();
            return;
        }
        currentLayout().showResult(textId, iconId);
        postDelayed(mResetRunnable, RESULT_SHOW_TIME);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mIsBeingDragged = false;
            mInitialX = ev.getX();
            mInitialY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged) {
            checkStartDrag(ev);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsBeingDragged = false;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. over an empty list.
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                return mState == State.RESET && (isReadyForPullStart() || isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(ev);
                }
                if (mIsBeingDragged) {
                    pullEvent(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    if (mState == State.RELEASE_TO_REFRESH) {
                        scrollTo(0, mCurrentMode == Mode.PULL_FROM_START ? -mLoadingHeight : mLoadingHeight);
                        setState(State.REFRESHING);
                    } else {
                        reset();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void checkStartDrag(MotionEvent ev) {
        // No new pull while a refresh runs or its result is on show.
        if (mState != State.RESET) {
            return;
        }
        float dy = ev.getY() - mInitialY;
        float dx = ev.getX() - mInitialX;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0 && isReadyForPullStart()) {
                mCurrentMode = Mode.PULL_FROM_START;
                mIsBeingDragged = true;
            } else if (dy < 0 && mMode == Mode.BOTH && isReadyForPullEnd()) {
                mCurrentMode = Mode.PULL_FROM_END;
                mIsBeingDragged = true;
            }
        }
    }

    private void pullEvent(float y) {
        int value;
        if (mCurrentMode == Mode.PULL_FROM_START) {
            value = Math.round(Math.min(mInitialY - y, 0) / FRICTION);
        } else {
            value = Math.round(Math.max(mInitialY - y, 0) / FRICTION);
        }
        scrollTo(0, value);
        if (value != 0) {
            State state = Math.abs(value) < mLoadingHeight ? State.PULL_TO_REFRESH : State.RELEASE_TO_REFRESH;
            if (state != mState) {
                setState(state);
            }
        }
    }

    private LoadingLayout currentLayout() {
        return mCurrentMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
    }

    private void reset() {
        scrollTo(0, 0);
        mHeaderLayout.reset();
        mFooterLayout.reset();
        mHeaderLayout.setVisibility(View.INVISIBLE);
        mFooterLayout.setVisibility(View.INVISIBLE);
        setState(State.RESET);
    }

    private void setState(State state) {
        mState = state;
        if (state != State.RESET) {
            currentLayout().setVisibility(View.VISIBLE);
        }
        switch (state) {
            case PULL_TO_REFRESH:
                currentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLayout().releaseToRefresh();
                break;
            case REFRESHING:
                currentLayout().refreshing();
                break;
            default:
                break;
        }
        if (mOnPullEventListener != null) {
            mOnPullEventListener.onPullEvent(this, state, mCurrentMode);
        }
        if (state == State.REFRESHING && mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }
}
