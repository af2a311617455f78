package com.tortetor.host;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a window's GL surfaces. The JVM has no EGL, so a GLSurfaceView's own GL
 * thread runs the events queued to it but never gets a surface to draw on. This hands each
 * GLSurfaceView's renderer the calls that thread makes on a device (onSurfaceCreated and
 * onSurfaceChanged once its surface exists, onDrawFrame for each frame), run on that same GL
 * thread through its event queue. Their GLES calls draw nothing here.
 */
public final class GlHost {
    private GlHost() {
    }

    /** Each GL surface of the activity now exists, with its view's size. */
    public static void showSurfaces(Activity activity) {
        forEachSurface(activity.getWindow().getDecorView(), (view, renderer) -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        });
    }

    /** Each GL surface of the activity draws one frame. */
    public static void drawFrame(Activity activity) {
        forEachSurface(activity.getWindow().getDecorView(), (view, renderer) -> renderer.onDrawFrame(null));
    }

    private interface SurfaceCall {
        void run(GLSurfaceView view, GLSurfaceView.Renderer renderer);
    }

    private static void forEachSurface(View view, SurfaceCall call) {
        if (view instanceof GLSurfaceView) {
            GLSurfaceView surface = (GLSurfaceView) view;
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
            if (renderer != null) {
                CountDownLatch done = new CountDownLatch(1);
                surface.queueEvent(() -> {
                    try {
                        call.run(surface, renderer);
                    } finally {
                        done.countDown();
                    }
                });
                try {
                    if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread did not run");
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) forEachSurface(group.getChildAt(i), call);
        }
    }
}
