/*
 * Holds one collected item's id, title, picture URL and time, all set once by the constructor and
 * only read afterwards through getters.
 */
package com.edu.school.utils;

public class CWCollectEntity {
    private String mId;
    private String mTitle;
    private String mPicUrl;
    private long mTime;

    public CWCollectEntity(String id, String title, String picUrl, long time){
        mId = id;
        mTitle = title;
        mPicUrl = picUrl;
        mTime = time;
    }

    public String getId(){
        return mId;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getPicUrl(){
        return mPicUrl;
    }

    public long getTime(){
        return mTime;
    }
}
