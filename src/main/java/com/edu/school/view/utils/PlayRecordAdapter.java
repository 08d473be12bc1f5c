/*
 * Builds the rows of the play-record list. Each row shows the title, a thumbnail loaded through
 * Volley's shared ImageLoader, and either a finished label or a progress string. The mEditMode
 * flag, set from outside, decides whether each row shows a check icon, and that icon follows the
 * entity's own selected flag. Rows are recycled through a ViewHolder kept in the view's tag. After
 * setList or setEditMode the caller must call notifyDataSetChanged, because neither method redraws
 * the list.
 */
package com.edu.school.view.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.edu.school.R;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.PlayRecordEntity;
import com.edu.school.utils.RequestManager;

import java.util.ArrayList;

/**
 * Rows of the play-record list: thumbnail, title and how far it was played (a time of -1 means
 * played to the end). In edit mode each row shows whether it is selected.
 */
public class PlayRecordAdapter extends BaseAdapter {
    private static final String TAG = "PlayRecordAdapter";
    private ArrayList<PlayRecordEntity> mList;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    /**
     * Defaults to false, so rows hide their check icon until setEditMode(true) is called and the
     * list is refreshed.
     */
    private boolean mEditMode;

    private static class ViewHolder {
        public ImageView mCheck;
        public NetworkImageView mThumb;
        public TextView mTitle;
        public TextView mTime;
    }

    public PlayRecordAdapter(ArrayList<PlayRecordEntity> list, LayoutInflater inflater) {
        super();
        mList = list;
        mInflater = inflater;
        mImageLoader = RequestManager.getInstance().getImageLoader();
    }

    public void setList(ArrayList<PlayRecordEntity> list) {
        mList = list;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.play_record_item, parent, false);
            holder = new ViewHolder();
            holder.mCheck = (ImageView) convertView.findViewById(R.id.play_record_check);
            holder.mThumb = (NetworkImageView) convertView.findViewById(R.id.play_record_thumb);
            holder.mTitle = (TextView) convertView.findViewById(R.id.play_record_title);
            holder.mTime = (TextView) convertView.findViewById(R.id.play_record_time);
            // The same placeholder is used while loading and on failure.
            holder.mThumb.setDefaultImageResId(R.mipmap.ic_cw_thumb_default);
            holder.mThumb.setErrorImageResId(R.mipmap.ic_cw_thumb_default);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlayRecordEntity entity = mList.get(pos);
        holder.mTitle.setText(entity.getTitle());
        int time = entity.getTime();
        if (time == -1) {
            holder.mTime.setText(R.string.play_record_finished);
        } else {
            // Any other time is a number of seconds. For example, 125 is passed through
            // DataUtil.secondsToString, and the result fills the play_record_progress format.
            holder.mTime.setText(convertView.getContext().getString(R.string.play_record_progress,
                    DataUtil.secondsToString(time)));
        }
        holder.mThumb.setImageUrl(entity.getPicUrl(), mImageLoader);
        // Visibility is set in both branches because rows are recycled. Otherwise a view last
        // drawn in edit mode would keep its check icon after edit mode ends.
        if (mEditMode) {
            holder.mCheck.setVisibility(View.VISIBLE);
            // Selection is stored on the entity, not in the adapter. To toggle a row, the caller
            // changes the entity and refreshes the list.
            holder.mCheck.setImageResource(entity.isSelected()
                    ? R.drawable.play_record_check_on : R.drawable.play_record_check_off);
        } else {
            holder.mCheck.setVisibility(View.GONE);
        }
        return convertView;
    }
}
