/*
 * Draws a filled rectangle over the actor's bounds by pausing the scene's sprite batch and drawing
 * with a separate shape renderer that shares the batch's projection and transform. The renderer's
 * lifetime follows stage membership: setStage disposes it on removal and builds a new one on
 * re-entry, so draw relies on the actor being on a stage.
 */
package app.graphics.shader;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import app.Gdx;
import app.graphics.ShapeRenderer;

/**
 * Filled rectangle drawn with its own shape renderer, released when the box leaves the stage; it
 * never receives touch input.
 */
public class FilledBox extends Actor {
  ShapeRenderer shapeRenderer;
  /**
   * Scratch copy of the actor colour, refilled each frame so draw allocates nothing; only this
   * copy's alpha is scaled by the parent alpha.
   */
  Color tint;
  Color gradientColor;

  public FilledBox() {
    this.shapeRenderer = new ShapeRenderer();
    this.tint = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    this.gradientColor = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    setTouchable(Touchable.disabled);
  }

  /**
   * Calls super first so the stage is recorded before the renderer is released or rebuilt; a null
   * stage means the actor was removed.
   */
  @Override
  protected void setStage(Stage stage) {
    super.setStage(stage);
    if (stage == null) {
      if (this.shapeRenderer != null) {
        this.shapeRenderer.dispose();
        this.shapeRenderer = null;
      }
    } else if (this.shapeRenderer == null) {
      this.shapeRenderer = new ShapeRenderer();
    }
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    // The batch is ended before the shape renderer begins and restarted afterwards, since the two
    // cannot draw at once and the caller expects the batch to be open again.
    batch.end();
    this.tint.set(getColor());
    Color c = this.tint;
    c.a *= parentAlpha;
    Gdx.gl.glEnable(3042);
    this.shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
    this.shapeRenderer.setTransformMatrix(batch.getTransformMatrix());
    this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
    // The first two corner colours come from the tint and the last two from gradientColor, which
    // starts fully transparent.
    this.shapeRenderer.rect(getX(), getY(), getWidth(), getHeight(), this.tint, this.tint, this.gradientColor, this.gradientColor);
    this.shapeRenderer.end();
    Gdx.gl.glDisable(3042);
    batch.begin();
  }
}
