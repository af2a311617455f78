package gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLES 2 surface that is its own renderer. The surface has an alpha channel and sits above the
 * camera preview, so whatever a subclass clears to transparent shows the preview through.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Flat 2D shapes: no depth test and no face culling.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Translucent shapes are drawn over each other, every frame with alpha blending.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Compiles and links a vertex and a fragment shader; returns the program id. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * The model-view-projection matrix that puts a rect given in view pixels (x, y, width,
     * height, turned by angle degrees about its centre) into the projection, which spans the
     * view's height as 0..1 and its width as 0..width/height. Local coordinates are pixels from
     * the rect's top-left corner.
     */
    public static void rectMatrix(float[] out, float[] projection, float x, float y, float width, float height,
                                  float angle, int viewWidth, int viewHeight) {
        float sx = (viewWidth / (float) viewHeight) / viewWidth;
        float sy = 1.0F / viewHeight;
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, (x + width / 2) * sx, (y + height / 2) * sy, 0.0F);
        Matrix.rotateM(model, 0, angle, 0.0F, 0.0F, 1.0F);
        Matrix.translateM(model, 0, -width / 2 * sx, -height / 2 * sy, 0.0F);
        Matrix.scaleM(model, 0, sx, sy, 1.0F);
        Matrix.multiplyMM(out, 0, projection, 0, model, 0);
    }
}
