package gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a shape drawn as a triangle strip, two floats a vertex.
 */
public final class Shape {

    public enum ShapeType {
        /** The square from -1 to 1, textured from 0 to 1. */
        RECTANGLE(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}, new float[] {0, 0, 1, 0, 0, 1, 1, 1});

        final float[] vertices;
        final float[] texCoords;

        ShapeType(float[] vertices, float[] texCoords) {
            this.vertices = vertices;
            this.texCoords = texCoords;
        }
    }

    final FloatBuffer vertices;
    final FloatBuffer texCoords;
    final int vertexCount;

    public Shape(ShapeType type) {
        vertices = buffer(type.vertices);
        texCoords = buffer(type.texCoords);
        vertexCount = type.vertices.length / 2;
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
