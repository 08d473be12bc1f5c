package com.edu.school;

import static com.edu.school.TestSupport.data;
import static com.edu.school.TestSupport.nextStarted;
import static com.edu.school.TestSupport.pullUp;
import static com.edu.school.TestSupport.waitFor;
import static com.edu.school.TestSupport.shownTab;
import static com.edu.school.TestSupport.str;
import static com.edu.school.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J7 classroom pages, J8 live list, the J9 room list, J12 favourites. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomListsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginAs("student");
    }

    private static ListView listOn(View page, int id) {
        return ((PullToRefreshListView) page.findViewById(id)).getRefreshableView();
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void classroomPagesSwitchAndListRoomsAndLiveClasses() throws Exception {
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.classroom).performClick();
        waitFor(() -> true);
        final ViewPager pager = (ViewPager) shownTab(main).findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());

        // page 0: the interactive rooms of the user's school
        final ListView rooms = listOn(pager.getChildAt(0), R.id.classroom_list);
        JSONArray seeded = data("classrooms").getJSONObject(0).getJSONArray("roomInfoList");
        assertTrue(waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == seeded.length()));
        JSONObject room = seeded.getJSONObject(0);
        assertEquals(room.getString("roomName"), rowText(rooms, 0, R.id.room_name));
        assertTrue(rowText(rooms, 0, R.id.room_users).contains(room.getInt("curUserCount") + "/" + room.getInt("maxUserCount")));

        // title click, then a swipe back
        shownTab(main).findViewById(R.id.title_two).performClick();
        assertEquals(1, pager.getCurrentItem());
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.1f, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = pager.getWidth() * (0.1f + 0.08f * i);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, pager.getWidth() * 0.9f, y, 0));
        assertEquals(0, pager.getCurrentItem());
        shownTab(main).findViewById(R.id.title_two).performClick();

        // page 1: the live classes; a click plays the live stream
        final ListView lives = listOn(pager.getChildAt(1), R.id.classroom_list);
        final int liveCount = data("lives").length();
        assertTrue(waitFor(() -> lives.getAdapter() != null && lives.getAdapter().getCount() == liveCount));
        String title = rowText(lives, 0, R.id.title);
        lives.performItemClick(null, 0, 0);
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(14, play.getIntExtra("video_src", 0));
        assertEquals(title, play.getStringExtra("video_title"));
        for (int i = 0; i < data("lives").length(); i++) {
            if (data("lives").getJSONObject(i).getString("livename").equals(title)) {
                assertEquals(data("lives").getJSONObject(i).getString("ltid"), play.getStringExtra("ltid"));
            }
        }
    }

    @Test
    public void favouritesLoadInPagesAndPlay() throws Exception {
        JSONObject favourites = TestSupport.server().getData().getJSONObject("favourites");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < 25; i++) {
            mine.put(new JSONObject().put("cwid", data("coursewares").getJSONObject(i).getString("cwid")).put("time", 1000 + i));
        }
        favourites.put("student", mine);
        try {
            MainActivity main = TestSupport.startMain();
            main.findViewById(R.id.me).performClick();
            waitFor(() -> true);
            shownTab(main).findViewById(R.id.my_collect).performClick();
            CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, nextStarted()).setup().get();
            final PullToRefreshListView ptr = (PullToRefreshListView) collect.findViewById(R.id.list);
            final ListView list = ptr.getRefreshableView();
            assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20));
            // newest added first
            assertEquals(data("coursewares").getJSONObject(24).getString("cwname"), rowText(list, 0, R.id.collect_title));
            assertTrue(waitFor(() -> ptr.getScrollY() == 0));

            pullUp(ptr);
            assertTrue(waitFor(() -> list.getAdapter().getCount() == 25));
            assertTrue(texts(ptr.getChildAt(2)).contains(str(R.string.no_more)));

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
