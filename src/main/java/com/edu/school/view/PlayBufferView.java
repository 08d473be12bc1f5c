/*
 * A popup that does not take focus, sizes to its content and has a transparent background, showing
 * an animated buffering image and a progress text. Showing the popup starts the animation, and
 * dismissing it stops the animation.
 */
package com.edu.school.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.edu.school.R;

public class PlayBufferView extends PopupWindow {
	private static final String TAG = "PlayBufferView";
	/**
	 * Static and reassigned by each constructor from the same string resource, so all instances
	 * share the most recently loaded format.
	 */
	private static String BUFFER_PROGRESS_FORMAT;
	private ImageView mProgress;
	private AnimationDrawable mDrawable;
	private TextView mBufferProgress;

	public PlayBufferView(Context context) {
		super(context);
		initView(context);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// The start is posted to the image's queue so it runs after the popup's view has been
		// attached.
		mProgress.post(new Runnable() {
			@Override
			public void run() {
				mDrawable.start();
			}
		});
	}

	public void setBufferProgress(int progress) {
		// progress is the only argument given to the resource format string.
		mBufferProgress.setText(String.format(BUFFER_PROGRESS_FORMAT, progress));
	}

	@Override
	public void dismiss() {
		super.dismiss();
		mDrawable.stop();
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.play_buffer_view, null);
		setContentView(contentView);

		BUFFER_PROGRESS_FORMAT = context
				.getString(R.string.play_buffer_progress);

		mProgress = (ImageView) contentView.findViewById(R.id.progress);
		// The image in play_buffer_view must hold an AnimationDrawable, otherwise this cast throws
		// ClassCastException.
		mDrawable = (AnimationDrawable) mProgress.getDrawable();
		mBufferProgress = (TextView) contentView
				.findViewById(R.id.buffer_progress);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setFocusable(false);
	}

}
