/*
 * Draws a background of randomly generated triangular "crystals" with an optional nine-patch or
 * sprite drawn over it. createMesh places random points along a rounded-corner outline, and
 * optionally inside it, then Delaunay-triangulates them with Poly2Tri. Each triangle becomes mesh
 * vertices carrying position, stage-relative texture coordinates, a shared midpoint, a randomised
 * brightness and an offset. draw ends the caller's batch and renders the mesh with the fader's
 * crystal shader over the fader's background texture, adding a click, press or sweeping highlight.
 * It then restarts the batch and draws the overlay. The mesh is built lazily and rebuilt whenever
 * the drawn size changes; dispose releases it.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.zallalia.fastlikeafox.rendering.ShaderManager;

import java.util.ArrayList;
import java.util.Random;

import org.poly2tri.Poly2Tri;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.poly2tri.triangulation.point.TPoint;
import org.poly2tri.triangulation.sets.PointSet;

/**
 * Draws shiny crystals as a drawable background.
 */
public class ExtendedCrystalDrawable extends BaseDrawable {

    /**
     * Time, in the fader's animation-time units, over which a click highlight fades out; its
     * factor falls from 2 to 0 across this span.
     */
    private static final float HIGHLIGHT_DURATION = 0.5f;

    /**
     * Built lazily in draw; mMeshWidth and mMeshHeight hold the padded-in size it was built for,
     * so draw can tell when to rebuild.
     */
    private Mesh mMesh;
    private Random mRandom = new Random();
    private Fader mFader;
    private ShaderProgram mShader;
    private Matrix4 mProjTransMatrix = new Matrix4();
    private float mMeshWidth, mMeshHeight;
    private float mDisplayDensity;
    private float mContentWidth = 0, mContentHeight = 0;
    private Stage mUiStage;
    /**
     * Each vertex brightness is this value minus a random amount of up to 0.2, clamped at 0. draw
     * also scales the fade uniform by brightness / 0.6.
     */
    public float brightness = 0.6f;
    public float zoomFactor = 1.0f;
    public float mPadding = 0;
    /**
     * Multiplied by the display density to give the spacing between crystal points; lower values
     * give more, smaller crystals.
     */
    public int crystalDensity = 80;
    private float mClickX, mClickY;
    /**
     * Zero means no click highlight is running; draw sets it back to zero once HIGHLIGHT_DURATION
     * has passed.
     */
    private double mClickTime;
    public boolean continuingHighlightAnimation = false;
    /**
     * When set, corner points use the square roots of cos and sin, which pushes the corner outward
     * into a squarer curve than a circle.
     */
    public boolean squircle = true;
    /**
     * Divided by 3 and multiplied by the display density to give the corner radius, e.g. 32 at
     * density 1 gives about 10.7.
     */
    public float crystalRoundness = 32;
    /**
     * When set, the crystals are drawn only while a click highlight runs or the click listener
     * reports a visual press.
     */
    public boolean transparent = false;
    private boolean mFillWithPoints;
    private ClickListener mClickListener;
    /**
     * Reused on every highlighted draw to read the batch's transform translation without
     * allocating.
     */
    private Vector3 mTranslation = new Vector3();

    /**
     * The LEFT, RIGHT, TOP and BOTTOM crystal offset. This is the inset that
     * shapes how the crystals fill the area.
     */
    private float mCrystalOffsetLeft = 0, mCrystalOffsetRight = 0;
    /**
     * Each offset, multiplied by mScale, shrinks the mesh in createMesh and shifts it right or up
     * in draw.
     */
    private float mCrystalOffsetTop = 0, mCrystalOffsetBottom = 0;

    /**
     * The scale of this shape. The default is 1 (the normal size).
     */
    private float mScale = 1;

    /**
     * A 9-patch drawn over the crystals.
     */
    private NinePatch mPatch = null;

    /**
     * A sprite drawn over the crystals.
     */
    private Sprite mSprite = null;

    /**
     * A color to apply to the patch and sprite
     */
    public Color mTint = null;

    /**
     * A new shape.
     */
    public ExtendedCrystalDrawable(Stage uiStage, Fader fader) {
        // Takes the crystal shader from the fader's shader manager; dispose releases only the
        // mesh, not this shader.
        super();
        mFader = fader;
        mUiStage = uiStage;
        mDisplayDensity = Gdx.graphics.getDensity();
        mShader = fader.shaderManager().getShader(ShaderManager.ShaderType.CRYSTAL);
    }

