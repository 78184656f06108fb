/*
 * Draws a ribbon trail from a ring buffer of segments, each made of six vertices carrying
 * position, colour and texture coordinates. addPoint() decides whether a point becomes a segment,
 * joined to the previous one or standing alone. addSegment() writes that segment's vertices at
 * head, uploads them to the mesh and advances head, so once segmentCount is reached the oldest
 * segment is overwritten. render() draws the whole mesh with additive blending through a shader
 * that fades vertices by their distance from the last joined point, and then restores blending and
 * depth writes. clear() collapses every vertex onto one point with zero colour.
 */
package app.graphics.shader;

import graphics.Mesh;
import graphics.VertexAttribute;

import app.Gdx;

import com.badlogic.gdx.graphics.g2d.a_2;
import com.badlogic.gdx.graphics.g2d.l_2;
import com.badlogic.gdx.math.Matrix4;

import glutils.RenderBatch;
import glutils.ShapeRenderer;

import math.FloatPoint;

public class TrailRenderer {
    float minX, maxX;
    final int segmentCount;
    /**
     * The 3 + 4 + 2 floats follow the position, colour and texture coordinate attributes declared
     * for the mesh, in that order. Six vertices make the two triangles of each segment.
     */
    final int verticesPerSegment = 6, floatsPerVertex = 3 + 4 + 2;
    final float minDistance;
    float lastX, lastY;
    float[] vertices;
    int head;
    Mesh mesh;
    RenderBatch shader;
    l_2 textureRegion;
    /**
     * Reused by addPoint() for each distance check instead of allocating a new point.
     */
    private FloatPoint delta = new FloatPoint();
    ShapeRenderer camera = new ShapeRenderer();
    float halfSize;
    float viewportWidth;
    float originX, originY;
    Matrix4 projModelView = new Matrix4();

    public TrailRenderer(l_2 textureRegion, int segmentCount, float minDistance) {
        this.segmentCount = segmentCount;
        this.minDistance = minDistance;
        // Holds segmentCount slots of 54 floats each; for example, 4 segments need 216 floats and
        // 24 mesh vertices.
        vertices = new float[floatsPerVertex * verticesPerSegment * segmentCount];
        viewportWidth = Gdx.graphics.getViewportWidth();
        this.textureRegion = textureRegion;
        halfSize = (textureRegion.g() + textureRegion.h()) / 2f;
        originX = textureRegion.i();
        originY = textureRegion.j();
        // No index buffer is used, so every six vertices are drawn directly as two triangles.
        mesh = new Mesh(true, vertices.length / floatsPerVertex, 0,
                VertexAttribute.position(),
                VertexAttribute.colorUnpacked(),
                VertexAttribute.texCoords(0));
        mesh.setVertices(vertices);
        //手写一个shader，
        shader = new RenderBatch(
                "attribute vec4 a_position;\n" +
                        "attribute vec4 a_color;\n" +
                        "attribute vec2 a_texCoord0;\n" +
                        "uniform mat4 u_projModelView;\n" +
                        "uniform vec2 u_pos;\n" +
                        "uniform float u_maxSegmentCount;\n" +
                        "varying vec4 v_col;\n" +
                        "varying vec2 v_tex0;\n" +
                        "void main() {\n" +
                        "   gl_Position = u_projModelView * vec4(a_position.xy, 0.0, 1.0);\n" +
                        "   float dist = length(u_pos - a_position.xy);\n" +
                        "   v_col = a_color * smoothstep(2.0, 10.0, dist) * (1.0 - smoothstep(25.0, 50.0, dist));\n" +
                        "   v_tex0 = a_texCoord0;\n" +
                        "}\n",
                "#ifdef GL_ES\n" +
                        "precision mediump float;\n" +
                        "#endif\n" +
                        "varying vec4 v_col;\n" +
                        "varying vec2 v_tex0;\n" +
                        "uniform sampler2D u_sampler0;\n" +
                        "void main() {\n" +
                        "   gl_FragColor = v_col *  texture2D(u_sampler0,  v_tex0);\n" +
                        "}");

    }

