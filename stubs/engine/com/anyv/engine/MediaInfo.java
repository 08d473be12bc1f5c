/*
 * Stand-in for the vendor's conferencing engine SDK (package com.anyv.engine), which no registry
 * serves: one media device of a room user. Type 1 audio / 2 video, operation 1 added / 3 removed,
 * media state (sending) and receive state, 2 meaning on.
 */
package com.anyv.engine;

import java.io.Serializable;

public class MediaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mMediaType;
    private int mMediaID;
    private int mOperation = CommonDefine.MEDIA_OP_ADD;
    private int mMediaState;
    private int mRecvState;

    public MediaInfo(int mediaType, int mediaId) {
        mMediaType = mediaType;
        mMediaID = mediaId;
    }

    /** A copy for a broadcast, so the receiver never shares the sender's object. */
    public MediaInfo(MediaInfo other) {
        this(other.mMediaType, other.mMediaID);
        mOperation = other.mOperation;
        mMediaState = other.mMediaState;
        mRecvState = other.mRecvState;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public int getMediaID() {
        return mMediaID;
    }

    public int getOperation() {
        return mOperation;
    }

    public void setOperation(int operation) {
        mOperation = operation;
    }

    public int getMediaState() {
        return mMediaState;
    }

    public void setMediaState(int state) {
        mMediaState = state;
    }

    public int getRecvState() {
        return mRecvState;
    }

    public void setRecvState(int state) {
        mRecvState = state;
    }
}
