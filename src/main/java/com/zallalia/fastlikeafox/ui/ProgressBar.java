/*
 * Draws a horizontal progress bar, 350 by 4 density-scaled units, as filled rectangles with a
 * ShapeRenderer, pausing the stage's sprite batch while it does so. The background and the
 * foreground are each split into a base colour over the lower three quarters and a highlight over
 * the top quarter. The foreground's width is the bar width times the fraction set by setProgress.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class ProgressBar extends Actor {

  float mProgress;
  ShapeRenderer mShapeRenderer = new ShapeRenderer();
  Color mBgColor = new Color(0.13f, 0.16f, 0.29f, 1);
  Color mBgHighlight = new Color(0.2f, 0.25f, 0.46f, 1);
  Color mFgColor = new Color(0.75f, 0.37f, 0.04f, 1);
  Color mFgHighlight = new Color(0.85f, 0.62f, 0.2f, 1);
  float mDisplayDensity;

  public ProgressBar() {
    mDisplayDensity = Gdx.graphics.getDensity();
    setWidth(350 * mDisplayDensity);
    setHeight(4 * mDisplayDensity);
  }

  @Override
  protected void setStage(Stage stage) {
    super.setStage(stage);
    // The renderer is disposed when the bar leaves a stage, and draw recreates it lazily if the
    // bar is added again.
    if (stage == null && mShapeRenderer != null) {
      mShapeRenderer.dispose();
      mShapeRenderer = null;
    }
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    final float alpha = getColor().a * parentAlpha;
    if (alpha < .01f) {
      return;
    }

    // The batch must be ended before the shape renderer begins, and it is restarted afterwards for
    // the actors drawn next.
    batch.end();

    Gdx.gl.glEnable(GL20.GL_BLEND);
    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    if (mShapeRenderer == null) mShapeRenderer = new ShapeRenderer();
    mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
    mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

    mBgColor.a = alpha;
    mBgHighlight.a = alpha;
    mFgColor.a = alpha;
    mFgHighlight.a = alpha;

    // With density 2 the bar is 8 high, so the base band is 6 and the highlight band takes the
    // remaining 2.
    final float bgHeight = 3 * getHeight() / 4;
    final float fgHeight = 3 * getHeight() / 4;
    mShapeRenderer.setColor(mBgColor);
    mShapeRenderer.rect(getX(), getY(), getWidth(), bgHeight);
    mShapeRenderer.setColor(mBgHighlight);
    mShapeRenderer.rect(getX(), getY() + bgHeight, getWidth(), getHeight() - bgHeight);
    mShapeRenderer.setColor(mFgColor);
    // At progress 0.5 and width 700 the foreground covers 350; the progress value is used as
    // given, without clamping.
    mShapeRenderer.rect(getX(), getY(), getWidth() * mProgress, fgHeight);
    mShapeRenderer.setColor(mFgHighlight);
    mShapeRenderer.rect(getX(), getY() + bgHeight, getWidth() * mProgress, getHeight() - bgHeight);

    mShapeRenderer.end();
    batch.begin();
  }

  public void setProgress(float progress) {
    mProgress = progress;
  }

}
