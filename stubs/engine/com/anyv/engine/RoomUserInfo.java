/*
 * Stand-in for the vendor's conferencing engine SDK (package com.anyv.engine), which no registry
 * serves: a user in a room, with its terminal type (3 mobile) and its media devices.
 */
package com.anyv.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mUserId;
    private String mNickName;
    private int mTerminalType;
    private ArrayList<MediaInfo> mMediaInfoList = new ArrayList<MediaInfo>();

    public RoomUserInfo(int userId, String nickName, int terminalType) {
        mUserId = userId;
        mNickName = nickName;
        mTerminalType = terminalType;
    }

    /** A copy for a broadcast, devices included, so the receiver never shares the sender's objects. */
    public RoomUserInfo(RoomUserInfo other) {
        this(other.mUserId, other.mNickName, other.mTerminalType);
        for (MediaInfo info : other.mMediaInfoList) {
            mMediaInfoList.add(new MediaInfo(info));
        }
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public String getNickName() {
        return mNickName;
    }

    public int getTerminalType() {
        return mTerminalType;
    }

    public List<MediaInfo> getMediaInfoList() {
        return mMediaInfoList;
    }
}
