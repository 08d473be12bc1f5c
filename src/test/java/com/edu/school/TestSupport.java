package com.edu.school;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.edu.school.host.SchoolServer;
import com.edu.school.utils.AnyvDatabase;
import com.edu.school.utils.EngineAgent;
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.utils.RequestManager;

import java.lang.reflect.Field;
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

    /** Runs the main looper until cond holds, 10 s at the most. */
    public static boolean waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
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
}
