/*
 * Bundles a text string with numeric and boolean display fields; callers set and read them
 * directly.
 */
package com.edu.school.utils;

public class SubtitleParam{
    public String mText;
    public int mFontSize;
    public int mTimes;
    public int mOrient;
    public boolean isZOnTop;
    public boolean isMove;
    public int mAlpha;
    public int mColor;
}
