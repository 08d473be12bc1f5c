package com.edu.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.edu.school.utils.AnyvDatabase;
import com.edu.school.utils.PlayRecordEntity;
import com.edu.school.view.EditableListView;
import com.edu.school.view.utils.PlayRecordAdapter;

import java.util.ArrayList;

/**
 * The current user's play records, newest first. Outside edit mode a tap plays the record from
 * where it was left (source 16 of PlayerActivity); in edit mode taps select rows, delete removes
 * the selected records and clear removes all of them.
 */
public class PlayRecordActivity extends Activity {
    private static final String TAG = "PlayRecordActivity";

    private EditableListView mListView;
    private PlayRecordAdapter mAdapter;
    private ArrayList<PlayRecordEntity> mList;
    private boolean mEditMode;
    private int mSelectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new EditableListView(this);
        setContentView(mListView);
        mListView.setTitle(R.string.play_record_title);
        mListView.setEmptyResources(R.mipmap.ic_no_cw, R.string.play_record_empty);
        mListView.setUIListener(new EditableListView.UIListener() {
            @Override
            public void onEnterEditMode() {
                setEditMode(true);
            }

            @Override
            public void onExitEditMode() {
                setEditMode(false);
            }

            @Override
            public void onClickDelete() {
                deleteSelected();
            }

            @Override
            public void onClickClear() {
                clearAll();
            }

            @Override
            public void onItemClick(int pos) {
                if (mEditMode) {
                    toggleSelected(pos);
                } else {
                    startPlayActivity(pos);
                }
            }

            @Override
            public void onClickBack() {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the player brings a newer record, so the list is read again, unless
        // rows are being selected.
        if (!mEditMode) {
            loadRecords();
        }
    }

    private void loadRecords() {
        mList = AnyvDatabase.getInstance().getPlayRecordList();
        if (mAdapter == null) {
            mAdapter = new PlayRecordAdapter(mList, getLayoutInflater());
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setList(mList);
            mListView.refreshContent(true);
        }
    }

    private void setEditMode(boolean editMode) {
        mEditMode = editMode;
        for (PlayRecordEntity entity : mList) {
            entity.setSelected(false);
        }
        mSelectedCount = 0;
        mListView.setSelectedCount(0);
        mAdapter.setEditMode(editMode);
        mListView.refreshContent(false);
    }

    private void toggleSelected(int pos) {
        PlayRecordEntity entity = mList.get(pos);
        entity.setSelected(!entity.isSelected());
        mSelectedCount += entity.isSelected() ? 1 : -1;
        mListView.setSelectedCount(mSelectedCount);
        mListView.refreshContent(false);
    }

    private void deleteSelected() {
        // The delete button stays grey until a row is selected.
        if (mSelectedCount == 0) {
            return;
        }
        AnyvDatabase db = AnyvDatabase.getInstance();
        for (int i = mList.size() - 1; i >= 0; i--) {
            if (mList.get(i).isSelected()) {
                db.deletePlayRecord(mList.get(i).getId());
                mList.remove(i);
            }
        }
        mListView.exitEditMode(true);
        mListView.refreshContent(true);
    }

    private void clearAll() {
        AnyvDatabase.getInstance().clearPlayRecord();
        mList.clear();
        mListView.exitEditMode(true);
        mListView.refreshContent(true);
    }

    private void startPlayActivity(int pos) {
        PlayRecordEntity entity = mList.get(pos);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("video_src", 16);
        intent.putExtra("cwid", entity.getId());
        intent.putExtra("video_title", entity.getTitle());
        intent.putExtra("url", entity.getUrl());
        // Seconds played, or -1 when it was played to the end, which starts it from the beginning.
        intent.putExtra("video_pos", entity.getTime());
        startActivity(intent);
    }
}