    /**
     * Creates a new shape using an asset
     */
    public ExtendedCrystalDrawable(Stage uiStage, Fader fader, NinePatch patch) {
        this(uiStage, fader);
        setPatch(patch);
    }

    /**
     * Creates a new shape using an asset
     */
    public ExtendedCrystalDrawable(Stage uiStage, Fader fader, Sprite sprite) {
        this(uiStage, fader);
        setSprite(sprite);
    }

    public void setFillWithPoints(boolean val) {
        mFillWithPoints = val;
    }

    /**
     * Sets the crystal offset.
     */
    public void setCrystalOffset(float left, float right, float top, float bottom) {
        mCrystalOffsetLeft = left;
        mCrystalOffsetRight = right;
        mCrystalOffsetTop = top;
        mCrystalOffsetBottom = bottom;
    }

    /**
     * Sets a patch to overlay.
     */
    public void setPatch(NinePatch patch) {
        // setSizes runs first, but the minimum size is then overwritten with the patch's total
        // size. A later setPadding or setScale recomputes it from the content size.
        mPatch = patch;
        mContentWidth = mPatch.getTotalWidth();
        mContentHeight = mPatch.getTotalHeight();
        setSizes();

        setMinWidth(mPatch.getTotalWidth());
        setMinHeight(mPatch.getTotalHeight());
        setTopHeight(mPatch.getPadTop());
        setRightWidth(mPatch.getPadRight());
        setBottomHeight(mPatch.getPadBottom());
        setLeftWidth(mPatch.getPadLeft());

        // Insets the crystals by the patch's pads, so the mesh covers only the patch's inner area.
        setCrystalOffset(mPatch.getPadLeft(), mPatch.getPadRight(),
                mPatch.getPadTop(), mPatch.getPadBottom());
    }

    /**
     * Sets a sprite to overlay.
     */
    public void setSprite(Sprite sprite) {
        mSprite = sprite;
        mContentWidth = mSprite.getWidth();
        mContentHeight = mSprite.getHeight();
        setSizes();
    }

    /**
     * Gets the sprite (if any)
     */
    public Sprite getSprite() {
        return mSprite;
    }

    /**
     * Sets the widget minimum size.
     */
    private void setSizes() {
        // Content scaled plus padding on both sides, e.g. content 100, scale 1.5 and padding 10
        // give 170.
        setMinWidth((mContentWidth * mScale) + (mPadding * 2));
        setMinHeight((mContentHeight * mScale) + (mPadding * 2));
    }

    /**
     * Sets the padding
     */
    public void setPadding(float val) {
        mPadding = val;
        setSizes();
    }

    /**
     * Sets the scale
     */
    public void setScale(float val) {
        mScale = val;
        setSizes();
    }

