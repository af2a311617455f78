package gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over a Surface (an encoder's input surface), made with an EglCore.
 */
public final class WindowSurface {

    private EglCore core;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    private final boolean releaseSurface;

    /** With releaseSurface, release() also releases the Surface. */
    public WindowSurface(EglCore core, Surface surface, boolean releaseSurface) {
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        recreate(core);
    }

    /** Makes a new EGL surface over the same Surface with another core, after releaseEglSurface. */
    public void recreate(EglCore newCore) {
        core = newCore;
        eglSurface = EGL14.eglCreateWindowSurface(core.display, core.config, surface, new int[] {EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(core.display, eglSurface, eglSurface, core.context);
    }

    /** The frame's time stamp, in nanoseconds, as the encoder will see it. */
    public void setPresentationTime(long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(core.display, eglSurface, nanoseconds);
    }

    /** Hands the drawn frame to the Surface's consumer. */
    public void swapBuffers() {
        EGL14.eglSwapBuffers(core.display, eglSurface);
    }

    public void releaseEglSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(core.display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void release() {
        releaseEglSurface();
        if (releaseSurface && surface != null) surface.release();
        surface = null;
    }
}
