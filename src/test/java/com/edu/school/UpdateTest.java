package com.edu.school;

import static com.edu.school.TestSupport.dialog;
import static com.edu.school.TestSupport.nextStarted;
import static com.edu.school.TestSupport.shows;
import static com.edu.school.TestSupport.startMain;
import static com.edu.school.TestSupport.toast;
import static com.edu.school.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.edu.school.utils.PreferenceUtil;
import com.edu.school.view.AnyvProgressDialog;
import com.edu.school.view.UpdateDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About screen and update check, the check every three days, against the school server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Milliseconds in one day, used to date the last update time days back.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The server's versionCode before this test, written back in tearDown so later tests see the
     * server unchanged.
     */
    private int mServerCode;

    @Before
    public void setUp() throws Exception {
        // reset runs first, so loginAs writes into cleared preferences and freshly created
        // singletons.
        TestSupport.reset();
        TestSupport.loginAs("student");
        mServerCode = version().getInt("versionCode");
    }

    @After
    public void tearDown() throws Exception {
        version().put("versionCode", mServerCode);
    }

    private static JSONObject version() throws Exception {
        return TestSupport.server().getData().getJSONObject("version");
    }

    /** Makes the server's newest version this build's versionCode plus delta. */
    private static void serverVersion(int delta) throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // With local 1 and delta 1 the server offers 2, a newer version; delta 0 makes the two
        // equal.
        int local = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        // Locks the server's data object while writing, so the write is not interleaved with other
        // code that locks the same object.
        synchronized (TestSupport.server().getData()) {
            version().put("versionCode", local + delta);
        }
    }

    private static Activity about() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static void clickCheck(Activity about) {
        about.findViewById(R.id.update).performClick();
    }

    @Test
    public void aboutShowsVersionAndOpensPrivacy() {
        Activity about = about();
        assertEquals(about.getString(R.string.current_version, "1.0"), // the manifest's versionName
                ((TextView) about.findViewById(R.id.current_version)).getText().toString());
        about.findViewById(R.id.private_info).performClick();
        assertEquals(PrivacyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void checkShowsProgressThenNewestVersion() throws Exception {
        // Equal versions, so the check should end in the newest-version toast with the progress
        // dialog closed.
        serverVersion(0);
        Activity about = about();
        clickCheck(about);
        // Checked right after the click, before any waiting, because the answer arrives later.
        assertTrue(shows(AnyvProgressDialog.class));
        assertTrue(waitFor(() -> toast() != null));
        assertEquals(about.getString(R.string.is_last_version), toast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void newerVersionNoticeDownloadsAndStartsTheInstaller() throws Exception {
        serverVersion(1);
        Activity about = about();
        clickCheck(about);
        assertTrue(waitFor(() -> shows(UpdateDialog.class)));
        Dialog notice = dialog();
        assertEquals(about.getString(R.string.update_new_version, version().getString("versionName")),
                ((TextView) notice.findViewById(R.id.version)).getText().toString());
        assertEquals(version().getString("notes"), ((TextView) notice.findViewById(R.id.content)).getText().toString());
        // The left button starts the download: the notice closes and the downloading toast shows
        // at once.
        notice.findViewById(R.id.left).performClick();
        assertFalse(notice.isShowing());
        assertEquals(about.getString(R.string.update_downloading), toast());
        // peek leaves the intent queued, so nextStarted below still returns it.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        File apk = new File(intent.getData().getPath());
        assertEquals(version().getString("fileName"), apk.getName());
        assertEquals(apk.getName(), PreferenceUtil.getAPKFileName());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // A zip file starts with the bytes 'P' and 'K'.
        assertTrue(bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K'); // the server's package, a zip
    }

    @Test
    public void cancellingTheProgressDropsTheResult() throws Exception {
        serverVersion(1);
        Activity about = about();
        clickCheck(about);
        Dialog progress = dialog();
        progress.cancel();
        // waitFor returning false means that, for a whole second, no new dialog replaced the
        // progress and no toast appeared.
        assertFalse(waitFor(1000, () -> dialog() != progress || toast() != null)); // the answer is dropped
        // a later check still answers; "later" closes its notice
        clickCheck(about);
        assertTrue(waitFor(() -> shows(UpdateDialog.class)));
        dialog().findViewById(R.id.right).performClick();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void checkToastsFailureWhenServerUnreachable() throws Exception {
        int closedPort;
        // The socket closes on leaving the try, so the port it was given has no listener and the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PreferenceUtil.savePortAddress(String.valueOf(closedPort));
        Activity about = about();
        clickCheck(about);
        assertTrue(waitFor(() -> toast() != null));
        assertEquals(about.getString(R.string.check_update_failed), toast());
    }

    @Test
    public void mainChecksOnResumeOnlyAfterThreeDays() throws Exception {
        serverVersion(1);
        // Two days is under the three-day interval, so starting main must not check and must leave
        // the stored time untouched.
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        PreferenceUtil.saveLastUpdateTime(twoDaysAgo);
        startMain();
        assertFalse(waitFor(1000, () -> dialog() != null)); // no check
        assertEquals(twoDaysAgo, PreferenceUtil.getLastUpdateTime());

        // Three days and a minute passes the interval; the check then stores the current time,
        // which is asserted below to be less than a minute old.
        PreferenceUtil.saveLastUpdateTime(System.currentTimeMillis() - 3 * DAY - 60000);
        startMain();
        assertTrue(waitFor(() -> shows(UpdateDialog.class)));
        assertTrue(System.currentTimeMillis() - PreferenceUtil.getLastUpdateTime() < 60000);
    }
}
