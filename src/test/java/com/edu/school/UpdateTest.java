package com.edu.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.edu.school.utils.PreferenceUtil;
import com.edu.school.view.AnyvProgressDialog;
import com.edu.school.view.AnyvUpdateManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J15 about screen and update check, J5 the check every three days, against the school server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final long DAY = 24L * 3600 * 1000;
    private int mServerCode;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ShadowToast.reset();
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
        int local = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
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

    private static boolean latestIs(Class<? extends Dialog> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        return type.isInstance(d) && d.isShowing();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aboutShowsVersion() {
        Activity about = about();
        String name = AnyvUpdateManager.getVerName(about);
        assertFalse(name.isEmpty());
        assertEquals(about.getString(R.string.current_version, name),
                ((TextView) about.findViewById(R.id.current_version)).getText().toString());
    }

    @Test
    public void privacyOpensFromAbout() {
        Activity about = about();
        about.findViewById(R.id.private_info).performClick();
        assertEquals(PrivacyActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkShowsProgressThenNewestVersion() throws Exception {
        serverVersion(0);
        Activity about = about();
        clickCheck(about);
        assertTrue(latestIs(AnyvProgressDialog.class));
        assertTrue(TestSupport.waitFor(() -> toast() != null));
        assertEquals(about.getString(R.string.is_last_version), toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkShowsNoticeWhenServerIsNewer() throws Exception {
        serverVersion(1);
        Activity about = about();
        clickCheck(about);
        assertTrue(TestSupport.waitFor(() -> latestIs(UpdateDialog.class)));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.update_new_version, version().getString("versionName")),
                ((TextView) notice.findViewById(R.id.version)).getText().toString());
        assertEquals(version().getString("notes"), ((TextView) notice.findViewById(R.id.content)).getText().toString());
        notice.findViewById(R.id.right).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void cancellingTheProgressDropsTheResult() throws Exception {
        serverVersion(1);
        Activity about = about();
        clickCheck(about);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        TestSupport.idle();
        Thread.sleep(500); // time enough for the server's answer
        TestSupport.idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
        assertNull(toast());
        // a later check still answers
        clickCheck(about);
        assertTrue(TestSupport.waitFor(() -> latestIs(UpdateDialog.class)));
    }

    @Test
    public void updateDownloadsAndStartsTheInstaller() throws Exception {
        serverVersion(1);
        Activity about = about();
        clickCheck(about);
        assertTrue(TestSupport.waitFor(() -> latestIs(UpdateDialog.class)));
        ShadowDialog.getLatestDialog().findViewById(R.id.left).performClick();
        assertEquals(about.getString(R.string.update_downloading), toast());
        assertTrue(TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        File apk = new File(intent.getData().getPath());
        assertEquals(version().getString("fileName"), apk.getName());
        assertEquals(apk.getName(), PreferenceUtil.getAPKFileName());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        assertTrue(bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K'); // the server's package, a zip
    }

    @Test
    public void checkToastsFailureWhenServerUnreachable() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PreferenceUtil.savePortAddress(String.valueOf(closedPort));
        Activity about = about();
        clickCheck(about);
        assertTrue(TestSupport.waitFor(() -> toast() != null));
        assertEquals(about.getString(R.string.check_update_failed), toast());
    }

    @Test
    public void mainChecksOnResumeOnlyAfterThreeDays() throws Exception {
        serverVersion(1);
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        PreferenceUtil.saveLastUpdateTime(twoDaysAgo);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(twoDaysAgo, PreferenceUtil.getLastUpdateTime());

        PreferenceUtil.saveLastUpdateTime(System.currentTimeMillis() - 3 * DAY - 60000);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.waitFor(() -> latestIs(UpdateDialog.class)));
        assertTrue(System.currentTimeMillis() - PreferenceUtil.getLastUpdateTime() < 60000);
    }
}