    /**
     * Creates the mesh.
     *
     * @param width         The width of the mesh
     * @param height        The height of the mesh
     * @param targetWidth   The target width of the stage
     * @param targetHeight  The target height of the stage
     */
    private void createMesh(float width, float height, float targetWidth, float targetHeight) {
        // Remember the requested size so the mesh is only rebuilt when it changes
        float meshWidth = width;
        // The inset shrinks the mesh: with width 200, left and right offsets of 10 and scale 1,
        // points are spread over 180.
        float meshHeight = height;

        height = height
                - (mCrystalOffsetBottom * mScale)
                - (mCrystalOffsetTop * mScale);
        width = width
                - (mCrystalOffsetLeft * mScale)
                - (mCrystalOffsetRight * mScale);

        // Distance between the crystal points
        float offset = crystalDensity * mDisplayDensity;

        ArrayList<TriangulationPoint> border = new ArrayList<TriangulationPoint>();

        // Rounded corner radius
        float innerRadius = (crystalRoundness / 3f) * mDisplayDensity;

        // Round off the corners
        for (float n = 0; n < Math.PI / 2; n += Math.PI / 16) {
            float x, y;
            if (squircle) {
                x = (float) Math.pow(MathUtils.cos(n), 0.5f);
                y = (float) Math.pow(MathUtils.sin(n), 0.5f);
            }
            else {
                x = MathUtils.cos(n);
                y = MathUtils.sin(n);
            }

            border.add(new TPoint(0 + innerRadius - (x * innerRadius),
                    0 + innerRadius - (y * innerRadius)));    // BOTTOM LEFT

            border.add(new TPoint(0 + innerRadius - (x * innerRadius),
                    0 + height - innerRadius + (y * innerRadius)));    // TOP LEFT

            border.add(new TPoint(0 + width - innerRadius + (x * innerRadius),
                    0 + innerRadius - (y * innerRadius)));    // BOTTOM RIGHT

            border.add(new TPoint(0 + width - innerRadius + (x * innerRadius),
                    0 + height - innerRadius + (y * innerRadius)));    // TOP RIGHT
        }

        // Build the base outline
        for (float n = 0 + innerRadius + mRandom.nextFloat() * offset;
             n < 0 + width - innerRadius * 2;
             n += ((mRandom.nextFloat() * 0.85f) + 0.15f) * offset) {
            border.add(new TPoint(n, 0));    // BOTTOM
        }
        for (float n = 0 + innerRadius + mRandom.nextFloat() * offset;
             n < 0 + width - innerRadius * 2;
             n += ((mRandom.nextFloat() * 0.85f) + 0.15f) * offset) {
            border.add(new TPoint(n, 0 + height));    // TOP
        }
        for (float n = 0 + innerRadius + mRandom.nextFloat() * offset;
             n < 0 + height - innerRadius * 2;
             n += ((mRandom.nextFloat() * 0.85f) + 0.15f) * offset) {
            border.add(new TPoint(0, n));    // LEFT
        }
        for (float n = 0 + innerRadius + mRandom.nextFloat() * offset;
             n < 0 + height - innerRadius * 2;
             n += ((mRandom.nextFloat() * 0.85f) + 0.15f) * offset) {
            border.add(new TPoint(0 + width, n));    // RIGHT
        }

        // Inside points
        if (mFillWithPoints) {
            // Interior grid at one spacing apart, keeping at least a radius plus a spacing from
            // the edges; each point is jittered by up to a quarter spacing either way.
            float yOffset = innerRadius + offset;
            while (yOffset < height - innerRadius - offset) {
                float xOffset = innerRadius + offset;
                while (xOffset < width - innerRadius - offset) {
                    border.add(new TPoint(xOffset + (mRandom.nextFloat() - 0.5f) * offset / 2f,
                            yOffset + (mRandom.nextFloat() - 0.5f) * offset / 2f));

                    xOffset += offset;
                }
                yOffset += offset;
            }
        }

        // Generate the triangulation
        PointSet ps = new PointSet(border);
        // Poly2Tri triangulates all collected points as a point set, which fills the triangle list
        // read below.
        Poly2Tri.triangulate(ps);

        // Number of triangles * 3 points * (2 position, 8 attributes)
        float[] verticies = new float[ps.getTriangles().size() * 3 * 10];
        mMesh = new Mesh(true, ps.getTriangles().size() * 3, 0,
                new VertexAttribute(Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE),
                new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE),
                new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "2"),
                new VertexAttribute(Usage.ColorUnpacked, 4, ShaderProgram.COLOR_ATTRIBUTE));

        // Build the verticies using a "random" brightness for each crystal point
        float base = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);
        int i = 0;
        for (DelaunayTriangle tri : ps.getTriangles()) {
            float p0x = (float) tri.points[0].getX();
            float p0y = (float) tri.points[0].getY();
            float p1x = (float) tri.points[1].getX();
            float p1y = (float) tri.points[1].getY();
            float p2x = (float) tri.points[2].getX();
            float p2y = (float) tri.points[2].getY();

            // Generate brightness factors for each crystal point
            float bf0 = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);
            float bf1 = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);
            float bf2 = Math.max(0, brightness - mRandom.nextFloat() * 0.2f);

            float minx = Math.min(p0x, Math.min(p1x, p2x));
            float maxx = Math.max(p0x, Math.max(p1x, p2x));
            float miny = Math.min(p0y, Math.min(p1y, p2y));
            float maxy = Math.max(p0y, Math.max(p1y, p2y));
            float midpointX = (minx + maxx) / 2f;
            float midpointY = (miny + maxy) / 2f;
            // Random offset in 0.35 to 0.65, stored in the colour's fourth component for the
            // shader.
            float normalOffset = 0.5f + (mRandom.nextFloat() - 0.5f) * 0.3f;

            // The test uses the centre of the triangle's bounding box. Any triangle within 1.5
            // corner radii of the left edge takes the shared brightness and a midpoint of (r, r);
            // those near the right edge take (width - r, height - r).
            if (midpointX - 0 < innerRadius * 1.5f) {
                // Left corners
                bf0 = base;
                bf1 = base;
                bf2 = base;
                normalOffset = 0.5f;
                midpointX = 0 + innerRadius;
                midpointY = 0 + innerRadius;
            }
            else if (0 + width - midpointX < innerRadius * 1.5f) {
                // Right corners
                bf0 = base;
                bf1 = base;
                bf2 = base;
                normalOffset = 0.5f;
                midpointX = 0 + width - innerRadius;
                midpointY = 0 + height - innerRadius;
            }

            verticies[i++] = p0x;
            verticies[i++] = p0y;
            // Position divided by the stage size gives a 0..1 coordinate into the full-stage
            // background texture.
            verticies[i++] = p0x / (float) targetWidth;
            verticies[i++] = p0y / (float) targetHeight;
            // All three vertices carry the same midpoint, so the shader sees one centre per
            // crystal.
            verticies[i++] = midpointX;
            verticies[i++] = midpointY;
            // A tint multiplies the per-vertex brightness channel by channel; without one the
            // colour is grey.
            verticies[i++] = mTint != null ? bf0 * mTint.r : bf0;
            verticies[i++] = mTint != null ? bf0 * mTint.g : bf0;
            verticies[i++] = mTint != null ? bf0 * mTint.b : bf0;
            verticies[i++] = normalOffset;

            verticies[i++] = p1x;
            verticies[i++] = p1y;
            verticies[i++] = p1x / (float) targetWidth;
            verticies[i++] = p1y / (float) targetHeight;
            verticies[i++] = midpointX;
            verticies[i++] = midpointY;
            verticies[i++] = mTint != null ? bf1 * mTint.r : bf1;
            verticies[i++] = mTint != null ? bf1 * mTint.g : bf1;
            verticies[i++] = mTint != null ? bf1 * mTint.b : bf1;
            verticies[i++] = normalOffset;

            verticies[i++] = p2x;
            verticies[i++] = p2y;
            verticies[i++] = p2x / (float) targetWidth;
            verticies[i++] = p2y / (float) targetHeight;
            verticies[i++] = midpointX;
            verticies[i++] = midpointY;
            verticies[i++] = mTint != null ? bf2 * mTint.r : bf2;
            verticies[i++] = mTint != null ? bf2 * mTint.g : bf2;
            verticies[i++] = mTint != null ? bf2 * mTint.b : bf2;
            verticies[i++] = normalOffset;
        }
        mMesh.setVertices(verticies);

        // Stores the size before insets, the same values draw compares against, so an unchanged
        // size skips rebuilding.
        mMeshWidth = meshWidth;
        mMeshHeight = meshHeight;
    }

    /**
     * Called when this shape is clicked. This makes a "highlight" animation
     * when tapped.
     */
    public void onClicked(float x, float y) {
        // Coordinates are relative to the drawable's origin; draw adds the batch translation and
        // x, y to place the highlight on the stage.
        mClickX = x;
        mClickY = y;
        mClickTime = mFader.animationTime();
    }

    /**
     * Disposes of all associated resources.
     */
    public void dispose() {
        if (mMesh != null) {
            mMesh.dispose();
            mMesh = null;
        }
        // With the mesh gone, the next draw() rebuilds it, whatever its size.
        mMeshWidth = 0;
        mMeshHeight = 0;
    }

    /**
     * Draws this shape.
     */
    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // The mesh is rendered with its own shader outside the batch, so the caller's batch must
        // already be begun and is restarted at the end.
        batch.end();

        // Padding shrinks the area that both the crystals and the overlay occupy.
        x += mPadding;
        y += mPadding;
        width -= mPadding * 2;
        height -= mPadding * 2;

        // Do we need to draw the background?
        boolean shouldDrawBackground = true;
        if (transparent && mClickTime == 0) {
            shouldDrawBackground = mClickListener != null && mClickListener.isVisualPressed();
        }

        if (shouldDrawBackground) {
            // Create the mesh if needed
            if (mMesh == null || width != mMeshWidth || height != mMeshHeight) {
                dispose();
                createMesh(width, height, mUiStage.getWidth(), mUiStage.getHeight());
            }

            float a = batch.getColor().a;
            // Binds the fader's background texture to unit 0, which the sampler uniform below
            // points to.
            mFader.flushBackground().bind(0);
            mShader.begin();
            mShader.setUniformi("u_sampler", 0);

            // FADE
            mShader.setUniformf("u_fadeAmount", (1.0f - mFader.fadeAmount()) * brightness / 0.6f);
            mShader.setUniformf("u_alpha", a);
            mShader.setUniformf("u_zoomFactor", zoomFactor * a * 0.75f);

            // Set the projection matrix
            mProjTransMatrix.set(batch.getProjectionMatrix());
            mProjTransMatrix.mul(batch.getTransformMatrix());
            mProjTransMatrix.translate(x + (mCrystalOffsetLeft * mScale),
                    y + (mCrystalOffsetBottom * mScale), 0);
            mShader.setUniformMatrix("u_projTrans", mProjTransMatrix);

            // Clicked highlight
            if (mClickTime != 0) {
                mTranslation = batch.getTransformMatrix().getTranslation(mTranslation);
                mShader.setUniformf("u_highlightCoord",
                        (mTranslation.x + x + mClickX) / mUiStage.getWidth(),
                        (mTranslation.y + y + mClickY) / mUiStage.getHeight());
                // Elapsed 0 gives 2, elapsed 0.25 gives 1 and elapsed 0.5 gives 0, after which the
                // click time is cleared.
                mShader.setUniformf("u_highlightFactor",
                        (1 - (float) (mFader.animationTime() - mClickTime) / HIGHLIGHT_DURATION) * 2);
                if ((float) (mFader.animationTime() - mClickTime) > HIGHLIGHT_DURATION) {
                    mClickTime = 0;
                }
            }
            // Pressed highlight
            else if (mClickListener != null && mClickListener.isVisualPressed()) {
                mTranslation = batch.getTransformMatrix().getTranslation(mTranslation);
                mShader.setUniformf("u_highlightCoord",
                        (mTranslation.x + x + mClickListener.getTouchDownX()) / mUiStage.getWidth(),
                        (mTranslation.y + y + mClickListener.getTouchDownY()) / mUiStage.getHeight());
                mShader.setUniformf("u_highlightFactor", 1.0f);
            }
            // Constant highlight
            else if (continuingHighlightAnimation) {
                mTranslation = batch.getTransformMatrix().getTranslation(mTranslation);
                mShader.setUniformf("u_highlightCoord",
                        (mTranslation.x + x + (float) (Math.sin(mFader.animationTime()) + 1.0) * width
                        - width / 2f) / mUiStage.getWidth(),
                        (mTranslation.y + y + height / 2f) / mUiStage.getHeight());
                mShader.setUniformf("u_highlightFactor",
                        (float) (Math.cos(mFader.animationTime() * 2.0) + 1.0) / 2f * 0.45f);
            }
            else {
                // No highlight
                mShader.setUniformf("u_highlightFactor", 0);
            }

            // Blending is turned on only for translucent draws and afterwards disabled again, with
            // the blend function set to ONE, ONE_MINUS_SRC_ALPHA.
            if (a < 0.99f) {
                Gdx.gl20.glEnable(GL20.GL_BLEND);
                Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }

            mMesh.render(mShader, GL20.GL_TRIANGLES);

            if (a < 0.99f) {
                Gdx.gl20.glDisable(GL20.GL_BLEND);
                Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }

            mShader.end();
        }
        batch.begin();

        // Draw over the crystals with the patch / sprite
        if (mPatch != null) {
            if (mTint != null) {
                // The tint's alpha is replaced with the batch alpha, so the overlay fades together
                // with the crystals.
                mTint.a = batch.getColor().a;
                mPatch.setColor(mTint);
            }
            else {
                mPatch.setColor(batch.getColor());
            }
            mPatch.draw(batch, x, y, width, height);
        }
        if (mSprite != null) {
            // The sprite is stretched over the whole padded-in area, with its origin at the
            // centre.
            mSprite.setOrigin(width / 2f, height / 2f);
            mSprite.setBounds(x, y, width, height);
            if (mTint != null) {
                mTint.a = batch.getColor().a;
                mSprite.setColor(mTint);
            }
            else {
                mSprite.setColor(batch.getColor());
            }
            mSprite.draw(batch);
        }
    }

    /**
     * The listener supplies the pressed state and touch-down position for the pressed highlight,
     * and makes transparent drawables show while pressed.
     */
    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }
}
