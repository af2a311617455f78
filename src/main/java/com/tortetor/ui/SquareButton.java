package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;

/** A localized button as high as it is wide (the video list's row actions). */
public class SquareButton extends LocalizedButton {
    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
