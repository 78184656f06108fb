/*
 * Draws a sprite stretched into the given box, inset by a fixed padding on every side; its min
 * size is the scaled sprite size plus twice the padding.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;

public class PaddedDrawable extends SpriteDrawable
{
    private final float padding;

    public PaddedDrawable(Sprite sprite, float padding, float scale)
    {
        super(sprite);
        this.padding = padding;
        setMinHeight(getMinHeight() * scale + padding * 2f);
        setMinWidth(getMinWidth() * scale + padding * 2f);
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height)
    {
        float w = width - padding * 2f;
        float h = height - padding * 2f;
        // Origin is the inset centre, with unit scale and no rotation. For example, 100×60 with
        // padding 8 draws 84×44 at (x+8, y+8).
        this.draw(batch, x + padding, y + padding, w / 2f, h / 2f, w, h, 1, 1, 0);
    }
}
