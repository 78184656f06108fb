/*
 * Scene2d actor that fills its bounds with a vertical gradient. The bottom edge uses the actor's
 * color times parent alpha and the top edge uses mTopColor. It pauses the caller's Batch and draws
 * with its own ShapeRenderer, which it frees when removed from a stage and recreates when added to
 * one again.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;

public class GradientActor extends Actor {
    ShapeRenderer mShapeRenderer;
    Color mBottomColor;
    Color mTopColor;

    public GradientActor() {
        super();
        mShapeRenderer = new ShapeRenderer();
        mBottomColor = new Color(0, 0, 0, 0);
        mTopColor = new Color(0, 0, 0, 0);
        setTouchable(Touchable.disabled);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // A null stage means removal, so the renderer is disposed and nulled; the else branch
        // rebuilds it when the actor joins a stage again.
        if (stage == null) {
            if (mShapeRenderer != null) {
                mShapeRenderer.dispose();
                mShapeRenderer = null;
            }
        } else if (mShapeRenderer == null) {
            mShapeRenderer = new ShapeRenderer();
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Ending the Batch flushes its queued sprites so they land beneath the gradient, and
        // batch.begin() at the end hands the batch back to the caller still drawing.
        batch.end();
        mBottomColor.set(getColor());
        mBottomColor.a *= parentAlpha;
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        mShapeRenderer.setTransformMatrix(batch.getTransformMatrix());
        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        // Corner colors run bottom-left, bottom-right, top-right, top-left, so both bottom corners
        // get mBottomColor and both top corners get mTopColor.
        mShapeRenderer.rect(getX(), getY(), getWidth(), getHeight(),
                mBottomColor, mBottomColor, mTopColor, mTopColor);
        mShapeRenderer.end();
        Gdx.gl20.glDisable(GL20.GL_BLEND);
        batch.begin();
    }
}
