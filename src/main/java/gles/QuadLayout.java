package gles;

import android.opengl.Matrix;

/**
 * A textured quad placed on a surface: a shape scaled to a size, turned, and moved so its centre
 * sits at a position, all in the units of the projection it is drawn with.
 */
public final class QuadLayout {

    /** Bitmaps are uploaded top row first, so t runs from 1 to 0 to draw them upright. */
    private static final float[] FLIP_T = new float[16];

    static {
        Matrix.setIdentityM(FLIP_T, 0);
        Matrix.translateM(FLIP_T, 0, 0, 1, 0);
        Matrix.scaleM(FLIP_T, 0, 1, -1, 1);
    }

    private final Shape shape;
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    private int textureId;
    private float width, height, rotation, x, y;

    public QuadLayout(Shape shape) {
        this.shape = shape;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Degrees, counter-clockwise. */
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /** Where the centre of the quad goes. */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void draw(GlTexture program, float[] projection) {
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, 0);
        Matrix.rotateM(model, 0, rotation, 0, 0, 1);
        // The shape spans -1 to 1, so half the size scales it to the full size.
        Matrix.scaleM(model, 0, width / 2, height / 2, 1);
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
        program.draw(mvp, shape, textureId, FLIP_T);
    }
}
