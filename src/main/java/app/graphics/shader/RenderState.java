/*
 * Records the current texture, blend and shader choices across draws so that ParticleBatch can
 * skip repeated binds; reset returns it to nothing bound and opaque.
 */
package app.graphics.shader;

import com.badlogic.gdx.graphics.Texture;

public class RenderState {
    public enum Transparency {
        OPAQUE,
        TRANSPARENT
    }
    public Texture texture;
    public Texture texture2;
    public int blendSrc;
    public Transparency transparency;
    public int mode;
    public ShaderLibrary.ShaderType shaderType;

    public void reset() {
        mode = 0;
        shaderType = null;
        texture = null;
        texture2 = null;
        blendSrc = 0;
        transparency = Transparency.OPAQUE;
    }
}
