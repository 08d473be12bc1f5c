/*
 * Robolectric tests that drive the classroom tab's pager and the collect screen against
 * TestSupport's seeded server data. Each test starts from a reset and a student login. It waits
 * for the asynchronous loads to fill the adapters, then checks the Intent that a row click starts
 * for PlayerActivity against the seeded JSON.
 */
package com.edu.school;

import static com.edu.school.TestSupport.data;
import static com.edu.school.TestSupport.drag;
import static com.edu.school.TestSupport.list;
import static com.edu.school.TestSupport.nextStarted;
import static com.edu.school.TestSupport.rowText;
import static com.edu.school.TestSupport.tab;
import static com.edu.school.TestSupport.str;
import static com.edu.school.TestSupport.texts;
import static com.edu.school.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Classroom pages, live list, favourites (the room list is in ClassroomTest). */
@RunWith(RobolectricTestRunner.class)
public class ClassroomListsTest {

    /**
     * Runs before every test, so each test sees freshly reset support state and a student session.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginAs("student");
    }

    @Test
    public void classroomPagesSwitchAndALiveClassPlays() throws Exception {
        View page = tab(TestSupport.startMain(), R.id.classroom);
        final ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());

        // title click, then a swipe back
        page.findViewById(R.id.title_two).performClick();
        assertEquals(1, pager.getCurrentItem());
        // A left-to-right drag from 0.1 to 0.9 of the pager's width swipes back from page 1 to
        // page 0.
        drag(pager, 0.1f, 0.5f, 0.9f, 0.5f);
        assertEquals(0, pager.getCurrentItem());
        // Goes back to page 1 so that the live list below is on the current page.
        page.findViewById(R.id.title_two).performClick();

        // page 1: the live classes; a click plays the live stream
        final ListView lives = list(pager.getChildAt(1), R.id.classroom_list);
        final JSONArray seeded = data("lives");
        // The list loads asynchronously, so the test waits until the adapter exists and holds one
        // row per seeded live.
        assertTrue(waitFor(() -> lives.getAdapter() != null && lives.getAdapter().getCount() == seeded.length()));
        // The title is captured before the click and then used to find the matching seeded entry.
        String title = rowText(lives, 0, R.id.title);
        lives.performItemClick(null, 0, 0);
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(14, play.getIntExtra("video_src", 0));
        assertEquals(title, play.getStringExtra("video_title"));
        // Looks up the seeded live whose livename equals the first row's title, so the ltid check
        // holds whatever order the list uses.
        for (int i = 0; i < seeded.length(); i++) {
            if (seeded.getJSONObject(i).getString("livename").equals(title)) {
                assertEquals(seeded.getJSONObject(i).getString("ltid"), play.getStringExtra("ltid"));
            }
        }
    }

    @Test
    public void favouritesLoadInPagesAndPlay() throws Exception {
        JSONObject favourites = TestSupport.server().getData().getJSONObject("favourites");
        JSONArray mine = new JSONArray();
        // Seeds 25 favourites, built from coursewares 0 to 24, with times 1000 to 1024.
        for (int i = 0; i < 25; i++) {
            mine.put(new JSONObject().put("cwid", data("coursewares").getJSONObject(i).getString("cwid")).put("time", 1000 + i));
        }
        favourites.put("student", mine);
        // The finally block removes the seeded favourites so that later tests see the server's own
        // data.
        try {
            tab(TestSupport.startMain(), R.id.me).findViewById(R.id.my_collect).performClick();
            CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, nextStarted()).setup().get();
            final PullToRefreshListView ptr = (PullToRefreshListView) collect.findViewById(R.id.list);
            final ListView list = ptr.getRefreshableView();
            // Only the first 20 of the 25 favourites load at first.
            assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20));
            // newest added first
            assertEquals(data("coursewares").getJSONObject(24).getString("cwname"), rowText(list, 0, R.id.collect_title));
            // Waits for the pull-to-refresh view to come to rest before pulling.
            assertTrue(waitFor(() -> ptr.getScrollY() == 0));

            // Pulling loads the last 5 favourites, bringing the total to 25, and the footer then
            // shows the no_more text.
            TestSupport.pull(ptr, true);
            assertTrue(waitFor(() -> list.getAdapter().getCount() == 25));
            assertTrue(texts(ptr.getChildAt(2)).contains(str(R.string.no_more)));

            // Row 24 is the favourite with the smallest time, 1000, which is courseware 0. Its
            // cwid is therefore what the player intent must carry.
            list.performItemClick(null, 24, 24);
            Intent play = nextStarted();
            assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(15, play.getIntExtra("video_src", 0));
            assertEquals(data("coursewares").getJSONObject(0).getString("cwid"), play.getStringExtra("cwid"));
        } finally {
            favourites.remove("student");
        }
    }
}
