package gl;

/** An RGBA colour for shaders: each channel given as 0..255 and kept as 0..1. */
public class GLColor {
    public final float r;
    public final float g;
    public final float b;
    public final float a;

    public GLColor(int r, int g, int b, int a) {
        this.r = r / 255.0F;
        this.g = g / 255.0F;
        this.b = b / 255.0F;
        this.a = a / 255.0F;
    }
}
