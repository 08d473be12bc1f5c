/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView of the customised
 * pull-to-refresh fork the app was built with; no registry serves that fork. A pull-to-refresh
 * container around a ListView, inflated from layouts (the tag's ListView attributes go to the
 * list). The list's empty view is shown inside the container, so it can be pulled too.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new InternalListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }

    /** Shows emptyView in place of the list while its adapter is empty. */
    public void setEmptyView(View emptyView) {
        getRefreshableViewWrapper().addView(emptyView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((InternalListView) getRefreshableView()).setEmptyViewInternal(emptyView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        Adapter adapter = lv.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (lv.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = lv.getChildAt(0);
        return first == null || first.getTop() >= lv.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        Adapter adapter = lv.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int last = adapter.getCount() - 1;
        if (lv.getLastVisiblePosition() < last) {
            return false;
        }
        View lastChild = lv.getChildAt(last - lv.getFirstVisiblePosition());
        return lastChild == null || lastChild.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
    }

    /** The list, whose own setEmptyView places the empty view in the container. */
    private class InternalListView extends ListView {

        InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshListView.this.setEmptyView(emptyView);
        }

        void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
