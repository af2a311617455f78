package com.tortetor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A photo that fits the view and zooms: pinch to scale (1x to 4x), double tap to zoom in 2x or
 * back out, drag to move it while zoomed. Unzoomed, a horizontal swipe asks the swipe handler for
 * the next (+1, a swipe to the left) or the previous (-1) photo, as long as there is one:
 * currentIndex counts from 0 to photoCount - 1.
 */
public class ZoomableImageView extends AppCompatImageView {
    public interface SwipeHandler {
        void onSwipe(int offset);
    }

    private static final float MAX_SCALE = 4f;

    public int currentIndex = 0;
    public int photoCount = 0;
    private SwipeHandler swipeHandler;
    /** The zoom and pan on top of the fitted photo. */
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private float downX;
    private float downY;
    private boolean multiTouch;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                zoomBy(scale > 1f ? 1f / scale : 2f, event.getX(), event.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                if (scale > 1f) {
                    zoom.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setSwipeHandler(SwipeHandler swipeHandler) {
        this.swipeHandler = swipeHandler;
    }

    /** Shows bitmap fitted, unzoomed. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        zoom.reset();
        scale = 1f;
        applyMatrix();
    }

    /** Shows the photo a swipe asked for, fading it in. */
    public void setImageBitmapAndPresent(Bitmap bitmap) {
        setImageBitmap(bitmap);
        setAlpha(0f);
        animate().alpha(1f).setDuration(200);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (target == 1f) {
            zoom.reset();
        } else {
            zoom.postScale(target / scale, target / scale, focusX, focusY);
        }
        scale = target;
        applyMatrix();
    }

    /** The photo fitted into the view (centred), then zoomed. */
    private void applyMatrix() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            multiTouch = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            multiTouch = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !multiTouch && scale == 1f) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > 2 * Math.abs(event.getY() - downY)) {
                swipe(dx < 0 ? 1 : -1);
            }
        }
        return true;
    }

    private void swipe(int offset) {
        int target = currentIndex + offset;
        if (target < 0 || target >= photoCount || swipeHandler == null) {
            return;
        }
        currentIndex = target;
        swipeHandler.onSwipe(offset);
    }
}
