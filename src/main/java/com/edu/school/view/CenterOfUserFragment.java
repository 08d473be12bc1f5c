/*
 * Builds the profile tab's view once, fills in the name from saved login data and wires three rows
 * to open other screens. Later onCreateView calls return that same view instead of inflating a new
 * one.
 */
package com.edu.school.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.edu.school.AboutActivity;
import com.edu.school.CollectActivity;
import com.edu.school.PlayRecordActivity;
import com.edu.school.R;
import com.edu.school.utils.PreferenceUtil;

/**
 * The "me" tab: the user's display name and the rows that open the favourites, the play records
 * and the about screen.
 */
public class CenterOfUserFragment extends Fragment {

    private static final String TAG = "CenterOfUserFragment";

    /**
     * Kept across onCreateView calls, so the layout and its listeners are built only once per
     * fragment instance.
     */
    private View mContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.center_of_user_fragment, container, false);
            initView();
        }

        // A reused view may still sit in the container it was added to before. It is detached
        // first because a view can have only one parent, and the fragment adds it again after this
        // returns.
        ViewGroup p = (ViewGroup) mContentView.getParent();
        if (p != null) {
            p.removeView(mContentView);
        }
        return mContentView;
    }

    /**
     * Overloads Fragment.startActivity(Intent) for a screen class; the intent is built on the
     * hosting activity.
     */
    private void startActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }

    private void initView() {
        // The display name the server gave at login, or the account when it gave none.
        String name = PreferenceUtil.getNickName();
        if (name.isEmpty()) {
            name = PreferenceUtil.getUserId();
        }
        ((TextView) mContentView.findViewById(R.id.user_name)).setText(name);

        mContentView.findViewById(R.id.my_collect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(CollectActivity.class);
            }
        });
        mContentView.findViewById(R.id.play_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PlayRecordActivity.class);
            }
        });
        mContentView.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AboutActivity.class);
            }
        });
    }
}
