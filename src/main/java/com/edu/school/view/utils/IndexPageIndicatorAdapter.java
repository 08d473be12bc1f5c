/*
 * Supplies one indicator dot per page, choosing the focused or unfocused image from the Boolean at
 * that position in mPages.
 */
package com.edu.school.view.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.edu.school.R;

import java.util.ArrayList;

public class IndexPageIndicatorAdapter extends BaseAdapter {
    private ArrayList<Boolean> mPages;
    private LayoutInflater mInflater;
    
    private static class ViewHolder {
        public ImageView mImageView;
    }

    /**
     * Keeps the caller's list itself, so flipping its entries and notifying the adapter moves the
     * highlight.
     */
    public IndexPageIndicatorAdapter(ArrayList<Boolean> pages, LayoutInflater inflater) {
        super();
        mPages = pages;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        // A null list shows no dots.
        return mPages==null ? 0 : mPages.size();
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
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.index_page_item, null);
            holder = new ViewHolder();
            holder.mImageView = (ImageView)convertView.findViewById(R.id.img_page);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // true marks the current page; every bind sets an image, so a recycled dot never keeps an
        // older state.
        if (mPages.get(pos)) {
            holder.mImageView.setBackgroundResource(R.mipmap.index_pager_focused);
        } else {
            holder.mImageView.setBackgroundResource(R.mipmap.index_pager_unfocused);
        }
        return convertView;
    }

}
