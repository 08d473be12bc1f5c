/*
 * Shows the about screen: a title, a back button that closes it, the current version name, a row
 * that opens the privacy screen and a row that starts an update check. A click on the update row
 * sets mIsChecking, opens a progress dialog, creates the update manager once with a listener, and
 * calls checkUpdate. The listener passes the result to doCheckFinished, which closes the dialog
 * and shows a toast or the notice dialog. Cancelling the dialog clears mIsChecking and cancels the
 * check, and onDestroy unregisters the listener.
 */
package com.edu.school;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.school.view.AnyvProgressDialog;
import com.edu.school.view.AnyvUpdateManager;

public class AboutActivity extends Activity {

	private static final String TAG = "AboutActivity";

	/**
	 * Null until the first update click, then kept for the activity's life, so later clicks reuse
	 * it and its single listener.
	 */
	private AnyvUpdateManager mUpdateManager;
	private AnyvUpdateManager.UIListener mListener;
	private AnyvProgressDialog mProgressDialog;
	/**
	 * Set on each update click and cleared only by the dialog's cancel listener; doCheckFinished
	 * ignores results while it is false.
	 */
	protected boolean mIsChecking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager exists only if the user clicked the update row, so it may still be null
		// here.
		if (mUpdateManager != null) {
			mUpdateManager.unRegUIListener(mListener);
		}
	}

	// result: 0 = check failed, 1 = already latest, 2 = new version available
	protected void doCheckFinished(int result) {
		// A result that arrives after the user cancelled the dialog is dropped here.
		if (mIsChecking) {
			// cancel() runs the cancel listener set in showProgressDialog, which clears
			// mIsChecking, stops the loading and drops the dialog reference.
			mProgressDialog.cancel();
			switch (result) {
			case 0:
				toastToUser(R.string.check_update_failed);
				break;
			case 1:
				toastToUser(R.string.is_last_version);
				break;
			case 2:
				mUpdateManager.showNoticeDialog();
				break;
			default:
				break;
			}
		}
	}

	private void toastToUser(int stringId) {
		Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
	}

	private void showProgressDialog() {
		// A new dialog is built on each click; the old reference was set to null by its cancel
		// listener.
		mProgressDialog = new AnyvProgressDialog(this, R.style.dialog_exit_tyle);
		mProgressDialog.setText(R.string.check_update);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The check is cancelled only if it is still running, so a cancel that follows a
				// finished check does not cancel again.
				if (mIsChecking) {
					mIsChecking = false;
					mUpdateManager.cancelCheck();
				}
				mProgressDialog.stopLoading();
				mProgressDialog = null;
			}
		});
		mProgressDialog.show();
	}

	private void initUpdateManager() {
		if (mUpdateManager == null) {
			mUpdateManager = new AnyvUpdateManager(this);
			mListener = new AnyvUpdateManager.UIListener() {
				@Override
				public void checkFinished(int status) {
					doCheckFinished(status);
				}
			};
			mUpdateManager.regUIListener(mListener);
		}
	}

	private void doClickCheckUpdate() {
		// The flag is set before the dialog shows, so a cancel right away still reaches
		// cancelCheck; the manager must exist before checkUpdate is called.
		mIsChecking = true;
		showProgressDialog();
		initUpdateManager();
		mUpdateManager.checkUpdate();
	}

	private void initView() {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.about);
		ImageView backView = (ImageView) findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout update = (RelativeLayout) findViewById(R.id.update);
		TextView curVer = (TextView) findViewById(R.id.current_version);
		RelativeLayout privateLayout = (RelativeLayout) findViewById(R.id.private_info);

		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClickCheckUpdate();
			}
		});
		// The format string gets the version name from the update manager as its one argument.
		String curVerFormat = getString(R.string.current_version);
		curVer.setText(String.format(curVerFormat,
				AnyvUpdateManager.getVerName(this)));
		privateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this,
						PrivacyActivity.class));
			}
		});
	}
}
