/*
 * Holds mutable per-pass rendering state: pass, two textures, blend function, shader type and a
 * seen-shader counter. reset() returns it to the opaque pass with nothing set.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.graphics.Texture;

public class RenderingState {
	public enum Pass {
		OPAQUE,
		TRANSPARENT
	}

	public Pass pass;
	public Texture texture;
	public Texture texture2;
	public int blendingFunc;
	public int seenShaders;
	public ShaderManager.ShaderType shader;

	/** Resets the state to its initial values. */
	public void reset() {
		seenShaders = 0;
		shader = null;
		texture = null;
		texture2 = null;
		blendingFunc = 0;
		pass = RenderingState.Pass.OPAQUE;
	}

}
