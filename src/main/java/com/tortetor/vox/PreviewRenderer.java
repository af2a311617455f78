/*
 * Renders the camera's SurfaceTexture onto the GLSurfaceView through a TextureFilter and drives a
 * VideoRecorder from the GL thread. onSurfaceCreated builds the filter, the external texture and
 * the SurfaceTexture, and posts the SurfaceTexture to the activity's handler. Each onDrawFrame
 * then advances the encoder state held in status, latches the newest camera image, applies any
 * pending filter change or resize, draws while holding frameSemaphore and queues the frame to the
 * recorder. Most setters only store values that the next onDrawFrame reads.
 */
package com.tortetor.vox;

import video.encoder.TextureMovieEncoder;
import gles.GlTexture;
import gles.TextureFilter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer that draws the camera SurfaceTexture and feeds frames to the recorder. status is -1
 * until onSurfaceCreated, 0 when the encoder is not started, 1 when it is running, and 2 when it
 * is running but needs the new EGL context.
 */
class PreviewRenderer implements GLSurfaceView.Renderer {

    private final float[] transformMatrix = new float[16];
    private final Context context;
    /**
     * Shared with whoever passes it in. Drawing holds one permit, so another holder of the permit
     * makes this thread wait before it draws.
     */
    final Semaphore frameSemaphore;
    public int recordWidth;
    public int recordHeight;
    /**
     * Presentation time in nanoseconds for frames requested while video drawing is off. It only
     * grows, built from wall-clock gaps between such frames.
     */
    long timestampNanos = 0;
    private int bitrate;
    private int displayOffset;
    private int rotation;
    private int deviceRotation;
    private int sensorOrientation;
    /**
     * The last mode applied to the filter, which onDrawFrame compares with filterMode. It is also
     * the starting filter handed to a newly started encoder.
     */
    public int lastFilterMode;
    /**
     * Stays -1 until onSurfaceCreated creates the texture object that the SurfaceTexture wraps.
     */
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private TextureFilter renderer;
    /**
     * Set to -1 by the constructor and stopRendering. onDrawFrame draws nothing until
     * setPreviewSize makes both values positive.
     */
    private int viewWidth;
    private int viewHeight;

    private final MainActivity.MainHandler messageHandler;
    private VideoRecorder recorder;
    private String outputPath;
    private final float[] projectionMatrix = new float[16];
    /**
     * The mode the caller wants. Any difference from lastFilterMode makes the next sized frame
     * call applyFilter.
     */
    public int filterMode;

    private boolean flipVertical = false;

    private boolean ready;
    private int status;

    /**
     * Set when the size or the filter changes, so the next frame calls setSize once before it
     * draws.
     */
    private boolean dirty;

    /**
     * Always 0 here. It is passed to the encoder as its start offset.
     */
    private final int startOffset;

    boolean drawEnabled = true;

    boolean mirrored = false;

    boolean flashOn = false;

    long lastFrameTimeMillis = 0;

    PreviewRenderer(MainActivity.MainHandler handler, VideoRecorder recorder,
                    String outputPath, int recordWidth, int bitrate,
                    int deviceRotation, int sensorOrientation, Context context,
                    int initialFilterMode, Semaphore frameSemaphore) {

        this.frameSemaphore = frameSemaphore;

        this.recordWidth = recordWidth;
        // Height stays fixed at 720 and the display offset at 90 until configure replaces them.
        this.recordHeight = 720;
        this.bitrate = bitrate;
        this.displayOffset = 90;
        this.deviceRotation = deviceRotation;
        this.sensorOrientation = sensorOrientation;
        this.context = context;
        this.startOffset = 0;

        this.messageHandler = handler;
        this.recorder = recorder;
        this.outputPath = outputPath;

        this.textureId = -1;
        this.status = -1;

        this.ready = false;
        this.dirty = false;

        this.viewWidth = -1;
        this.viewHeight = -1;

        this.lastFilterMode = 0;
        this.filterMode = initialFilterMode;
    }

    /**
     * Post-multiplies a 180° turn about X after a -1 shift on Y, so texture coordinate y becomes 1
     * - y inside the unit square.
     */
    private void flipVertical(float[] mtx) {
        Matrix.rotateM(mtx, 0, 180, 1f, 0f, 0f);
        Matrix.translateM(mtx, 0, 0f, -1f, 0f);
    }

    /**
     * A zero-degree turn and a zero shift leave the matrix unchanged.
     */
    private void rotate0(float[] mtx) {
        Matrix.rotateM(mtx, 0, 0, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, 0f, 0f, 0f);
    }

