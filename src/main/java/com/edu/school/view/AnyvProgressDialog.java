package com.edu.school.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.school.R;

/**
 * A waiting dialog: a turning loading image and one line of text. The back key cancels it, which
 * runs the OnCancelListener set by the caller; a touch outside does not.
 */
public class AnyvProgressDialog extends Dialog {

    private ImageView mLoading;

    private TextView mText;

    public AnyvProgressDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.anyv_progress_dialog);
        mLoading = (ImageView) findViewById(R.id.anyv_progress_loading);
        mText = (TextView) findViewById(R.id.anyv_progress_text);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void setText(int textId) {
        mText.setText(textId);
    }

    public void stopLoading() {
        Drawable d = mLoading.getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Drawable d = mLoading.getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
    }

    @Override
    protected void onStop() {
        stopLoading();
        super.onStop();
    }
}
