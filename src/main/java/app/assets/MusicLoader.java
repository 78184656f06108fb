package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import platform.PlatformServices;
import platform.Profiler;

import java.io.IOException;

/**
 * Opens music in the async step and hands it to the sync step through one field, so an instance
 * loads one track at a time.
 */
public class MusicLoader extends com.badlogic.gdx.assets.loaders.MusicLoader {
    private Music loadedMusic;
    Profiler profiler;

    class NullMusic implements Music {
        @Override
        public void e() {

        }

        @Override
        public void dispose() {

        }

        @Override
        public void setLooping(boolean looping) {

        }

        @Override
        public void J(float value) {

        }

        @Override
        public void stop() {

        }
    }

    public MusicLoader(FileHandleResolver resolver) {
        super(resolver);
        profiler = PlatformServices.get().getProfiler();
    }

    @Override
    public void c(AssetManager manager, String fileName, FileHandle file, MusicParameter params) {
        profiler.start("music.loadAsync");
        try {
            // On failure nothing is stored, so the sync step returns whatever the field holds,
            // normally null.
            file = Unwrapper.unwrap(file);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            loadedMusic = Gdx.audio.g(file);
        } catch (GdxRuntimeException e) {
            e.printStackTrace();
            loadedMusic = new NullMusic();
        }
        profiler.stop();
    }

    @Override
    public Music d(AssetManager manager, String fileName, FileHandle file, MusicParameter params) {
        profiler.start("music.loadSync");
        // The field is cleared so the same Music is not handed out for the next asset.
        Music music = loadedMusic;
        loadedMusic = null;
        profiler.stop();
        return music;
    }
}
