package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps its width over height at a set ratio (a camera preview's), taking as
 * much of the space it is offered as the ratio allows. Until a ratio is set it measures as a
 * plain FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {

    private double aspectRatio = -1;

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width over height; 0.5625 is a portrait 9:16 frame. */
    public void setAspectRatio(double aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (aspectRatio > 0 && width > 0 && height > 0) {
            // The side that is too long for the ratio is shortened.
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
