package com.edu.school;

import static com.edu.school.TestSupport.data;
import static com.edu.school.TestSupport.nextStarted;
import static com.edu.school.TestSupport.pullDown;
import static com.edu.school.TestSupport.pullUp;
import static com.edu.school.TestSupport.shownTab;
import static com.edu.school.TestSupport.startMain;
import static com.edu.school.TestSupport.str;
import static com.edu.school.TestSupport.texts;
import static com.edu.school.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.school.utils.DataUtil;
import com.edu.school.utils.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** J1 start (intro once, tabs), J2 intro pages, J6 course lists, J14 the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void introShowsOnFirstLaunchOnlyAndItsStartButtonCloses() {
        startMain();
        Intent intro = nextStarted(); // started last, over the login screen
        assertEquals(IndexActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        Activity index = Robolectric.buildActivity(IndexActivity.class, intro).setup().get();
        ViewPager pager = (ViewPager) index.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        waitFor(() -> true);
        View start = index.findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(index.isFinishing());

        startMain();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void fourTabsSwitchAndBackTwiceExits() {
        TestSupport.loginAs("student");
        MainActivity main = startMain();
        int[] tabs = {R.id.courseware, R.id.classroom, R.id.me, R.id.minicourseware};
        for (int tab : tabs) {
            main.findViewById(tab).performClick();
            waitFor(() -> true);
            View page = shownTab(main);
            if (tab == R.id.minicourseware || tab == R.id.courseware) {
                int title = tab == R.id.courseware ? R.string.tab_courseware : R.string.tab_minicourseware;
                assertEquals(str(title), ((TextView) page.findViewById(R.id.top_title)).getText().toString());
            } else {
                assertTrue(page.findViewById(tab == R.id.me ? R.id.user_name : R.id.pager) != null);
            }
        }
        main.onBackPressed();
        assertEquals(str(R.string.prompt_press_2_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void courseListsPageRefreshAndSayNoMore() throws Exception {
        TestSupport.loginAs("student");
        MainActivity main = startMain();
        int perRow = DataUtil.isTablet() ? 3 : 2;
        for (int type = 0; type < 2; type++) {
            int total = 0;
            for (int i = 0; i < data("coursewares").length(); i++) {
                total += data("coursewares").getJSONObject(i).getInt("cwtype") == type ? 1 : 0;
            }
            assertTrue(total > 20);
            final int allRows = (total + perRow - 1) / perRow;
            final int pageRows = 20 / perRow;
            main.findViewById(type == 0 ? R.id.minicourseware : R.id.courseware).performClick();
            waitFor(() -> true);
            final PullToRefreshListView ptr = (PullToRefreshListView) shownTab(main).findViewById(R.id.courseware_list);
            final ListView list = ptr.getRefreshableView();
            assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == pageRows));
            assertTrue(waitFor(() -> !ptr.isHeaderShown()));

            pullUp(ptr);
            assertTrue(waitFor(() -> list.getAdapter().getCount() == allRows));
            View footer = ptr.getChildAt(2);
            assertTrue(texts(footer).contains(str(R.string.no_more)));
            assertTrue(waitFor(() -> ptr.getScrollY() == 0));
            pullUp(ptr); // nothing more to ask for
            assertTrue(texts(footer).contains(str(R.string.no_more)));
            assertTrue(waitFor(() -> ptr.getScrollY() == 0));

            pullDown(ptr);
            assertTrue(waitFor(() -> list.getAdapter().getCount() == pageRows));
            assertTrue(texts(ptr.getHeaderLayout()).contains(str(R.string.refresh_success)));
            assertTrue(waitFor(() -> ptr.getScrollY() == 0));
        }
    }

    @Test
    public void networkOffShowsTheBannerAndACourseClickPlaysIt() throws Exception {
        TestSupport.loginAs("student");
        MainActivity main = startMain();
        View page = shownTab(main);
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.courseware_list)).getRefreshableView();
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));

        JSONObject newest = null;
        for (int i = 0; i < data("coursewares").length(); i++) {
            JSONObject cw = data("coursewares").getJSONObject(i);
            if (cw.getInt("cwtype") == 0 && (newest == null || cw.getLong("createTime") > newest.getLong("createTime"))) {
                newest = cw;
            }
        }
        GridView row = (GridView) list.getChildAt(0).findViewById(R.id.cw_list_item);
        row.performItemClick(null, 0, 0);
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(newest.getString("cwid"), play.getStringExtra("cwid"));
        assertEquals(13, play.getIntExtra("video_src", 0));

        View banner = page.findViewById(R.id.network);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(texts(banner).contains(str(R.string.no_network)));
    }

    @Test
    public void meTabShowsTheNameAndOpensItsThreeScreens() {
        TestSupport.loginAs("student");
        assertEquals("student", nameOn(meTab(""))); // no display name: the account
        View me = meTab("张三");
        assertEquals("张三", nameOn(me));

        int[] rows = {R.id.my_collect, R.id.play_record, R.id.about};
        Class<?>[] screens = {CollectActivity.class, PlayRecordActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** The "me" tab of a fresh start, after a login that gave that display name. */
    private static View meTab(String nickName) {
        PreferenceUtil.saveNickName(nickName);
        MainActivity main = startMain();
        main.findViewById(R.id.me).performClick();
        waitFor(() -> true);
        return shownTab(main);
    }

    private static String nameOn(View me) {
        return ((TextView) me.findViewById(R.id.user_name)).getText().toString();
    }
}
