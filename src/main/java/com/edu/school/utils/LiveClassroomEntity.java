/*
 * Holds one live class as plain values: its tid, name, start and end times and live state. The
 * constructor sets them once, and the getters only read them back, so an instance never changes
 * after it is built.
 */
package com.edu.school.utils;

public class LiveClassroomEntity {
    private String mTid;
    private String mLiveName;
    private long mStartTime;
    private long mEndTime;
    private int mLiveState;

    public LiveClassroomEntity(String tid, String liveName, String grade, long startTime, long endTime,
            int liveState){
        mTid = tid;
        mLiveName = liveName;
        mStartTime = startTime;
        mEndTime = endTime;
        mLiveState = liveState;
    }

    public String getTid(){
        return mTid;
    }

    public String getLiveName(){
        return mLiveName;
    }

    public long getStartTime(){
        return mStartTime;
    }

    public long getEndTime(){
        return mEndTime;
    }

    public int getLiveState(){
        return mLiveState;
    }
}
