/*
 * Reports whether framebuffer discard is usable, caching the answer once checked outside WebGL,
 * and provides a CPU smoothstep with the GLSL curve.
 */
package app.graphics.shader;

import app.Gdx;
import app.PlatformInfo;

public class GlSupport {

	private static Boolean discardSupported;

	public static boolean isDiscardSupported() {
		if (discardSupported == null) {
			// WebGL is always treated as supported, without caching the result
			if (Gdx.Logger.getType() == PlatformInfo.PlatformType.WebGL) {
				return true;
			}
			discardSupported = Gdx.graphics.isGL30Available() || Gdx.graphics.supportsExtension("GL_EXT_discard_framebuffer")
					|| Gdx.graphics.supportsExtension("GL_QCOM_tiled_rendering");
		}
		return discardSupported;
	}

	public static float smoothStep(float edge1, float edge2, float amount) {
		if (amount < edge1) return 0f;
		else if (amount >= edge2) return 1f;
		else {
			// Normalizes to 0..1, then applies 3t²−2t³; halfway gives 0.5, and equal edges never
			// reach this division.
			amount = (amount - edge1) / (edge2 - edge1);
			return amount * amount * (3f - 2f * amount);
		}
	}

}
