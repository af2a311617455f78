package gles;

import android.opengl.Matrix;

/**
 * Draws a texture over the whole surface through a GlTexture program, optionally mirrored left
 * to right.
 */
public final class TextureFilter {

    private final Shape rectangle = new Shape(Shape.ShapeType.RECTANGLE);
    private final float[] mvp = new float[16];
    private GlTexture texture;

    public TextureFilter(GlTexture texture) {
        this.texture = texture;
        Matrix.setIdentityM(mvp, 0);
    }

    public GlTexture getTexture() {
        return texture;
    }

    /** Switches to another program; the old one is released. */
    public void setTexture(GlTexture texture) {
        this.texture.release();
        this.texture = texture;
    }

    /** Mirrors the picture left to right (x runs from 1 to -1) or not. */
    public void setFlipped(boolean flipped) {
        mvp[0] = flipped ? -1 : 1;
    }

    /** A new texture object for the program's target, for a SurfaceTexture to fill. */
    public int createTextureObject() {
        return texture.createTextureObject();
    }

    /** Draws textureId, its coordinates transformed by texMatrix (a SurfaceTexture transform). */
    public void drawFrame(int textureId, float[] texMatrix) {
        texture.draw(mvp, rectangle, textureId, texMatrix);
    }

    /**
     * With doEglCleanup the program is deleted, which needs its EGL context current; without it
     * the program is only dropped, as when the context is already gone.
     */
    public void release(boolean doEglCleanup) {
        if (texture == null) return;
        if (doEglCleanup) texture.release();
        texture = null;
    }
}
