/*
 * Checks a server for a newer build and can download and install it. checkUpdate cancels any
 * pending check and GETs version.json from the saved server and port on the shared static client.
 * The response text, or null on failure, is posted to mHandler, so parsing and the UIListener
 * calls run on the handler's thread. parseVersion stores the new version's name, notes, package
 * URL and file name in fields that showNoticeDialog and downloadApk later read, so those should
 * follow a check that ended in 2. Download results also come back through mHandler: a finished
 * file goes to installApk, and a failure shows a toast.
 */
package com.edu.school.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.edu.school.R;
import com.edu.school.utils.AnyvLog;
import com.edu.school.utils.PreferenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update check against the school server the user logged in with: asks its version.json for the
 * newest version, compares that with this build's versionCode and tells the registered
 * UIListeners (0 check failed, 1 this is the newest version, 2 a newer one exists). For a newer
 * version showNoticeDialog offers it; its update button downloads the package the server names
 * and hands the file to the system installer.
 */
public class AnyvUpdateManager {

    private static final String TAG = "AnyvUpdateManager";

    /**
     * Result codes handed to UIListener.checkFinished.
     */
    private static final int CHECK_FAILED = 0;
    private static final int CHECK_NEWEST = 1;
    private static final int CHECK_NEWER = 2;

    /**
     * what codes for mHandler; they reuse the numbers 0 to 2 but are a separate set from the
     * result codes above.
     */
    private static final int CHECK_RESULT_MSG = 0;
    private static final int DOWNLOAD_FINISH_MSG = 1;
    private static final int DOWNLOAD_FAILED_MSG = 2;

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Static, so every manager instance sends its requests through this one client.
     */
    private static final AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();

    public interface UIListener {
        void checkFinished(int result);
    }

    private Context mContext;
    private ArrayList<UIListener> mListeners = new ArrayList<UIListener>();

    /**
     * Handle of the running check, kept so cancelCheck can stop it; null when no check is running.
     */
    private RequestHandle mCheckHandle;

    /**
     * The fields from here to mApkFileName are filled by the last successful parseVersion and stay
     * null until one has run.
     */
    private String mNewVersionName;
    private String mNewVersionNotes;
    private String mApkUrl;
    private String mApkFileName;
    private UpdateDialog mNoticeDialog;