    /**
     * The -1,-1 shift then a 180° turn about Z maps (x, y) to (1 - x, 1 - y), which keeps the unit
     * square in place.
     */
    private void rotate180(float[] mtx) {
        Matrix.rotateM(mtx, 0, 180, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, -1f, -1f, 0f);
    }

    /**
     * The -1 shift on X then a 270° turn about Z maps (x, y) to (y, 1 - x).
     */
    private void rotate270(float[] mtx) {
        Matrix.rotateM(mtx, 0, 270, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, -1f, 0f, 0f);
    }

    /**
     * The -1 shift on Y then a 90° turn about Z maps (x, y) to (1 - y, x).
     */
    private void rotate90(float[] mtx) {
        Matrix.rotateM(mtx, 0, 90, 0f, 0f, 1f);
        Matrix.translateM(mtx, 0, 0f, -1f, 0f);
    }

    /**
     * Maps filterMode 0 to 5 to a texture type. It swaps a new GlTexture into the filter only when
     * the type differs, reapplies the mirror flag, marks dirty so the next frame sizes the
     * texture, and passes the previous mode to the recorder. Any exception in that swap is
     * dropped, and lastFilterMode is updated either way, so a failed switch is not tried again.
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
                // Any mode outside 0 to 5 throws on the GL thread, from inside onDrawFrame.
                throw new RuntimeException("Unknown filter mode " + filterMode);
        }

        // Do we need to switch filters
        if (newType != renderer.getTexture().getType()) {
            try {
                renderer.setTexture(new GlTexture(newType));
                renderer.setFlipped(mirrored);
                dirty = true;
                recorder.updateFilter(newType, null, 0, lastFilterMode);
            } catch (Exception ignored) { }
        }
        lastFilterMode = filterMode;
    }

    public void setFilter(int mode) {
        // will be checked by rendering loop when ready
        filterMode = mode;
    }

    /**
     * onDrawFrame starts the encoder while this is true and stops a running one once it is false.
     */
    void setRecording(boolean prepared) {
        ready = prepared;
    }

