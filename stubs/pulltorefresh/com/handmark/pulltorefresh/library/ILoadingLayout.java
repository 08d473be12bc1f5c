/*
 * Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout of the customised
 * pull-to-refresh fork the app was built with; no registry serves that fork. Written from the
 * app's calls: the look of the header (the start end) and the footer (the end end).
 */
package com.handmark.pulltorefresh.library;

import android.graphics.Typeface;

public interface ILoadingLayout {

    void setTextTypeface(Typeface tf);

    void setTextColor(int color);

    /** Size of the main label, in the given TypedValue unit. */
    void setTextSize(int unit, float size);

    /** Background colour of the whole loading layout. */
    void setBKColor(int color);

    /** Colour of the second line (the last-updated label). */
    void setSubTextColor(int color);

    void setSubTextSize(int unit, float size);

    /** The label shown while pulling, before the threshold is passed. */
    void setPullLabel(CharSequence pullLabel);
}
