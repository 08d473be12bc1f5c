/*
 * Lists interactive classrooms from the engine's RoomInfo objects. Each row shows the room name
 * and a users line built by formatting the inter_room_users string with the current and maximum
 * user counts. The format string is read once in the constructor, and rows are recycled through a
 * ViewHolder kept in the view's tag. setClsRoomList only replaces the reference, so the owner must
 * notify the adapter before the list redraws.
 */
package com.edu.school.view.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.anyv.engine.RoomInfo;
import com.edu.school.R;
import com.edu.school.utils.DataUtil;

import java.util.List;

/**
 * Interactive classrooms, one row each: the room name and its users as current/maximum.
 */
public class InteractiveClsroomAdapter extends BaseAdapter {
    private List<RoomInfo> mRoomList;
    private LayoutInflater mInflater;
    private String mUsersFormat;

    private static class ViewHolder {
        public TextView mName;
        public TextView mUsers;
    }

    public InteractiveClsroomAdapter(List<RoomInfo> roomList, LayoutInflater inflater) {
        super();
        mRoomList = roomList;
        mInflater = inflater;
        // Read once here so that getView does not look up the resource for every row.
        mUsersFormat = DataUtil.getResources().getString(R.string.inter_room_users);
    }

    public void setClsRoomList(List<RoomInfo> roomList) {
        mRoomList = roomList;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list.
        return mRoomList == null ? 0 : mRoomList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mRoomList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.interactive_clsroom_item, parent, false);
            holder = new ViewHolder();
            holder.mName = (TextView) convertView.findViewById(R.id.room_name);
            holder.mUsers = (TextView) convertView.findViewById(R.id.room_users);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RoomInfo room = mRoomList.get(pos);
        holder.mName.setText(room.getRoomName());
        // The format takes the current count first and then the maximum. ClassroomTest checks that
        // a room with curUserCount 3 and maxUserCount 10 shows a line containing 3/10.
        holder.mUsers.setText(String.format(mUsersFormat, room.getCurUserCount(), room.getMaxUserCount()));
        return convertView;
    }
}
