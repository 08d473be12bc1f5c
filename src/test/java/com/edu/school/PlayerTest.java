/*
 * Robolectric tests for PlayerActivity and PlayRecordActivity. Each test registers media URLs
 * under the local server's base with ShadowMediaPlayer, giving each a length, and a URL that was
 * never registered cannot be played. play() builds the activity and waits for its mSuccess field,
 * touch() sends a gesture, and later() moves the main looper's clock so delayed tasks run. Every
 * shadow player created is collected in order, so the last entry belongs to the most recent stream
 * opened.
 */
package com.edu.school;

import static com.edu.school.TestSupport.icon;
import static com.edu.school.TestSupport.popup;
import static com.edu.school.TestSupport.rowText;
import static com.edu.school.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.school.utils.AnyvDatabase;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.PlayRecordEntity;
import com.edu.school.view.PlayerView;
import com.edu.school.view.VideoQualityView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

/** Player and play records, against the school server stand-in; ShadowMediaPlayer decodes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The application context, used to build intents and to read system services.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener registered in setUp, in creation order.
     */
    private final ArrayList<ShadowMediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Built in setUp once the server's port is known.
     */
    private String mBase;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginAs("student");
        mBase = "http://127.0.0.1:" + TestSupport.server().getPort();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    /** Registers the stream at path with the decoder stand-in, seconds long. */
    private String media(String path, int seconds) {
        String url = mBase + path;
        // The length is given in milliseconds, so seconds * 1000. For example, 600 s becomes
        // 600000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return url;
    }

    /** The intent CoursewareFragment sends for a course. */
    private Intent course(String cwid, String name) {
        // video_src 13 and the cwid match what the course list sends when a course is clicked.
        return new Intent(mApp, PlayerActivity.class).putExtra("video_src", 13).putExtra("cwid", cwid)
                .putExtra("cwname", name).putExtra("picurl", mBase + "/thumbs/blue.png");
    }

    /**
     * The live id doubles as the title.
     */
    private Intent live(String ltid) {
        return new Intent(mApp, PlayerActivity.class).putExtra("video_src", 14).putExtra("ltid", ltid)
                .putExtra("video_title", ltid);
    }

    private ActivityController<PlayerActivity> play(Intent intent) {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Waits until the activity reports that the stream opened.
        assertTrue(TestSupport.waitFor(() -> c.get().mSuccess));
        return c;
    }

    private static PlayerView player(ActivityController<PlayerActivity> c) {
        return (PlayerView) c.get().findViewById(R.id.contentView);
    }

    private static void later(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due, such as the
        // toolbar's delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger down at the first point, through the others, then up. */
    private static void touch(ActivityController<PlayerActivity> c, float... xy) {
        // Events are stamped t, t+2, t+4 and so on, because i steps by 2, and the up event comes
        // at t plus the array length. A single point gives just down and up, which is a tap.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            c.get().dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
        c.get().dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        // Lets the activity handle the gesture before the caller checks anything.
        TestSupport.idle();
    }

    @Test
    public void coursePlaysWithToolbarSeekAndVolumeDrags() {
        // 600 s long, which is the same figure the time label is checked against below.
        media("/media/mc01.mp4", 600);
        ActivityController<PlayerActivity> c = play(course("mc01", "古诗二首"));
        PlayerView pv = player(c);
        View bottom = c.get().findViewById(R.id.player_bottom);
        assertTrue(pv.isPlaying());
        assertEquals("古诗二首", ((TextView) c.get().findViewById(R.id.player_title)).getText().toString());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        touch(c, 160, 240);                        // a tap toggles the toolbar after 200 ms
        later(250);
        assertEquals(View.GONE, bottom.getVisibility());
        touch(c, 160, 240);
        later(250);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        later(5000);                               // and it hides itself while playing
        assertEquals(View.GONE, bottom.getVisibility());

        // Positions are in seconds, since a 60 s jump adds exactly 60.
        int at = pv.getCurrentPosition();
        touch(c, 100, 240, 130, 240, 190, 240);    // right: the second step forwards 60 s
        assertEquals(at + 60, pv.getCurrentPosition());
        assertEquals(DataUtil.formatePlayTime(600, at + 60),
                ((TextView) c.get().findViewById(R.id.player_time)).getText().toString());

        AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 0 makes the expected 30% an absolute level.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        touch(c, 160, 300, 160, 270, 160, 210);    // up: the second step adds 30%
        // Integer division: with a maximum of 15, 15 * 30 / 100 gives 4.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100,
                am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The play button toggles between pause and play.
        c.get().findViewById(R.id.player_play).performClick();
        assertFalse(pv.isPlaying());
        c.get().findViewById(R.id.player_play).performClick();
        assertTrue(pv.isPlaying());
    }

    @Test
    public void liveClassSwitchesQualityAndOneQualityIsGrey() {
        // All three live qualities are registered with length 0.
        media("/live/lt01_high.m3u8", 0);
        media("/live/lt01_normal.m3u8", 0);
        media("/live/lt01_smooth.m3u8", 0);
        ActivityController<PlayerActivity> c = play(live("lt01"));
        TextView vq = (TextView) c.get().findViewById(R.id.player_vq);
        assertEquals(View.VISIBLE, vq.getVisibility());
        // Live classes hide the seek bar but keep its space.
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.player_seek).getVisibility());
        assertEquals(mApp.getString(R.string.video_quality_normal), vq.getText().toString());

        vq.performClick();
        assertTrue(popup() instanceof VideoQualityView && popup().isShowing());
        // Picking high reopens the stream, so the test waits for success and for the new label.
        popup().getContentView().findViewById(R.id.high).performClick();
        assertTrue(TestSupport.waitFor(() -> c.get().mSuccess
                && vq.getText().toString().equals(mApp.getString(R.string.video_quality_high))));
        // The newest player must have been given the high-quality URL.
        assertEquals(DataSource.toDataSource(mBase + "/live/lt01_high.m3u8"),
                mPlayers.get(mPlayers.size() - 1).getDataSource());
        // Destroys the first player before the next one starts.
        c.destroy();

        // For lt02 only one quality is registered. The label is expected in dark gray, and a tap
        // must not open the quality popup.
        media("/live/lt02_smooth.m3u8", 0);
        ActivityController<PlayerActivity> one = play(live("lt02"));
        TextView vq2 = (TextView) one.get().findViewById(R.id.player_vq);
        assertEquals(mApp.getColor(R.color.color_dark_gray), vq2.getCurrentTextColor());
        vq2.performClick();
        assertFalse(popup() instanceof VideoQualityView && popup().isShowing());
    }

    @Test
    public void favouriteToggleAndReopen() {
        media("/media/mc02.mp4", 300);
        ActivityController<PlayerActivity> c = play(course("mc02", "分数的加法"));
        View toggle = c.get().findViewById(R.id.player_collect);
        // icon() returns the drawable resource id that the toggle shows.
        assertEquals(R.drawable.player_collect, icon(toggle));
        toggle.performClick();
        assertTrue(TestSupport.waitFor(() -> icon(toggle) == R.drawable.player_collected));
        assertEquals(mApp.getString(R.string.add_collect_success), toast());
        // A full teardown ensures that the reopened player learns the favourite state afresh.
        c.pause().stop().destroy();

        ActivityController<PlayerActivity> again = play(course("mc02", "分数的加法"));
        View toggle2 = again.get().findViewById(R.id.player_collect);
        // The reopened player shows the favourite saved before.
        assertTrue(TestSupport.waitFor(() -> icon(toggle2) == R.drawable.player_collected));
        toggle2.performClick();
        assertTrue(TestSupport.waitFor(() -> icon(toggle2) == R.drawable.player_collect));
        assertEquals(mApp.getString(R.string.cancel_collect_success), toast());
    }

    @Test
    public void leavingSavesRecordThatPlaysFromItsPosition() {
        String url = media("/media/mc03.mp4", 600);
        ActivityController<PlayerActivity> c = play(course("mc03", "自我介绍"));
        // 42 s of looper time moves playback to 42 s.
        later(42000);
        // Leaving the player saves one record with its position.
        c.pause().stop().destroy();
        ArrayList<PlayRecordEntity> records = AnyvDatabase.getInstance().getPlayRecordList();
        assertEquals(1, records.size());
        assertEquals("mc03", records.get(0).getId());
        assertEquals(42, records.get(0).getTime());

        ActivityController<PlayRecordActivity> list = Robolectric.buildActivity(PlayRecordActivity.class).setup();
        ListView lv = (ListView) list.get().findViewById(R.id.listview);
        assertEquals("自我介绍", rowText(lv, 0, R.id.play_record_title));
        // The saved position is shown as 00:42 in the progress text.
        assertEquals(mApp.getString(R.string.play_record_progress, "00:42"), rowText(lv, 0, R.id.play_record_time));
        lv.performItemClick(null, 0, 0);
        Intent next = TestSupport.nextStarted();
        // A record opens the player with video_src 16 and the stream's url instead of a cwid.
        assertEquals(16, next.getIntExtra("video_src", 0));
        assertEquals(url, next.getStringExtra("url"));
        ActivityController<PlayerActivity> resumed = play(next);
        // The player resumes from the saved 42 s.
        assertEquals(42, player(resumed).getCurrentPosition());
    }

    @Test
    public void recordsDeleteSelectedAndClearInEditMode() {
        AnyvDatabase db = AnyvDatabase.getInstance();
        // The last argument orders the list, so mc03 (3000) comes first and mc01 (1000) last.
        db.addPlayRecord("mc01", "古诗二首", mBase + "/media/mc01.mp4", null, 10, 1000);
        // A time of -1 shows as finished, and it appears in row 1 because mc02 sits in the middle.
        db.addPlayRecord("mc02", "分数的加法", mBase + "/media/mc02.mp4", null, -1, 2000);
        db.addPlayRecord("mc03", "自我介绍", mBase + "/media/mc03.mp4", null, 30, 3000);
        ActivityController<PlayRecordActivity> c = Robolectric.buildActivity(PlayRecordActivity.class).setup();
        ListView lv = (ListView) c.get().findViewById(R.id.listview);
        assertEquals(mApp.getString(R.string.play_record_finished), rowText(lv, 1, R.id.play_record_time));

        c.get().findViewById(R.id.action).performClick();       // edit mode
        lv.performItemClick(null, 0, 0);                        // mc03, newest first
        lv.performItemClick(null, 2, 2);                        // mc01
        // The delete button counts the selected rows.
        assertEquals(mApp.getString(R.string.delete) + "(2)",
                ((TextView) c.get().findViewById(R.id.left)).getText().toString());
        c.get().findViewById(R.id.left).performClick();
        // Deleting leaves edit mode.
        assertEquals(View.GONE, c.get().findViewById(R.id.edit_toolbar).getVisibility());
        ArrayList<PlayRecordEntity> left = db.getPlayRecordList();
        assertEquals(1, left.size());
        assertEquals("mc02", left.get(0).getId());
        assertEquals(1, lv.getAdapter().getCount());
        // Clicks made in edit mode select rows and launch no player.
        assertNull(TestSupport.nextStarted());

        c.get().findViewById(R.id.action).performClick();
        // The right button clears every record.
        c.get().findViewById(R.id.right).performClick();
        assertEquals(0, db.getPlayRecordList().size());
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.GONE, c.get().findViewById(R.id.edit_toolbar).getVisibility());
    }

    @Test
    public void streamThatCannotPlayOffersRetry() {
        // mc05 is not registered yet, so opening it fails and the retry button appears.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                course("mc05", "燃烧的条件")).setup();
        View retry = c.get().findViewById(R.id.player_retry);
        assertTrue(TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        assertFalse(c.get().mSuccess);
        media("/media/mc05.mp4", 300);                 // the stream can be had now
        retry.performClick();
        assertTrue(TestSupport.waitFor(() -> c.get().mSuccess));
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(player(c).isPlaying());
    }

    @Test
    public void knowledgePointSeeks() {
        media("/media/mc04.mp4", 900);
        ActivityController<PlayerActivity> c = play(course("mc04", "光的折射"));
        // The knowledge-point button opens a dialog listing three points. Picking the third is
        // expected to seek to 600 s.
        c.get().findViewById(R.id.player_kp).performClick();
        ListView points = (ListView) TestSupport.dialog().findViewById(R.id.user_list_view);
        assertEquals(3, points.getAdapter().getCount());
        points.performItemClick(null, 2, 2);
        TestSupport.idle();
        assertEquals(600, player(c).getCurrentPosition());
    }
}
