/*
 * Mutable emitter parameters handed through to rendering; only softness, falloff, threshold and
 * the opaque white tint start non-zero.
 */
package app.graphics.shader;

import com.badlogic.gdx.graphics.Color;

public class EmitterSettings {
    public float spread;
    public float minWidth;
    public float maxWidth;
    public float minAlpha;
    public float maxAlpha;
    public float softness = 0.5f;
    public float falloff = 4.f;
    public float threshold = 0.5f;
    public boolean fade;
    public Color tint = new Color(1f, 1f, 1f, 1f);
    public TileSource style;
}
