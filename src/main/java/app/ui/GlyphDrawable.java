/*
 * Draws a slice of the level's effect layers into the rectangle given to a scene2d Drawable, sized
 * relative to an OffscreenActor. draw works out a uniform scale from the target's width, builds
 * one combined matrix and then draws the layers from startIndex onward twice, first with a freshly
 * reset RenderState and then with its transparency set to TRANSPARENT. The public shadow and alpha
 * fields are read on each draw and change the EmitterSettings passed to every layer. The GL_BLEND
 * call pair is made only when the batch colour or alpha is below 0.99.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import app.graphics.shader.EffectInstance;
import app.graphics.shader.EmitterSettings;
import app.graphics.shader.RenderState;
import game.LevelData;

public class GlyphDrawable extends BaseDrawable {

    private OffscreenActor target;

    /**
     * Horizontal offset in units of the drawn width, since draw multiplies it by target width
     * times scale, which equals width.
     */
    private float offsetX;

    private float offsetY;

    private Matrix4 transform = new Matrix4();

    private Matrix4 combined = new Matrix4();

    private LevelData level;

    EmitterSettings renderParams = new EmitterSettings();

    RenderState renderState = new RenderState();

    public boolean shadow = false;

    public float alpha = 1;

    /**
     * First index into level.layers; the range startIndex to startIndex + glyphCount - 1 must lie
     * inside the array.
     */
    private int startIndex;

    private int glyphCount;


    public GlyphDrawable(OffscreenActor target, LevelData level, float x, float y, int startIndex, int glyphCount) {
        this.level = level;
        this.target = target;
        offsetX = x;
        offsetY = y;
        this.startIndex = startIndex;
        this.glyphCount = glyphCount;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // With width 200 and target width 100, scale is 2; offsetX 0.1 then moves drawX 20 to the
        // left of x.
        float scale = width / target.getWidth();
        float drawX = x - offsetX * target.getWidth() * scale;
        // Adding height moves the origin to the top of the rectangle.
        float drawY = y - offsetY * target.getWidth() * scale + height;
        batch.c();
        renderParams.style = target;
        renderParams.minWidth = alpha * batch.getColor().a;
        renderParams.maxWidth = batch.getColor().a * 0.75f;
        renderParams.fade = true;
        if (shadow) {
            renderParams.minAlpha = 1.5f;
            // The horizontal centre of the rectangle plus k0.h_2.q(time * 3) half-widths, divided
            // by the target width.
            renderParams.maxAlpha = (x + width / 2 + k0.h_2.q((float) target.getTime() * 3) * width / 2) / target.getWidth();
            renderParams.spread = (y + height / 2 + k0.h_2.e((float) target.getTime() * 2) * height / 2) / target.getHeight();
        } else {
            renderParams.minAlpha = 0;
            // With no shadow, the positions are replaced by -1e9 values.
            renderParams.maxAlpha = -1e9f;
            renderParams.spread = -1e9f;
        }
        transform.k(batch.s());
        transform.u(drawX, drawY, 0);
        // target.getWidth() * scale equals width, so the same width-based factor is passed for
        // both axes.
        transform.i(target.getWidth() * scale, target.getWidth() * scale, 1);
        combined.k(batch.h()).f(transform);
        // 3042 = GL_BLEND
        if (batch.getColor().a < 0.99f || alpha < 0.99f)
            N.i_2.h.f(3042);
        // Must run before the first pass, because the second pass leaves transparency set to
        // TRANSPARENT.
        renderState.reset();
        for (int i = startIndex; i < startIndex + glyphCount; i++) {
            EffectInstance layer = level.layers[i];
            // Viewport sizes are in width units; width 200 and height 100 give a height of 0.5 and
            // a y of offsetY - 0.5.
            layer.setViewport(offsetX, offsetY - height / (target.getWidth() * scale),
                    width / (target.getWidth() * scale), height / (target.getWidth() * scale));
            layer.draw(renderState, renderParams, combined);
        }
        renderState.transparency = RenderState.Transparency.TRANSPARENT;
        // The second pass uses the same layers and matrix again and keeps the viewport set by the
        // first loop.
        for (int i = startIndex; i < startIndex + glyphCount; i++) {
            EffectInstance layer = level.layers[i];
            layer.draw(renderState, renderParams, combined);
        }
        if (batch.getColor().a < 0.99f || alpha < 0.99f)
            N.i_2.h.i0(3042);
        batch.B();
    }
}
