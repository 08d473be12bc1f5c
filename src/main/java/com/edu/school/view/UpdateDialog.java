/*
 * Update prompt dialog built from R.layout.update_dialog. Every constructor inflates the layout
 * and caches its title, version, content and two button views, and the setters write text and
 * click handlers straight into those views. Touching outside the dialog does not close it.
 */
package com.edu.school.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.edu.school.R;

public class UpdateDialog extends Dialog {
    private TextView mTitle;
    private TextView mVersion;

    public UpdateDialog(Context context) {
        super(context);
        initView();
    }

    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected UpdateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Overridden to fill the layout's own title view rather than the dialog window's title.
     */
    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setVersion(String version) {
        mVersion.setText(version);
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    /**
     * Sets the label and the click handler; the dialog does not dismiss itself, so the handler
     * must do so if needed.
     */
    public void setLeftBtn(int strId, View.OnClickListener l) {
        mLeftBtn.setText(strId);
        mLeftBtn.setOnClickListener(l);
    }

    public void setRightBtn(int strId, View.OnClickListener l) {
        mRightBtn.setText(strId);
        mRightBtn.setOnClickListener(l);
    }


    private TextView mContent;
    private TextView mLeftBtn;
    private TextView mRightBtn;
    private void initView() {
        setContentView(R.layout.update_dialog);
        setCanceledOnTouchOutside(false);
        mTitle = (TextView)findViewById(R.id.title);
        mVersion = (TextView)findViewById(R.id.version);
        mContent = (TextView)findViewById(R.id.content);
        mLeftBtn = (TextView)findViewById(R.id.left);
        mRightBtn = (TextView)findViewById(R.id.right);
    }

}
