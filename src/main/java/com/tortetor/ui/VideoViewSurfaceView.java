package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The surface a video plays on, with the size of the video it shows (set once the video is prepared). */
public class VideoViewSurfaceView extends SurfaceView {
    public int videoWidth;
    public int videoHeight;

    public VideoViewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
