/*
 * Stand-in for com.handmark.pulltorefresh.library.internal.LoadingLayout of the customised
 * pull-to-refresh fork the app was built with; no registry serves that fork. The header or footer
 * that a pull reveals: a label with an optional last-updated line, a spinner while refreshing,
 * and the result text with its icon once the refresh completes.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;

public class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private final ImageView mIcon;
    private final ProgressBar mProgress;
    private final TextView mText;
    private final TextView mSubText;

    private CharSequence mPullLabel;
    private final CharSequence mReleaseLabel;
    private final CharSequence mRefreshingLabel;

    /** start: true for the header (pulled down), false for the footer (pulled up). */
    public LoadingLayout(Context context, boolean start) {
        super(context);
        mPullLabel = start ? "下拉刷新" : "上拉加载更多";
        mReleaseLabel = start ? "松开立即刷新" : "松开加载更多";
        mRefreshingLabel = start ? "正在刷新..." : "正在加载...";

        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER_VERTICAL);
        mIcon = new ImageView(context);
        mIcon.setVisibility(View.GONE);
        inner.addView(mIcon);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(View.GONE);
        inner.addView(mProgress);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
        mText = new TextView(context);
        texts.addView(mText);
        mSubText = new TextView(context);
        mSubText.setVisibility(View.GONE);
        texts.addView(mSubText);
        inner.addView(texts);

        addView(inner, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        reset();
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mSubText.setText(label);
        mSubText.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void pullToRefresh() {
        mText.setText(mPullLabel);
    }

    public void releaseToRefresh() {
        mText.setText(mReleaseLabel);
    }

    public void refreshing() {
        mIcon.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mText.setText(mRefreshingLabel);
    }

    /** The outcome of a refresh: its text, and its icon unless iconId is -1. */
    public void showResult(int textId, int iconId) {
        mProgress.setVisibility(View.GONE);
        mText.setText(textId);
        if (iconId != -1) {
            mIcon.setImageResource(iconId);
            mIcon.setVisibility(View.VISIBLE);
        } else {
            mIcon.setVisibility(View.GONE);
        }
    }

    public void reset() {
        mIcon.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mText.setText(mPullLabel);
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        mText.setTypeface(tf);
        mSubText.setTypeface(tf);
    }

    @Override
    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    @Override
    public void setTextSize(int unit, float size) {
        mText.setTextSize(unit, size);
    }

    @Override
    public void setBKColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setSubTextColor(int color) {
        mSubText.setTextColor(color);
    }

    @Override
    public void setSubTextSize(int unit, float size) {
        mSubText.setTextSize(unit, size);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
        mText.setText(pullLabel);
    }
}
