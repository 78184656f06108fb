/*
 * Builds a static picture from atlas regions named by the vertices of a level path. The
 * constructor turns each vertex's grid rectangle into world offsets and sizes once, and draw
 * places every found region relative to the actor position, tinted by its colour and the parent
 * alpha.
 */
package app.graphics.shader;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

import app.Gdx;
import game.LevelData;
import math.FloatPoint;

public class LayeredImage extends Actor {
  int count;
  TextureRegion[] regions;
  FloatPoint[] offsets;
  FloatPoint[] sizes;

  public LayeredImage(TextureAtlas textureAtlas, LevelData.Path pathData) {
    this.count = 0;
    this.regions = new TextureRegion[pathData.points.size()];
    this.offsets = new FloatPoint[pathData.points.size()];
    this.sizes = new FloatPoint[pathData.points.size()];
    for (LevelData.Vertex vertex : pathData.points) {
      this.regions[this.count] = textureAtlas.findRegion(vertex.label);
      // Missing regions are logged and skipped; count advances only on success, so the arrays stay
      // packed and their tails stay null.
      if (this.regions[this.count] == null) {
        Gdx.logger.log("Game", "Unable to find layer block: " + vertex.label);
      } else {
        // Grid units scale by endX/cols and endY/rows; e.g. endX 200 with 10 cols turns vertex
        // width 2 into 40.
        this.sizes[this.count] = new FloatPoint((pathData.endX * vertex.width) / pathData.cols, (pathData.endY * vertex.height) / pathData.rows);
        // Y is negated so grid rows grow downward, and the size is subtracted; e.g. endY 100, rows
        // 10, y 3, height 2 give size 20 and offset -30-20 = -50.
        this.offsets[this.count] = new FloatPoint((pathData.endX * vertex.x) / pathData.cols, ((-pathData.endY) * vertex.y) / pathData.rows - this.sizes[this.count].y);
        this.count++;
      }
    }
    // startY is negated to match the downward grid convention the offsets use.
    setPosition(pathData.startX, -pathData.startY);
    setSize(pathData.endX, pathData.endY);
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    Color color = getColor();
    batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
    for (int i = 0; i < this.count; i++) {
      batch.draw(this.regions[i], getX() + this.offsets[i].x, getY() + this.offsets[i].y, this.sizes[i].x, this.sizes[i].y);
    }
  }
}
