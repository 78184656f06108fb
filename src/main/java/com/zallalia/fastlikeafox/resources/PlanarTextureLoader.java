/*
 * Loads textures for an AssetManager, handling any file name containing ".pjpg" itself and passing
 * all others to the stock TextureLoader. Such a file is decoded as an image twice the height of
 * the result, then rebuilt into an RGBA8888 pixmap on the loading thread in loadAsync. The
 * prepared texture data is kept in mTextureData until loadSync turns it into a Texture on the GL
 * thread, so the two calls must come as a pair for one asset at a time.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PlanarTextureLoader extends TextureLoader {
    private Tracing mTracing = PlatformUtil.getInstance().getTracing();
    /**
     * Set only by the ".pjpg" path; loadSync uses its non-null value to choose between that path
     * and the stock loader, then clears it.
     */
    private TextureData mTextureData;

    public PlanarTextureLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, TextureLoader.TextureParameter parameter) {
        mTracing.begin("texture.loadAsync");
        if (fileName.contains(".pjpg")) {
            Pixmap originalPixmap = new Pixmap(file);
            
            boolean useMipMaps = false;
            Pixmap.Format format = null;
            if (parameter != null) {
                useMipMaps = parameter.genMipMaps;
                format = parameter.format;
            }
            
            // The output is half the source height, since the source stacks the alpha plane over
            // the colour plane.
            Pixmap pixmap = new Pixmap(originalPixmap.getWidth(), originalPixmap.getHeight() / 2, Pixmap.Format.RGBA8888);

            ByteBuffer rgbaBuffer = pixmap.getPixels();
            ByteBuffer planarBuffer = originalPixmap.getPixels();
            
            mTracing.end();
            mTracing.begin("deplanarize");
            // The upper half of the source image holds the alpha plane (first byte of each
            // 3-byte pixel), the lower half holds the RGB colour plane.
            ((Buffer) rgbaBuffer).rewind();
            // Start of the lower half, taking 3 bytes per source pixel; for a 2x2 output from a
            // 2x4 source this is 2*2*3 = 12.
            int colorOffset = pixmap.getHeight() * pixmap.getWidth() * 3;
            int alphaOffset = 0;
            int total = pixmap.getHeight() * pixmap.getWidth();
            for (int i = 0; i < total; i++) {
                byte alpha = planarBuffer.get(alphaOffset);
                byte r = planarBuffer.get(colorOffset++);
                byte g = planarBuffer.get(colorOffset++);
                byte b = planarBuffer.get(colorOffset++);

                rgbaBuffer.put(r);
                rgbaBuffer.put(g);
                rgbaBuffer.put(b);
                rgbaBuffer.put(alpha);
                // Only one byte per 3-byte alpha pixel is used, so alphaOffset steps by 3 while
                // colorOffset steps by 3 through the reads above.
                alphaOffset += 3;
            }

            originalPixmap.dispose();
            ((Buffer) rgbaBuffer).rewind();
            
            mTracing.end();
            mTracing.begin("upload planar");
            // The format from the parameter may be null here; useMipMaps is false when no
            // parameter was given.
            mTextureData = new PixmapTextureData(pixmap, format, useMipMaps, false, true);
           
            if (!mTextureData.isPrepared()) mTextureData.prepare();

        } else {
            super.loadAsync(manager, fileName, file, parameter);
        }
        mTracing.end();
    }

    @Override
    public Texture loadSync(AssetManager manager, String fileName, FileHandle file, TextureLoader.TextureParameter parameter) {
        mTracing.begin("texture.loadSync");
        if (mTextureData == null) {
            Texture texture = super.loadSync(manager, fileName, file, parameter);
            mTracing.end();
            return texture;
        }

        Texture texture = new Texture(mTextureData);
        // Filter and wrap come from the parameter only when one was supplied; otherwise the
        // Texture keeps its defaults.
        if (parameter != null) texture.setFilter(parameter.minFilter, parameter.magFilter);
        if (parameter != null) texture.setWrap(parameter.wrapU, parameter.wrapV);
        mTextureData = null;
        mTracing.end();
        return texture;
    }
}
