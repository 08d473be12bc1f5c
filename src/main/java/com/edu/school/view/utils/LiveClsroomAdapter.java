/*
 * Lists live classrooms, showing each one's name and a state line built from its live state and
 * times. The constructor loads the three state texts from resources into static fields. getView
 * fills the row holder and picks which text and which time to format from the state value.
 */
package com.edu.school.view.utils;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.school.R;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.LiveClassroomEntity;

import java.util.ArrayList;

public class LiveClsroomAdapter extends BaseAdapter {
    private ArrayList<LiveClassroomEntity> mClsroomList;
    private LayoutInflater mInflater;
    /**
     * Static and reloaded by every construction, so all instances share the latest strings.
     */
    private static String LIVE_STATE_0;
    private static String LIVE_STATE_1;
    private static String LIVE_STATE_2;

    private static class ViewHolder {
        public TextView mTitle;
        public ImageView mThumb;
        public TextView mGrade;
        public TextView mState;
    }

    public LiveClsroomAdapter(ArrayList<LiveClassroomEntity> clsroomList, LayoutInflater inflater) {
        super();
        mClsroomList = clsroomList;
        mInflater = inflater;
        Resources res = DataUtil.getResources();
        LIVE_STATE_0 = res.getString(R.string.live_state_0);
        LIVE_STATE_1 = res.getString(R.string.live_state_1);
        LIVE_STATE_2 = res.getString(R.string.live_state_2);
    }

    /**
     * Does not notify; the caller refreshes the list afterwards.
     */
    public void setClsroomList(ArrayList<LiveClassroomEntity> clsroomList) {
        mClsroomList = clsroomList;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return mClsroomList == null ? 0 : mClsroomList.size();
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
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.live_clsroom_list_item, null);
            holder = new ViewHolder();
            holder.mTitle = (TextView)convertView.findViewById(R.id.title);
            holder.mThumb = (ImageView)convertView.findViewById(R.id.thumb);
            holder.mGrade = (TextView)convertView.findViewById(R.id.grade);
            holder.mState = (TextView)convertView.findViewById(R.id.state);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        LiveClassroomEntity entity = mClsroomList.get(pos);
        holder.mTitle.setText(entity.getLiveName());

        String state = null;
        // State 0 formats the start time into its text, state 1 the end time, and state 2 uses its
        // text as it is.
        switch (entity.getLiveState()) {
            case 0:
                state = String.format(LIVE_STATE_0, DataUtil.millisecondToString(entity.getStartTime()));
                break;
            case 1:
                state = String.format(LIVE_STATE_1, DataUtil.millisecondToString(entity.getEndTime()));
                break;
            case 2:
                state = LIVE_STATE_2;
                break;
        }

        // Any other state leaves mState untouched, so a recycled row keeps the state text it
        // already had.
        if (state != null) {
            holder.mState.setText(state);
        }
        return convertView;
    }

}
