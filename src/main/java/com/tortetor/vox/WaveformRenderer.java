package com.tortetor.vox;

import android.graphics.Color;
import android.opengl.GLES20;

import gl.GLColor;
import gl.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the sound levels as one bar each, side by side across the rect. A bar's colour runs from
 * the style's low colour at its base to its high colour at its tip, times the chosen colour (white
 * keeps the style's own colours). Mirrored styles grow bars both ways from the middle line,
 * the others up from the bottom.
 */
public class WaveformRenderer {

    private static final String VERTEX =
            "uniform mat4 uMvp; attribute vec3 aPos; varying float vTip;\n"
            + "void main() { vTip = aPos.z; gl_Position = uMvp * vec4(aPos.xy, 0.0, 1.0); }";

    private static final String FRAGMENT =
            "precision mediump float; uniform vec4 uLow; uniform vec4 uHigh; uniform vec4 uTint; varying float vTip;\n"
            + "void main() { gl_FragColor = mix(uLow, uHigh, vTip) * uTint; }";

    private final int program = GLView.createProgram(VERTEX, FRAGMENT);

    private final int vertexBuffer;

    private final float[] mvp = new float[16];

    // Six vertices (two triangles) a bar (two bars a level when mirrored), each x, y in pixels and 0 at the base or 1 at the tip.
    private FloatBuffer vertices = FloatBuffer.allocate(0);

    private VisualStyles.Style style = VisualStyles.PRESETS[0];

    private GLColor tint = new GLColor(255, 255, 255, 255);

    public WaveformRenderer() {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        vertexBuffer = ids[0];
    }

    public void setStyle(VisualStyles.Style style) {
        this.style = style;
    }

    /** An ARGB colour int, as the colour slider gives it. */
    public void setColor(int color) {
        tint = new GLColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
    }

    /**
     * Levels run 0..1 and are scaled by intensity; x, y, width and height are in view pixels and
     * angle turns the rect about its centre.
     */
    public void draw(float[] projection, float x, float y, float width, float height, float angle, float[] levels,
                     float intensity, int viewWidth, int viewHeight) {
        int count = levels.length;
        if (count == 0) {
            return;
        }
        int floats = count * (style.mirrored ? 36 : 18);
        if (vertices.capacity() < floats) {
            vertices = ByteBuffer.allocateDirect(floats * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        vertices.clear();
        float slot = width / count;
        float barWidth = slot * style.barFill;
        for (int i = 0; i < count; i++) {
            float level = Math.max(0.0F, Math.min(levels[i] * intensity, 1.0F));
            float left = i * slot + (slot - barWidth) / 2;
            float right = left + barWidth;
            // y grows downwards: a bottom bar runs from height up, a mirrored one from the middle
            // both ways, so its base colour sits on the middle line and its tips are at the ends.
            if (style.mirrored) {
                float half = level * height / 2;
                addBar(left, right, height / 2, height / 2 - half);
                addBar(left, right, height / 2, height / 2 + half);
            } else {
                addBar(left, right, height, height - level * height);
            }
        }
        int vertexCount = vertices.position() / 3;
        vertices.flip();

        GLView.rectMatrix(mvp, projection, x, y, width, height, angle, viewWidth, viewHeight);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        setColorUniform("uLow", style.low);
        setColorUniform("uHigh", style.high);
        setColorUniform("uTint", tint);
        int position = GLES20.glGetAttribLocation(program, "aPos");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * 3 * Float.BYTES, vertices, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void addBar(float left, float right, float base, float tip) {
        vertices.put(new float[]{
                left, base, 0, right, base, 0, left, tip, 1,
                right, base, 0, right, tip, 1, left, tip, 1});
    }

    private void setColorUniform(String name, GLColor color) {
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, name), color.r, color.g, color.b, color.a);
    }
}
