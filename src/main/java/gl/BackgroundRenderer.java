package gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws a filled rect with rounded corners (the backdrop behind the visualiser bars). */
public class BackgroundRenderer {

    private static final String VERTEX =
            "uniform mat4 uMvp; uniform vec2 uSize; attribute vec2 aPos; varying vec2 vPx;\n"
            + "void main() { vPx = aPos * uSize; gl_Position = uMvp * vec4(vPx, 0.0, 1.0); }";

    // Signed distance to the rounded rect, in pixels; one pixel of smoothing at the edge.
    private static final String FRAGMENT =
            "precision mediump float; uniform vec2 uSize; uniform float uRadius; uniform vec4 uColor; varying vec2 vPx;\n"
            + "void main() { vec2 q = abs(vPx - uSize * 0.5) - (uSize * 0.5 - uRadius);\n"
            + "  float d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - uRadius;\n"
            + "  gl_FragColor = vec4(uColor.rgb, uColor.a * clamp(0.5 - d, 0.0, 1.0)); }";

    private final int program = GLView.createProgram(VERTEX, FRAGMENT);

    private final int vertexBuffer;

    private final float[] mvp = new float[16];

    public BackgroundRenderer() {
        // A unit quad as a triangle strip; the vertex shader scales it to the rect's size.
        FloatBuffer quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1}).position(0);
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        vertexBuffer = ids[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 8 * 4, quad, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /** x, y, width, height and radius are in view pixels; angle turns the rect about its centre. */
    public void draw(float[] projection, float x, float y, float width, float height, float angle, float radius,
                     GLColor color, int viewWidth, int viewHeight) {
        GLView.rectMatrix(mvp, projection, x, y, width, height, angle, viewWidth, viewHeight);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uSize"), width, height);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uRadius"), Math.min(radius, Math.min(width, height) / 2));
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uColor"), color.r, color.g, color.b, color.a);
        int position = GLES20.glGetAttribLocation(program, "aPos");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
