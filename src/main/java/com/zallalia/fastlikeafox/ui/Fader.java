/*
 * Captures the scene in an offscreen framebuffer and draws it back to the screen darkened by the
 * actor's color alpha. It also hands the captured image to subscribers as a background texture.
 * beginBackground redirects rendering into a framebuffer sized to the actor, which act stretches
 * to the UI stage. endBackground restores the screen and clears its depth. The first draw
 * afterwards blits the captured image, and later draws overlay a black rectangle. The flags
 * mRenderingToBackground and mBackgroundFlushed sequence these calls, and all of this is skipped
 * unless alpha exceeds 0.01 or a subscriber is registered.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.rendering.BackgroundTextureProvider;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.rendering.Utils;

public class Fader extends Actor implements BackgroundTextureProvider {

    /**
     * True only between a successful beginBackground and endBackground; endBackground does nothing
     * unless it is set.
     */
    boolean mRenderingToBackground;
    /**
     * Set once the captured image has been drawn, so later draw calls add the fade rectangle
     * instead; beginBackground clears it.
     */
    boolean mBackgroundFlushed;
    private final boolean mPreserveBackgroundDepthInformation;
    private ShaderManager mShaderManager;
    /**
     * Copy of the color alpha taken in act, so a setColor change shows only after the next act.
     */
    private float mFadeAmount;
    /**
     * A positive count keeps the fader active even when alpha is near zero.
     */
    int mBackgroundTextureSubscriberCount;
    private FrameBuffer mFramebuffer;
    private Texture mBackgroundTexture;
    private Stage mUiStage;
    /**
     * Sum of all act deltas, in the same units as delta.
     */
    double mAnimationTime;
    ShapeRenderer mShapeRenderer;
    private Matrix4 mTransMatrix;
    Batch mBatch;

    public Fader(Stage uiStage, ShaderManager shaderManager, float alpha) {
        mTransMatrix = new Matrix4();
        mShapeRenderer = new ShapeRenderer();
        mPreserveBackgroundDepthInformation = false;
        mBatch = new SpriteBatch();
        mShaderManager = shaderManager;
        mUiStage = uiStage;
        // Black color whose alpha is the fade; mFadeAmount stays 0 until the first act copies it.
        setColor(0.0f, 0.0f, 0.0f, alpha);
    }

    public void beginBackground() {
        if (isActive()) {
            mRenderingToBackground = true;
            mBackgroundFlushed = false;
            // Resizing before begin makes the capture match the current actor size.
            this.updateFramebuffer();

            if (mFramebuffer != null) {
                if (DebugInfo.renderingStats != null) {
                    DebugInfo.renderingStats.totalFramebufferSwitches++;
                }
                mFramebuffer.begin();
            }


        }
    }

    public boolean renderingToBackground() {
        return mRenderingToBackground;
    }

    public void endBackground() {
        if (mRenderingToBackground) {
            if (mFramebuffer != null) {
                if (DebugInfo.renderingStats != null) {
                    DebugInfo.renderingStats.totalFramebufferSwitches++;
                }
                mFramebuffer.end();

                // Enable depth writes only for the clear, then disable them again.

                Gdx.gl20.glDepthMask(true);
                if (Utils.shouldClearFramebuffer()) {
                    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
                } else {
                    Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
                }


                Gdx.gl20.glDepthMask(false);
            } else if (mBackgroundTexture != null) {
                // Without a framebuffer, the current read buffer is copied into the texture from
                // the origin, at the texture's size.
                mBackgroundTexture.bind(0);
                Gdx.gl20.glCopyTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, mBackgroundTexture.getWidth(), mBackgroundTexture.getHeight());
            }
            mRenderingToBackground = false;
        }
    }

    private void updateFramebuffer() {
        if (mFramebuffer != null && getWidth() == mFramebuffer.getWidth() && getHeight() == mFramebuffer.getHeight()) {
            // If the framebuffer size hasn't changed, abort.
            return;
        }


        if (mFramebuffer != null) {
            mFramebuffer.dispose();
        }
        // The last argument requests a depth attachment, and the float size is truncated to int.
        mFramebuffer = new FrameBuffer(App.framebufferFormat(), (int)getWidth(), (int)getHeight(), true);

        Texture tex = mFramebuffer.getColorBufferTexture();
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    private boolean isActive() {
        // For example, alpha 0.005 with no subscribers makes this false, so nothing is redirected
        // or blitted.
        return getColor().a > 0.01f || mBackgroundTextureSubscriberCount > 0;
    }

    public void dispose() {
        if (mBackgroundTexture != null) {
            mBackgroundTexture.dispose();
            mBackgroundTexture = null;
        }
        if (mFramebuffer != null) {
            mFramebuffer.dispose();
            mFramebuffer = null;
        }
        if (mShapeRenderer != null) {
            mShapeRenderer.dispose();
            mShapeRenderer = null;
        }
        if (mBatch != null) {
            mBatch.dispose();
            mBatch = null;
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (mBackgroundFlushed) {
            drawFadeRectangle(batch);
        } else {
            if (isActive()) {
                mBackgroundFlushed = true;
                // The flag is set before this check, so a missing framebuffer is not retried until
                // the next beginBackground.
                if (mFramebuffer == null) {
                    return;
                }
                Texture texture = mFramebuffer.getColorBufferTexture();
                // The image is tinted by 1 minus the fade, so fade 0.4 gives 0.6 per channel; with
                // blending off it replaces the pixels.
                batch.setColor(1.0f - mFadeAmount, 1.0f - mFadeAmount, 1.0f - mFadeAmount, 1.0f);
                batch.disableBlending();
                // A y of the full height and a negative height flip the image vertically to undo
                // the framebuffer texture's bottom-up rows.
                batch.draw(texture, 0, getHeight(), getWidth(), -getHeight());
                batch.enableBlending();
            }
        }
    }

    private void drawFadeRectangle(Batch batch) {
        // Fades below 0.1 draw no rectangle.
        if (mFadeAmount < 0.1f) {
            return;
        }
        // The batch is paused so ShapeRenderer can draw, then it is resumed for the caller.
        batch.end();
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        mShapeRenderer.setColor(0.0f, 0.0f, 0.0f, mFadeAmount);
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.rect(0, 0, getWidth(), getHeight());
        mShapeRenderer.end();
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        batch.begin();
    }

    public double animationTime() {
        return mAnimationTime;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        mAnimationTime += delta;
        mFadeAmount = getColor().a;
        // The actor is reset every frame to cover the whole UI stage, which also drives the
        // framebuffer size.
        setX(0.0f);
        setY(0.0f);
        setWidth(mUiStage.getWidth());
        setHeight(mUiStage.getHeight());
    }

    public ShaderManager shaderManager() {
        return mShaderManager;
    }

    @Override
    public Texture flushBackground() {
        if (mRenderingToBackground) {
            // Finish the background pass and draw its result to the screen without depth testing.

            endBackground();
            if (mFramebuffer != null) {
                mBatch.begin();
                Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);

                // Here mBackgroundFlushed is still false, so draw takes the blit branch and marks
                // the background as flushed.
                draw(mBatch, 1);
                mBatch.end();
                Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
            }
        }

        // The stored background texture is returned if one exists, otherwise the framebuffer's
        // color texture.
        return mBackgroundTexture == null ? mFramebuffer.getColorBufferTexture() : mBackgroundTexture;
    }

    @Override
    public void addBackgroundTextureSubscriber() {
        mBackgroundTextureSubscriberCount++;
    }

    @Override
    public void removeBackgroundTextureSubscriber() {
        // Each call is meant to pair with an earlier add, because the count feeds isActive.
        mBackgroundTextureSubscriberCount--;
    }

    public float fadeAmount() {
        return mFadeAmount;
    }
}
