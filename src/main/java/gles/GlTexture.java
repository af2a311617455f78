package gles;

import android.opengl.GLES11Ext;
import android.util.Log;

import static android.opengl.GLES20.*;

/**
 * A GL program that draws one texture through one of the camera looks. The TEXTURE_EXT types
 * read the camera's external texture, TEXTURE_2D an ordinary one (the logo).
 */
public final class GlTexture {

    /** Each type gives the colour expression of its look; c is the texel, l its luminance. */
    public enum TextureType {
        TEXTURE_2D("c.rgb"),
        TEXTURE_EXT("c.rgb"),
        /** Night vision. */
        TEXTURE_EXT_GREEN("vec3(0.15, 1.0, 0.25) * l"),
        TEXTURE_EXT_PURPLE("vec3(0.75, 0.25, 1.0) * l"),
        /** Relief: the luminance step to the next texel, so edges stand out from a grey plane. */
        TEXTURE_EXT_DEPTH("vec3(0.5 + 2.0 * (l - dot(texture2D(sTexture, vTextureCoord + uTexel).rgb, LUMA)))"),
        /** Thermal: dark is blue, middle yellow, bright red. */
        TEXTURE_EXT_HEAT("vec3(smoothstep(0.25, 0.6, l), smoothstep(0.0, 0.45, l) - smoothstep(0.6, 1.0, l), 1.0 - smoothstep(0.15, 0.5, l))"),
        TEXTURE_EXT_INVERT("1.0 - c.rgb");

        final String look;

        TextureType(String look) {
            this.look = look;
        }
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform SAMPLER sTexture;\n" +
            "uniform vec2 uTexel;\n" +
            "uniform mat4 uColorMatrix;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    float l = dot(c.rgb, LUMA);\n" +
            "    c = vec4(LOOK, c.a);\n" +
            "    gl_FragColor = mix(c, uColorMatrix * c, uAlpha);\n" +
            "}\n";

    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final TextureType type;
    private final int target;
    private int program;
    private final int mvpLoc, texMatrixLoc, texelLoc, colorMatrixLoc, alphaLoc, positionLoc, texCoordLoc;
    private float[] colorMatrix = IDENTITY;
    private float alpha;
    private float texelWidth, texelHeight;

    public GlTexture(TextureType type) {
        this.type = type;
        boolean external = type != TextureType.TEXTURE_2D;
        target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL_TEXTURE_2D;
        String fragment = FRAGMENT_SHADER.replace("SAMPLER", external ? "samplerExternalOES" : "sampler2D").replace("LOOK", type.look);
        if (external) fragment = "#extension GL_OES_EGL_image_external : require\n" + fragment;
        program = link(VERTEX_SHADER, fragment);
        mvpLoc = glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLoc = glGetUniformLocation(program, "uTexMatrix");
        texelLoc = glGetUniformLocation(program, "uTexel");
        colorMatrixLoc = glGetUniformLocation(program, "uColorMatrix");
        alphaLoc = glGetUniformLocation(program, "uAlpha");
        positionLoc = glGetAttribLocation(program, "aPosition");
        texCoordLoc = glGetAttribLocation(program, "aTextureCoord");
    }

    public TextureType getType() {
        return type;
    }

    /** The size of the drawn texture in pixels: the relief look compares neighbouring texels. */
    public void setSize(int width, int height) {
        texelWidth = 1f / width;
        texelHeight = 1f / height;
    }

    /**
     * A 4x4 colour matrix (column-major, as GL reads it) applied over the look, blended in by
     * alpha: 0 leaves the look as it is, 1 applies the matrix fully.
     */
    public void setMatrix(float[] matrix, float alpha) {
        colorMatrix = matrix.clone();
        this.alpha = alpha;
    }

    /** Draws the shape with textureId, the shape's corners through mvp, its texture coordinates through texMatrix. */
    void draw(float[] mvp, Shape shape, int textureId, float[] texMatrix) {
        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(target, textureId);
        glUniformMatrix4fv(mvpLoc, 1, false, mvp, 0);
        glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        glUniformMatrix4fv(colorMatrixLoc, 1, false, colorMatrix, 0);
        glUniform1f(alphaLoc, alpha);
        glUniform2f(texelLoc, texelWidth, texelHeight);
        glEnableVertexAttribArray(positionLoc);
        glVertexAttribPointer(positionLoc, 2, GL_FLOAT, false, 8, shape.vertices);
        glEnableVertexAttribArray(texCoordLoc);
        glVertexAttribPointer(texCoordLoc, 2, GL_FLOAT, false, 8, shape.texCoords);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, shape.vertexCount);
        glDisableVertexAttribArray(positionLoc);
        glDisableVertexAttribArray(texCoordLoc);
        glBindTexture(target, 0);
        glUseProgram(0);
    }

    /** A new texture for this program's target, filtered linearly and clamped at the edges. */
    int createTextureObject() {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        glBindTexture(target, textures[0]);
        glTexParameterf(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    void release() {
        glDeleteProgram(program);
        program = 0;
    }

    private static int link(String vertexSource, String fragmentSource) {
        int program = glCreateProgram();
        int vertex = compile(GL_VERTEX_SHADER, vertexSource), fragment = compile(GL_FRAGMENT_SHADER, fragmentSource);
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        glLinkProgram(program);
        glDeleteShader(vertex);
        glDeleteShader(fragment);
        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] != GL_TRUE) Log.e("GlTexture", "program not linked: " + glGetProgramInfoLog(program));
        return program;
    }

    private static int compile(int kind, String source) {
        int shader = glCreateShader(kind);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] != GL_TRUE) Log.e("GlTexture", "shader not compiled: " + glGetShaderInfoLog(shader));
        return shader;
    }
}
