/*
 * Shows the privacy page in a WebView, with a frame-animation spinner that runs until the first
 * page finishes loading. The back button stops both the animation and the loading, then closes the
 * screen.
 */
package com.edu.school;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class PrivacyActivity extends Activity {
	protected ImageView mProgressBar;
	protected AnimationDrawable mDrawable;
	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_activity);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.privacy);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawable.stop();
				mWebView.stopLoading();
				finish();
			}
		});
		mProgressBar = (ImageView) findViewById(R.id.privacy_progress);
		mDrawable = (AnimationDrawable) mProgressBar.getDrawable();
		// Posting to the view's queue delays the start until the view has been attached and laid
		// out.
		mProgressBar.post(new Runnable() {

			@Override
			public void run() {
				mDrawable.start();
			}
		});
		mWebView = (WebView) findViewById(R.id.privacy_webView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mDrawable.stop();
				// INVISIBLE hides the spinner but keeps its layout space.
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});
		mWebView.loadUrl("http://www.school.example/about.php?cid=170");
	}
}
