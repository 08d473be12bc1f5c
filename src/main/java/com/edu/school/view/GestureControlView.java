/*
 * Shows a small popup holding an image and a line of text, which callers update through
 * setControlImg and setControlText while it is shown. It sizes itself to its content, has a
 * transparent background, and is not focusable, so it does not take key focus from the window
 * beneath it.
 */
package com.edu.school.view;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.edu.school.R;

public class GestureControlView extends PopupWindow {
    private ImageView mControlImg;
    private TextView mControlText;

    public GestureControlView(Context context) {
        super(context);
        initView(context);
    }

    public void setControlImg(int resid) {
        mControlImg.setImageResource(resid);
    }

    public void setControlText(String text) {
        mControlText.setText(text);
    }
    private void initView(Context context) {
        // Inflated with no parent because the PopupWindow hosts it through setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.gesture_control, null);
        setContentView(view);
        mControlImg = (ImageView) view.findViewById(R.id.control_img);
        mControlText = (TextView) view.findViewById(R.id.control_text);

        setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(false);
    }
}