    /**
     * Once the SurfaceTexture is released, onDrawFrame still steps the encoder state and then
     * returns early until onSurfaceCreated rebuilds everything.
     */
    void stopRendering() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (renderer != null) {
            renderer.release(false);
            renderer = null;
        }
        viewWidth = -1;
        viewHeight = -1;
    }

    public void pauseRendering() {

    }

    /**
     * Stores the pair crosswise. onDrawFrame passes (viewHeight, viewWidth) to setSize, so
     * setPreviewSize(1280, 720) reaches the texture as setSize(1280, 720).
     */
    void setPreviewSize(int width, int height) {
        viewHeight = width;
        viewWidth = height;
        dirty = true;
    }

    void setRecorder(VideoRecorder newRecorder) {
        this.recorder = newRecorder;
    }

    /**
     * Applied at once when a filter exists, and stored so that applyFilter can apply it again to
     * each new texture.
     */
    void setMirrored(boolean newVal) {
        if (renderer != null) {
            renderer.setFlipped(newVal);
        }
        mirrored = newVal;
    }

    /**
     * The torch is the camera's own: MainActivity sets it through the capture request. The
     * picture is drawn the same with it on, so the renderer only keeps the state it is told.
     */
    void setFlashOn(boolean on) {
        flashOn = on;
    }

    /**
     * When false, onDrawFrame clears to black instead of drawing and requests recorder frames by
     * wall-clock timestamp.
     */
    void setVideoOn(boolean enabled) {
        this.drawEnabled = enabled;
    }

    public void startPending() {

    }

    /**
     * The encoder step runs before the early returns, so a start or a stop happens even while
     * nothing can be drawn yet. The steps then run in order: checks, filter and size update,
     * latch, draw under the semaphore, and the recorder hand-off.
     */
    @Override
    public void onDrawFrame(GL10 unused) {

        // On error or when not ready, a started recorder is stopped and status returns to 0, so the
        // encoder is started again once ready.
        if (!ready || recorder.errorOccurred) {

            if (recorder.errorOccurred) {

                ((MainActivity) context).setStatusText(recorder.errorMessage);
                recorder.clearError();
            }

            // A status of -1 would throw here. GLSurfaceView runs onSurfaceCreated first, and that
            // sets 0 or 2.
            switch (status) {

                case 0:
                    // do nothing
                    break;

                case 1:
                case 2:
                    if (recorder != null) {
                        recorder.stop();
                    }
                    status = 0;
                    break;

                default:
                    throw new RuntimeException("unknown status " + status);
            }

        } else {

            switch (status) {

                case 0:
                    // eglGetCurrentContext is called on the GL thread, where the renderer's
                    // context is current. The size, bitrate, rotation and flip come from the
                    // constructor or from the last configure call.
                    recorder.startEncoder(new TextureMovieEncoder.EncodeParams(
                            outputPath, recordWidth, recordHeight,
                            bitrate, displayOffset, rotation,
                            deviceRotation, sensorOrientation, flipVertical,
                            lastFilterMode, EGL14.eglGetCurrentContext(), startOffset
                    ));
                    status = 1;
                    break;

                case 2:
                    // Status 2 means onSurfaceCreated found the recorder still running, so the
                    // encoder only gets the replacement context and is not restarted.
                    recorder.sendEglContext(EGL14.eglGetCurrentContext());
                    status = 1;
                    break;

                case 1:
                    break;

                default:
                    throw new RuntimeException("unknown status " + status);
            }
        }

        // If we haven't initialised the surfaceTexture correctly return
        if (surfaceTexture == null) {
            return;
        }

        // If we haven't selected a view size yet return
        if (viewHeight <= 0 || viewWidth <= 0) {
            return;
        }

        if (lastFilterMode != filterMode) {
            applyFilter();
        }

        if(dirty) {
            renderer.getTexture().setSize(viewHeight, viewWidth);
            dirty = false;
        }

        try {
            // Latch the latest frame.
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
            // A failed latch skips the frame before the semaphore is taken, so no permit is left
            // held.
            return;
        }

        // Wait for exclusive access to the frame
        try {
            // Held only while drawing and released before the frame is queued to the recorder. If
            // interrupted, the frame is skipped and nothing is released.
            frameSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        surfaceTexture.getTransformMatrix(transformMatrix);
        // The identity reset discards the matrix just read, so only the rotation and the flip
        // below shape the coordinates. A rotation other than 0, 90, 180 or 270 leaves the frame
        // unrotated.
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

        // The flip is applied while flipVertical is false and skipped once configure sets it true.
        if (!flipVertical) {
            flipVertical(transformMatrix);
        }

        if (drawEnabled) {
            renderer.drawFrame(textureId, transformMatrix);
        } else {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        frameSemaphore.release();

        if (recorder != null && ready) {
            recorder.queueTextureId(textureId);

            if (drawEnabled) {
                recorder.encodeSurfaceFrame(surfaceTexture);
            } else {
                // The first blank frame only records the time. Each later one adds the gap: frames
                // 33 ms apart add 33,000,000 ns. lastFrameTimeMillis is not cleared when drawing
                // resumes, so the next blank run starts with the gap since the last blank frame.
                long timeStamp = System.currentTimeMillis();
                long dTime = timeStamp - lastFrameTimeMillis;
                if (lastFrameTimeMillis != 0) {
                    timestampNanos += dTime * 1000000;
                    recorder.requestFrame(timestampNanos);
                }
                lastFrameTimeMillis = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // An orthographic projection with its origin at the bottom-left and one unit per pixel.
        Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1, 1);
    }


    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {

        // A running recorder means the GL context was recreated under an active encoder.
        ready = recorder.isRecording();

        if (ready) {
            // Encoder already running: hand it the new EGL context
            status = 2;
        } else {
            status = 0;
        }

        // A fresh filter always starts with the plain external texture. The previous filter is
        // restored below.
        renderer = new TextureFilter(new GlTexture(GlTexture.TextureType.TEXTURE_EXT));

        textureId = renderer.createTextureObject();

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        surfaceTexture = new SurfaceTexture(textureId);

        // The handler receives message code 0 with the new SurfaceTexture as its object.
        messageHandler.sendMessage(messageHandler.obtainMessage(0, surfaceTexture));

        // Moves the last applied mode into filterMode and zeroes lastFilterMode, so the next sized
        // frame rebuilds that filter on the new context. With mode 0 the two already match and the
        // plain texture stays. A setFilter value that was not yet applied is overwritten.
        int mode = lastFilterMode;
        lastFilterMode = 0;
        setFilter(mode);
    }

    void setOutputPath(String newPath) {
        outputPath = newPath;
    }

    /**
     * These values are read only when onDrawFrame next starts the encoder. An encoder with status
     * 1 keeps the parameters it started with.
     */
    void configure(int recordWidth, int recordHeight, int bitrate,
                   int displayOffset, int rotation, int deviceRotation, int sensorOrientation,
                   boolean flipVertical) {
        this.recordWidth = recordWidth;
        this.recordHeight = recordHeight;
        this.bitrate = bitrate;
        this.displayOffset = displayOffset;
        this.rotation = rotation;
        this.deviceRotation = deviceRotation;
        this.flipVertical = flipVertical;
        this.sensorOrientation = sensorOrientation;
        if (!ready) {
            startPending();
        }
    }
}
