package gles;

/**
 * An RGBA colour for GL, each channel kept as a float from 0 to 1. The constructor takes 0-255
 * channels, set takes GL's 0-1 ones.
 */
public final class Color4 {
    public float r, g, b, a;

    public Color4(int r, int g, int b, int a) {
        set(r / 255f, g / 255f, b / 255f, a / 255f);
    }

    public void set(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
