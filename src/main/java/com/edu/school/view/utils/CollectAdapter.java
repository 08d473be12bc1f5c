/*
 * Feeds a list of the user's collected coursewares. Each row shows a thumbnail loaded through
 * Volley's shared ImageLoader, the title, and the entity's time formatted by
 * DataUtil.formateTimeYMD. getView recycles rows through a ViewHolder kept in the view's tag, so
 * the lookups and the placeholder setup run only when a row is first inflated. The caller owns the
 * list: setList only swaps the reference, so the caller must call notifyDataSetChanged afterwards
 * for the list to redraw.
 */
package com.edu.school.view.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.edu.school.R;
import com.edu.school.utils.CWCollectEntity;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.RequestManager;

import java.util.ArrayList;

/**
 * The user's collected coursewares, one row each: thumbnail, title and the courseware's time.
 */
public class CollectAdapter extends BaseAdapter {
    private ArrayList<CWCollectEntity> mList;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    private static class ViewHolder {
        public NetworkImageView mThumbnail;
        public TextView mTitle;
        public TextView mTime;
    }

    public CollectAdapter(ArrayList<CWCollectEntity> list, LayoutInflater inflater) {
        super();
        mList = list;
        mInflater = inflater;
        mImageLoader = RequestManager.getInstance().getImageLoader();
    }

    public void setList(ArrayList<CWCollectEntity> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list rather than failing.
        return mList == null ? 0 : mList.size();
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
            convertView = mInflater.inflate(R.layout.collect_item, parent, false);
            holder = new ViewHolder();
            holder.mThumbnail = (NetworkImageView) convertView.findViewById(R.id.collect_thumb);
            holder.mTitle = (TextView) convertView.findViewById(R.id.collect_title);
            holder.mTime = (TextView) convertView.findViewById(R.id.collect_time);
            // The same placeholder is shown while the image loads and when loading fails, so a row
            // never stays blank.
            holder.mThumbnail.setDefaultImageResId(R.mipmap.ic_cw_thumb_default);
            holder.mThumbnail.setErrorImageResId(R.mipmap.ic_cw_thumb_default);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CWCollectEntity entity = mList.get(pos);
        holder.mTitle.setText(entity.getTitle());
        holder.mTime.setText(DataUtil.formateTimeYMD(entity.getTime()));
        // Setting the URL on a recycled view replaces the request made for whichever row used that
        // view before.
        holder.mThumbnail.setImageUrl(entity.getPicUrl(), mImageLoader);
        return convertView;
    }
}
