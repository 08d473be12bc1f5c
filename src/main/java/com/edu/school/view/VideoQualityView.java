/*
 * Popup offering three video quality choices, high, normal and smooth, kept in mVideoQuality at
 * indexes 0, 1 and 2. init inflates the layout, wires a click listener per index that forwards to
 * the matching UIListener method, and sizes the popup to its content. setVideoQuality highlights
 * the current choice and configQV hides choices, both by the same index order.
 */
package com.edu.school.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.edu.school.R;

public class VideoQualityView extends PopupWindow {
    private static final String TAG = "VideoQualityView";
    /**
     * Length of mVideoQuality and the exact length of flag array that configQV accepts.
     */
    private static final int VQ_NUM = 3;
    /**
     * Static, so every construction reloads both colours from resources and all instances share
     * the latest values.
     */
    private static int COLOR_BLACK;
    private static int COLOR_BLUE;

    public interface UIListener {
        public void onVideoHigh();
        public void onVideoNormal();
        public void onVideoSmooth();
    }

    protected UIListener mUIListener;
    private TextView[] mVideoQuality = new TextView[VQ_NUM];

    public VideoQualityView(Context context) {
        super(context);
        init(context);
    }
    
    public void setUIListener(UIListener l) {
        mUIListener = l;
    }
    
    /**
     * Colours the entry whose index equals videoQuality blue and the rest black. A value outside
     * 0..2 leaves all of them black.
     */
    public void setVideoQuality(int videoQuality) {
        for (int i = 0; i < VQ_NUM; i++) {
            int color = COLOR_BLACK;
            if (videoQuality == i) {
                color = COLOR_BLUE;
            }
            mVideoQuality[i].setTextColor(color);
        }
    }
    
    /**
     * Applies only when showFlag has exactly three entries; otherwise nothing changes. A 0 hides
     * its entry with GONE and any other value shows it, so {1, 0, 1} removes the normal entry and
     * keeps the other two.
     */
    public void configQV(int[] showFlag) {
        if (showFlag.length == VQ_NUM) {
            for (int i = 0; i < VQ_NUM; i++) {
                int visibility = View.VISIBLE;
                if (showFlag[i] == 0) {
                    visibility = View.GONE;
                }
                mVideoQuality[i].setVisibility(visibility);
            }
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.video_quality_view, null);
        mVideoQuality[0] = (TextView)view.findViewById(R.id.high);
        mVideoQuality[1] = (TextView)view.findViewById(R.id.normal);
        mVideoQuality[2] = (TextView)view.findViewById(R.id.smooth);

        setContentView(view);
        for (int i = 0; i < VQ_NUM; i++) {
            setOnClickListener(i);
        }
        
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //作用：点击空白处时隐藏掉popWindow页面
        setFocusable(true);
        Resources res = context.getResources();
        COLOR_BLACK = res.getColor(R.color.color_black);
        COLOR_BLUE = res.getColor(R.color.color_blue);
    }
    
    /**
     * The listener captures index so each view reports its own choice; clicks are ignored while no
     * UIListener is set.
     */
    private void setOnClickListener(final int index) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUIListener != null) {
                    switch (index) {
                    case 0:
                        mUIListener.onVideoHigh();
                        break;
                    case 1:
                        mUIListener.onVideoNormal();
                        break;
                    case 2:
                        mUIListener.onVideoSmooth();
                        break;
                    }
                }
            }
        };
        mVideoQuality[index].setOnClickListener(listener);
    }

}
