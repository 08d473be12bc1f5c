/*
 * Robolectric tests for the interactive classroom: choosing a room from the classroom tab, the
 * InteractiveClassroomActivity it starts, and how that activity answers engine broadcasts.
 * roomList logs a user in and waits for the rooms, open clicks a row and builds the started
 * activity into mRoom, and the view helpers then look up views in mRoom. engineSays imitates the
 * engine by sending app-scoped broadcasts such as conf_state, user_enter, user_leave and
 * meeting_char. Results that arrive asynchronously are checked through waitFor, and state shared
 * across the app is read from the EngineAgent singleton and PreferenceUtil.
 */
package com.edu.school;

import static com.edu.school.TestSupport.dialog;
import static com.edu.school.TestSupport.nextStarted;
import static com.edu.school.TestSupport.rowText;
import static com.edu.school.TestSupport.shows;
import static com.edu.school.TestSupport.toast;
import static com.edu.school.TestSupport.waitFor;
import static com.edu.school.TestSupport.tab;
import static com.edu.school.TestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.anyv.engine.CommonDefine;
import com.anyv.engine.MediaInfo;
import com.anyv.engine.RoomUserInfo;
import com.edu.school.utils.EngineAgent;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.view.AnyvDialogConfirm;
import com.edu.school.view.AnyvProgressDialog;
import com.edu.school.view.InteractiveClsroomUserView;
import com.edu.school.view.TextSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Joining an interactive classroom from the list, the classroom's controls and engine events. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {

    /**
     * Set only by open. Tests that use view, group, text or icon must call enter or open first.
     */
    private InteractiveClassroomActivity mRoom;

    @Before
    public void setUp() {
        // No login here: each test picks a user through roomList, and the last test deliberately
        // runs without one.
        TestSupport.reset();
    }

    /** The classroom tab's interactive list of the server's rooms (1st open, 2nd full, 3rd open). */
    private static ListView roomList(String user) {
        // Logs in before the main screen starts, so the room list is fetched for that user.
        TestSupport.loginAs(user);
        ViewPager pager = (ViewPager) tab(TestSupport.startMain(), R.id.classroom).findViewById(R.id.pager);
        final ListView rooms = TestSupport.list(pager.getChildAt(0), R.id.classroom_list);
        // Waits for all three server rooms before returning.
        assertTrue(waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 3));
        return rooms;
    }

    /** Clicks the room, opens the classroom it starts and waits for the mix user's video. */
    private void open(ListView rooms, int row) {
        rooms.performItemClick(null, row, row);
        // Joining a room completes asynchronously, so the test waits for an activity to be started
        // before taking the intent.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = nextStarted();
        assertEquals(InteractiveClassroomActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent so that the activity receives the same extras the real
        // launch would give it.
        mRoom = Robolectric.buildActivity(InteractiveClassroomActivity.class, intent).setup().get();
        // One child in video_view means the mix user's video has been attached.
        assertTrue(waitFor(() -> group(R.id.video_view).getChildCount() == 1));
        // The started intent has already been taken, so a second one here would mean one click
        // opened the classroom twice.
        assertNull("one classroom a click", nextStarted());
    }

    private void enter(String user) {
        open(roomList(user), 0);
    }

    private View view(int id) {
        return mRoom.findViewById(id);
    }

    private ViewGroup group(int id) {
        return (ViewGroup) view(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        return TestSupport.icon(view(id));
    }

    /**
     * getDeclaredField searches only the object's own class, so this reads private fields declared
     * directly on TextSurfaceView.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void engineSays(Intent intent) {
        // Setting the package limits delivery to this app's receivers, the same way the engine's
        // broadcasts arrive.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static void confState(int result) {
        engineSays(new Intent("anyv.broadcast.action.conf_state").putExtra("result", result));
    }

    @Test
    public void roomsListThenAFullRoomToastsItsErrorAndAnOpenRoomOpensTheClassroom() throws Exception {
        ListView rooms = roomList("student");
        JSONObject room = TestSupport.data("classrooms").getJSONObject(0).getJSONArray("roomInfoList").getJSONObject(0);
        assertEquals(room.getString("roomName"), rowText(rooms, 0, R.id.room_name));
        // For a room with curUserCount 3 and maxUserCount 10, the users text must contain 3/10.
        assertTrue(rowText(rooms, 0, R.id.room_users).contains(room.getInt("curUserCount") + "/" + room.getInt("maxUserCount")));

        // Row 1 is the full room. A progress dialog shows while connecting and is dismissed once
        // the overflow error toast appears.
        rooms.performItemClick(null, 1, 1);
        Dialog connecting = dialog();
        assertTrue(shows(AnyvProgressDialog.class));
        assertTrue(waitFor(() -> str(R.string.error_room_overflow).equals(toast())));
        assertFalse(connecting.isShowing());
        // Flushes pending work before counting, so a late duplicate toast would be caught.
        TestSupport.idle();
        assertEquals("one answer a click", 1, ShadowToast.shownToastCount());
        assertNull(nextStarted());

        open(rooms, 0);
        EngineAgent agent = EngineAgent.getInstance();
        // After joining, the agent holds two users: the mix user first, then the local user.
        assertEquals(2, agent.getRoomUserList().size());
        assertEquals(agent.getMixUserId(), agent.getRoomUserList().get(0).getUserId());
        assertEquals(agent.getLocalUserId(), agent.getRoomUserList().get(1).getUserId());
    }

    @Test
    public void cameraOnShowsPreviewAndSwitchAndSendsVideoOffHidesThem() {
        enter("student");
        // local_video may already have children, so the test records the count and expects the
        // camera to add exactly one preview.
        int before = group(R.id.local_video).getChildCount();
        view(R.id.video_parent).performClick();
        assertEquals(before + 1, group(R.id.local_video).getChildCount());
        assertEquals(View.VISIBLE, view(R.id.camera_switch).getVisibility());
        assertEquals(str(R.string.close_camera), text(R.id.video_text));
        // The icon changes asynchronously, so it is polled; the switch visibility and the text
        // change at once.
        assertTrue(waitFor(() -> icon(R.id.video) == R.mipmap.ic_video_broadcast));

        view(R.id.video_parent).performClick();
        assertEquals(before, group(R.id.local_video).getChildCount());
        assertEquals(View.GONE, view(R.id.camera_switch).getVisibility());
        assertEquals(str(R.string.open_camera), text(R.id.video_text));
        assertTrue(waitFor(() -> icon(R.id.video) == R.mipmap.ic_video_nor));
    }

    @Test
    public void speakOnAndOffFollowAudioState() {
        // A teacher can turn speaking both on and off.
        enter("teacher");
        view(R.id.audio_parent).performClick();
        assertTrue(waitFor(() -> icon(R.id.audio) == R.mipmap.ic_audio_broadcast));
        view(R.id.audio_parent).performClick();
        assertTrue(waitFor(() -> icon(R.id.audio) == R.mipmap.ic_audio_nor));
    }

    @Test
    public void aStudentCannotStopSpeaking() {
        enter("student");
        view(R.id.audio_parent).performClick();
        assertTrue(waitFor(() -> icon(R.id.audio) == R.mipmap.ic_audio_broadcast));
        view(R.id.audio_parent).performClick();
        // Lets any pending change run before reading the icon, so a late switch to off would fail
        // the check.
        TestSupport.idle();
        assertEquals(R.mipmap.ic_audio_broadcast, icon(R.id.audio));
    }

    @Test
    public void modeSwitchChangesIconTextBackgroundAndRemoteVideo() {
        enter("student");
        // Audio mode removes the remote video and swaps the background; the second click restores
        // the video mode, its background and the one remote view.
        view(R.id.mode_parent).performClick();
        assertEquals(R.mipmap.ic_audio_mode, icon(R.id.mode_img));
        assertEquals(str(R.string.audio_mode), text(R.id.mode_text));
        assertEquals(R.mipmap.ic_video_bg, shadowOf(view(R.id.parent).getBackground()).getCreatedFromResId());
        assertEquals(0, group(R.id.video_view).getChildCount());

        view(R.id.mode_parent).performClick();
        assertEquals(R.mipmap.ic_video_mode, icon(R.id.mode_img));
        assertEquals(str(R.string.video_mode), text(R.id.mode_text));
        assertEquals(R.drawable.black, shadowOf(view(R.id.parent).getBackground()).getCreatedFromResId());
        assertEquals(1, group(R.id.video_view).getChildCount());
    }

    @Test
    public void userListShowsTheUsersAndFollowsOneEntering() {
        enter("student");
        view(R.id.userlist_parent).performClick();
        assertTrue(shows(InteractiveClsroomUserView.class));
        final ListView users = (ListView) dialog().findViewById(R.id.user_list_view);
        // The dialog shows a single row, the logged-in student.
        assertEquals(1, users.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row.
        View row = users.getAdapter().getView(0, null, users);
        assertEquals("student", ((TextView) row.findViewById(R.id.item_text)).getText().toString());

        // A PC user with one audio media entry. Broadcasting its entry while the dialog is open
        // grows the list to two rows.
        RoomUserInfo other = new RoomUserInfo(2001, "李四", CommonDefine.TERMINAL_PC);
        other.getMediaInfoList().add(new MediaInfo(CommonDefine.MEDIA_TYPE_AUDIO, 0));
        engineSays(new Intent("anyv.broadcast.action.user_enter").putExtra(CommonDefine.EXTRA_USER_INFO, other));
        assertTrue(waitFor(() -> users.getAdapter().getCount() == 2));
    }

    @Test
    public void secondCameraSwitchWithinASecondToasts() {
        enter("student");
        view(R.id.video_parent).performClick();
        view(R.id.camera_switch).performClick();
        // The first switch stores the back camera. The immediate second switch is refused with a
        // toast, and the stored camera stays the same.
        assertEquals(CommonDefine.CAP_DEV_BACK, PreferenceUtil.getCameraId());
        view(R.id.camera_switch).performClick();
        assertEquals(str(R.string.opera_over_frequency), toast());
        assertEquals(CommonDefine.CAP_DEV_BACK, PreferenceUtil.getCameraId());
    }

    @Test
    public void reconnectShowsDialogThenRestoresTheBroadcasts() {
        // Runs as a teacher, with both audio and video broadcasting before the state changes.
        enter("teacher");
        view(R.id.audio_parent).performClick();
        view(R.id.video_parent).performClick();
        assertTrue(waitFor(() -> icon(R.id.audio) == R.mipmap.ic_audio_broadcast
                && icon(R.id.video) == R.mipmap.ic_video_broadcast));

        // After conf_state 3 the activity shows a progress dialog, resets both icons and removes
        // the remote video.
        confState(3);
        assertTrue(waitFor(() -> shows(AnyvProgressDialog.class)
                && icon(R.id.audio) == R.mipmap.ic_audio_nor && icon(R.id.video) == R.mipmap.ic_video_nor));
        assertEquals(0, group(R.id.video_view).getChildCount());
        final Dialog reconnecting = dialog();

        // After conf_state 4 the dialog closes, both broadcasts resume, a success toast shows, the
        // remote video returns and the activity keeps running.
        confState(4);
        assertTrue(waitFor(() -> !reconnecting.isShowing() && icon(R.id.audio) == R.mipmap.ic_audio_broadcast
                && icon(R.id.video) == R.mipmap.ic_video_broadcast));
        assertEquals(str(R.string.reconnect_success), toast());
        assertEquals(1, group(R.id.video_view).getChildCount());
        assertFalse(mRoom.isFinishing());
    }

    @Test
    public void meetingCharScrollsASubtitle() throws Exception {
        enter("student");
        // roll_time 2 becomes the subtitle's mTimes.
        engineSays(new Intent("anyv.broadcast.action.meeting_char").putExtra("message", "下课前交作业")
                .putExtra("color", 0x112233).putExtra("roll_time", 2));
        assertTrue(waitFor(() -> group(R.id.conf_sub_title).getChildCount() == 1));
        TextSurfaceView subtitle = (TextSurfaceView) group(R.id.conf_sub_title).getChildAt(0);
        assertTrue(subtitle.isMove());
        assertEquals(2, subtitle.mTimes);
        assertEquals("下课前交作业", field(subtitle, "content"));
        // The bytes 0x11, 0x22 and 0x33 come back reversed as 0x33, 0x22 and 0x11, with full alpha
        // added.
        assertEquals(0xff332211, field(subtitle, "fontColor")); // the engine's colour is blue-green-red
    }

    @Test
    public void subtitleTakesALaterBackgroundAndDrawsOnOneThreadAfterAResize() {
        TextSurfaceView subtitle = new TextSurfaceView(RuntimeEnvironment.getApplication(), true);
        subtitle.setBgColor("#112233");
        subtitle.setBgalpha(100);
        // The expected colour is built the same way, from 0xff112233 with alpha 100, so the
        // comparison includes the alpha modulation.
        ColorDrawable expected = new ColorDrawable(0xff112233);
        expected.setAlpha(100);
        assertEquals(expected.getColor(), ((ColorDrawable) subtitle.getBackground()).getColor());

        // Two size changes in a row, widths 200 and 300, must still leave a single drawing thread.
        // Destroying the surface must then stop it.
        subtitle.surfaceChanged(subtitle.getHolder(), 0, 200, 40);
        subtitle.surfaceChanged(subtitle.getHolder(), 0, 300, 40);
        assertTrue(waitFor(() -> drawingThreads() == 1));
        subtitle.surfaceDestroyed(subtitle.getHolder());
        assertTrue(waitFor(() -> drawingThreads() == 0));
    }

    /**
     * Counts live threads whose stack contains TextSurfaceView.run, which is how the test detects
     * drawing threads.
     */
    private static long drawingThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().equals(TextSurfaceView.class.getName()) && f.getMethodName().equals("run"))).count();
    }

    @Test
    public void beingPutOutShowsKickDialogAndIgnoresConfState() {
        enter("student");
        // A user_leave broadcast carrying the local user's own id is what puts this user out of
        // the room.
        engineSays(new Intent("anyv.broadcast.action.user_leave")
                .putExtra(CommonDefine.EXTRA_USER_ID, EngineAgent.getInstance().getLocalUserId()));
        assertTrue(waitFor(() -> shows(AnyvDialogConfirm.class)));
        final Dialog kick = dialog();
        assertEquals(str(R.string.promt_kicked_classroom),
                ((TextView) kick.findViewById(R.id.anyv_dialog_message)).getText().toString());
        // A state change after the kick must not replace the kick dialog, so the same dialog
        // instance is still showing.
        confState(3);
        TestSupport.idle();
        assertTrue(dialog() == kick);

        // Confirming the kick closes the classroom and empties the agent's user list.
        kick.findViewById(R.id.anyv_dialog_left).performClick();
        assertTrue(mRoom.isFinishing());
        assertTrue(EngineAgent.getInstance().getRoomUserList().isEmpty());
    }

    @Test
    public void backAsksBeforeLeavingAndLeavingLogsOutOfTheRoom() {
        enter("student");
        // Back does not finish at once; it asks first through a confirm dialog.
        mRoom.onBackPressed();
        assertTrue(shows(AnyvDialogConfirm.class));
        Dialog confirm = dialog();
        assertEquals(str(R.string.promt_exit_classroom),
                ((TextView) confirm.findViewById(R.id.anyv_dialog_title)).getText().toString());
        assertFalse(mRoom.isFinishing());

        confirm.findViewById(R.id.anyv_dialog_left).performClick();
        assertTrue(mRoom.isFinishing());
        EngineAgent agent = EngineAgent.getInstance();
        assertTrue(agent.getRoomUserList().isEmpty());
        // After leaving, starting an audio broadcast for the local user returns -1.
        assertEquals(-1, agent.startBroadcastAudio(agent.getLocalUserId(), 0));
    }

    @Test
    public void aClassroomTheSystemRecreatesInANewProcessClosesAtOnce() {
        // Created without an intent or a login after reset, the activity finishes during create.
        // destroy then releases it.
        ActivityController<InteractiveClassroomActivity> room =
                Robolectric.buildActivity(InteractiveClassroomActivity.class).create();
        assertTrue(room.get().isFinishing());
        room.destroy();
    }
}
