/*
 * Stand-in for the vendor's conferencing engine SDK (package com.anyv.engine), which no registry
 * serves: a room as the school server lists it (DataParser fills it) and as a room login takes it.
 */
package com.anyv.engine;

import java.io.Serializable;

/**
 * Holds one room's settings as plain fields that are set one at a time; in this stub the node
 * domain name, room type, verify mode, router address and password have setters but no getters, so
 * those values are never read back.
 */
public class RoomInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mRoomID;
    private int mMaxUserCount;
    private int mCurUserCount;
    private String mRoomName;
    private String mNodeDoMainID;
    private String mNodeDoMainName;
    private int mRoomType;
    private int mUserRight;
    private int mVerifyMode;
    private String mRouterAddr;
    private String mServerAddr;
    private int mFrontUserId;
    private String mRoomPasswd;

    public int getRoomID() {
        return mRoomID;
    }

    public void setRoomID(int roomID) {
        mRoomID = roomID;
    }

    public int getMaxUserCount() {
        return mMaxUserCount;
    }

    public void setMaxUserCount(int maxUserCount) {
        mMaxUserCount = maxUserCount;
    }

    public int getCurUserCount() {
        return mCurUserCount;
    }

    public void setCurUserCount(int curUserCount) {
        mCurUserCount = curUserCount;
    }

    public String getRoomName() {
        return mRoomName;
    }

    public void setRoomName(String roomName) {
        mRoomName = roomName;
    }

    public String getNodeDoMainID() {
        return mNodeDoMainID;
    }

    public void setNodeDoMainID(String nodeDoMainID) {
        mNodeDoMainID = nodeDoMainID;
    }

    public void setNodeDoMainName(String nodeDoMainName) {
        mNodeDoMainName = nodeDoMainName;
    }

    public void setRoomType(int roomType) {
        mRoomType = roomType;
    }

    public int getUserRight() {
        return mUserRight;
    }

    public void setUserRight(int userRight) {
        mUserRight = userRight;
    }

    public void setVerifyMode(int verifyMode) {
        mVerifyMode = verifyMode;
    }

    public void setRouterAddr(String routerAddr) {
        mRouterAddr = routerAddr;
    }

    public String getServerAddr() {
        return mServerAddr;
    }

    public void setServerAddr(String serverAddr) {
        mServerAddr = serverAddr;
    }

    public int getFrontUserId() {
        return mFrontUserId;
    }

    public void setFrontUserId(int frontUserId) {
        mFrontUserId = frontUserId;
    }

    public void setRoomPasswd(String roomPasswd) {
        mRoomPasswd = roomPasswd;
    }
}
