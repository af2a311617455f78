/*
 * Draws a SurfaceTexture's frames to a GLSurfaceView through a TextureFilter and passes each
 * latched frame to a VideoRecorder. onSurfaceCreated builds the filter, the texture and the
 * SurfaceTexture, and posts the SurfaceTexture to the activity's handler. Each onDrawFrame latches
 * a frame and hands it to the recorder. Once setViewSize has given a positive size, it also
 * applies any filter change and draws with the rotation set by setRotation.
 */
package com.tortetor.vox;

import gles.GlTexture;
import gles.TextureFilter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class VideoLayoutRenderer implements GLSurfaceView.Renderer {

    private final float[] transformMatrix = new float[16];
    private final VideoLayoutActivity.CameraHandler messageHandler;
    private int rotation;
    /**
     * Starts at 0 while filterMode starts at 1, so the first sized frame calls applyFilter and
     * switches to the green texture type.
     */
    public int lastFilterMode;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private TextureFilter renderer;
    /**
     * Stays -1 until setViewSize. Drawing waits for both values to be positive; encoding does not.
     */
    private int viewWidth;
    private int viewHeight;

    private VideoRecorder recorder;
    private final float[] projectionMatrix = new float[16];

    public int filterMode;

    private boolean flipVertical = false;

    /**
     * Set by a resize or a filter swap, so the next frame calls setSize once.
     */
    private boolean dirty;

    VideoLayoutRenderer(VideoLayoutActivity.CameraHandler handler, VideoRecorder recorder) {

        this.messageHandler = handler;

        this.recorder = recorder;

        this.textureId = -1;

        this.dirty = false;

        this.viewWidth = -1;
        this.viewHeight = -1;

        this.lastFilterMode = 0;
        this.filterMode = 1;
    }

    private void flipVertical(float[] mtx) {
        Matrix.rotateM(mtx, 0, 180, 1f, 0f, 0f);
        Matrix.translateM(mtx, 0, 0f, -1f, 0f);
    }

    private void rotate0(float[] mtx) {
        Matrix.rotateM(mtx, 0, 0, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, 0f, 0f, 0f);
    }

    private void rotate180(float[] mtx) {
        Matrix.rotateM(mtx, 0, 180, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, -1f, -1f, 0f);
    }

    private void rotate270(float[] mtx) {
        Matrix.rotateM(mtx, 0, 270, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, -1f, 0f, 0f);
    }

    private void rotate90(float[] mtx) {
        Matrix.rotateM(mtx, 0, 90, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, 0f, -1f, 0f);
    }

    /**
     * Unknown modes throw. The texture is swapped only when its type differs, any failure is
     * dropped, and lastFilterMode is updated either way. Unlike PreviewRenderer, this version does
     * not reapply a mirror flag.
     */
    private void applyFilter() {

        GlTexture.TextureType newType;

        switch (filterMode) {
            case 0:
                newType = GlTexture.TextureType.TEXTURE_EXT;
                break;
            case 1:
                newType = GlTexture.TextureType.TEXTURE_EXT_GREEN;
                break;
            case 2:
                newType = GlTexture.TextureType.TEXTURE_EXT_PURPLE;
                break;
            case 3:
                newType = GlTexture.TextureType.TEXTURE_EXT_DEPTH;
                break;
            case 4:
                newType = GlTexture.TextureType.TEXTURE_EXT_HEAT;
                break;
            case 5:
                newType = GlTexture.TextureType.TEXTURE_EXT_INVERT;
                break;

            default:
                throw new RuntimeException("Unknown filter mode " + filterMode);
        }

        // Do we need to switch filters
        if (newType != renderer.getTexture().getType()) {
            try {
                renderer.setTexture(new GlTexture(newType));

                dirty = true;

                recorder.updateFilter(newType, null, 0, lastFilterMode);
            } catch (Exception ignored) { }
        }
        lastFilterMode = filterMode;
    }

    /**
     * Width and height are kept in the order given and passed to setSize in that order.
     */
    void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        dirty = true;
    }

    void setRecorder(VideoRecorder newRecorder) {
        this.recorder = newRecorder;
    }

    /**
     * Any call also sets flipVertical, which turns the vertical flip off for every later frame.
     */
    void setRotation(int rotation) {
        this.rotation = rotation;
        this.flipVertical = true;
    }

    @Override
    public void onDrawFrame(GL10 unused) {

        SurfaceTexture st = surfaceTexture;
        if (st == null) {
            // Nothing is drawn or encoded until onSurfaceCreated has made the SurfaceTexture.
            return;
        }

        try {
            // Latch the latest frame.
            st.updateTexImage();
        } catch (Exception e) {
            return;
        }

        // Encoding happens before the view-size check, so frames reach the recorder even while the
        // view has no size.
        if (recorder != null) {
            recorder.queueTextureId(textureId);
            recorder.encodeSurfaceFrame(surfaceTexture);
        }

        // If we haven't selected a view size yet return
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        if (lastFilterMode != filterMode) {
            applyFilter();
        }

        if (dirty) {
            renderer.getTexture().setSize(viewWidth, viewHeight);
            dirty = false;
        }

        surfaceTexture.getTransformMatrix(transformMatrix);

        // Discards the matrix just read, so only the rotation and the flip apply. A rotation
        // outside 0, 90, 180 and 270 leaves the frame unrotated.
        Matrix.setIdentityM(transformMatrix, 0);

        if (rotation == 270) {
            rotate270(transformMatrix);
        } else if (rotation == 90) {
            rotate90(transformMatrix);
        } else if (rotation == 0) {
            rotate0(transformMatrix);
        } else if (rotation == 180) {
            rotate180(transformMatrix);
        }

        // The flip applies only while flipVertical is false, that is, before any setRotation call.
        if (!flipVertical) {
            flipVertical(transformMatrix);
        }

        renderer.drawFrame(textureId, transformMatrix);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1, 1);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {

        renderer = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT));

        textureId = renderer.createTextureObject();

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        surfaceTexture = new SurfaceTexture(textureId);
        // The handler receives message code 0 with the new SurfaceTexture as its object.
        messageHandler.sendMessage(messageHandler.obtainMessage(0, surfaceTexture));

        // A new filter starts plain, so resetting the modes to 1 and 0 makes the next sized frame
        // apply mode 1 again. Any mode set earlier is replaced.
        filterMode = 1;
        lastFilterMode = 0;
    }
}
