package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.graphics.Color;

/** Parameters passed to the renderer. */
public class RenderingParameters {
	public boolean forceBlending;
	public float crystalHighlightFactor;
	public float crystalZoomFactor;
	public float crystalHighlightX;
	public float crystalHighlightY;
	/** Strength of the glitter effect. */
	public float glitterStrength = 0.5f;
	/** Sharpness of the glitter effect. */
	public float glitterSharpness = 4.0f;
	/** Noise amount of the glitter effect. */
	public float glitterNoise = 0.5f;
	/** How much to fade the screen to black */
	public float invFadeToBlackAmount;
	/**
	 * Defaults to opaque white; each instance gets its own Color.
	 */
	public Color maskColor = new Color(1, 1, 1, 1);

	public BackgroundTextureProvider backgroundTextureProvider;
}
