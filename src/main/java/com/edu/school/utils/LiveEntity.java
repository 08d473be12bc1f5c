/*
 * Pairs a stream URL with its video-quality number, both fixed at construction and only read
 * afterwards.
 */
package com.edu.school.utils;

public class LiveEntity {
    private String mUrl;
    private int mVideoQuality;

    public LiveEntity(String url, int videoQuality){
        mUrl = url;
        mVideoQuality = videoQuality;
    }

    public String getUrl(){
        return mUrl;
    }

    public int getVideoQuality(){
        return mVideoQuality;
    }
}
