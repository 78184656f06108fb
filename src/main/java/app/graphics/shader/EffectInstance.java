/*
 * Wraps one loaded effect: each frame of the item group becomes a ParticleBatch, and all of them
 * go to a ModelIndex that tests visibility and renders. The expected order is construction, one
 * update to prepare textures and meshes, then setViewport before draw or isInView. beginPass and
 * endPass bracket a pass on a TileSource, but only act when some batch uses a crystal tint shader.
 */
package app.graphics.shader;

import com.badlogic.gdx.math.Matrix4;
import game.LevelData;

public class EffectInstance {
    public ModelIndex renderer;
    public float scale;
    public boolean visible = true;

    public ParticleBatch[] batches;
    private boolean active = false;
    private boolean dirty = false;

    public EffectInstance(ShaderLibrary shaders, LevelData.ItemGroup effect, boolean useMask) {

        scale = effect.duration;
        batches = new ParticleBatch[effect.frames.size()];
        for (int i = 0; i < effect.frames.size(); i++)
            batches[i] = new ParticleBatch(effect.frames.get(i), effect.duration, useMask);
        // Both size arguments come from the duration: 8 gives ((8-16)/-16)*6 = 3, 0 gives 6, 16
        // gives 0, and durations above 16 give negative values.
        renderer = new ModelIndex(shaders, batches, (int)(((scale + -16.f)/-16.f) * 6), (int)(((scale + -16.f)/-16.f) * 6));
    }

    public void disposeBatches() {
        for (ParticleBatch b : batches)
            b.dispose();
    }

    /**
     * Run once only, because each batch drops its source data after building its meshes; dirty
     * ends true if any batch has a crystal tint emitter.
     */
    public void update() {
        dirty = false;
        for (ParticleBatch b : batches) {
            b.prepareTextures();
            if (b.hasCrystalTint())
                dirty = true;
        }
    }

    private boolean hasCrystalTint() {
        for (ParticleBatch b : batches) {
            for(int i = 0; i < b.getCount(); i++) {
                if (b.getShader(i) == ShaderLibrary.ShaderType.CRYSTAL_TINT
                    || b.getShader(i) == ShaderLibrary.ShaderType.CRYSTAL_TINT_MASK)
                    return true;
            }
        }
        return false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void beginPass(TileSource t) {
        if (hasCrystalTint())
            t.reset();
    }

    public void endPass(TileSource t) {
        if (hasCrystalTint())
            t.release();
    }

    public void setViewport(float x, float y, float w, float h) {
        // Only this sets active, which starts false, so draw and isInView do nothing until a query
        // succeeds.
        this.active = this.renderer.query(x,y,w,h);
    }

    public void draw(RenderState state, EmitterSettings emitter, Matrix4 transformMatrix) {
        if (this.active && this.visible)
            this.renderer.render(state, emitter, transformMatrix);
    }

    public boolean isInView(RenderState state) {
        if (!this.active)
            return false;
        return this.renderer.hasMatchingPass(state);
    }
}
