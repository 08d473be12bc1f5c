/*
 * Holds a serializable list of room descriptions and merges incoming batches while skipping rooms
 * already present. A room counts as present when both its node domain ID (compared with equals)
 * and its room ID match an existing entry. add() appends without that check, and getRoomList()
 * hands out the live list.
 */
package com.edu.school.utils;

import com.anyv.engine.RoomInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomInfoList implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<RoomInfo> mRoomList = new ArrayList<RoomInfo>();

    public void addAll(List<RoomInfo> list) {
        // Null or empty input leaves the list unchanged.
        if (list == null || list.size() <= 0) {
            return;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            RoomInfo rhs = list.get(i);
            int j = 0;
            // Re-read for every incoming item, so duplicates within one batch are caught as well:
            // with (A,1) stored, adding [(A,1),(A,2),(A,2)] appends only one (A,2).
            int tSize = mRoomList.size();
            for (; j < tSize; j++) {
                RoomInfo lhs = mRoomList.get(j);
                if (rhs.getNodeDoMainID().equals(lhs.getNodeDoMainID())) {
                    if (rhs.getRoomID() == lhs.getRoomID()) {
                        break;
                    }
                }
            }
            // j reaches tSize only when the inner loop found no match.
            if (j == tSize) {
                mRoomList.add(rhs);
            }
        }
    }

    public void add(RoomInfo info) {
        mRoomList.add(info);
    }

    public List<RoomInfo> getRoomList() {
        return mRoomList;
    }

    public RoomInfo get(int index) {
        return mRoomList.get(index);
    }

    public int size() {
        return mRoomList.size();
    }

    public void clear() {
        mRoomList.clear();
    }
}
