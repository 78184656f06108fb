/*
 * Loads music for libGDX's AssetManager in two steps that share one field: loadAsync unpacks the
 * file through ArchiveFileHandleResolver, opens it with the audio backend and stores the result,
 * and loadSync hands that result out and clears the field. The two handled failures, an
 * IOException while unpacking and a GdxRuntimeException while opening, store a silent NullMusic
 * instead of raising an error.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.resources.ArchiveFileHandleResolver;

import java.io.IOException;

public class MusicLoader extends com.badlogic.gdx.assets.loaders.MusicLoader {
    /**
     * Holds only one pending track, so each loadAsync has to be matched by its loadSync before the
     * next loadAsync overwrites it.
     */
    private Music loadedMusic;
    Tracing profiler;

    /**
     * Every method does nothing, and the queries report not playing, not looping, volume 0 and
     * position 0.
     */
    class NullMusic implements Music {
        @Override
        public void play() {

        }

        @Override
        public void pause() {

        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public boolean isLooping() {
            return false;
        }

        @Override
        public float getVolume() {
            return 0;
        }

        @Override
        public void setPan(float pan, float volume) {

        }

        @Override
        public void setPosition(float position) {

        }

        @Override
        public float getPosition() {
            return 0;
        }

        @Override
        public void setOnCompletionListener(OnCompletionListener listener) {

        }

        @Override
        public void dispose() {

        }

        @Override
        public void setLooping(boolean looping) {

        }

        @Override
        public void setVolume(float value) {

        }

        @Override
        public void stop() {

        }
    }

    public MusicLoader(FileHandleResolver resolver) {
        super(resolver);
        profiler = PlatformUtil.getInstance().getTracing();
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, MusicParameter params) {
        profiler.begin("music.loadAsync");
        try {
            // On failure the track falls back to NullMusic, as when the backend cannot open it.
            file = ArchiveFileHandleResolver.makeRealFileFromZippedAudioFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            loadedMusic = new NullMusic();
            // The profiler span is ended here as well because this path returns early.
            profiler.end();
            return;
        }

        try {
            loadedMusic = Gdx.audio.newMusic(file);
        } catch (GdxRuntimeException e) {
            e.printStackTrace();
            loadedMusic = new NullMusic();
        }
        profiler.end();
    }

    @Override
    public Music loadSync(AssetManager manager, String fileName, FileHandle file, MusicParameter params) {
        profiler.begin("music.loadSync");
        Music music = loadedMusic;
        // Cleared so the loader drops its reference once the track is handed out; a loadSync
        // without a preceding loadAsync returns null.
        loadedMusic = null;
        profiler.end();
        return music;
    }
}
