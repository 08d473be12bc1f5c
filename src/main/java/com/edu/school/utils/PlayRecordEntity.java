/*
 * Holds one play-history item: an id, media and picture URLs, a title and an int time, plus a
 * selection flag, the only field that can change after construction.
 */
package com.edu.school.utils;

public class PlayRecordEntity {
    private String mId;
    private String mUrl;
    private String mTitle;
    private String mPicUrl;
    private int mTime;
    private boolean mSelected;
    
    public PlayRecordEntity(String id, String url, String title, String picUrl, int time){
        mId = id;
        mUrl = url;
        mTitle = title;
        mPicUrl = picUrl;
        mTime = time;
    }
    
    public String getUrl(){
        return mUrl;
    }
    
    public String getId(){
        return mId;
    }

    public String getTitle(){
        return mTitle;
    }
    
    public int getTime(){
        return mTime;
    }
    
    /**
     * mSelected starts false and is changed only here.
     */
    public void setSelected(boolean selected){
        mSelected = selected;
    }
    
    public boolean isSelected(){
        return mSelected;
    }
    
    public String getPicUrl(){
        return mPicUrl;
    }
}
