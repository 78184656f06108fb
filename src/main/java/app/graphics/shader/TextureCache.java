package app.graphics.shader;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;

/**
 * Textures kept across screens. clear() disposes and forgets every cached texture; the app calls
 * it once a new base archive has arrived and when it is disposed.
 */
public class TextureCache {
    private static final Array<Texture> textures = new Array<Texture>();

    public static void clear() {
        for (Texture texture : textures) {
            texture.dispose();
        }
        textures.clear();
    }
}
