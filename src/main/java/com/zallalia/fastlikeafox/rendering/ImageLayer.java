/*
 * Actor that draws one level image layer as a set of atlas regions, each scaled from image pixel
 * units to the layer's own size. The constructor turns each block's pixel rectangle into an offset
 * and size once; draw only tints and blits them relative to the actor's position.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zallalia.fastlikeafox.Level;

public class ImageLayer extends Actor {
    TextureRegion[] mRegions;
    Vector2[] mOffsets;
    Vector2[] mSizes;
    int mRegionCount = 0;

    public ImageLayer(TextureAtlas atlas, Level.ImageLayer layer) {
        mRegions = new TextureRegion[layer.blocks.size()];
        mOffsets = new Vector2[layer.blocks.size()];
        mSizes = new Vector2[layer.blocks.size()];

        for (Level.LayerBlock block: layer.blocks) {
            mRegions[mRegionCount] = atlas.findRegion(block.name);
            // A missing region is logged and skipped without advancing mRegionCount, so the next
            // block reuses that slot and draw reads only the first mRegionCount entries.
            if (mRegions[mRegionCount] == null) {
                Gdx.app.error("Game", "Unable to find layer block: " + block.name);
                continue;
            }

            float imageWidth = layer.imageWidth;
            float imageHeight = layer.imageHeight;
            // Pixels scale by layer size over image size: with layer.width 200 and imageWidth 100,
            // a block 30 pixels wide becomes 60 units wide.
            mSizes[mRegionCount] = new Vector2(
                layer.width * block.width / imageWidth,
                layer.height * block.height / imageHeight);
            // block.y counts down from the top, so the offset is negated and the block's height
            // subtracted to reach its bottom edge.
            mOffsets[mRegionCount] = new Vector2(
                layer.width * block.x / imageWidth,
                -layer.height * block.y / imageHeight - mSizes[mRegionCount].y);
            mRegionCount++;
        }

        setPosition(layer.x, -layer.y);
        setSize(layer.width, layer.height);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        for (int i = 0; i < mRegionCount; ++i) {
            batch.draw(mRegions[i],
                getX() + mOffsets[i].x, getY() + mOffsets[i].y,
                mSizes[i].x, mSizes[i].y);
        }
    }
}
