/*
 * OpenGL view that draws a waveform from level values, optionally over a translucent backdrop.
 * setLevels copies incoming levels into a shared array under levelsLock, and onDrawFrame reads
 * that array under the same lock, so a frame never sees a half-copied set. Drawing is also gated
 * by a semaphore supplied from outside through setSemaphore; until one is set, each frame only
 * clears to transparent. Style and color set before the GL surface exists are kept in fields and
 * applied when onSurfaceCreated builds the renderers.
 */
package com.tortetor.vox;

import gl.BackgroundRenderer;
import gl.GLColor;
import gl.GLView;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.AttributeSet;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SoundEngineView extends GLView {
    WaveformRenderer renderer;

    BackgroundRenderer backgroundRenderer;

    Semaphore semaphore = null;

    boolean showBackground = true;

    final GLColor backgroundColor = new GLColor(21, 21, 21, 221);

    int color = -1;

    VisualStyles.Style style = VisualStyles.PRESETS[0];

    float intensity = 0.0F;

    int levelIndex = 0;

    /**
     * Starts at 16 entries but is replaced whenever setLevels receives an array of a different
     * length.
     */
    float[] levels = new float[16];

    final Semaphore levelsLock = new Semaphore(1);

    final float[] projectionMatrix = new float[16];

    public SoundEngineView(Context context, AttributeSet set) {

        super(context, set);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        super.onDrawFrame(gl);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Nothing is drawn until a semaphore has been supplied
        Semaphore frameSemaphore = semaphore;
        if (frameSemaphore == null) {
            return;
        }

        try {
            frameSemaphore.acquire();
        } catch (InterruptedException er) {
            // An interrupted wait skips this frame, leaving only the cleared surface.
            return;
        }

        if (showBackground) {
            backgroundRenderer.draw(projectionMatrix, 0.0F, 0.0F, getWidth(), getHeight(), 0.0F, 20.0F, backgroundColor, getWidth(), getHeight());
        }
        levelsLock.acquireUninterruptibly();
        renderer.draw(projectionMatrix, 0.0F, 0.0F, getWidth(), getHeight(), 0.0F, levels, intensity, getWidth(), getHeight());
        levelsLock.release();

        // Releasing here lets the semaphore's owner block drawing by holding a permit.
        frameSemaphore.release();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        super.onSurfaceChanged(gl, width, height);
        GLES20.glViewport(0, 0, width, height);
        // Maps x from 0 to the aspect ratio and flips y so 0 is the top; a 1080 by 1920 surface
        // gives a right edge of 0.5625.
        Matrix.orthoM(projectionMatrix, 0, 0.0F, (float) width / height, 1.0F, 0.0F, -1.0F, 1.0F);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        super.onSurfaceCreated(gl, config);
        (renderer = new WaveformRenderer()).setColor(color);
        renderer.setStyle(style);
        backgroundRenderer = new BackgroundRenderer();
    }

    @Override
    public boolean performClick() {

        return super.performClick();
    }

    public void setSemaphore(Semaphore semaphore) {

        this.semaphore = semaphore;
    }

    public void setStyle(VisualStyles.Style style) {

        this.style = style;
        // The renderer is null before the surface is created; the stored value is applied later in
        // onSurfaceCreated.
        WaveformRenderer currentRenderer = renderer;
        if (currentRenderer != null) {
            currentRenderer.setStyle(style);
        }
    }

    public void setColor(int color) {

        this.color = color;
        WaveformRenderer currentRenderer = renderer;
        if (currentRenderer != null) {
            currentRenderer.setColor(color);
        }
    }

    public void setLevels(float[] newLevels, float intensity) {

        this.intensity = intensity;

        try {
            levelsLock.acquire();
        } catch (InterruptedException er) {
            // Intensity was already updated above, so on interruption only the levels keep their
            // old values.
            return;
        }

        // Same-size updates reuse the existing array instead of allocating a new one.
        if (levels.length != newLevels.length) {
            levels = new float[newLevels.length];
        }

        // Copy the levels, capped at 1
        levelIndex = 0;
        for (float level : newLevels) {
            // Only the upper bound is capped: 1.4 becomes 1.0, while 0.3 and negative values pass
            // through unchanged.
            levels[levelIndex++] = Float.min(level, 1.0F);
        }

        levelsLock.release();
    }

    public void setBackdropVisible(boolean show) {

        showBackground = show;
    }
}
