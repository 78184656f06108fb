/*
 * Draws two black bars that grow in from the top and bottom stage edges to a density-scaled target
 * height and shrink back. enable() and disable() only set a flag; act() moves a 0 to 1 progress
 * value toward that flag at 3 units per second and eases it quadratically into the bar height. A
 * full transition therefore takes about a third of a second. The bars are separate actors on the
 * stage and change only when this actor's act() runs; close() removes them and frees their
 * renderers.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Animated black bars at the top and bottom of the UI stage.
 */
public class Letterboxer extends Actor {
    private Stage mUiStage;
    private float mDisplayDensity;
    /**
     * Bar height in pixels at full visibility: 55 by default, times the display density.
     */
    private float mTargetSize;
    private RectangleShape mTopBar;
    private RectangleShape mBottomBar;
    private float mEdgeBarTime;
    private boolean mEdgeBarsVisible;

    public Letterboxer(Stage uiStage, float targetSize) {
        mUiStage = uiStage;
        mDisplayDensity = Gdx.graphics.getDensity();
        mTargetSize = targetSize * mDisplayDensity;

        // Eased displacement for the black bars
        mTopBar = new RectangleShape();
        mUiStage.addActor(mTopBar);

        mBottomBar = new RectangleShape();
        mUiStage.addActor(mBottomBar);
    }

    public Letterboxer(Stage uiStage) {
        this(uiStage, 55);
    }

    /** AboutMenu can close twice (back key and back button); only the first call disposes. */
    public void close() {
        // remove() returns false once the bar is off the stage, so a later call returns before
        // disposing the renderers again.
        if (!mTopBar.remove()) return;
        mBottomBar.remove();
        mTopBar.mShapeRenderer.dispose();
        mBottomBar.mShapeRenderer.dispose();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Ease in and out of the edge bar visibility state.
        if (!mEdgeBarsVisible && mEdgeBarTime > 0.0f) {
            // At 3.0 per second, the bars go from fully shown to hidden in 1/3 s.
            mEdgeBarTime = Math.max(0.0f, mEdgeBarTime - delta * 3.0f);
        } else if (mEdgeBarsVisible && mEdgeBarTime < 1.0f) {
            mEdgeBarTime = Math.min(1.0f, mEdgeBarTime + delta * 3.0f);
        }

        // Ease-out curve: at t = 0.5, eased = 1 - 0.25 = 0.75, so with a target of 55 and density
        // 1 each bar is 41.25 tall.
        float eased = 1 - (1 - mEdgeBarTime) * (1 - mEdgeBarTime);
        float taa = (eased) * mTargetSize;
        if (taa > 0.0f) {
            mTopBar.setX(0);
            mTopBar.setY(mUiStage.getHeight() - taa);
            mTopBar.setWidth(mUiStage.getWidth());
            mTopBar.setHeight(taa);

            mBottomBar.setX(0);
            mBottomBar.setY(0);
            mBottomBar.setWidth(mUiStage.getWidth());
            mBottomBar.setHeight(taa);
        } else {
            // Zero width makes RectangleShape.draw return early, so hidden bars cost no batch
            // interruption.
            mTopBar.setWidth(0);
            mTopBar.setHeight(0);

            mBottomBar.setWidth(0);
            mBottomBar.setHeight(0);
        }
    }

    /**
     * Returns the linear progress value, not the eased one used for the bar height.
     */
    public float cropAmount() {
        return mEdgeBarTime;
    }

    public void enable() {
        mEdgeBarsVisible = true;
    }

    public void disable() {
        mEdgeBarsVisible = false;
    }

    public static class RectangleShape extends Actor {
        /**
         * Each bar owns its renderer; Letterboxer.close() disposes it.
         */
        private ShapeRenderer mShapeRenderer = new ShapeRenderer();

        public RectangleShape() {
            setWidth(0);
            setColor(Color.BLACK);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (getWidth() == 0) return;

            // The batch must end before the ShapeRenderer begins and restart afterwards, since
            // both cannot draw at once; reusing the batch projection keeps the rectangle in stage
            // coordinates.
            batch.end();
            mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
            mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            mShapeRenderer.setColor(getColor());
            mShapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
            mShapeRenderer.end();
            batch.begin();
        }
    }
}
