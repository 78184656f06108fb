package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;

/**
 * A Drawable that draws a {@link Sprite} with a given padding, while still making
 * {@link #getMinWidth()} and {@link #getMinHeight()} return the padded width and height.
 */
public class PaddedSpriteDrawable extends SpriteDrawable {

  private final float padding;

  public PaddedSpriteDrawable(Sprite sprite, float padding, float debugScaleUp) {
    super(sprite);
    this.padding = padding;
    // debugScaleUp scales only the sprite, and padding is added afterwards. A 20 px sprite at
    // scale 2 with padding 4 gets a minimum width of 48.
    setMinWidth(debugScaleUp * getMinWidth() + 2 * padding);
    setMinHeight(debugScaleUp * getMinHeight() + 2 * padding);
  }

  @Override
  public void draw(Batch batch, float x, float y, float width, float height) {
    // The sprite is inset by the padding on every side.
    final float paddedWidth = width - 2 * padding;
    final float paddedHeight = height - 2 * padding;
    draw(batch,
         x + padding /*x*/,
         y + padding /*y*/,
         paddedWidth * 0.5f /*originX*/,
         paddedHeight * 0.5f /*originY*/,
         paddedWidth /*width*/,
         paddedHeight /*height*/,
         1 /*scaleX*/,
         1 /*scaleY*/,
         0 /*rotation*/);
  }
}
