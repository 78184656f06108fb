/*
 * Loads sounds for an AssetManager from audio stored inside archives. loadAsync extracts the
 * archived entry to a real file through ArchiveFileHandleResolver and creates the Sound from it,
 * keeping it in mSound. loadSync then hands that Sound over and clears the field, so each
 * loadAsync must be followed by its own loadSync before the next asset starts.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SoundLoader;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.IOException;

public class ZippedSoundLoader extends SoundLoader {
    Tracing mTracing = PlatformUtil.getInstance().getTracing();
    private Sound mSound;

    public ZippedSoundLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file,
            SoundLoader.SoundParameter parameter) {
        mTracing.begin("sound.loadAsync");
        FileHandle newFile;
        try {
            newFile = ArchiveFileHandleResolver.makeRealFileFromZippedAudioFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            // Tracing is closed before the throw so begin and end calls stay balanced.
            mTracing.end();
            // On failure the load is reported to the asset manager as an error.
            throw new GdxRuntimeException("Couldn't extract sound: " + fileName, e);
        }

        mSound = Gdx.audio.newSound(newFile);
        mTracing.end();
    }

    @Override
    public Sound loadSync(AssetManager manager, String fileName, FileHandle file, SoundLoader.SoundParameter parameter) {
        mTracing.begin("sound.loadSync");
        Sound sound = mSound;
        // Clearing the field means a second loadSync without a new loadAsync returns null rather
        // than the same Sound again.
        mSound = null;
        mTracing.end();
        return sound;
    }
}
