/*
 * The host that Launcher runs: Robolectric plays the device. It starts the launcher activity
 * (MainActivity), follows the activities the app starts and finishes, carries out the steps of
 * -Dapp.steps, and after each prints the texts on the screen and writes a screenshot
 * (target/screen-N.png). Steps, separated by ';':
 *   click:ID         click the view with that id name
 *   text:ID=VALUE    type VALUE into that field
 *   item:ID=N        click row N of that list
 *   back             press back
 *   wait:MS          let the app and the server work for MS milliseconds
 */
package com.edu.school.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.edu.school.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Drives the app the way a person would: run installs a media player provider, builds
 * MainActivity, then for each step calls doStep, settle and show in that order. mStack is the
 * shared back stack. settle pushes the activities the app started and pops the ones that finished,
 * handing their results to the activity below. find looks on a showing dialog first and then in
 * the top activity's window. show reads the same stack and dialog to print the screen's texts and
 * save a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Controllers from bottom to top; top() is the last one. Once it is empty the app has closed,
     * and settle and show stop early.
     */
    private final ArrayList<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Numbers the screenshots from 0, one per show call.
     */
    private int mShots;
    /**
     * How many toasts have already been printed, so each new latest toast is printed only once.
     */
    private int mToasts;

    @Test
    public void run() throws Exception {
        // The host's decoder: every stream the app opens plays for ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 600000 ms is the ten-minute duration; 300 is the preparation delay in ms.
                return new ShadowMediaPlayer.MediaInfo(600000, 300);
            }
        });
        mStack.add(Robolectric.buildActivity(MainActivity.class).setup());
        // Gives start-up work time to run, so that any activities MainActivity starts at once are
        // already on the stack for the first screen.
        settle(500);
        show("start");
        // With no property the string is empty; split gives one empty piece, which the length
        // check then skips.
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().length() > 0) {
                doStep(step.trim());
                settle(300);
                show(step.trim());
            }
        }
    }

    private void doStep(String step) throws InterruptedException {
        Activity top = top();
        // Text after the first colon, e.g. "text:name=Ann" gives "name=Ann". For "back" indexOf is
        // -1, so arg is the whole step, and that branch does not use it.
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("click:")) {
            find(top, arg).performClick();
        } else if (step.startsWith("text:")) {
            // Limit 2 keeps any later '=' in the value: "text:pwd=a=b" types "a=b" into pwd.
            String[] kv = arg.split("=", 2);
            View v = find(top, kv[0]);
            // EditText is a TextView too. Any other view is treated as a container, and the first
            // EditText inside it is filled.
            if (v instanceof TextView) {
                ((TextView) v).setText(kv[1]);
            } else {
                firstEdit(v).setText(kv[1]);
            }
        } else if (step.startsWith("item:")) {
            String[] kv = arg.split("=", 2);
            AbsListView list = firstList(find(top, kv[0]));
            int pos = Integer.parseInt(kv[1]);
            // The row view comes straight from the adapter, so row N can be clicked even if it is
            // scrolled off screen; the listener gets the position and the adapter's id.
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        } else if (step.equals("back")) {
            // A showing dialog takes the back press first, as on a device.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                top.onBackPressed();
            }
        } else if (step.startsWith("wait:")) {
            settle(Integer.parseInt(arg));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Runs the looper for ms, starting the activities the app starts and dropping the finished ones. */
    private void settle(long ms) throws InterruptedException {
        // A wall-clock deadline; do-while makes even wait:0 run one pass.
        long end = System.nanoTime() + ms * 1000000L;
        do {
            // Advances the main looper's clock by 20 ms and runs what falls due; the sleep at the
            // end gives the server's threads real time as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Robolectric hands the started activities back newest first.
            ArrayList<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Inserting at 0 turns newest-first into start order, so the last activity started
                // ends up on top.
                started.add(0, next);
            }
            for (Intent intent : started) {
                // Intents with no component are skipped, so no activity is pushed for them.
                if (intent.getComponent() != null) {
                    mStack.add(Robolectric.buildActivity(classOf(intent), intent).setup());
                }
            }
            // Walks from the top down, so removing index i never shifts an entry that is still to
            // be checked.
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Activity a = mStack.get(i).get();
                if (a.isFinishing()) {
                    mStack.remove(i).pause().stop().destroy();
                    if (i > 0) {
                        Activity caller = mStack.get(i - 1).get();
                        // Delivers the finished activity's result code and data to the activity
                        // under it, matched by the intent it was started with, before that one
                        // resumes.
                        shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                        mStack.get(i - 1).resume();
                    }
                }
            }
            Thread.sleep(20);
        } while (System.nanoTime() < end && !mStack.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> classOf(Intent intent) {
        try {
            // An unknown class name becomes an IllegalStateException, which ends the run.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    private View find(Activity a, String idName) {
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A control on a showing dialog wins over one with the same id behind it.
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (v == null) {
            v = onScreen(a.getWindow().getDecorView(), id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    /** The view with that id that shows on the screen (pages of a ViewPager share ids), else the first. */
    private View onScreen(View root, int id) {
        ArrayList<View> found = new ArrayList<>();
        collect(root, id, found);
        for (View v : found) {
            // getGlobalVisibleRect is false for a view moved off screen, such as a view on an
            // off-screen ViewPager page, so the copy actually on screen is picked.
            if (v.isShown() && v.getGlobalVisibleRect(new Rect())) {
                return v;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private void collect(View v, int id, ArrayList<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        // The instanceof test in the condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /**
     * Depth-first; returns null when v holds no EditText.
     */
    private EditText firstEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first like firstEdit, so a tag that wraps a list (such as a pull-to-refresh container)
     * still yields the inner list.
     */
    private AbsListView firstList(View v) {
        if (v instanceof AbsListView) {
            return (AbsListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Prints the texts on the screen (and on a showing dialog, and the last toast) and writes a screenshot. */
    private void show(String step) throws IOException {
        StringBuilder names = new StringBuilder();
        for (ActivityController<? extends Activity> c : mStack) {
            // e.g. "MainActivity > LoginActivity", bottom to top.
            names.append(names.length() > 0 ? " > " : "").append(c.get().getClass().getSimpleName());
        }
        System.out.println("== after " + step + ": " + (mStack.isEmpty() ? "the app closed" : names));
        if (mStack.isEmpty()) {
            return;
        }
        View root = top().getWindow().getDecorView();
        printTexts(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        // shownToastCount only grows, so comparing it with mToasts tells whether a toast appeared
        // since the last show.
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        // createBitmap rejects a zero width or height, which a window that has not been laid out
        // would give.
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        String file = "target/screen-" + (mShots++) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file);
    }

    private void printTexts(View v, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An id whose top byte is 0x7f belongs to the app's package and has a name. A
            // framework id (top byte 0x01) or NO_ID (-1 >>> 24 is 0xff) is printed without one.
            String name = (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
            // An empty field prints its hint instead, so the fields still to be filled show up.
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(indent + (name.isEmpty() ? "" : name + ": ") + text);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
