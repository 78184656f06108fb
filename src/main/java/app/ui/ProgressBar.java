/*
 * Draws a horizontal two-tone progress bar with a ShapeRenderer instead of the scene2d batch. draw
 * ends the batch, fills four rectangles scaled by the combined alpha and by fraction, then
 * restarts the batch for the actors that follow. The renderer is disposed when the actor leaves
 * its stage and recreated lazily on the next draw, and fraction is read directly by draw with no
 * setter.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class ProgressBar extends Actor {

  ShapeRenderer renderer;
  Color backColor, midColor, fillColor, highlightColor;
  float fraction;
  float scale;

  public ProgressBar() {
    this.renderer = new ShapeRenderer();
    this.backColor = new Color(.13f, .16f, .29f, 1);
    this.midColor = new Color(.2f, .25f, .46f, 1);
    this.fillColor = new Color(.75f, .37f, .04f, 1);
    this.highlightColor = new Color(.85f, .62f, .2f, 1);
    this.scale = Gdx.graphics.getDensity();
    // Size is 350 by 4 density-independent units, e.g. 700 by 8 pixels at density 2.
    this.setWidth(scale * 350);
    this.setHeight(scale * 4);
  }

  @Override
  protected void setStage(Stage stage) {
    super.setStage(stage);
    // setStage(null) means the bar was removed, so its GL resources are freed here.
    if (stage == null && this.renderer != null) {
      this.renderer.dispose();
      this.renderer = null;
    }
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    float combinedAlpha = this.getColor().a * parentAlpha;
    // Skipping near-invisible frames avoids the batch end and begin flush.
    if (combinedAlpha < 0.01f) return;

    // The batch must be ended before the shape renderer begins, since both issue their own draw
    // calls.
    batch.end();
    if (this.renderer == null) this.renderer = new ShapeRenderer();
    Gdx.gl.glEnable(GL20.GL_BLEND);
    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    this.renderer.setProjectionMatrix(batch.getProjectionMatrix());
    this.renderer.begin(ShapeRenderer.ShapeType.Filled);
    // Alpha is overwritten every frame so actor and parent fades apply to all four colors.
    this.backColor.a = combinedAlpha;
    this.midColor.a = combinedAlpha;
    this.fillColor.a = combinedAlpha;
    this.highlightColor.a = combinedAlpha;

    // The lower three quarters hold the track and fill, the upper quarter a lighter strip; at
    // height 8 the border is 6 and the strip 2.
    float border = getHeight() * 3.0f / 4;
    renderer.setColor(backColor);
    renderer.rect(getX(), getY(), getWidth(), border);
    renderer.setColor(midColor);
    renderer.rect(getX(), getY() + border, getWidth(), getHeight() - border);
    renderer.setColor(fillColor);
    // fraction is not clamped, so 0.5 fills half the width and values outside 0 to 1 draw past the
    // track or with negative width.
    renderer.rect(getX(), getY(), getWidth() * this.fraction, border);
    renderer.setColor(highlightColor);
    renderer.rect(getX(), getY() + border, getWidth() * this.fraction, getHeight() - border);
    this.renderer.end();
    batch.begin();
  }
}
