/*
 * Draws an animated background of randomly jittered Delaunay triangles whose look is driven by
 * flip values passed as uniforms to the COLOR_FLIPPER shader. The mesh is built lazily on the
 * first draw from the stage size, as one static vertex array holding base, front, back and bottom
 * triangles. act eases the current flip position, angle and radius toward targets set by toggle,
 * and moves a second flip point over time. draw sends these values as uniforms and pauses the
 * caller's batch around its own render. dispose drops the mesh so the next draw rebuilds it.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zallalia.fastlikeafox.rendering.ShaderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.poly2tri.Poly2Tri;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.poly2tri.triangulation.point.TPoint;
import org.poly2tri.triangulation.sets.PointSet;

public class FlippyThing extends Actor {
    private Random mRandom = new Random();

    private ShaderProgram mShader;
    private float mMeshWidth, mMeshHeight;

    /**
     * Reused on every draw so no matrix is allocated per frame.
     */
    private Matrix4 mProjTransMatrix = new Matrix4();

    /**
     * Read only while the mesh is built, as the upper bound of each triangle's random light
     * factor; later changes need dispose so that the next draw rebuilds the mesh.
     */
    public float brightness = 0.6f;
    public float zoomFactor = 1f;

    /**
     * Each current value starts equal to its target; act moves current toward target and draw
     * sends the current values to the shader.
     */
    private float mFlipPosition = -1, mFlipTargetPosition = -1;
    private float mFlipAngle = 0.25f;
    private float mFlipTargetAngle = 0.25f;

    private float mFlipRadius = 0.25f;
    private float mFlipTargetRadius = 0.25f;

    /**
     * Second flip point, recomputed on every act call and kept inside 0.25..0.75 on each axis.
     */
    private float mExtraFlipX, mExtraFlipY;

    /**
     * Seconds accumulated by act; it drives only the second flip point.
     */
    float mTime;

    /**
     * Null until the first draw and again after dispose; draw builds a new mesh whenever it is
     * null.
     */
    private Mesh mMesh;
    float mDisplayDensity = Gdx.graphics.getDensity();

    /**
     * Shared static colors read only while vertices are built, so changes reach an instance the
     * next time its mesh is built.
     */
    public static Color FRONT_COLOR = new Color(0.25f, 0.49f, 0.65f, 1f);
    public static Color BACK_COLOR = new Color(0.5f, 0.8f, 1f, 1f);
    public static Color BASE_COLOR = new Color(0.95f, 0.95f, 0.95f, 1f);

    /**
     * Only looks the shader up; the mesh waits for the first draw because its size comes from the
     * stage.
     */
    public FlippyThing(ShaderManager shaderManager) {
        mShader = shaderManager.getShader(ShaderManager.ShaderType.COLOR_FLIPPER);
    }

    private void createMesh(float pWidth, float pHeight, float pStageWidth, float pStageHeight) {
        // The step is a twelfth of the stage width on both axes: a 1200x800 stage with a 2400x1600
        // mesh gives step 100, so 24 columns by 16 rows, 384 points.
        final float POINT_SPACING = pStageWidth / 12.0f;

        final float x = 0, y = 0;
        List<TriangulationPoint> pPoints = new ArrayList<TriangulationPoint>();
        for (float i = y; i < y + pHeight; i += POINT_SPACING) {
            for (float j = x; j < x + pWidth; j += POINT_SPACING) {
                // Each point is jittered by up to a quarter step each way, so the triangulation is
                // irregular.
                final float offsetX = (mRandom.nextFloat() - 0.5f) * POINT_SPACING / 2;
                final float offsetY = (mRandom.nextFloat() - 0.5f) * POINT_SPACING / 2;

                pPoints.add(new TPoint(j + offsetX, i + offsetY));

            }
        }

        PointSet lPointSet = new PointSet(pPoints);
        Poly2Tri.triangulate(lPointSet);

        // Nine vertices are reserved per triangle, for its base, front and back copies; bottom
        // sections are appended later, once counted.
        int lVertexCountTopFaces = lPointSet.getTriangles().size() * 3 * 3;
        int maxVertices = lVertexCountTopFaces;

        // create the mesh

        float[] lVertices = new float[lVertexCountTopFaces * 8];
        // Every vertex is 8 floats in attribute order: position x,y, texture coordinate x,y, then
        // r,g,b,a. pos always points at the next free float.
        int pos = 0;

        // Base triangles

        for (DelaunayTriangle p : lPointSet.getTriangles()) {
            float x1 = (float) p.points[0].getX(), y1 = (float) p.points[0].getY();
            float x2 = (float) p.points[1].getX(), y2 = (float) p.points[1].getY();
            float x3 = (float) p.points[2].getX(), y3 = (float) p.points[2].getY();
            // light lies in (brightness-0.2, brightness], floored at 0, so with 0.6 it is between
            // 0.4 and 0.6. Each pass draws a new value, so one triangle gets a different light in
            // each pass.
            final float light = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);

            lVertices[pos++] = x1;
            lVertices[pos++] = y1;
            lVertices[pos++] = x1;
            lVertices[pos++] = y1;
            lVertices[pos++] = BASE_COLOR.r * light;
            lVertices[pos++] = BASE_COLOR.g * light;
            lVertices[pos++] = BASE_COLOR.b * light;
            lVertices[pos++] = 1;
            lVertices[pos++] = x2;
            lVertices[pos++] = y2;
            lVertices[pos++] = x2;
            lVertices[pos++] = y2;
            lVertices[pos++] = BASE_COLOR.r * light;
            lVertices[pos++] = BASE_COLOR.g * light;
            lVertices[pos++] = BASE_COLOR.b * light;
            lVertices[pos++] = 1;
            lVertices[pos++] = x3;
            lVertices[pos++] = y3;
            lVertices[pos++] = x3;
            lVertices[pos++] = y3;
            lVertices[pos++] = BASE_COLOR.r * light;
            lVertices[pos++] = BASE_COLOR.g * light;
            lVertices[pos++] = BASE_COLOR.b * light;
            lVertices[pos++] = 1;
        }

        // Front triangles

        HashSet<DelaunayTriangle> disabledTrianglesThatCreateAColorQuadrilateral = new HashSet<DelaunayTriangle>();
        Set<Vector2> centerPoints = new HashSet<Vector2>();

        // Pairs each triangle with a neighbor. It tries the neighbor clockwise of point 2, then
        // point 0, then point 1, rotating the vertex order to match, and moves on while the
        // neighbor is missing or already taken as a partner.
        for (DelaunayTriangle p : lPointSet.getTriangles()) {
            float x1 = (float) p.points[0].getX(), y1 = (float) p.points[0].getY();
            float x2 = (float) p.points[1].getX(), y2 = (float) p.points[1].getY();
            float x3 = (float) p.points[2].getX(), y3 = (float) p.points[2].getY();
            final float light = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);

            DelaunayTriangle neighbor = p.neighborCW(p.points[2]);

            if (neighbor == null || disabledTrianglesThatCreateAColorQuadrilateral.contains(neighbor))
            {
                x1 = (float) p.points[1].getX();
                y1 = (float) p.points[1].getY();

                x2 = (float) p.points[2].getX();
                y2 = (float) p.points[2].getY();

                x3 = (float) p.points[0].getX();
                y3 = (float) p.points[0].getY();

                neighbor = p.neighborCW(p.points[0]);
            }

            // The last rotation is kept even if its neighbor is also missing or taken, so a
            // triangle can end up with no partner.
            if (neighbor == null || disabledTrianglesThatCreateAColorQuadrilateral.contains(neighbor))
            {
                x1 = (float) p.points[2].getX();
                y1 = (float) p.points[2].getY();

                x2 = (float) p.points[0].getX();
                y2 = (float) p.points[0].getY();

                x3 = (float) p.points[1].getX();
                y3 = (float) p.points[1].getY();

                neighbor = p.neighborCW(p.points[1]);
            }

            // Mark the neighbor so it is not chosen as a partner again
            if (neighbor != null) {
                disabledTrianglesThatCreateAColorQuadrilateral.add(neighbor);
            }

            // Bounding box center of the triangle
            float minX = Math.min(x1, Math.min(x2, x3));
            float maxX = Math.max(x1, Math.max(x2, x3));
            float minY = Math.min(y1, Math.min(y2, y3));
            float maxY = Math.max(y1, Math.max(y2, y3));

            float cx = (minX + maxX) / 2.0f;
            float cy = (minY + maxY) / 2.0f;

            // Distance to the mesh edge, scaled by display density (not used further)
            float edgeFactor = Math.min(Math.min(cx - x, Math.min(cy - y, Math.min(x + pWidth - cx, y + pHeight - cy)))
                    / (mDisplayDensity * 8.0f), 1.0f);

            // create front triangles
            float colorRand = (mRandom.nextFloat() - 0.5f) * 0.3f + 0.5f;

            // The anchor defaults to the second vertex, which the front face uses when there is no
            // neighbor. colorRand, in [0.35, 0.65), goes into the alpha slot of both faces.
            float maxAnchorX = 0;
            float maxAnchorY = 0;

            maxAnchorX = x2;
            maxAnchorY = y2;

            // Find the neighbor's vertex which is furthest away from the first vertex
            float maxDistanceSq = 0;

            // Scans all three neighbor vertices, shared ones included, and keeps the one furthest
            // from the first vertex. Because the test is strictly greater, a tie keeps the earlier
            // vertex.
            if (neighbor != null) {
                for (int i = 0; i < 3; i++) {
                    float nx = (float) neighbor.points[i].getX();
                    float ny = (float) neighbor.points[i].getY();

                    float dist = (nx - x1) * (nx - x1) + (ny - y1) * (ny - y1);

                    if (dist > maxDistanceSq) {
                        maxAnchorX = nx;
                        maxAnchorY = ny;
                        maxDistanceSq = dist;
                    }
                }
            }

            // Front Face
            lVertices[pos++] = x1;
            lVertices[pos++] = y1;
            // Only the first front vertex gets the partner's far vertex as texture coordinate; the
            // other two repeat their own position.
            lVertices[pos++] = maxAnchorX;
            lVertices[pos++] = maxAnchorY;
            lVertices[pos++] = FRONT_COLOR.r * light;
            lVertices[pos++] = FRONT_COLOR.g * light;
            lVertices[pos++] = FRONT_COLOR.b * light;
            lVertices[pos++] = colorRand;

            lVertices[pos++] = x2;
            lVertices[pos++] = y2;
            lVertices[pos++] = x2;
            lVertices[pos++] = y2;
            lVertices[pos++] = FRONT_COLOR.r * light;
            lVertices[pos++] = FRONT_COLOR.g * light;
            lVertices[pos++] = FRONT_COLOR.b * light;
            lVertices[pos++] = colorRand;

            lVertices[pos++] = x3;
            lVertices[pos++] = y3;
            lVertices[pos++] = x3;
            lVertices[pos++] = y3;
            lVertices[pos++] = FRONT_COLOR.r * light;
            lVertices[pos++] = FRONT_COLOR.g * light;
            lVertices[pos++] = FRONT_COLOR.b * light;
            lVertices[pos++] = colorRand;

            // Sums are truncated to whole units so the later lookup ignores vertex order. Any base
            // triangle whose sums equal those of anchor, x2, x3 is then treated as covered.
            centerPoints.add(new Vector2((int) (maxAnchorX + x2 + x3), (int) (maxAnchorY + y2 + y3)));

            // mirror of front face for back face
            final int frontStart = pos - 3 * 8;
            for (int i = 0; i < 3; i++) {
                final int index = frontStart + (3 - i - 1) * 8;
                lVertices[pos++] = lVertices[index + 0];
                lVertices[pos++] = lVertices[index + 1];
                lVertices[pos++] = lVertices[index + 2];
                lVertices[pos++] = lVertices[index + 3];
                lVertices[pos++] = BACK_COLOR.r * light;
                lVertices[pos++] = BACK_COLOR.g * light;
                lVertices[pos++] = BACK_COLOR.b * light;
                lVertices[pos++] = lVertices[index + 7];
            }
        }

        // Count the triangles not already covered by a front face
        int lVertexCountBottomSection = 0;

        // This pass only counts, so the array can grow once by the exact size. It must skip the
        // same triangles as the writing pass below, or pos runs past the end of the array.
        for (DelaunayTriangle p : lPointSet.getTriangles()) {
            float x1 = (float) p.points[0].getX(), y1 = (float) p.points[0].getY();
            float x2 = (float) p.points[1].getX(), y2 = (float) p.points[1].getY();
            float x3 = (float) p.points[2].getX(), y3 = (float) p.points[2].getY();
            final float light = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);

            Vector2 cmp = new Vector2((int) (x1 + x2 + x3), (int) (y1 + y2 + y3));
            if (centerPoints.contains(cmp)) {
                // Prevent double edging
                continue;
            }

            lVertexCountBottomSection += 3;
        }

        if (lVertexCountBottomSection > 0) {
            maxVertices += lVertexCountBottomSection;
            // maxVertices and the array length grow together, so the array stays exactly
            // maxVertices times 8 floats for setVertices.
            lVertices = Arrays.copyOf(lVertices, lVertices.length + lVertexCountBottomSection * 8);

            for (DelaunayTriangle p : lPointSet.getTriangles()) {
                float x1 = (float) p.points[0].getX(), y1 = (float) p.points[0].getY();
                float x2 = (float) p.points[1].getX(), y2 = (float) p.points[1].getY();
                float x3 = (float) p.points[2].getX(), y3 = (float) p.points[2].getY();
                final float light = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);

                Vector2 cmp = new Vector2((int) (x1 + x2 + x3), (int) (y1 + y2 + y3));
                if (centerPoints.contains(cmp)) {
                    // Prevent double edging
                    continue;
                }

                // Bottom sections
                // front of bottom section
                lVertices[pos++] = x1;
                lVertices[pos++] = y1;
                lVertices[pos++] = x1;
                lVertices[pos++] = y1;
                lVertices[pos++] = BACK_COLOR.r * light;
                lVertices[pos++] = BACK_COLOR.g * light;
                lVertices[pos++] = BACK_COLOR.b * light;
                lVertices[pos++] = 1;

                lVertices[pos++] = x2;
                lVertices[pos++] = y2;
                lVertices[pos++] = x2;
                lVertices[pos++] = y2;
                lVertices[pos++] = BACK_COLOR.r * light;
                lVertices[pos++] = BACK_COLOR.g * light;
                lVertices[pos++] = BACK_COLOR.b * light;
                lVertices[pos++] = 1;

                // The third vertex repeats the second position and carries the third point only in
                // its texture coordinate. Alpha stays 1, as in the base pass.
                lVertices[pos++] = x2;
                lVertices[pos++] = y2;
                lVertices[pos++] = x3;
                lVertices[pos++] = y3;
                lVertices[pos++] = BACK_COLOR.r * light;
                lVertices[pos++] = BACK_COLOR.g * light;
                lVertices[pos++] = BACK_COLOR.b * light;
                lVertices[pos++] = 1;
            }
        }

        // A static, non-indexed mesh; its three attributes add up to the 8 floats per vertex
        // written above.
        mMesh = new Mesh(true, maxVertices, 0,
                new VertexAttribute(Usage.Position, 2, "a_position"),
                new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord"),
                new VertexAttribute(Usage.ColorUnpacked, 4, "a_color"));
        mMesh.setVertices(lVertices);

        mMeshWidth = pWidth;
        mMeshHeight = pHeight;
    }

    /**
     * Nulls the mesh so the next draw builds a new one, for example after the stage size changes;
     * calling it with no mesh only resets the size.
     */
    public void dispose() {
        if (mMesh != null) {
            mMesh.dispose();
            mMesh = null;
        }
        mMeshWidth = mMeshHeight = 0.0f;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch is ended because the mesh renders with its own shader and GL state, and it is
        // begun again at the end so the caller's drawing continues.
        batch.end();

        // The mesh is twice the stage size in each direction while its point spacing still uses
        // the stage width. It is built only when absent, so a stage resize takes effect only after
        // dispose.
        if (mMesh == null) {
            dispose();

            final float multiplier = 2.0f;
            createMesh(getStage().getWidth() * multiplier, getStage().getHeight() * multiplier, getStage().getWidth(),
                    getStage().getHeight());
        }

        mShader.begin();

        // Height over width, for example 0.5 for a 1600x800 stage; opacity folds the parent alpha
        // into the actor's own.
        float mapAspect = getStage().getHeight() / getStage().getWidth();
        float opacity = getColor().a * parentAlpha;

        // The translation comes after the projection, so mesh coordinates shift by half a stage
        // before projecting. A mesh spanning 0..2W then covers -W/2..1.5W and overhangs each edge.
        // The batch transform is applied to mesh coordinates first.
        mProjTransMatrix.set(batch.getProjectionMatrix());
        mProjTransMatrix.translate(-getStage().getWidth() / 2.0f, -getStage().getHeight() / 2.0f, 0.0f);
        mProjTransMatrix.mul(batch.getTransformMatrix());

        mShader.setUniformMatrix("u_projTrans", mProjTransMatrix);
        // Optional uniforms are set only when the shader declares them, since a pedantic libGDX
        // ShaderProgram throws for unknown names; u_projTrans is always set.
        if (mShader.hasUniform("u_flipPosition")) {
            // The 0.5 offset turns the -1..1 range into -0.5..1.5; the initial -1 is sent as -0.5.
            mShader.setUniformf("u_flipPosition", mFlipPosition + 0.5f);
        }
        if (mShader.hasUniform("u_flipAngle")) {
            mShader.setUniformf("u_flipAngle", mFlipAngle);
        }
        if (mShader.hasUniform("u_flipRadius")) {
            mShader.setUniformf("u_flipRadius", mFlipRadius);
        }
        if (mShader.hasUniform("u_flipPosition2")) {
            mShader.setUniformf("u_flipPosition2", mExtraFlipX, mExtraFlipY);
        }
        if (mShader.hasUniform("u_aspectRatio")) {
            mShader.setUniformf("u_aspectRatio", mapAspect);
        }
        if (mShader.hasUniform("u_maskColor")) {
            // The mask color is premultiplied by opacity.
            mShader.setUniformf("u_maskColor", getColor().r * opacity, getColor().g * opacity, getColor().b * opacity, opacity);
        }
        // Culling is on only for this render so each back face hides its front twin. Blending is
        // turned on only when the actor is visibly transparent, and both are switched off before
        // the batch resumes.
        Gdx.gl20.glEnable(GL20.GL_CULL_FACE);
        if (opacity < 0.99f) {
            Gdx.gl20.glEnable(GL20.GL_BLEND);
        }
        mMesh.render(mShader, GL20.GL_TRIANGLES);
        if (opacity < 0.99f) {
            Gdx.gl20.glDisable(GL20.GL_BLEND);
        }
        Gdx.gl20.glDisable(GL20.GL_CULL_FACE);

        mShader.end();

        batch.begin();
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        mTime += delta;

        // Easing happens per call and is not scaled by delta. Each call closes 4% of the position
        // gap and 5% of the angle and radius gaps, so a position gap of 2 becomes 1.92 after one
        // call and about 0.26 after 50.
        mFlipPosition += (mFlipTargetPosition - mFlipPosition) * 0.04f;
        mFlipAngle += (mFlipTargetAngle - mFlipAngle) * 0.05f;
        mFlipRadius += (mFlipTargetRadius - mFlipRadius) * 0.05f;

        // The periods are 4π and 6π seconds, so the point traces a loop that repeats every 12π
        // seconds.
        mExtraFlipX = MathUtils.sin(mTime / 2) * 0.25f + 0.5f;
        mExtraFlipY = MathUtils.cos(mTime / 3) * 0.25f + 0.5f;
    }

    /**
     * Random flip, the same as passing 0.
     */
    public void toggle() {
        toggle(0.0f);
    }

    /**
     * A nonzero value is a stage x coordinate mapped to -1..1: x=600 on an 800-wide stage gives
     * 0.5. It changes only the position target. 0 selects a random flip, so x exactly 0 cannot be
     * requested.
     */
    public void toggle(float pFlipPoint) {
        if (pFlipPoint != 0.0f) {
            mFlipTargetPosition = (pFlipPoint / getStage().getWidth()) * 2.0f - 1.0f;
        } else {
            // Mirrors the target across the centre and adds jitter in [-0.5, 0.5) before clamping,
            // so repeated toggles swing from side to side. The angle target becomes [-0.375,
            // 0.375) and the radius target [0.15, 0.4).
            mFlipTargetPosition = -mFlipTargetPosition + (mRandom.nextFloat() - 0.5f);
            mFlipTargetPosition = MathUtils.clamp(mFlipTargetPosition, -1, 1);
            mFlipTargetAngle = (mRandom.nextFloat() - 0.5f) * 0.75f;
            mFlipTargetRadius = mRandom.nextFloat() * 0.25f + 0.15f;

        }

    }
}
