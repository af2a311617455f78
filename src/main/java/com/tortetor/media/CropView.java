package com.tortetor.media;

import app.resources.ids.DrawableIds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class CropView extends AppCompatImageView implements View.OnTouchListener {

    //Crop values
    boolean cropping;
    public boolean lockAspect = true;
    public Rect cropRect = new Rect(0,0,0,0);
    public final Rect imageBounds = new Rect(0, 0, 0, 0);
    /**
     * Shared by all drawing steps, so each step sets its own style, colour and width before use.
     */
    final Paint paint = new Paint();

    // Border that shows up on edges
    public double borderRatio = 0;

    // Cached rect used in onDraw method
    final Rect scratchRect = new Rect(0, 0, 1, 1);

    //Stuff for dragging handles
    boolean dragging = false;
    float touchStartX = 0;
    float touchStartY = 0;
    float lastX = 0;
    float lastY = 0;
    float deltaX = 0;
    float deltaY = 0;
    int dragMode = 0; //0=TL, 1=TR, 2=BR, 3=BL, 4=Whole Frame, 5=Outside of crop area

    // Display info
    DisplayMetrics displayMetrics;

    //The handle drawn in the center of the crop-box
    Drawable handleDrawable;
    /**
     * Width divided by height; 0 turns off ratio fitting and ratio checks.
     */
    public float aspectRatio = 0;

    public CropView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void applyAspectRatio(){
        if (aspectRatio == 0 || !cropping){
            return;
        }

        float w = imageBounds.right - imageBounds.left;
        float h = w / aspectRatio;


        //If the width and height are outside the bounds of the image, keep making the dimensions smaller by 10%
        while (h > imageBounds.height() || w > imageBounds.width()){
            w *= 0.9F;
            h = w / aspectRatio;
        }
        cropRect.right = (int) (cropRect.left + w);
        cropRect.bottom = (int) (cropRect.top + h);
    }

    /**
     * This uses the system display metrics rather than this view's resources. At density 2.0, 50dp
     * is 100px.
     */
    float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public void init(){
        setOnTouchListener(this);
        // Caches some system resource objects for later.
        displayMetrics = Resources.getSystem().getDisplayMetrics();
        handleDrawable = getResources().getDrawable(DrawableIds.drag_circle, null);
    }

    public void toggleCropping(){
        cropping = !cropping;
        if(cropping){
            // Entering crop mode always restarts from the full image bounds. It is fitted to the
            // ratio and then forced through, because a fresh crop must not be rejected by
            // validation.
            cropRect = new Rect(imageBounds.left, imageBounds.top,  imageBounds.right, imageBounds.bottom);
            applyAspectRatio();
            setCropRect(cropRect, true);
        }
        invalidate();
    }

    //Draws the handles and the "Hollowed" square showing where the frame will crop to
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        //If we aint croping, just be with yourself
        if(!cropping){
            Log.e("CropView", "We aint croping..");
            return;
        }

        //Setting drawing utils
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dpToPx(5));
        if (lockAspect) {
            //Drawing the corners of the crop-box
            canvas.drawLine(this.cropRect.left, this.cropRect.top + dpToPx(2.5F), this.cropRect.left + dpToPx(50F), this.cropRect.top + dpToPx(2.5F), paint);
            canvas.drawLine(this.cropRect.left + dpToPx(2.5F), this.cropRect.top, this.cropRect.left + dpToPx(2.5F), this.cropRect.top + dpToPx(50F), paint);
            canvas.drawLine(this.cropRect.right, this.cropRect.top + dpToPx(2.5F), this.cropRect.right - dpToPx(50F), this.cropRect.top + dpToPx(2.5F), paint);
            canvas.drawLine(this.cropRect.right - dpToPx(2.5F), this.cropRect.top, this.cropRect.right - dpToPx(2.5F), this.cropRect.top + dpToPx(50F), paint);
            canvas.drawLine(this.cropRect.right, this.cropRect.bottom - dpToPx(2.5F), this.cropRect.right - dpToPx(50F), this.cropRect.bottom - dpToPx(2.5F), paint);
            canvas.drawLine(this.cropRect.right - dpToPx(2.5F), this.cropRect.bottom, this.cropRect.right - dpToPx(2.5F), this.cropRect.bottom - dpToPx(50F), paint);
            canvas.drawLine(this.cropRect.left, this.cropRect.bottom - dpToPx(2.5F), this.cropRect.left + dpToPx(50F), this.cropRect.bottom - dpToPx(2.5F), paint);
            canvas.drawLine(this.cropRect.left + dpToPx(2.5F), this.cropRect.bottom, this.cropRect.left + dpToPx(2.5F), this.cropRect.bottom - dpToPx(50F), paint);
        }

        //Setting the handle drawer
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(150, 255, 255, 255);

        //Draws a circle in the center of the crop-box
        canvas.drawCircle((int)(this.cropRect.width()/2.0F + this.cropRect.left), (int)(this.cropRect.height()/2.0F + this.cropRect.top), dpToPx(7), paint);

        //Setting the handle location in the center of the crop-box
        handleDrawable.setBounds((int)(this.cropRect.width()/2.0F + this.cropRect.left-dpToPx(15)),
                (int)(this.cropRect.height()/2.0F + this.cropRect.top-dpToPx(15)),
                (int)(this.cropRect.width()/2.0F + this.cropRect.left-dpToPx(15) + dpToPx(30)),
                (int)(this.cropRect.height()/2.0F + this.cropRect.top-dpToPx(15) + dpToPx(30)));
        handleDrawable.draw(canvas);

        // Draws a border.
        if (borderRatio > 0) {
            // Computes the size of the border.
            final float borderSize = (float) (borderRatio * this.cropRect.width());
            // Resets the paint.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderSize);
            paint.setARGB(150, 255, 255, 255);
            // Draws a border.
            scratchRect.set((int) (cropRect.left + (borderSize / 2)), (int) (cropRect.top + (borderSize / 2)),
                    (int) (cropRect.left + (borderSize / 2) + (cropRect.width() - borderSize)),
                    (int) (cropRect.top + (borderSize / 2) + (cropRect.height() - borderSize)));
            canvas.drawRect(scratchRect, paint);
        }

        // Darkens everything outside the crop rect.
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(200, 0, 0, 0);
        // Left side
        scratchRect.set(0, 0, cropRect.left, getHeight());
        canvas.drawRect(scratchRect, paint);
        // Right side
        scratchRect.set(cropRect.right, 0, getWidth(), getHeight());
        canvas.drawRect(scratchRect, paint);
        // Top side
        scratchRect.set(cropRect.left, 0, cropRect.right, cropRect.top);
        canvas.drawRect(scratchRect, paint);
        // Bottom side
        scratchRect.set(cropRect.left, cropRect.bottom, cropRect.right, getHeight());
        canvas.drawRect(scratchRect, paint);
    }

    // Gets called whenever this view's layout is changed
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The image bounds are the view's own size; a relayout at the same size keeps the crop
        if (imageBounds.width() == right - left && imageBounds.height() == bottom - top) return;
        cropRect.set(0, 0, right - left, bottom - top);
        imageBounds.set(0,0, cropRect.width(), cropRect.height());

        applyAspectRatio();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        //Setting the initial touch event
        if (event.getAction() == MotionEvent.ACTION_DOWN && !dragging) {
            dragging = true;
            touchStartX = event.getX();
            touchStartY = event.getY();
            lastX = touchStartX;
            lastY = touchStartY;
            deltaX = 0;
            deltaY = 0;

            //Figuring out which corner or area the touch event is on
            if (touchStartX > cropRect.left - dpToPx(50) && touchStartX < cropRect.left + dpToPx(50) && touchStartY > cropRect.top - dpToPx(50) && touchStartY < cropRect.top + dpToPx(50)){
                dragMode = 0;
            }else if (touchStartX > cropRect.right - dpToPx(50) && touchStartX < cropRect.right + dpToPx(50) && touchStartY > cropRect.top - dpToPx(50) && touchStartY < cropRect.top + dpToPx(50)){
                dragMode = 1;
            }else if (touchStartX > cropRect.right - dpToPx(50) && touchStartX < cropRect.right + dpToPx(50) && touchStartY > cropRect.bottom - dpToPx(50) && touchStartY < cropRect.bottom + dpToPx(50)){
                dragMode = 2;
            }else if (touchStartX > cropRect.left - dpToPx(50) && touchStartX < cropRect.left + dpToPx(50) && touchStartY > cropRect.bottom - dpToPx(50) && touchStartY < cropRect.bottom + dpToPx(50)){
                dragMode = 3;
            }else if (touchStartX > cropRect.left && touchStartX < cropRect.right && touchStartY > cropRect.top && touchStartY < cropRect.bottom){
                dragMode = 4;
            }else {
                // Mode 5 matches no branch in ACTION_MOVE, so a drag that starts outside the crop
                // changes nothing.
                dragMode = 5;
            }
        }
        //Do the move action for the drag event
        if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            //Getting the movement since the last event
            deltaX = event.getX()-lastX;
            deltaY = event.getY()-lastY;
            lastX = event.getX();
            lastY = event.getY();


            //Copy of the current crop rect to modify
            Rect lastRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);

            //If you are dragging top left handle
            if (dragMode == 0) {
                float newX = lastRect.left + deltaX;
                float newY = lastRect.top + deltaY;
                float newWidth = (lastRect.width() - deltaX);
                float newHeight = (lastRect.height() - deltaY);

                // With lockAspect false the size is kept and only the position follows the finger,
                // so the corner drags the whole frame.
                if (!lockAspect) {
                    newWidth = lastRect.width();
                    newHeight = lastRect.height();
                }
                // A non-zero ratio derives height from width, so the vertical part of a corner
                // drag does not change the size; a resize keeps the bottom edge in place.
                if (aspectRatio != 0){
                    newHeight = newWidth / aspectRatio;
                    if (lockAspect) newY = lastRect.bottom - newHeight;
                }
                // The 100dp minimum is applied after the ratio. When it raises only one side, the
                // result is off-ratio, and setCropRect then rejects it.
                if (newWidth < dpToPx(100)) {
                    newWidth = dpToPx(100);
                }
                if (newHeight < dpToPx(100)) {
                    newHeight = dpToPx(100);
                }

                // The frame is pushed back from the right/bottom first and then clamped at 0. If
                // the frame is larger than the image, it ends at 0 and still overflows.
                if (newX + newWidth > imageBounds.width()){
                    newX = imageBounds.width() - newWidth;
                }
                if (newY + newHeight > imageBounds.height()){
                    newY = imageBounds.height() - newHeight;
                }
                if (newX < 0){
                    newX = 0;
                }
                if (newY < 0){
                    newY = 0;
                }

                // Casting to int truncates, so edges can land up to one pixel short of the float
                // values.
                lastRect.left = (int) (newX);
                lastRect.right = (int) (newX+newWidth);
                lastRect.top = (int) (newY);
                lastRect.bottom = (int) (newY+newHeight);

                //If you are dragging top right handle
            }else if (dragMode == 1) {
                float newX = lastRect.left;
                float newY = lastRect.top + deltaY;
                float newWidth = (lastRect.width() + deltaX);
                float newHeight = (lastRect.height() - deltaY);
                if (!lockAspect) {
                    newX = lastRect.left + deltaX;
                    newWidth = lastRect.width();
                    newHeight = lastRect.height();
                }
                if (aspectRatio != 0){
                    newHeight = newWidth / aspectRatio;
                    if (lockAspect) newY = lastRect.bottom - newHeight;
                }

                if (newWidth < dpToPx(100)) {
                    newWidth = dpToPx(100);
                }
                if (newHeight < dpToPx(100)) {
                    newHeight = dpToPx(100);
                }

                if (newX + newWidth > imageBounds.width()){
                    newX = imageBounds.width() - newWidth;
                }
                if (newY + newHeight > imageBounds.height()){
                    newY = imageBounds.height() - newHeight;
                }
                if (newX < 0){
                    newX = 0;
                }
                if (newY < 0){
                    newY = 0;
                }

                // Check if the new width is greater than the image bounds
                if (newWidth > imageBounds.width()) {
                    newWidth = imageBounds.width();
                }

                // Check if the new height is greater than the image bounds
                if (newHeight > imageBounds.height()) {
                    newHeight = imageBounds.height();
                }

                lastRect.left = (int) (newX);
                lastRect.right = (int) (newX+newWidth);
                lastRect.top = (int) (newY);
                lastRect.bottom = (int) (newY+newHeight);
                //If you are dragging bottom right handle
            }else if (dragMode == 2) {
                float newX = lastRect.left;
                float newY = lastRect.top;
                float newWidth = (lastRect.width() + deltaX);
                float newHeight = (lastRect.height() + deltaY);
                if (!lockAspect) {
                    newX = lastRect.left + deltaX;
                    newY = lastRect.top + deltaY;
                    newWidth = lastRect.width();
                    newHeight = lastRect.height();
                }
                if (aspectRatio != 0){
                    newHeight = newWidth / aspectRatio;
                }
                if (newWidth < dpToPx(100)) {
                    newWidth = dpToPx(100);
                }
                if (newHeight < dpToPx(100)) {
                    newHeight = dpToPx(100);
                }

                if (newX + newWidth > imageBounds.width()){
                    newX = imageBounds.width() - newWidth;
                }
                if (newY + newHeight > imageBounds.height()){
                    newY = imageBounds.height() - newHeight;
                }
                if (newX < 0){
                    newX = 0;
                }
                if (newY < 0){
                    newY = 0;
                }

                // Check if the new width is greater than the image bounds
                if (newWidth > imageBounds.width()) {
                    newWidth = imageBounds.width();
                }

                // Check if the new height is greater than the image bounds
                if (newHeight > imageBounds.height()) {
                    newHeight = imageBounds.height();
                }

                lastRect.left = (int) (newX);
                lastRect.right = (int) (newX+newWidth);
                lastRect.top = (int) (newY);
                lastRect.bottom = (int) (newY+newHeight);
                //If you are dragging bottom left handle
            }else if (dragMode == 3) {
                float newX = lastRect.left + deltaX;
                float newY = lastRect.top;
                float newWidth = (lastRect.width() - deltaX);
                float newHeight = (lastRect.height() + deltaY);
                if (!lockAspect) {
                    newY = lastRect.top + deltaY;
                    newWidth = lastRect.width();
                    newHeight = lastRect.height();
                }
                if (aspectRatio != 0){
                    newHeight = newWidth / aspectRatio;
                }
                if (newWidth < dpToPx(100)) {
                    newWidth = dpToPx(100);
                }
                if (newHeight < dpToPx(100)) {
                    newHeight = dpToPx(100);
                }

                if (newX + newWidth > imageBounds.width()){
                    newX = imageBounds.width() - newWidth;
                }
                if (newY + newHeight > imageBounds.height()){
                    newY = imageBounds.height() - newHeight;
                }
                if (newX < 0){
                    newX = 0;
                }
                if (newY < 0){
                    newY = 0;
                }

                // Check if the new width is greater than the image bounds
                if (newWidth > imageBounds.width()) {
                    newWidth = imageBounds.width();
                }

                // Check if the new height is greater than the image bounds
                if (newHeight > imageBounds.height()) {
                    newHeight = imageBounds.height();
                }

                lastRect.left = (int) (newX);
                lastRect.right = (int) (newX+newWidth);
                lastRect.top = (int) (newY);
                lastRect.bottom = (int) (newY+newHeight);
                //If you are moving the entire crop frame
            }else if (dragMode == 4) {
                // The whole-frame move keeps the size and only clamps the position into
                // imageBounds.
                float newX = lastRect.left + deltaX;
                float newY = lastRect.top + deltaY;
                float newWidth = lastRect.width();
                float newHeight = (lastRect.height());

                if (newX + newWidth > imageBounds.width()){
                    newX = imageBounds.width() - newWidth;
                }
                if (newY + newHeight > imageBounds.height()){
                    newY = imageBounds.height() - newHeight;
                }
                if (newX < 0){
                    newX = 0;
                }
                if (newY < 0){
                    newY = 0;
                }

                // Check if the new width is greater than the image bounds
                if (newWidth > imageBounds.width()) {
                    newWidth = imageBounds.width();
                }

                // Check if the new height is greater than the image bounds
                if (newHeight > imageBounds.height()) {
                    newHeight = imageBounds.height();
                }

                lastRect.left = (int) (newX);
                lastRect.right = (int) (newX+newWidth);
                lastRect.top = (int) (newY);
                lastRect.bottom = (int) (newY+newHeight);
            }


            //Sets the cropRect to the new Rect values

            setCropRect(lastRect, false);
        }

        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && dragging) {
            // ACTION_UP or ACTION_CANCEL ends the drag, and the next ACTION_DOWN is taken only after that.
            dragging = false;
        }

        // Every event is consumed so that ACTION_MOVE and ACTION_UP keep arriving after
        // ACTION_DOWN. Pointer actions from extra fingers match none of the checks because
        // getAction is compared unmasked.
        return true;
    }

    public void setCropRect(final Rect rect, final boolean forceUpdate) {

        if (!forceUpdate){  // justifying change allowed to be made
            // Non-forced updates must keep width/height within 0.01 of aspectRatio and must not
            // pass the right or bottom edge of imageBounds; otherwise the call returns and the
            // previous crop stays. For example, with a ratio of 1.7778, a 400x225 rect (1.7778) is
            // accepted and a 400x230 rect (1.739) is dropped.
            if (aspectRatio != 0 && ((float)rect.width()/(float)rect.height() < aspectRatio-0.01 || ((float)rect.width()/(float)rect.height()) > aspectRatio+0.01)){
                return;
            }

            if (rect.height() + rect.top > imageBounds.height()){
                return;
            }

            if (rect.width() + rect.left > imageBounds.width()){
                return;
            }
        }

        // The rect is stored as given, not copied, so later changes to the caller's Rect show up
        // on the next draw.
        this.cropRect = rect;

        invalidate();
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        // A new bitmap leaves crop mode; the crop rect is recomputed by the next layout pass, not
        // here.
        super.setImageBitmap(bitmap);
        cropping = false;
        invalidate();
    }
}
