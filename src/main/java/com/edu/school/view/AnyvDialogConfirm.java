package com.edu.school.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.edu.school.R;

/**
 * A confirm dialog: title, message, an optional check box line and two buttons. The left button
 * runs the caller's listener and leaves closing the dialog to it; the right button cancels, so
 * the OnCancelListener set by the caller runs.
 */
public class AnyvDialogConfirm extends Dialog {

    private TextView mTitle;

    private TextView mMessage;

    private CheckBox mExtraMsg;

    private Button mLeftBtn;

    public AnyvDialogConfirm(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.anyv_dialog_confirm);
        mTitle = (TextView) findViewById(R.id.anyv_dialog_title);
        mMessage = (TextView) findViewById(R.id.anyv_dialog_message);
        mExtraMsg = (CheckBox) findViewById(R.id.anyv_dialog_extra);
        mLeftBtn = (Button) findViewById(R.id.anyv_dialog_left);
        Button rightBtn = (Button) findViewById(R.id.anyv_dialog_right);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setMessage(String msg) {
        mMessage.setText(msg);
    }

    public void setMessage(int msgId) {
        mMessage.setText(msgId);
    }

    /**
     * Shows the check box line with this text, checked or not to start with.
     */
    public void setExtraMsg(int msgId, boolean checked) {
        mExtraMsg.setText(msgId);
        mExtraMsg.setChecked(checked);
        mExtraMsg.setVisibility(View.VISIBLE);
    }

    /**
     * False while the check box line is hidden, as it starts unchecked.
     */
    public boolean isExtraMsgChecked() {
        return mExtraMsg.isChecked();
    }

    public void setLeftBtn(int textId, View.OnClickListener listener) {
        mLeftBtn.setText(textId);
        mLeftBtn.setOnClickListener(listener);
    }
}