    private void addSegment(boolean join, float cx, float cy, float normalX, float normalY, float size, float r, float g, float b, float a) {
        // Each slot is 54 floats, so head 2 starts at float 108.
        int i = vertices.length * 0 + head * floatsPerVertex * verticesPerSegment;
        // The first vertex sits on one side of the centre along the normal, with its x bounded
        // below by minX; its z stores the slot index.
        vertices[0 + i] = Math.max(minX, cx - normalX * size);
        vertices[1 + i] = cy - normalY * size;
        vertices[2 + i] = head;
        vertices[3 + i] = r;
        vertices[4 + i] = g;
        vertices[5 + i] = b;
        vertices[6 + i] = a;
        vertices[7 + i] = halfSize;
        vertices[8 + i] = originX;
        // The second vertex sits on the other side of the centre, with its x bounded below by
        // maxX.
        vertices[9 + i] = Math.max(maxX, cx + normalX * size);
        vertices[10 + i] = cy + normalY * size;
        vertices[11 + i] = head;
        vertices[12 + i] = r;
        vertices[13 + i] = g;
        vertices[14 + i] = b;
        vertices[15 + i] = a;
        vertices[16 + i] = halfSize;
        vertices[17 + i] = originY;
        // k points at the third vertex. Both branches fill the remaining four vertices, so each
        // call writes exactly 54 floats.
        int k = i + floatsPerVertex * 2;
        if (join) {
            // two triangles forming a quad with the previous segment's first two vertices
            int prev = vertices.length + (head - 1) * floatsPerVertex * verticesPerSegment;
            if (prev >= vertices.length) prev -= vertices.length;
            // This copy does not advance prev, so the loop at 276 writes the previous slot's first
            // vertex again. The result is the triangles (current first, current second, previous
            // first) and (current second, previous first, previous second).
            for (int j = 0; j < 9; j++) {
                vertices[k++] = vertices[prev + j];
            }
            vertices[k++] = Math.max(maxX, cx + normalX * size);
            vertices[k++] = cy + normalY * size;
            vertices[k++] = head;
            vertices[k++] = r;
            vertices[k++] = g;
            vertices[k++] = b;
            vertices[k++] = a;
            vertices[k++] = halfSize;
            vertices[k++] = originY;
            for (int j = 0; j < 9; j++) {
                vertices[k++] = vertices[prev++];
            }
            for (int j = 0; j < 9; j++) {
                vertices[k++] = vertices[prev++];
            }
        } else {
            // degenerate triangles: repeat the first vertex of this segment
            for (int j = 0; j < 4; j++) {
                // Four copies fill vertices three to six, so both triangles have zero area and
                // draw nothing, and a fresh trail starts with no bridge from the old one.
                for (int m = 0; m < floatsPerVertex; m++) {
                    vertices[k++] = vertices[i + m];
                }
            }
        }
        // Both bounds only ever grow, so later vertices are pushed to at least the largest x seen
        // on each side until clear() resets them.
        minX = Math.max(minX, cx - normalX * size);
        maxX = Math.max(maxX, cx + normalX * size);
        // Only this slot is uploaded, with offsets counted in floats; k - i is 54.
        mesh.updateVertices(i, vertices, i, k - i);
        // Wrapping head makes the next call overwrite the oldest segment.
        head = (head + 1) % segmentCount;
    }

    /**
     * Draws every slot, including unused ones, which hold zero colour and so add nothing under
     * additive blending.
     */
    public void render(a_2 batch, float deltaTime) {
        batch.c();
        Gdx.gl.glEnable(3042); // GL_BLEND
        Gdx.gl.glBlendFunc(1, 1); // GL_ONE, GL_ONE
        // Depth writes are off so that overlapping trail triangles do not hide each other.
        Gdx.gl.glDepthMask(false);
        shader.begin();
        projModelView.k(batch.h());
        Matrix4.g(projModelView.d, camera.getTransformMatrix().d);
        shader.setUniformMatrix("u_projModelView", projModelView);
        // The shader fades each vertex by its distance to this point: dark within 2 units, full
        // strength from 10 to 25, and dark again past 50. At distance 6 the first smoothstep
        // factor is 0.5.
        shader.setUniformf("u_pos", lastX, lastY);
        textureRegion.f().bind(0);
        mesh.render(shader, 4); // GL_TRIANGLES
        Gdx.gl.glDisable(3042); // GL_BLEND
        // Later drawing gets depth writes back and this blend function in place of the additive
        // one.
        Gdx.gl.glBlendFunc(1, 771); // GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        Gdx.gl.glDepthMask(true);
        batch.B();
    }

    /**
     * A non-joined point always becomes a segment and leaves lastX and lastY untouched. A joined
     * point is skipped while it is closer than minDistance to the last joined point, compared
     * squared: with minDistance 5, an offset of (3, 3) gives 18 < 25 and is dropped.
     */
    public void addPoint(boolean join, float cx, float cy, float normalX, float normalY, float size, float r, float g, float b, float a) {
        if (!join) {
            addSegment(false, cx, cy, normalX, normalY, size, r, g, b, a);
            return;
        }
        delta.set(cx - lastX, cy - lastY);
        if (delta.len2() < minDistance * minDistance)
            return;
        addSegment(true, cx, cy, normalX, normalY, size, r, g, b, a);
        // Only accepted joined points move the reference used by the distance check and by the
        // shader's fade.
        lastX = cx;
        lastY = cy;
    }

    /**
     * Puts every vertex at (x, y) with zero colour, so all triangles collapse and vanish. head is
     * kept, so new segments continue from the same slot.
     */
    public void clear(float x,float y) {
        // Removes all segments in the buffer
        for (int i = 0, j = 0; i < vertices.length / floatsPerVertex; i++) {
            vertices[j++] = x;
            vertices[j++] = y;
            vertices[j++] = 0;
            vertices[j++] = 0;
            vertices[j++] = 0;
            vertices[j++] = 0;
            vertices[j++] = 0;
            vertices[j++] = 0;
            vertices[j++] = 0;
        }
        mesh.setVertices(0, vertices);
        minX = 0;
        maxX = 0;
        // lastX and lastY are set to the origin rather than to (x, y), so the next joined point is
        // measured from (0, 0).
        lastX = 0;
        lastY = 0;
    }
}
