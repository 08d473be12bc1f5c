package com.edu.school;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.edu.school.host.SchoolServer;
import com.edu.school.utils.AnyvDatabase;
import com.edu.school.utils.EngineAgent;
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.utils.RequestManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' one shared helper: the school server stand-in, a clean app state, waiting on the looper. */
public final class TestSupport {

    private static SchoolServer sServer;

    private TestSupport() {
    }

    /** The school server stand-in, started once on a free port of 127.0.0.1. */
    public static synchronized SchoolServer server() {
        if (sServer == null) {
            sServer = new SchoolServer(0);
            sServer.start();
        }
        return sServer;
    }

    /** Clears the preferences and the app's singletons, which outlive one test in the shared class loader. */
    public static void reset() {
        try {
            Field f = PreferenceUtil.class.getDeclaredField("mPreference");
            f.setAccessible(true);
            ((SharedPreferences) f.get(null)).edit().clear().commit();
            for (Class<?> c : new Class<?>[] {LoginHelper.class, RequestManager.class, AnyvDatabase.class, EngineAgent.class}) {
                Field instance = c.getDeclaredField("mInstance");
                instance.setAccessible(true);
                if (instance.get(null) instanceof SQLiteOpenHelper) {
                    ((SQLiteOpenHelper) instance.get(null)).close();
                }
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The preferences as LoginActivity leaves them after that user logged in to server(). */
    public static void loginAs(String user) {
        PreferenceUtil.setFirstLaunch(false);
        PreferenceUtil.saveServerAddress("127.0.0.1");
        PreferenceUtil.savePortAddress(String.valueOf(server().getPort()));
        PreferenceUtil.saveUserName(user);
        PreferenceUtil.saveUserId(user);
        PreferenceUtil.saveNickName(user);
        PreferenceUtil.setLoginStateAtLast(true);
        AnyvDatabase.getInstance().createTablesForUser(user);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on with the real one, until cond holds, 10 s at the most. */
    public static boolean waitFor(BooleanSupplier cond) {
        return waitFor(10000, cond);
    }

    public static boolean waitFor(long ms, BooleanSupplier cond) {
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** A finger drag over v from (x0, y0) to (x1, y1), fractions of its size. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        int w = v.getWidth();
        int h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * x0, h * y0, 0));
        for (int i = 1; i <= 10; i++) {
            float f = i / 10f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    w * (x0 + (x1 - x0) * f), h * (y0 + (y1 - y0) * f), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * x1, h * y1, 0));
    }

    /** Pull up at the list's end to load more, or down at its top to refresh, as a user does. */
    public static void pull(PullToRefreshListView ptr, boolean up) {
        ListView list = ptr.getRefreshableView();
        int to = up ? list.getCount() - 1 : 0;
        list.setSelection(to);
        waitFor(() -> (up ? list.getLastVisiblePosition() : list.getFirstVisiblePosition()) == to);
        drag(ptr, 0.5f, up ? 0.9f : 0.1f, 0.5f, up ? 0.1f : 0.9f);
    }

    /** The list inside the pull-to-refresh list of that id under page. */
    public static ListView list(View page, int id) {
        return ((PullToRefreshListView) page.findViewById(id)).getRefreshableView();
    }

    /** The text of view id in the row the list's adapter makes for that position. */
    public static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** The visible texts under v, joined. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the latest dialog is one of that type and is showing. */
    public static boolean shows(Class<? extends Dialog> type) {
        return type.isInstance(dialog()) && dialog().isShowing();
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The resource id the image of an ImageView was made from. */
    public static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks that tab of MainActivity and returns its page, the one shown. */
    public static View tab(MainActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        idle();
        ViewGroup content = (ViewGroup) main.findViewById(R.id.real_content);
        View shown = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertNull("one page shown", shown);
                shown = content.getChildAt(i);
            }
        }
        return shown;
    }

    public static JSONArray data(String key) throws Exception {
        return server().getData().getJSONArray(key);
    }
}
