/*
 * Robolectric tests for the start of the app, the intro pager, the course list tabs and the "me"
 * tab, driven through TestSupport helpers. Most tests log in with TestSupport.loginAs, start
 * MainActivity, select a tab with tab() and then poll with waitFor, because lists fill in
 * asynchronously. Expected row counts and orders are computed from the server's "coursewares"
 * data, so the assertions follow that data rather than fixed numbers. nextStarted hands back
 * launched intents with the latest first, as the intro test shows, and returns null once none are
 * left.
 */
package com.edu.school;

import static com.edu.school.TestSupport.data;
import static com.edu.school.TestSupport.nextStarted;
import static com.edu.school.TestSupport.list;
import static com.edu.school.TestSupport.pull;
import static com.edu.school.TestSupport.tab;
import static com.edu.school.TestSupport.startMain;
import static com.edu.school.TestSupport.str;
import static com.edu.school.TestSupport.texts;
import static com.edu.school.TestSupport.toast;
import static com.edu.school.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start (intro once, tabs), intro pages, course lists, the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void setUp() {
        // Runs before every test, so the first-launch intro check does not depend on which test
        // ran before it.
        TestSupport.reset();
    }

    @Test
    public void introShowsOnFirstLaunchOnlyAndItsStartButtonCloses() {
        // No login was done, so this first start launches both the login screen and the intro.
        startMain();
        Intent intro = nextStarted(); // started last, over the login screen
        assertEquals(IndexActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The intro is built from the intent MainActivity sent, so it gets the same extras the app
        // would pass.
        Activity index = Robolectric.buildActivity(IndexActivity.class, intro).setup().get();
        ViewPager pager = (ViewPager) index.findViewById(R.id.viewpager);
        // The intro has four pages, and index 3 is the last one, where the start button is
        // expected to be visible.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        // Lets the pager's page change settle before the button's visibility is read.
        TestSupport.idle();
        View start = index.findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(index.isFinishing());

        // A second start after the intro was closed must launch only the login screen.
        startMain();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Null means no further intent was queued, so the intro was not shown again.
        assertNull(nextStarted());
    }

    @Test
    public void fourTabsSwitchAndBackTwiceExits() {
        // Logging in first keeps MainActivity on its tabs instead of sending the user to the login
        // screen.
        TestSupport.loginAs("student");
        MainActivity main = startMain();
        int[] tabs = {R.id.courseware, R.id.classroom, R.id.me, R.id.minicourseware};
        for (int id : tabs) {
            View page = tab(main, id);
            // The two course tabs share a layout with a title bar, so they are checked by their
            // title text. The other tabs are checked by a view that only they contain.
            if (id == R.id.minicourseware || id == R.id.courseware) {
                int title = id == R.id.courseware ? R.string.tab_courseware : R.string.tab_minicourseware;
                assertEquals(str(title), ((TextView) page.findViewById(R.id.top_title)).getText().toString());
            } else {
                assertNotNull(page.findViewById(id == R.id.me ? R.id.user_name : R.id.pager));
            }
        }
        // The first back press only warns with a toast and keeps the activity open. The second one
        // finishes it.
        main.onBackPressed();
        assertEquals(str(R.string.prompt_press_2_exit_app), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The cwtype's coursewares on the server, newest first. */
    private static List<JSONObject> coursewares(int type) throws Exception {
        // Collects the matching entries from the server data and sorts them by createTime, newest
        // first. A missing createTime counts as 0 through optLong, so such entries sort last.
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < data("coursewares").length(); i++) {
            if (data("coursewares").getJSONObject(i).getInt("cwtype") == type) {
                list.add(data("coursewares").getJSONObject(i));
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("createTime"), a.optLong("createTime")));
        return list;
    }

    @Test
    public void courseListPagesRefreshesAndSaysNoMore() throws Exception {
        TestSupport.loginAs("student");
        // The adapter counts grid rows, not courses: 3 courses per row on a tablet, otherwise 2.
        int perRow = DataUtil.isTablet() ? 3 : 2;
        int total = coursewares(0).size();
        // There must be more than one page of 20 courses, or loading more could not add any rows.
        assertTrue(total > 20);
        // Ceiling division gives the rows needed for every course. For example, 45 courses at 2
        // per row give (45 + 1) / 2 = 23 rows.
        final int allRows = (total + perRow - 1) / perRow;
        // One page of 20 courses at 2 per row gives 20 / 2 = 10 rows.
        final int pageRows = 20 / perRow;
        final PullToRefreshListView ptr = (PullToRefreshListView) tab(startMain(), R.id.minicourseware)
                .findViewById(R.id.courseware_list);
        final ListView list = ptr.getRefreshableView();
        // Waits for the first page to arrive, then for the refresh header to close.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == pageRows));
        assertTrue(waitFor(() -> !ptr.isHeaderShown()));

        // Pulling from the end asks for more, and the list is then expected to hold every course.
        pull(ptr, true);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == allRows));
        // The third child of the pull-to-refresh container is read as its footer.
        View footer = ptr.getChildAt(2);
        assertTrue(texts(footer).contains(str(R.string.no_more)));
        // Waits for the pull to spring back, so the next pull starts from rest.
        assertTrue(waitFor(() -> ptr.getScrollY() == 0));
        pull(ptr, true); // nothing more to ask for
        assertTrue(texts(footer).contains(str(R.string.no_more)));
        assertTrue(waitFor(() -> ptr.getScrollY() == 0));

        // Pulling from the top reloads only the first page, which drops the row count back to one
        // page.
        pull(ptr, false);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == pageRows));
        assertTrue(texts(ptr.getHeaderLayout()).contains(str(R.string.refresh_success)));
    }

    @Test
    public void recreatedMainShowsOnePageAndTheOldListTakesNoLateResult() {
        TestSupport.loginAs("student");
        // The controller is kept so that recreate() can be called on the same activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final int pageRows = 20 / (DataUtil.isTablet() ? 3 : 2);
        final PullToRefreshListView ptr = (PullToRefreshListView) tab(main.get(), R.id.minicourseware)
                .findViewById(R.id.courseware_list);
        // Holds on to the list from before recreation, so its adapter can be checked after the
        // activity has been rebuilt.
        final ListView old = ptr.getRefreshableView();
        assertTrue(waitFor(() -> old.getAdapter() != null && old.getAdapter().getCount() == pageRows && !ptr.isHeaderShown()));
        // The helper is fetched before recreation, and this same instance later sends the late
        // request.
        LoginHelper helper = LoginHelper.getInstance();
        tab(main.get(), R.id.classroom);

        main.recreate();
        View page = tab(main.get(), R.id.minicourseware); // one page shown, the first tab's
        assertEquals(str(R.string.tab_minicourseware), ((TextView) page.findViewById(R.id.top_title)).getText().toString());
        assertNotNull(tab(main.get(), R.id.classroom).findViewById(R.id.pager));

        helper.reqCourseware(0, 20, 0); // answered after the old page is gone
        // assertFalse expects the condition never to become true during the wait, so the old list
        // keeps exactly one page.
        assertFalse(waitFor(1000, () -> old.getAdapter().getCount() != pageRows));
    }

    @Test
    public void courseListShowsFailedThenEmptyPanel() throws Exception {
        TestSupport.loginAs("student");
        // The test edits the live data object, so the server's answers change right away.
        JSONObject data = TestSupport.server().getData();
        Object coursewares = data.remove("coursewares"); // the server now answers with an error
        try {
            final View page = tab(startMain(), R.id.minicourseware);
            final PullToRefreshListView ptr = (PullToRefreshListView) page.findViewById(R.id.courseware_list);
            // The first load fails, so the page shows the could-not-get message and the header
            // closes.
            assertTrue(waitFor(() -> texts(page).contains(str(R.string.cant_get_minicw)) && !ptr.isHeaderShown()));
            // An empty array lets the next refresh succeed with zero courses, which brings up the
            // empty panel instead.
            data.put("coursewares", new JSONArray());
            pull(ptr, false);
            assertTrue(waitFor(() -> texts(page).contains(str(R.string.no_mincw))));
        } finally {
            // Puts the data back even when an assertion above fails.
            data.put("coursewares", coursewares);
        }
    }

    @Test
    public void bestCourseClickPlaysItAndNetworkOffShowsTheBanner() throws Exception {
        TestSupport.loginAs("student");
        MainActivity main = startMain();
        View page = tab(main, R.id.courseware);
        ListView list = list(page, R.id.courseware_list);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));

        // Each list row is a GridView of courses, so position 0 of the first row is the first
        // course.
        GridView row = (GridView) list.getChildAt(0).findViewById(R.id.cw_list_item);
        row.performItemClick(null, 0, 0);
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The first course shown is expected to be the newest one of cwtype 1.
        assertEquals(coursewares(1).get(0).getString("cwid"), play.getStringExtra("cwid"));
        // The same video_src value that PlayerTest's course() intent uses.
        assertEquals(13, play.getIntExtra("video_src", 0));

        View banner = page.findViewById(R.id.network);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast lets the page's receiver notice the change, and idle() runs it before the
        // banner is checked.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(texts(banner).contains(str(R.string.no_network)));
    }

    @Test
    public void meTabShowsTheNameAndOpensItsThreeScreens() {
        TestSupport.loginAs("student");
        // With an empty display name the tab falls back to the account name.
        assertEquals("student", nameOn(meTab(""))); // no display name: the account
        View me = meTab("张三");
        assertEquals("张三", nameOn(me));

        // Rows and screens are paired by index: clicking rows[i] must launch screens[i].
        int[] rows = {R.id.my_collect, R.id.play_record, R.id.about};
        Class<?>[] screens = {CollectActivity.class, PlayRecordActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** The "me" tab of a fresh start, after a login that gave that display name. */
    private static View meTab(String nickName) {
        // The name is saved before MainActivity starts, so the tab reads it when it is built.
        PreferenceUtil.saveNickName(nickName);
        return tab(startMain(), R.id.me);
    }

    private static String nameOn(View me) {
        return ((TextView) me.findViewById(R.id.user_name)).getText().toString();
    }
}