    /**
     * A Handler built with no Looper argument binds to the thread that constructs the manager, so
     * HTTP callbacks are handled on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CHECK_RESULT_MSG:
                // Cleared first, because the request this handle belongs to has already finished.
                mCheckHandle = null;
                // A null obj stands for a failed request. Otherwise the text is parsed, and a
                // parse error also ends as CHECK_FAILED.
                notifyCheckFinished(msg.obj == null ? CHECK_FAILED : parseVersion((String) msg.obj));
                break;

            case DOWNLOAD_FINISH_MSG:
                installApk((File) msg.obj);
                break;

            case DOWNLOAD_FAILED_MSG:
                Toast.makeText(mContext, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
            }
        }
    };

    public AnyvUpdateManager(Context context) {
        mContext = context;
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AnyvLog.e(TAG, "getVerName " + e);
            // Gives empty text instead of an exception when this package cannot be looked up.
            return "";
        }
    }

    private static int getVerCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AnyvLog.e(TAG, "getVerCode " + e);
            // With 0, any server versionCode above 0 counts as newer.
            return 0;
        }
    }

    public void regUIListener(UIListener listener) {
        mListeners.add(listener);
    }

    public void unRegUIListener(UIListener listener) {
        mListeners.remove(listener);
    }

    private void notifyCheckFinished(int result) {
        for (UIListener listener : mListeners) {
            listener.checkFinished(result);
        }
    }

    public void checkUpdate() {
        // Drops an earlier request and its undelivered result, so overlapping calls give listeners
        // one answer for the latest call.
        cancelCheck();
        // Server and port are read from the saved settings at call time, so a changed server
        // applies to the next check.
        String url = "http://" + PreferenceUtil.getServerAddress() + ":" + PreferenceUtil.getPortAddress()
                + "/anyvschool/services/course/version.json?code=YOUR_SERVICE_CODE";
        AnyvLog.d(TAG, "checkUpdate " + url);
        mCheckHandle = mAsyncHttpClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The callback only forwards the text; parsing and the listener calls wait until
                // mHandler handles the message.
                sendCheckResult(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                AnyvLog.d(TAG, "checkUpdate onFailure " + statusCode + " " + throwable);
                sendCheckResult(null);
            }
        });
    }

    private void sendCheckResult(String response) {
        Message msg = new Message();
        msg.what = CHECK_RESULT_MSG;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    private int parseVersion(String response) {
        try {
            JSONObject jo = new JSONObject(response);
            // versionCode, versionName, url and fileName are required, and a missing one makes the
            // whole check fail. notes is optional and becomes empty text when absent.
            int serverCode = jo.getInt("versionCode");
            mNewVersionName = jo.getString("versionName");
            mNewVersionNotes = jo.optString("notes");
            mApkUrl = jo.getString("url");
            mApkFileName = jo.getString("fileName");
            // Example: a server code of 12 against this build's 11 gives 2, while an equal or
            // lower code gives 1.
            return serverCode > getVerCode(mContext) ? CHECK_NEWER : CHECK_NEWEST;
        } catch (JSONException e) {
            AnyvLog.e(TAG, "parseVersion " + e);
            return CHECK_FAILED;
        }
    }

    public void cancelCheck() {
        // Removes a result that was already posted but not yet handled, which cancelling the
        // request alone would not stop.
        mHandler.removeMessages(CHECK_RESULT_MSG);
        if (mCheckHandle != null) {
            // true allows the request's running thread to be interrupted.
            mCheckHandle.cancel(true);
            mCheckHandle = null;
        }
    }

    public void showNoticeDialog() {
        // A dialog still open from an earlier call is closed, so only one notice shows at a time.
        if (mNoticeDialog != null) {
            mNoticeDialog.dismiss();
        }
        mNoticeDialog = new UpdateDialog(mContext, R.style.dialog_exit_tyle);
        mNoticeDialog.setTitle(R.string.update_notice_title);
        mNoticeDialog.setVersion(mContext.getString(R.string.update_new_version, mNewVersionName));
        mNoticeDialog.setContent(mNewVersionNotes);
        mNoticeDialog.setLeftBtn(R.string.update_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the download starts, so the downloading toast is not
                // shown under it.
                closeNoticeDialog();
                downloadApk();
            }
        });
        mNoticeDialog.setRightBtn(R.string.update_later, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNoticeDialog();
            }
        });
        mNoticeDialog.show();
    }

    private void closeNoticeDialog() {
        if (mNoticeDialog != null) {
            mNoticeDialog.dismiss();
            mNoticeDialog = null;
        }
    }

    private File getApkDir() {
        // getExternalFilesDir returns null when external storage is not available, and the app's
        // internal files directory is then used.
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = mContext.getFilesDir();
        }
        return dir;
    }

    private void downloadApk() {
        // The file name given by the server decides where the package lands inside that directory.
        final File apkFile = new File(getApkDir(), mApkFileName);
        Toast.makeText(mContext, R.string.update_downloading, Toast.LENGTH_SHORT).show();
        AnyvLog.d(TAG, "downloadApk " + mApkUrl + " -> " + apkFile);
        mAsyncHttpClient.get(mApkUrl, new FileAsyncHttpResponseHandler(apkFile) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Message msg = new Message();
                msg.what = DOWNLOAD_FINISH_MSG;
                msg.obj = file;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AnyvLog.d(TAG, "downloadApk onFailure " + statusCode + " " + throwable);
                // The partly written file is deleted before the failure is reported.
                file.delete();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED_MSG);
            }
        });
    }

    private void installApk(File apkFile) {
        // The package of an earlier update is no longer needed once a new one is here.
        String lastName = PreferenceUtil.getAPKFileName();
        // The name check keeps the file just downloaded from being deleted when the server reuses
        // a name; an empty saved name means no earlier package was recorded.
        if (!lastName.isEmpty() && !lastName.equals(apkFile.getName())) {
            new File(getApkDir(), lastName).delete();
        }
        // Remembered so that the next installed update can delete this package.
        PreferenceUtil.setAPKFileName(apkFile.getName());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the package MIME type lets the system installer take the intent.
        intent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
        // Needed because mContext need not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
