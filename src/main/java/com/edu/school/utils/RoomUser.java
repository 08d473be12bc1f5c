/*
 * Wraps one room user's info together with that user's list of media devices and answers lookups
 * on the list by media type, ID and state. setUserInfo must run first: it sets both fields, and
 * every other method dereferences one of them. updateDeviceInfo applies add and remove events to
 * the list; the query methods scan it in order and return the first match, a count, or -1 or null
 * when nothing fits.
 */
package com.edu.school.utils;

import com.anyv.engine.MediaInfo;
import com.anyv.engine.RoomUserInfo;

import java.util.ArrayList;
import java.util.List;

public class RoomUser {
    private RoomUserInfo mUserInfo;
    private List<MediaInfo> mDeviceInfoList;

    public void setUserInfo(RoomUserInfo userInfo) {
        mUserInfo = userInfo;
        // The device list is whatever getMediaInfoList returns, and updateDeviceInfo changes that
        // same list object.
        mDeviceInfoList = mUserInfo.getMediaInfoList();
    }

    public void setUserId(int userId) {
        mUserInfo.setUserId(userId);
    }

    public RoomUserInfo getUserInfo() {
        return mUserInfo;
    }

    public int getUserId() {
        return mUserInfo.getUserId();
    }

    public List<MediaInfo> getDeviceList() {
        return mDeviceInfoList;
    }

    public void updateDeviceInfo(MediaInfo mediaInfo) {
        // Ends as the index of the entry with the same type and media ID, or as the list size when
        // none matches.
        int location = 0;
        for (MediaInfo oldMediaInfo : mDeviceInfoList) {
            if (oldMediaInfo.getMediaType() == mediaInfo.getMediaType()) {
                if (oldMediaInfo.getMediaID() == mediaInfo.getMediaID()) {
                    break;
                }
            }
            location++;
        }

        // operation 1 adds the device, 3 removes it
        switch (mediaInfo.getOperation()) {
            case 1:
                // Adds only when absent, so a repeated add event does not create a duplicate.
                if (location == mDeviceInfoList.size()) {
                    mDeviceInfoList.add(mediaInfo);
                }
                break;
            case 3:
                if (location != mDeviceInfoList.size()) {
                    // An int argument selects remove(int index); for example, with [video 5, audio
                    // 7], an operation 3 for audio 7 gives location 1 and removes that entry.
                    mDeviceInfoList.remove(location);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first device of the type in list order regardless of state, or -1 when the user
     * has none of that type.
     */
    public int getDefaultMediaId(int mediaType) {
        for (MediaInfo mediaInfo : mDeviceInfoList) {
            if (mediaInfo.getMediaType() == mediaType) {
                return mediaInfo.getMediaID();
            }
        }
        return -1;
    }

    /**
     * Like getDefaultMediaId but only accepts entries whose media state is 2.
     */
    public int getDoneMediaId(int mediaType) {
        for (MediaInfo mediaInfo : mDeviceInfoList) {
            if (mediaInfo.getMediaType() != mediaType) {
                continue;
            }
            if (mediaInfo.getMediaState() == 2) {
                return mediaInfo.getMediaID();
            }
        }
        return -1;
    }

    public List<Integer> getMediaIdList(int mediaType) {
        List<Integer> list = new ArrayList<Integer>();
        for (MediaInfo mediaInfo : mDeviceInfoList) {
            if (mediaInfo.getMediaType() == mediaType) {
                list.add(mediaInfo.getMediaID());
            }
        }

        return list;
    }

    public MediaInfo getDeviceInfo(int mediaType, int mediaId) {
        for (MediaInfo info : mDeviceInfoList) {
            if (info.getMediaType() == mediaType && info.getMediaID() == mediaId) {
                return info;
            }
        }
        return null;
    }

    /**
     * Collapses the count to 0 when no device of the type has state 2, and to 2 otherwise.
     */
    public int getMediaState(int mediaType) {
        return numbersOfBroadcastMedia(mediaType) == 0 ?
                0 : 2;
    }

    public int numbersOfBroadcastMedia(int mediaType) {
        int ret = 0;
        for (MediaInfo mediaInfo : mDeviceInfoList) {
            if (mediaInfo.getMediaType() == mediaType
                    && mediaInfo.getMediaState() == 2) {
                ++ret;
            }
        }
        return ret;
    }

    /**
     * Counts receive state 2, independently of the media state counted above.
     */
    public int numbersOfReceivingMedia(int mediaType) {
        int ret = 0;
        for (MediaInfo mediaInfo : mDeviceInfoList) {
            if (mediaInfo.getMediaType() == mediaType
                    && mediaInfo.getRecvState() == 2) {
                ++ret;
            }
        }
        return ret;
    }
}
