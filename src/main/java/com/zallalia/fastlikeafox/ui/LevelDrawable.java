/*
 * Renders a range of the level's parallax groups into whatever rectangle scene2d gives this
 * drawable. draw() ends the sprite batch and builds a transform in which one level unit spans the
 * drawn width and the point (mOffsetX, mOffsetY) lands at the rectangle's top-left. It fills the
 * rendering parameters from the fader, the shimmer flag and the batch alpha. It then renders the
 * groups in a first pass and a transparent pass before restarting the batch. The fader supplies
 * the background textures, the animation time and the reference size.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.rendering.ParallaxGroup;
import com.zallalia.fastlikeafox.rendering.RenderingParameters;
import com.zallalia.fastlikeafox.rendering.RenderingState;

/**
 * Renders a part of the level suitable for scene2d use.
 */
public class LevelDrawable extends BaseDrawable {
    // Level whose parallax groups are rendered.
    private Level mLevel;

    private Fader mFader;

    private Matrix4 mTmpMatrix = new Matrix4();
    private Matrix4 mWorldViewProjMatrix = new Matrix4();

    RenderingParameters mParams = new RenderingParameters();
    RenderingState mRenderingState = new RenderingState();

    // Current portion of the level we're concerned with.
    private float mOffsetX, mOffsetY;

    // Whether to shimmer the crystals.
    public boolean shimmer = false;

    // Fade-amount multiplier.
    // 1.0 = visible; 0.0 means completely faded.
    public float fadeAmount = 1.0f;

    /**
     * draw() reads renderingParallaxGroups from this index up to index + count - 1.
     */
    private int mParallaxGroupIndex;
    private int mParallaxGroupCount;

    public LevelDrawable(
            Fader fader, Level level,
            float offsetX, float offsetY,
            int parallaxGroupIndex, int parallaxGroupCount) {
        mLevel = level;
        mFader = fader;

        mOffsetX = offsetX;
        mOffsetY = offsetY;

        mParallaxGroupIndex = parallaxGroupIndex;
        mParallaxGroupCount = parallaxGroupCount;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // Multiplied back by the fader width this gives just width, so one level unit equals the
        // drawn width; e.g. width 200 with fader width 800 gives 0.25, and the scale is 200.
        final float pixelScaleFactor = width / mFader.getWidth();

        // This represents a window in level parallax coordinates.
        float level_x = x - mOffsetX * mFader.getWidth() * pixelScaleFactor;
        // Adds height because mOffsetY is the window's top edge; with offsets (0.5, 2), x = y = 0,
        // width 200 and height 100, level_x = -100 and level_y = -300, so level point (0.5, 2)
        // maps to (0, 100).
        float level_y = y - mOffsetY * mFader.getWidth() * pixelScaleFactor + height;

        // The batch is ended before the groups issue their own GL draws.
        batch.end();

        mParams.backgroundTextureProvider = mFader;
        // Batch alpha multiplies the fade, so a fading parent also fades the level.
        mParams.invFadeToBlackAmount = fadeAmount * batch.getColor().a;

        // Crystal zoom shrinks as batch alpha drops.
        mParams.crystalZoomFactor = 0.75f * batch.getColor().a;
        mParams.forceBlending = true;

        if (shimmer) {
            mParams.crystalHighlightFactor = 1.5f;
            // The highlight swings up to half the width or height either side of the rectangle's
            // centre over time, then is divided by the fader size.
            mParams.crystalHighlightX = (MathUtils.sin((float) mFader.animationTime() * 3.0f) * width / 2 + (x + width/2))
                    / mFader.getWidth();
            mParams.crystalHighlightY = (MathUtils.cos((float) mFader.animationTime() * 2.0f) * height / 2 + (y + height/2))
                    / mFader.getHeight();
        } else {
            mParams.crystalHighlightFactor = 0.0f;
            // A far-away point with zero factor, so no highlight shows.
            mParams.crystalHighlightX = -1e9f;
            mParams.crystalHighlightY = -1e9f;
        }

        // Set up partial scene rendering.
        mTmpMatrix.set(batch.getTransformMatrix());
        mTmpMatrix.translate(level_x, level_y, 0);
        mTmpMatrix.scale(
                mFader.getWidth() * pixelScaleFactor,
                mFader.getWidth() * pixelScaleFactor, 1.0f);

        // Projection times (batch transform, translate, scale) maps level units straight to clip
        // space.
        mWorldViewProjMatrix.set(batch.getProjectionMatrix()).mul(mTmpMatrix);

        // Blending is enabled only when the drawable is partly transparent, and the same test
        // below disables it again.
        if (batch.getColor().a < 0.99f || fadeAmount < 0.99f) {
            Gdx.gl20.glEnable(GL20.GL_BLEND);
        }

        // The first loop renders with whatever pass reset() leaves; the second sets TRANSPARENT
        // explicitly.
        mRenderingState.reset();

        // Opaque pass, then transparent pass.
        for (int i = mParallaxGroupIndex; i < mParallaxGroupIndex + mParallaxGroupCount; i++) {
            // prepareToRender runs only in this loop, so the transparent pass reuses what was
            // prepared here.
            ParallaxGroup group = mLevel.renderingParallaxGroups[i];
            // x, y, width and height in level units; mOffsetY is the window's top edge.
            group.prepareToRender(mOffsetX, mOffsetY - height / (mFader.getWidth() * pixelScaleFactor),
                    width / (mFader.getWidth() * pixelScaleFactor),
                    height / (mFader.getWidth() * pixelScaleFactor));
            group.render(mRenderingState, mParams, mWorldViewProjMatrix);
        }

        mRenderingState.pass = RenderingState.Pass.TRANSPARENT;
        // Second pass over the same group range.
        for (int j = mParallaxGroupIndex; j < mParallaxGroupIndex + mParallaxGroupCount; j++) {
            mLevel.renderingParallaxGroups[j].render(mRenderingState, mParams, mWorldViewProjMatrix);
        }

        if (batch.getColor().a < 0.99f || fadeAmount < 0.99f) {
            Gdx.gl20.glDisable(GL20.GL_BLEND);
        }

        // Restarts the batch so the following scene2d actors keep drawing.
        batch.begin();
    }
}
