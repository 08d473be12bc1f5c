/*
 * Lays courseware out in rows, each row a GridView of two columns on phones or three on tablets.
 * getCount turns the list size into a row count and stores it in mCount. getView slices that row's
 * entries out of the full list and hands them to a nested CoursewareListAdapter. It maps grid
 * clicks back to indexes in the full list for UIListener.
 */
package com.edu.school.view.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.edu.school.R;
import com.edu.school.utils.CoursewareEntity;
import com.edu.school.utils.DataUtil;

import java.util.ArrayList;

public class CWListItemAdapter extends BaseAdapter {
    private ArrayList<CoursewareEntity> mCoursewareList;
    private LayoutInflater mInflater;
    private int mItemWidth;
    /**
     * Row count from the latest getCount; getView uses it to recognise the last row, which may be
     * partial.
     */
    private int mCount;

    public interface UIListener {
        public void onItemClick(int position);
    }

    private UIListener mUIListener;

    public CWListItemAdapter(ArrayList<CoursewareEntity> coursewareList, LayoutInflater inflater, int itemWidth) {
        super();
        mCoursewareList = coursewareList;
        mInflater = inflater;
        mItemWidth = itemWidth;
    }

    public void setUIListener(UIListener l) {
        mUIListener = l;
    }

    /**
     * Does not notify; the caller refreshes the list afterwards.
     */
    public void setCoursewareList(ArrayList<CoursewareEntity> coursewareList) {
        mCoursewareList = coursewareList;
    }

    @Override
    public int getCount() {
        // Rounds up: 7 entries on a tablet give 7 / 3 = 2 full rows plus one partial, so 3 rows. A
        // null or empty list gives 0.
        int count = 0;
        if (mCoursewareList != null) {
            int size = mCoursewareList.size();
            if (size > 0) {
                if (DataUtil.isTablet()) {
                    count = size / 3;
                    if (size % 3 != 0) count++;
                } else {
                    count = size / 2;
                    if (size % 2 != 0) count++;
                }
            }
        }
        mCount = count;
        return count;
    }

    @Override
    public Object getItem(int pos) {
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cw_list_item, null);
            holder = new ViewHolder();
            holder.mGridView = (GridView)convertView.findViewById(R.id.cw_list_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        int count = 2;
        if (DataUtil.isTablet()) {
            count = 3;
        }
        ArrayList<CoursewareEntity> list = new ArrayList<>();
        int start = position * count;
        int end = 0;
        // A full row ends count - 1 after its start; the last row runs to the end of the list.
        // Example, phone with 5 entries: row 2 starts and ends at index 4.
        if (position < (mCount - 1)) {
            end = start + count - 1;
        } else {
            end = mCoursewareList.size() - 1;
        }
        for (int i = start; i <= end; i++) {
            list.add(mCoursewareList.get(i));
        }
        final int itemsPerRow = count;

        //不是新创建的view需要重新设置适配器，因为内存复用的问题，需要重新设置适配器
        holder.mGridView.setNumColumns(count);
        // A recycled row already has an inner adapter, so it gets the new slice and a refresh
        // instead of a new adapter.
        CoursewareListAdapter adapter = (CoursewareListAdapter)holder.mGridView.getAdapter();
        if (adapter == null) {
            holder.mGridView.setAdapter(new CoursewareListAdapter(list, mInflater, mItemWidth));
        } else {
            adapter.setCoursewareList(list);
            adapter.notifyDataSetChanged();
        }
        holder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (mUIListener != null) {
                    // Converts the grid position to a full-list index: on a phone, row 2 position
                    // 0 gives 2 * 2 + 0 = 4.
                    mUIListener.onItemClick(position * itemsPerRow + pos);
                }

            }
        });
        return convertView;
    }

    private class ViewHolder {
        public GridView mGridView;
    }

}
