package com.edu.school.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.school.R;

/**
 * A waiting dialog: a turning loading image and one line of text. The back key cancels it, which
 * runs the OnCancelListener set by the caller; a touch outside does not.
 */
public class AnyvProgressDialog extends Dialog {

    private AnimationDrawable mLoading;

    private TextView mText;

    public AnyvProgressDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.anyv_progress_dialog);
        ImageView loading = (ImageView) findViewById(R.id.anyv_progress_loading);
        mLoading = (AnimationDrawable) loading.getDrawable();
        mText = (TextView) findViewById(R.id.anyv_progress_text);
        setCanceledOnTouchOutside(false);
    }

    public void setText(int textId) {
        mText.setText(textId);
    }

    public void stopLoading() {
        mLoading.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLoading.start();
    }

    @Override
    protected void onStop() {
        stopLoading();
        super.onStop();
    }
}
