/*
 * Hosts four tab pages, two courseware lists, a classroom page and a user page, after making sure
 * the engine has started and a user is logged in. onCreate starts the engine through EngineAgent
 * and finishes if that fails; otherwise it opens LoginActivity for a result, or builds the tabs
 * directly if the last login was recorded as successful. The login result then decides between
 * building the tabs and exiting. onResume starts an update check at most once per cycle, with its
 * result delivered through a listener, and onDestroy releases the login and engine resources once.
 */
package com.edu.school;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.school.utils.EngineAgent;
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.view.AnyvUpdateManager;
import com.edu.school.view.CenterOfUserFragment;
import com.edu.school.view.ClassroomFragment;
import com.edu.school.view.CoursewareFragment;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";

    /**
     * Tab labels indexed 0 to 3 in the same order as mFragments; null until continueInit runs.
     */
    private TextView[] mTabs;

    /**
     * Index of the visible tab; it starts at 0, so continueInit adds the first page.
     */
    private int mCurrentTab;

    private static final int TAB_COUNT = 4;

    private ArrayList<Fragment> mFragments;

    /**
     * Milliseconds allowed between two back presses for the second one to exit.
     */
    private static final int EXIT_LIMIT_TIME = 2000;

    /**
     * Time of the last back press that showed the exit prompt; 0 means none yet.
     */
    private long mBackPressTime;
    
    private EngineAgent mEngineAgent;
    
    /**
     * Ensures release does its work only once.
     */
    private boolean mRelease;
    
    /**
     * 259200000 ms is 72 hours between automatic update checks.
     */
    private static final long UPDATE_CYCLE = 259200000L;
    private AnyvUpdateManager mUpdateManager;
    
    /**
     * True from doCheckUpdate until the activity stops; a check result that arrives while it is
     * false is ignored.
     */
    private boolean mIsChecking;

    private AnyvUpdateManager.UIListener mListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab pages are made anew in continueInit, so the ones the system saved are not restored.
        super.onCreate(null);
        
        mEngineAgent = EngineAgent.getInstance();
        mEngineAgent.mRecreateBySystem = false;
        setContentView(R.layout.activity_main);
        if(mEngineAgent.startEngine(this) != 0) {
            finish();
        }else if(!PreferenceUtil.getLoginStateAtLast()) {
            startLoginActivity();
        }else {
            continueInit();
        }
        // isFinishing skips the engine-failure path; otherwise the intro screen opens once, on top
        // of either the login screen or the tabs.
        if(!isFinishing() && PreferenceUtil.isFirstLaunch()) {
            PreferenceUtil.setFirstLaunch(false);
            startActivity(new Intent(this, IndexActivity.class));
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        long lastUpdateTime = PreferenceUtil.getLastUpdateTime();
        long curTime = System.currentTimeMillis();
        // On the first run this only records the time, so the first check comes a full cycle
        // later. Example: last check at T and resumed at T plus 80 hours; 80 is at least 72, so a
        // check starts.
        if(lastUpdateTime == 0) {
            PreferenceUtil.saveLastUpdateTime(curTime);
        }else {
            if(curTime - lastUpdateTime >= UPDATE_CYCLE) {
                doCheckUpdate();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code used by startLoginActivity; any result other than RESULT_OK,
        // including the RESULT_CANCELED that LoginActivity sets by default, closes the app.
        if(requestCode == 12) {
            if(resultCode == RESULT_OK) {
                continueInit();
            }else {
                exitApp(true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A check still running when the activity stops is cancelled and its manager dropped, so
        // the next doCheckUpdate builds a new one.
        if(mIsChecking) {
            mIsChecking = false;
            mUpdateManager.cancelCheck();
            mUpdateManager.unRegUIListener(mListener);
            mUpdateManager = null;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * With exit false this is the back-press rule: the first press, or a press more than
     * EXIT_LIMIT_TIME after the last prompt, shows the prompt and records the time, while a press
     * within that window calls again with true to finish. Example: presses at 0 and 1500 ms exit;
     * presses at 0 and 2500 ms show the prompt twice.
     */
    public void exitApp(boolean exit) {
        if(exit) {
            finish();
        }else {
            long curTime = System.currentTimeMillis();
            if(mBackPressTime == 0) {
                toastToUser(R.string.prompt_press_2_exit_app);
                mBackPressTime = curTime;
            }else {
                if(curTime - mBackPressTime > EXIT_LIMIT_TIME) {
                    toastToUser(R.string.prompt_press_2_exit_app);
                    mBackPressTime = curTime;
                }else {
                    exitApp(true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        exitApp(false);
    }
    
    /**
     * Logs out of the server, releases the helper and stops the engine; onDestroy calls it.
     */
    public void release() {
        if(!mRelease) {
            mRelease = true;
            LoginHelper loginHelper = LoginHelper.getInstance();
            loginHelper.logoutMcuServer();
            loginHelper.release();
            mEngineAgent.releaseEngine();
        }
    }
    
    /**
     * The check time is saved for every result. 0 shows the check-failed message, 1 the
     * latest-version message, and 2 opens the manager's notice dialog; other values only save the
     * time.
     */
    protected void doCheckFinished(int result) {
        if(mIsChecking) {
            PreferenceUtil.saveLastUpdateTime(System.currentTimeMillis());
            switch(result) {
                case 0:
                    toastToUser(R.string.check_update_failed);
                    break;
                case 1:
                    toastToUser(R.string.is_last_version);
                    break;
                case 2:
                    mUpdateManager.showNoticeDialog();
                    break;
            }
        }
    }
    
    protected void doCheckUpdate() {
        mIsChecking = true;
        initUpdateManager();
        mUpdateManager.checkUpdate();
    }
    
    /**
     * Creates the manager and registers the listener only when no manager exists, so repeated
     * checks reuse one listener.
     */
    private void initUpdateManager() {
        if(mUpdateManager == null) {
            mUpdateManager = new AnyvUpdateManager(this);
            mListener = new AnyvUpdateManager.UIListener() {
                
                @Override
                public void checkFinished(int result) {
                    doCheckFinished(result);
                }
            };
            mUpdateManager.regUIListener(mListener);
        }
    }
    
    /**
     * Builds the tab labels and pages, with tab 0 selected. Only the current page is added now;
     * the others are added the first time they are selected in onTabChanged.
     */
    private void continueInit() {
        mTabs = new TextView[TAB_COUNT];
        mTabs[0] = (TextView)findViewById(R.id.minicourseware);
        initTab(mTabs[0], R.color.color_blue,R.mipmap.ic_minicw_sel);
        mTabs[0].setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onTabChanged(0);
            }
        });
        mTabs[1] = (TextView)findViewById(R.id.courseware);
        initTab(mTabs[1], R.color.color_light_gray,R.mipmap.ic_cw_normal);
        mTabs[1].setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onTabChanged(1);
            }
        });
        mTabs[2] = (TextView)findViewById(R.id.classroom);
        initTab(mTabs[2], R.color.color_light_gray,R.mipmap.ic_cr_normal);
        mTabs[2].setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onTabChanged(2);
            }
        });
        mTabs[3] = (TextView)findViewById(R.id.me);
        initTab(mTabs[3], R.color.color_light_gray,R.mipmap.ic_me_normal);
        mTabs[3].setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onTabChanged(3);
            }
        });
        mFragments = new ArrayList<Fragment>();
        // The two courseware pages share a class and differ only in the cwtype argument: 0 for the
        // first tab and 1 for the second.
        Bundle bundle = new Bundle();
        bundle.putInt("cwtype", 0);
        CoursewareFragment fragment = new CoursewareFragment();
        fragment.setArguments(bundle);
        mFragments.add(fragment);
        CoursewareFragment fragment2 = new CoursewareFragment();
        bundle = new Bundle();
        bundle.putInt("cwtype", 1);
        fragment2.setArguments(bundle);
        mFragments.add(fragment2);
        mFragments.add(new ClassroomFragment());
        mFragments.add(new CenterOfUserFragment());
        
        getSupportFragmentManager().beginTransaction()
            .add(R.id.real_content, mFragments.get(mCurrentTab)).commit();
    }
    
    private void initTab(TextView tx,int textColorId,int drawableId) {
        Resources res = getResources();
        tx.setTextColor(res.getColor(textColorId));
        Drawable dw = res.getDrawable(drawableId);
        // Compound drawables are drawn only with bounds set; the minimum size draws the icon at
        // its natural size above the text.
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        tx.setCompoundDrawables(null, dw, null, null);
    }
    
    /**
     * Changes page by hiding the old one and adding or showing the new one, so each page keeps its
     * state between switches; choosing the current tab does nothing.
     */
    protected void onTabChanged(int curIndex) {
        if(curIndex != mCurrentTab) {
            initTab(mTabs[mCurrentTab], R.color.color_light_gray,getDrawableId(mCurrentTab,false));
            initTab(mTabs[curIndex], R.color.color_blue,getDrawableId(curIndex,true));
            Fragment last = mFragments.get(mCurrentTab);
            Fragment current = mFragments.get(curIndex);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if(!current.isAdded()) {
                transaction.hide(last).add(R.id.real_content, current).commit();
            }else {
                transaction.hide(last).show(current).commit();
            }
            mCurrentTab = curIndex;
        }
    }
    
    private int getDrawableId(int tabIndex,boolean isChoose) {
        // An index outside 0 to 3 falls back to the unselected courseware icon.
        int id = R.mipmap.ic_cw_normal;
        switch (tabIndex) {
            case 0:
                id = isChoose ? R.mipmap.ic_minicw_sel : R.mipmap.ic_minicw_normal;
                break;
            case 1:
                id = isChoose ? R.mipmap.ic_cw_sel : R.mipmap.ic_cw_normal;
                break;
            case 2:
                id = isChoose ? R.mipmap.ic_cr_sel : R.mipmap.ic_cr_normal;
                break;
            case 3:
                id = isChoose ? R.mipmap.ic_me_sel : R.mipmap.ic_me_normal;
                break;
        }
        return id;
    }
    
    private void startLoginActivity() {
        Intent intent = new Intent(this,LoginActivity.class);
        startActivityForResult(intent, 12);
    }
    
    private void toastToUser(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

}
