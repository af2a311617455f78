package com.tortetor.vox;

import gl.BackgroundRenderer;
import gl.GLColor;

import video.encoder.TextureMovieEncoder;

import android.content.Context;
import android.graphics.Color;

import java.util.concurrent.Semaphore;

/**
 * The recorder of the main screen: TextureMovieEncoder's encoder, which also draws the sound
 * visualiser (on its backdrop while the border is on) into the banner that updateLayout places
 * on every recorded frame, and tells MainActivity once a recording is saved.
 */
class VideoRecorder extends TextureMovieEncoder {

    final GLColor backgroundColor = new GLColor(21, 21, 21, 221);

    WaveformRenderer waveform;

    BackgroundRenderer background;

    VisualStyles.Style style = VisualStyles.PRESETS[0];

    int color = Color.WHITE;

    boolean border = true;

    /** The torch state MainActivity tells the recorder; the recorded picture is the same with it on. */
    volatile boolean flashOn = false;

    /** Replaced as a whole by setLevels, so the encoder thread always draws one complete set. */
    volatile float[] levels = new float[16];

    float intensity = 0.0F;

    VideoRecorder(Semaphore renderLock) {
        super(renderLock);
    }

    public void setLevels(float[] newLevels, float intensity) {
        this.intensity = intensity;
        levels = newLevels.clone();
    }

    public void setStyle(VisualStyles.Style style) {
        // Kept for the renderer made when the next recording starts.
        this.style = style;
        WaveformRenderer renderer = waveform;
        if (renderer != null) renderer.setStyle(style);
    }

    public void setColor(int color) {
        this.color = color;
        WaveformRenderer renderer = waveform;
        if (renderer != null) renderer.setColor(color);
    }

    public void setBorder(boolean border) {
        this.border = border;
    }

    public void setFlashOn(boolean on) {
        flashOn = on;
    }

    /** Runs on the encoder thread with its EGL context current, so the renderers belong to it. */
    @Override
    public void initRendering() {
        super.initRendering();
        (waveform = new WaveformRenderer()).setColor(color);
        waveform.setStyle(style);
        background = new BackgroundRenderer();
    }

    /**
     * Draws in view pixels through displayMatrix (x from 0 to the view's width over height, y
     * from 0 at the top to 1), as the on-screen visualiser does. The banner is bannerWidth wide
     * its height 9/16 of that, with its bottom-left corner at overlayX, overlayY.
     */
    @Override
    public void onDrawFrame() {
        float height = bannerWidth * .5625f;
        float top = overlayY - height;
        if (border) {
            background.draw(displayMatrix, overlayX, top, bannerWidth, height, 0.0F, 20.0F, backgroundColor, (int) viewWidth, (int) viewHeight);
        }
        waveform.draw(displayMatrix, overlayX, top, bannerWidth, height, 0.0F, levels, intensity, (int) viewWidth, (int) viewHeight);
    }

    /**
     * Called on the encoder thread once a stopped recording's file is finished: the main screen
     * shows it saved and runs what waited for the stop. An encoder that failed to start (its
     * errorMessage stays set until the next start) saved nothing.
     */
    @Override
    public void onRecordingStopped(Context context) {
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            if (errorMessage.isEmpty()) activity.onVideoSavedAsync();
            activity.runStopCallback();
        }
    }
}
