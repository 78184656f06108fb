/*
 * Loads sounds in two calls that share the loadedSound field: c unwraps the file, passes it to the
 * audio module and stores the returned Sound, and d returns that Sound and clears the field, so
 * each c has to come before its d.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import platform.PlatformServices;
import platform.Profiler;

import java.io.IOException;

public class SoundLoader extends com.badlogic.gdx.assets.loaders.SoundLoader {
    private Sound loadedSound;
    Profiler profiler;

    public SoundLoader(FileHandleResolver resolver) {
        super(resolver);
        profiler = PlatformServices.get().getProfiler();
    }

    @Override
    public void c(AssetManager manager, String fileName, FileHandle file, SoundParameter params) {
        profiler.start("sound.loadAsync");
        try {
            // On failure nothing is stored and the error propagates to the caller.
            file = Unwrapper.unwrap(file);
        } catch (IOException e) {
            // The profiler span is stopped before rethrowing so it is not left open.
            profiler.stop();
            throw new RuntimeException(e);
        }
        loadedSound = Gdx.audio.j(file);
        profiler.stop();
    }

    @Override
    public Sound d(AssetManager manager, String fileName, FileHandle file, SoundParameter params) {
        profiler.start("sound.loadSync");
        Sound sound = loadedSound;
        // Cleared so a later d without a preceding c returns null.
        loadedSound = null;
        profiler.stop();
        return sound;
    }
}
