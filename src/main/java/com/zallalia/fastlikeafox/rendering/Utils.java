package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

public class Utils {
    // Cached result of shouldClearFramebuffer()
    private static Boolean sShouldClear;

    /**
     * Return true if the framebuffer should be cleared between frames: always on WebGL,
     * otherwise when GL 3.0 or a framebuffer discard / tiled rendering extension is available.
     */
    public static boolean shouldClearFramebuffer() {
        if (sShouldClear == null) {
            if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
                // Returns before caching, so on WebGL this check runs on every call.
                return true;
            }
            sShouldClear = Gdx.graphics.isGL30Available() ||
                    Gdx.graphics.supportsExtension("GL_EXT_discard_framebuffer") ||
                    Gdx.graphics.supportsExtension("GL_QCOM_tiled_rendering");
        }
        return sShouldClear;
    }
    
    
    /**
     * Same curve as GLSL smoothstep: 0 below edge0, 1 at or above edge1, 3t² − 2t³ between; (0,
     * 10, 5) gives 0.5.
     */
    public static float smoothstep(float edge0, float edge1, float x) {
       if (x < edge0) {
           return 0.0f;
       }
       if (x >= edge1) {
           return 1.0f;
       }
       // Scale and bias x to 0..1 range
       float t = (x - edge0) / (edge1 - edge0);
       // Evaluate polynomial
       return t * t * (3 - 2 * t);
    }
}
