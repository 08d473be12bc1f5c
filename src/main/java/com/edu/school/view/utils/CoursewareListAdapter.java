/*
 * Binds each courseware entry to a card showing a network thumbnail, subject with grade, title,
 * teacher name and upload time. Construction loads the subject format string, the grade lookup map
 * and the shared image loader. getView inflates and sizes a card only when no view is recycled,
 * then fills every field on each call. It also serves as the nested per-row adapter of
 * CWListItemAdapter.
 */
package com.edu.school.view.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.edu.school.R;
import com.edu.school.utils.CoursewareEntity;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CoursewareListAdapter extends BaseAdapter {
    private static final String TAG = "CoursewareListAdapter";
    /**
     * Static and overwritten by each construction, so every instance uses the most recently loaded
     * format.
     */
    private static String SUBJECT_FORMAT;
    private ArrayList<CoursewareEntity> mCoursewareList;
    private LayoutInflater mInflater;
    private int mItemWidth;
    /**
     * Maps the grade code held by an entity to the text shown in the subject line.
     */
    private HashMap<String,String> mGradeMap;
    private ImageLoader mImageLoader;
    /**
     * Reference time for the relative upload times; refreshed when position 0 is bound, so entries
     * bound in one pass share it.
     */
    private long mCurrentTime;
    
    private class ViewHolder {
        public NetworkImageView mThumbnail;//缩略图
        public TextView mSubject;//课件科目
        public TextView mTitle;//课件标题
        public TextView mTname;//教师姓名
        public TextView mTime;//上传时间
    }

    public CoursewareListAdapter(ArrayList<CoursewareEntity> coursewareList, LayoutInflater inflater, int itemWidth) {
        super();
        SUBJECT_FORMAT = DataUtil.getResources().getString(R.string.cw_subject);
        mCoursewareList = coursewareList;
        mInflater = inflater;
        mItemWidth = itemWidth;
        mGradeMap = DataUtil.getGradeMap();
        mImageLoader = RequestManager.getInstance().getImageLoader();
    }
    
    public void setCoursewareList(ArrayList<CoursewareEntity> coursewareList) {
        mCoursewareList = coursewareList;
    }

    @Override
    public int getCount() {
        return mCoursewareList==null ? 0 : mCoursewareList.size();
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
        if (pos == 0) {
            mCurrentTime = System.currentTimeMillis();
        }
        CoursewareEntity cwEntity = mCoursewareList.get(pos);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.courseware_item, null);
            holder.mThumbnail = (NetworkImageView)convertView.findViewById(R.id.item_image);
            holder.mSubject = (TextView)convertView.findViewById(R.id.item_subject);
            holder.mTitle = (TextView)convertView.findViewById(R.id.item_title);
            holder.mTname = (TextView)convertView.findViewById(R.id.item_tname);
            holder.mTime = (TextView)convertView.findViewById(R.id.item_time);
            // Size is set only on inflation, and recycled cards keep it. Height is a fixed share
            // of mItemWidth: 200 pixels wide gives 150 high on tablets and 160 on phones.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
            params.width = mItemWidth;
            if (DataUtil.isTablet()) {
                params.height = (int)(mItemWidth * 0.75f);
            } else {
                params.height = (int)(mItemWidth * 0.8f);
            }
            convertView.setLayoutParams(params);
            // The default picture shows while loading and also when the download fails.
            holder.mThumbnail.setDefaultImageResId(R.mipmap.ic_cw_thumb_default);
            holder.mThumbnail.setErrorImageResId(R.mipmap.ic_cw_thumb_default);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.mSubject.setText(String.format(SUBJECT_FORMAT, cwEntity.getSubject(),
                mGradeMap.get(cwEntity.getGrade())));
        holder.mTitle.setText(cwEntity.getCoursewareName());
        holder.mTname.setText(cwEntity.getTeacherName());
        holder.mTime.setText(DataUtil.formateCWTime(mCurrentTime, cwEntity.getCreateTime()));

        String picUrl = cwEntity.getPicUrl();
        // Set on every bind, recycled or not, so the card requests this entry's picture through
        // the shared loader.
        holder.mThumbnail.setImageUrl(picUrl, mImageLoader);
        return convertView;
    }

}
