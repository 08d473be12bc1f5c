package com.edu.school.utils;

import android.content.Context;
import android.media.AudioManager;

public class VolumeControl {
    private final String TAG = "VolumeControl";
    private AudioManager mAudioManager;

    private int mPercentVol;
    private int mCurrentVol;
    private int mStreamType;

    public VolumeControl(Context ctx){
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Must run before setVolume or getPercentVol. Until then mStreamType and mPercentVol are both
     * 0.
     */
    public void initVolume(int streamType){
        mStreamType = streamType;
        mCurrentVol = getVolume();
        mPercentVol = volumeToPercent(mCurrentVol);
    }

    public int getVolume() {
        return mAudioManager.getStreamVolume(mStreamType);
    }

    public void setVolume(int percent) {
        mPercentVol = percent;
        int volume = percentToVolume(mPercentVol);
        // Skips the system call when the stream is already at that step. A flags value of 0 changes
        // the volume without showing UI.
        if (volume != getVolume()) {
        	mCurrentVol = volume;
            mAudioManager.setStreamVolume(mStreamType, volume, 0);
        }
    }

    public int getPercentVol(){
    	return mPercentVol;
    }
    
    private int percentToVolume(int percent) {
        int max = mAudioManager.getStreamMaxVolume(mStreamType);
        // Integer division truncates. With max 15, 50% gives step 7, and reading 7 back gives
        // 7*100/15 = 46%.
        return max * percent / 100;
    }

    private int volumeToPercent(int volume) {
        int max = mAudioManager.getStreamMaxVolume(mStreamType);
        return volume * 100 / max;
    }

}
