/*
 * Loads a level's data and assets for a chosen game mode and hands a finished Level to a listener.
 * The constructor can show a loading spinner on a stage and hooks Back and Escape to cancel, then
 * queues loadLevel on the asset manager's loader thread. loadLevel reads the optional binary
 * level.dat and scans level.json twice: first for shared binary pages, then for shapes, items,
 * layers, meshes, sprites, sounds and tuning values. It queues textures, atlases, sounds and
 * music, and picks a shadow recording. When the asset manager reports loading done, finalizeLevel
 * fetches the loaded assets into the Level and the listener gets levelLoaded. A null mListener
 * means loading was canceled, and the later callbacks then do nothing.
 */
package com.zallalia.fastlikeafox.resources;

import android.util.JsonReader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.TimeUtils;
import com.esotericsoftware.spine.SkeletonData;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.GameState;
import com.zallalia.fastlikeafox.Level;
import com.zallalia.fastlikeafox.ShadowRecording;
import com.zallalia.fastlikeafox.Tutorial;
import com.zallalia.fastlikeafox.World;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.zallalia.fastlikeafox.ui.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class LevelLoader {
    /**
     * Page size in bytes (262,144), passed to PagedBinaryFile together with the page list read
     * from level.json.
     */
    private static final int SHARED_DATA_PAGE_SIZE = 256 * 1024;

    /**
     * Callbacks for the owner. levelLoaded fires once the queued assets are fetched into the
     * Level. canceled fires after Back or Escape, the spinner's cancel, or an I/O failure during
     * loading. Both paths check mListener first, and cancellation clears it, so a finish that
     * arrives after a cancel is dropped.
     */
    public interface Listener {
        void levelLoaded(final Level level);
        void canceled();
    }

    /**
     * Inputs for one load. The level, game type and character decide which assets and which shadow
     * recording are loaded, while loadingSpinner, loadingText and loadingImage only matter when a
     * stage is passed to the constructor.
     */
    public static class Config {
        public Level preloadedLevel;
        public GameState.GameType gameType;
        public World.Level level;
        public GameState.Character character;
        public GameState.Character originalCharacter;

        public Vector3 cameraFreezePos;

        /**
         * Path handed to ShadowRecording.load, consulted only when gameType is TIMEDEMO.
         */
        public String timedemoPath;

        public Stage backgroundStage;
        public Spinner loadingSpinner;
        public String loadingText;
        public TextureRegion loadingImage;
    }

    GameAssetManager mAssetManager;
    /**
     * Set to null on cancel; didCancelLoading, archiveLoaded and the finish callback all test it
     * to decide whether loading is still wanted.
     */
    Listener mListener;
    Config mConfig;
    ShaderManager mShaderManager;
    InputListener mInputListener;
    /**
     * Whole level.dat as little-endian bytes. mBinaryFloatData views the same bytes as floats and
     * is the source for readBinaryFloats when no shared data was set up.
     */
    ByteBuffer mBinaryData;
    FloatBuffer mBinaryFloatData;
    /**
     * Set by setupSharedDataPages only when level.json lists sharedDataPages and the shared file
     * exists. When non-null it takes priority over level.dat for all binary float reads.
     */
    PagedBinaryFile mSharedBinaryData;
    Spinner mSpinner;
    Stage mStage;
    /**
     * Read once from PlatformUtil; on low-end devices the block texture atlas is never queued.
     */
    boolean mIsLowEndDevice;
    Tracing mTracing;

    /**
     * Set at construction and reset just before levelLoaded is called.
     */
    long mStartTimeMillis;

    /**
     * With a null stage, no spinner or key listener is created, so cancellation can then only come
     * from the loading code itself. Loading is started before the constructor returns.
     */
    public LevelLoader(Stage stage, GameSkin skin, GameAssetManager assetManager, ShaderManager shaderManager, Config config, Listener listener) {
        mAssetManager = assetManager;
        mListener = listener;
        mConfig = config;
        mShaderManager = shaderManager;
        mIsLowEndDevice = PlatformUtil.getInstance().isLowEndDevice();
        mTracing = PlatformUtil.getInstance().getTracing();

        mStartTimeMillis = TimeUtils.millis();

        if (stage != null) {
            String text = config.loadingText;
            // Falls back to a localized message built from the level name.
            if (text == null)
                text = I18N.__("loadingLevel", config.level.name);

            mStage = stage;

            if (mConfig.loadingSpinner != null) {
                // If there is a pre-created loading spinner, use it
                mSpinner = mConfig.loadingSpinner;
                // The text is hidden, replaced and shown again so the reused spinner displays this
                // level's message.
                mSpinner.hideText();
                mSpinner.setText(text);
                mSpinner.showText(4);
                mSpinner.showSmallSpinnerThing();

                // Cleared from the config so the same spinner object is not taken over again by
                // another loader given this config.
                mConfig.loadingSpinner = null;
            } else {
                // Otherwise, create a new one
                mSpinner = createSpinner(mStage, mConfig.level, skin, text, new Spinner.Listener() {
                    @Override public void canceled() {
                        didCancelLoading();
                    }
                });
            }

            if (mConfig.loadingImage != null) {
                mSpinner.showImage(mConfig.loadingImage, null, null, 1, 0, 0.7f, 40);
            }

            // Back and Escape cancel loading. Other keys return false, so they are reported as
            // unhandled.
            mInputListener = new InputListener() {
                @Override
                public boolean keyDown(InputEvent event, int keycode) {
                    if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                        didCancelLoading();
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            mStage.addListener(mInputListener);
        }

        // This trace covers only queuing the work; the parsing itself happens later on the loader
        // thread.
        mTracing.begin("levelLoader.start");
        startLoadingLevel(mConfig.level.path);
        mTracing.end();
    }

    /**
     * Static, with the stage passed explicitly, so it needs no loader instance; the spinner is
     * added to the stage before it is returned.
     */
    public static Spinner createSpinner(Stage stage, World.Level level, GameSkin skin, String text, Spinner.Listener listener) {
        // Create spinner window
        Spinner spinner = new Spinner(stage, skin, text, listener);
        stage.addActor(spinner);
        return spinner;
    }

    /**
     * Runs its body at most once, because mListener is cleared after forwarding; later calls from
     * the spinner, the key listener or the error path then do nothing. The spinner is closed and
     * the key listener removed only when a stage was given.
     */
    private void didCancelLoading() {
        if (mListener != null) {
            Gdx.app.debug("LevelLoader", "Level loading cancelled for " + mConfig.level.path);

            if (mStage != null) {
                mSpinner.close();
                mStage.removeListener(mInputListener);
            }

            // Forward event to upper layers
            mListener.canceled();
            mListener = null;
        }
    }

    /**
     * Builds the empty Level on the calling thread, then parses and queues assets on the loader
     * thread. Mask shaders are enabled only in attract mode. An IOException from loadLevel is
     * posted back to the render thread as a cancel, because the loader thread has no caller to
     * receive it.
     */
    private void startLoadingLevel(String levelPath) {
        final Level level = new Level();
        level.worldLevel = mConfig.level;
        level.useMaskShaders = mConfig.gameType == GameState.GameType.ATTRACT_MODE;

        // Loading proceeds only when the "offline" preference is true, which is also its value
        // when unset. resolveDirectory receives the level path before any of the level's files are
        // resolved.
        if (App.getPreferences().getBoolean("offline", true)) {
            mAssetManager.resolveDirectory(levelPath);

            mAssetManager.runOnLoaderThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadLevel(level);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                didCancelLoading();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Loads archives one at a time, removing each URL from the front of the shared list before
     * starting it, then calls loadLevel once the list is empty. Each archiveLoaded callback
     * recurses for the next URL unless loading was canceled meanwhile. An IOException there goes
     * down the same cancel path. For example, with two URLs the chain is archive one, then archive
     * two, then loadLevel.
     */
    private void loadNextArchive(final Level level, final ArrayList<String> urls) throws IOException {
        if (urls.isEmpty()) {
            loadLevel(level);
            return;
        }

        String url = urls.get(0);
        urls.remove(0);
        new ArchiveLoader(null, null, mAssetManager, url, new ArchiveLoader.Listener() {
            @Override
            public void archiveLoaded(FileHandle dir) {
                if (mListener == null) {
                    return;
                }

                try {
                    loadNextArchive(level, urls);
                } catch (IOException e) {
                    canceled();
                }
            }

            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        didCancelLoading();
                    }
                });
            }
        });
    }

    /**
     * Runs on the loader thread. Order matters: level.dat must be wrapped, and
     * setupSharedDataPages must run, before parseLevel. This is because readBinaryFloats reads
     * from whichever binary source exists at that moment. Missing files are skipped and nothing is
     * queued for them. Assets are only queued here; finalizeLevel fetches them once the asset
     * manager reports completion.
     */
    private void loadLevel(final Level level) throws IOException {
        mTracing.begin("loadLevel");
        String path = level.worldLevel.path;

        FileHandle levelData = mAssetManager.resolve(path + "/level.dat");
        if (levelData != null && levelData.exists()) {
            mBinaryData = ByteBuffer.wrap(levelData.readBytes());
            // Little-endian order is set before the float view is created, since asFloatBuffer
            // takes the byte order current at creation.
            mBinaryData.order(ByteOrder.LITTLE_ENDIAN);
            mBinaryFloatData = mBinaryData.asFloatBuffer();
        }

        level.spriteTextureAtlasHandle = mAssetManager.resolve(path + "/sprites.atlas");
        if (level.spriteTextureAtlasHandle != null && level.spriteTextureAtlasHandle.exists()) {
            mAssetManager.load(level.spriteTextureAtlasHandle, TextureAtlas.class);
        }

        FileHandle levelHandle = mAssetManager.resolve(path + "/level.json");
        if (levelHandle != null && levelHandle.exists()) {
            InputStream is = levelHandle.read();
            try {
                setupSharedDataPages(level, is);
            } finally {
                is.close();
            }

            is = levelHandle.read();
            try {
                parseLevel(is, level);
            } finally {
                is.close();
            }
        }

        // Without the block atlas, finalizeMesh falls back to individually queued textures and
        // disables meshes that have none.
        if (!mIsLowEndDevice) {
            level.blockTextureAtlasHandle = mAssetManager.resolve(path + "/blocks.atlas");
            if (level.blockTextureAtlasHandle != null && level.blockTextureAtlasHandle.exists()) {
                mAssetManager.load(level.blockTextureAtlasHandle, TextureAtlas.class);
            }
        }

        // Load shadow recording
        if (mConfig.gameType == GameState.GameType.RACE) {
            // In race mode, the recording comes from the current race's scoreboard for this level
            // and character, and only when that scoreboard loads. With no current race, none is
            // set.
            World.Race race = mConfig.level.world.getCurrentRace();
            if (race != null) {
                if (race.loadScoreboard(mConfig.level)) {
                    level.activeShadowRecording = race.scoreBoards.get(mConfig.level).loadShadowRecording(mConfig.character);
                }
            }
        } else {
            // Other modes always load the level's own scoreboard. A timedemo with a path replays
            // that file, and tutorials get no recording. Any other mode uses the scoreboard's
            // recording for the chosen character when a scoreboard exists.
            mConfig.level.loadScoreboard();

            if (mConfig.gameType == GameState.GameType.TIMEDEMO && mConfig.timedemoPath != null) {
                level.activeShadowRecording = ShadowRecording.load(mConfig.timedemoPath);
            } else if (mConfig.level.scoreBoard != null && mConfig.gameType != GameState.GameType.TUTORIAL) {
                level.activeShadowRecording = mConfig.level.scoreBoard.loadShadowRecording(mConfig.character);
            }
        }

        // Only tutorials get Tutorial.Resources. The spotlight texture is queued here and fetched
        // in finalizeLevel.
        if (mConfig.gameType == GameState.GameType.TUTORIAL) {
            level.tutorialResources = new Tutorial.Resources();
            level.tutorialResources.spotlightTextureHandle = mAssetManager.resolve(path + "/spotlight.png");
            if (level.tutorialResources.spotlightTextureHandle != null && level.tutorialResources.spotlightTextureHandle.exists()) {
                mAssetManager.load(level.tutorialResources.spotlightTextureHandle, Texture.class);
            }
        }

        mTracing.begin("initializeOnBackgroundThread");
        // Called after all parsing and queuing is done and before the finish listener is
        // installed.
        level.initializeOnBackgroundThread(mShaderManager);
        mTracing.end();

        // The callback checks mListener so a canceled load fetches nothing. Otherwise it finalizes
        // the level, tears down the loading UI, then notifies the listener. The trace is ended on
        // both branches so begin and end stay paired.
        mAssetManager.setLoadingListener(new GameAssetManager.LoadingListener() {
            @Override
            public void didFinishLoading() {
                mTracing.begin("levelLoader.finish");
                if (mListener != null) {
                    finalizeLevel(level);

                    if (mStage != null) {
                        mSpinner.close();
                        mStage.removeListener(mInputListener);
                    }

                    mTracing.end();
                    // Reset so that mStartTimeMillis marks the moment the level was handed over.
                    mStartTimeMillis = TimeUtils.millis();
                    mListener.levelLoaded(level);
                } else {
                    mTracing.end();
                }
            }
        });
        mTracing.end();
    }

    /**
     * Second pass over level.json. Each top-level key goes to its parser, and unknown keys are
     * skipped so extra keys don't stop loading. Shapes, items, image layers and parallax groups
     * are arrays appended in file order, while sprites and particle effects are objects keyed by
     * name.
     */
    private void parseLevel(InputStream is, Level level) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

        reader.beginObject();

        mTracing.begin("parseLevel");
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("shapes")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseShape(reader, level);
                }
                reader.endArray();
            } else if (name.equals("items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseItem(reader, level);
                }
                reader.endArray();
            } else if (name.equals("imageLayers")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseImageLayer(reader, level);
                }
                reader.endArray();
            } else if (name.equals("parallaxGroups")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseParallaxGroup(reader, level);
                }
                reader.endArray();
            } else if (name.equals("sprites")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String spriteName = reader.nextName();
                    parseSprite(reader, level, spriteName);
                }
                reader.endObject();
            } else if (name.equals("particleEffects")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String effectName = reader.nextName();
                    parseParticleEffect(reader, level, effectName);
                }
                reader.endObject();
            } else if (name.equals("sounds")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseSound(level, reader.nextString());
                }
                reader.endArray();
            } else if (name.equals("music")) {
                // The filename is always consumed to keep the reader in step, even in attract
                // mode, where music is not loaded.
                String filename = reader.nextString();
                if (mConfig.gameType != GameState.GameType.ATTRACT_MODE) {
                    level.musicHandle = mAssetManager.resolve(mConfig.level.path + "/" + filename);
                    if (level.musicHandle != null && level.musicHandle.exists()) {
                        mAssetManager.load(level.musicHandle, Music.class);
                    }
                }
            } else if (name.equals("targetTime")) {
                // Seconds in the file become nanoseconds; for example, 12.5 gives 12,500,000,000.
                level.targetTimeNs = (long)(1000000000.0 * reader.nextDouble());
            } else if (name.equals("crystalEffectStrength")) {
                level.crystalEffectStrength = (float)reader.nextDouble();
            } else if (name.equals("glitterStrength")) {
                level.glitterStrength = (float)reader.nextDouble();
            } else if (name.equals("glitterSharpness")) {
                level.glitterSharpness = (float)reader.nextDouble();
            } else if (name.equals("glitterNoise")) {
                level.glitterNoise = (float)reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        mTracing.end();
    }

    /**
     * First pass over level.json: only sharedDataPages and sharedDataFile are read, and everything
     * else is skipped. The file name defaults to shared.dat and is resolved inside the level
     * directory. Without sharedDataPages, no shared data is set up and binary floats come from
     * level.dat.
     */
    private void setupSharedDataPages(Level level, InputStream is) throws IOException {
        mTracing.begin("setupSharedDataPages");
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

        reader.beginObject();

        String sharedDataFile = "shared.dat";
        long [] sharedDataPages = null;

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("sharedDataPages")) {
                sharedDataPages = parseSharedDataPages(reader);
            } else if (name.equals("sharedDataFile")) {
                sharedDataFile = reader.nextString();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        // The trace is ended before this early return to keep begin and end balanced.
        if (sharedDataPages == null) {
            mTracing.end();
            return;
        }

        FileHandle sharedDataHandle = mAssetManager.resolve(level.worldLevel.path + "/" + sharedDataFile);
        if (sharedDataHandle != null && sharedDataHandle.exists()) {
            InputStream sharedDataIs = sharedDataHandle.read();

            try {
                mSharedBinaryData = new PagedBinaryFile(sharedDataIs, SHARED_DATA_PAGE_SIZE, sharedDataPages);
            } finally {
                sharedDataIs.close();
            }
        }

        mTracing.end();
    }

    /**
     * Copies the JSON array of integers into a long array. An empty array gives a zero-length,
     * non-null result, which still lets shared data be set up.
     */
    private long[] parseSharedDataPages(JsonReader reader) throws IOException {
        ArrayList<Long> list = new ArrayList<Long>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextLong());
        }
        reader.endArray();

        long[] result = new long[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            result[i] = list.get(i);
        }

        return result;
    }

    /**
     * Only the sprite's name is used. The object's contents are skipped, and the skeleton is
     * queued from the sprite name plus .json in the level directory. The Sprite is stored in
     * level.sprites now, and its SkeletonData is filled in by finalizeLevel.
     */
    private void parseSprite(JsonReader reader, Level level, String spriteName) throws IOException {
        Level.Sprite sprite = new Level.Sprite();
        reader.beginObject();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endObject();

        sprite.skeletonDataHandle = mAssetManager.resolve(mConfig.level.path + "/" + spriteName + ".json");
        mAssetManager.loadSkeletonData(sprite.skeletonDataHandle);

        level.sprites.put(spriteName, sprite);
    }

    /**
     * In attract mode the whole entry is skipped. Otherwise an empty ParticleEffect is stored
     * under its name. Its .p file is loaded in finalizeLevel, and only when the sprite atlas
     * exists.
     */
    private void parseParticleEffect(JsonReader reader, Level level, String effectName) throws IOException {
        if (mConfig.gameType == GameState.GameType.ATTRACT_MODE) {
            reader.skipValue();
            return;
        }

        ParticleEffect particleEffect = new ParticleEffect();

        reader.beginObject();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endObject();

        level.particleEffects.put(effectName, particleEffect);
    }

    /**
     * Skipped in attract mode. A sound is queued only if its file exists. The null put into
     * level.sounds reserves the name, and finalizeLevel replaces it with the loaded Sound found
     * through soundHandles.
     */
    private void parseSound(Level level, String soundName) throws IOException {
        if (mConfig.gameType == GameState.GameType.ATTRACT_MODE) {
            return;
        }

        FileHandle handle = mAssetManager.resolve(mConfig.level.path + "/" + soundName);
        if (handle != null && handle.exists()) {
            mAssetManager.load(handle, Sound.class);
            level.soundHandles.put(soundName, handle);
            level.sounds.put(soundName, null);
        }
    }

    /**
     * Meshes are nested as group, then mesh layer, then mesh, the same nesting finalizeLevel walks
     * to resolve textures.
     */
    private void parseParallaxGroup(JsonReader reader, Level level) throws IOException {
        Level.ParallaxGroup parallaxGroup = new Level.ParallaxGroup();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("meshLayers")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseMeshLayer(reader,parallaxGroup);
                }
                reader.endArray();
            } else if (name.equals("parallax")) {
                parallaxGroup.parallax = (float)reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        level.parallaxGroups.add(parallaxGroup);
    }

    /**
     * Positions and sizes are read as floats, image dimensions as ints, and blocks are appended in
     * file order.
     */
    private void parseImageLayer(JsonReader reader, Level level) throws IOException {
        Level.ImageLayer imageLayer = new Level.ImageLayer();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("blocks")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseLayerBlock(reader, imageLayer);
                }
                reader.endArray();
            } else if (name.equals("x")) {
                imageLayer.x = (float)reader.nextDouble();
            } else if (name.equals("y")) {
                imageLayer.y = (float)reader.nextDouble();
            } else if (name.equals("width")) {
                imageLayer.width = (float)reader.nextDouble();
            } else if (name.equals("height")) {
                imageLayer.height = (float)reader.nextDouble();
            } else if (name.equals("imageWidth")) {
                imageLayer.imageWidth = reader.nextInt();
            } else if (name.equals("imageHeight")) {
                imageLayer.imageHeight = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        level.imageLayers.add(imageLayer);
    }

    /**
     * Only the meshes array is read; any other key of a mesh layer is skipped.
     */
    private void parseMeshLayer(JsonReader reader, Level.ParallaxGroup parallaxGroup) throws IOException {
        Level.MeshLayer meshLayer = new Level.MeshLayer();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("meshes")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseMesh(reader, meshLayer.meshes);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        parallaxGroup.meshLayers.add(meshLayer);
    }

    /**
     * Each per-vertex stream can come inline as a JSON number array, or as a Data reference into
     * binary data. The binary form clears the list and so replaces anything read before it, while
     * the inline form appends.
     */
    private void parseMesh(JsonReader reader, ArrayList<Level.Mesh> meshes) throws IOException {
        Level.Mesh mesh = new Level.Mesh();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("vertices")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.vertices.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("verticesData")) {
                readBinaryFloats(reader, mesh.vertices);
            } else if (name.equals("texCoords")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.texCoords.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("texCoordsData")) {
                readBinaryFloats(reader, mesh.texCoords);
            } else if (name.equals("texCoords2")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.texCoords2.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("texCoords2Data")) {
                readBinaryFloats(reader, mesh.texCoords2);
            } else if (name.equals("colors")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.colors.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("colorsData")) {
                readBinaryFloats(reader, mesh.colors);
            } else if (name.equals("texture")) {
                mesh.textureName = reader.nextString();
                mesh.textureHandle = mAssetManager.resolve(mConfig.level.path + "/" + mesh.textureName);
                if (mesh.textureHandle != null && mesh.textureHandle.exists()) {
                    TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
                    param.genMipMaps = true;

                    mAssetManager.load(mesh.textureHandle, Texture.class, param);
                }
            } else if (name.equals("texture2")) {
                mesh.textureName2 = reader.nextString();
                mesh.textureHandle2 = mAssetManager.resolve(mConfig.level.path + "/" + mesh.textureName2);
                if (mesh.textureHandle2 != null && mesh.textureHandle2.exists()) {
                    TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
                    param.genMipMaps = true;

                    mAssetManager.load(mesh.textureHandle2, Texture.class, param);
                }
            } else if (name.equals("shader")) {
                mesh.shader = reader.nextString();
            } else if (name.equals("blending")) {
                mesh.blending = reader.nextString();
            } else if (name.equals("textureRepeat")) {
                mesh.textureRepeat = reader.nextBoolean();
            } else if (name.equals("textureRepeat2")) {
                mesh.textureRepeat2 = reader.nextBoolean();
            } else if (name.equals("primitive")) {
                // An unrecognized primitive string leaves mesh.primitive unchanged.
                String primitive = reader.nextString();
                if (primitive.equals("triangle_strip")) {
                    mesh.primitive = GL20.GL_TRIANGLE_STRIP;
                } else if (primitive.equals("triangle_fan")) {
                    mesh.primitive = GL20.GL_TRIANGLE_FAN;
                } else if (primitive.equals("triangles")) {
                    mesh.primitive = GL20.GL_TRIANGLES;
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        meshes.add(mesh);
    }

    /**
     * Reads a block's rectangle and name; other keys are skipped.
     */
    private void parseLayerBlock(JsonReader reader, Level.ImageLayer imageLayer) throws IOException {
        Level.LayerBlock block = new Level.LayerBlock();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("x")) {
                block.x = (float)reader.nextDouble();
            } else if (name.equals("y")) {
                block.y = (float)reader.nextDouble();
            } else if (name.equals("width")) {
                block.width = (float)reader.nextDouble();
            } else if (name.equals("height")) {
                block.height = (float)reader.nextDouble();
            } else if (name.equals("name")) {
                block.name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        imageLayer.blocks.add(block);
    }

    /**
     * The JSON value is a two-element array of byte offset and byte length, both divided by 4 to
     * get float units; for example, [64, 48] reads 12 floats starting at float index 16. The list
     * is cleared first. Shared paged data, when present, is read instead of level.dat.
     */
    private void readBinaryFloats(JsonReader reader, ArrayList<Float> out) throws IOException {
        mTracing.begin("readBinaryFloats");
        int offset, size;

        reader.beginArray();
        offset = reader.nextInt();
        size = reader.nextInt();
        reader.endArray();

        offset /= 4; // offset in bytes, not elements
        size /= 4;

        out.clear();
        out.ensureCapacity(size);

        if (mSharedBinaryData != null) {
            mSharedBinaryData.readFloats(out, offset, size);
            mTracing.end();
            return;
        }

        for (int i = 0; i < size; ++i) {
            out.add(mBinaryFloatData.get(offset + i));
        }

        mTracing.end();
    }

    private void parseShape(JsonReader reader, Level level) throws IOException {
        Level.Shape shape = new Level.Shape();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("vertices")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    shape.vertices.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("verticesData")) {
                readBinaryFloats(reader, shape.vertices);
            } else if (name.equals("deadzone")) {
                shape.deadzone = reader.nextBoolean();
            } else if (name.equals("pathId")) {
                shape.pathId = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        level.shapes.add(shape);
    }

    /**
     * Type strings are matched against exact codes first, so "p" is TELEPORT and "l" is LAMP. A
     * "p" or "P" followed by one digit is START with that digit as id, so "P3" gives id 3. An "l"
     * or "L" followed by two digits is LEVEL_POSITION, so "l07" gives 7 and "L12" gives 12. An
     * "id" key sets id directly, and whichever of type or id comes later wins. Items whose type
     * matches no code keep a null type and are dropped.
     */
    private void parseItem(JsonReader reader, Level level) throws IOException {
        Level.Item item = new Level.Item();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("x")) {
                item.x = (float)reader.nextDouble();
            } else  if (name.equals("y")) {
                item.y = (float)reader.nextDouble();
            } else if (name.equals("type")) {
                String typeString = reader.nextString();
                if (typeString.equals("c")) {
                    item.type = Level.ItemType.COIN;
                } else if (typeString.equals("g")) {
                    item.type = Level.ItemType.GOAL;
                } else if (typeString.equals("t")) {
                    item.type = Level.ItemType.TRAMPOLINE;
                } else if (typeString.equals("b")) {
                    item.type = Level.ItemType.BOOST;
                } else if (typeString.equals("p")) {
                    item.type = Level.ItemType.TELEPORT;
                } else if (typeString.equals("f")) {
                    item.type = Level.ItemType.FLIPPER;
                } else if (typeString.equals("$")) {
                    item.type = Level.ItemType.SPECIAL_COIN;
                } else if (typeString.equals("@") || typeString.equals("\u20ac")) {
                    item.type = Level.ItemType.ROOSTER_COIN;
                } else if (typeString.equals("r")) {
                    item.type = Level.ItemType.ROCK;
                } else if (typeString.equals("l")) {
                    item.type = Level.ItemType.LAMP;
                } else if (typeString.equals("x")) {
                    item.type = Level.ItemType.BLACKDIAMOND;
                } else if (typeString.toLowerCase().startsWith("p") && (typeString.length() == 2) && Character.isDigit(typeString.charAt(1))) {
                    item.type = Level.ItemType.START;
                    item.id = typeString.charAt(1) - '0';
                } else if (typeString.toLowerCase().startsWith("l") && (typeString.length() == 3) && Character.isDigit(typeString.charAt(1)) && Character.isDigit(typeString.charAt(2))) {
                    item.type = Level.ItemType.LEVEL_POSITION;
                    item.id = (typeString.charAt(1) - '0') * 10 + (typeString.charAt(2) - '0');
                }
            } else if (name.equals("id")) {
                item.id = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (item.type != null) {
            level.items.add(item);
        }
    }

    /**
     * Runs from the asset manager's finish callback, and only when loading was not canceled.
     * Atlases come first, since particle effects take their images from the sprite atlas and
     * meshes look up regions in the block atlas. Handles queued during parsing are fetched with
     * the same exists checks used when queuing. Black is used when no background color was set.
     */
    private void finalizeLevel(Level level) {
        mTracing.begin("finalizeLevel");
        if (level.blockTextureAtlasHandle != null && level.blockTextureAtlasHandle.exists()) {
            level.blockTextureAtlas = mAssetManager.get(level.blockTextureAtlasHandle, TextureAtlas.class);
        }

        if (level.spriteTextureAtlasHandle != null && level.spriteTextureAtlasHandle.exists()) {
            level.spriteTextureAtlas = mAssetManager.get(level.spriteTextureAtlasHandle, TextureAtlas.class);
            // Sprite atlas pages get mipmapped minification and linear magnification.
            for (Texture texture : level.spriteTextureAtlas.getTextures()) {
                texture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
            }

            // Setup the particle effects
            for (String path : level.particleEffects.keySet())
            {
                // Effects whose .p file is missing keep their empty ParticleEffect. Loaded effects
                // are scaled by a fixed factor and told not to restore the blend function after
                // drawing.
                FileHandle handle = mAssetManager.resolve(mConfig.level.path + "/" + path + ".p");
                if (handle.exists()){
                    ParticleEffect particleEffect = level.particleEffects.get(path);

                    particleEffect.load(handle, level.spriteTextureAtlas);
                    particleEffect.setEmittersCleanUpBlendFunction(false);
                    particleEffect.scaleEffect(0.005859375f);
                }
            }
        }

        for (Level.ParallaxGroup group : level.parallaxGroups) {
            for (Level.MeshLayer layer : group.meshLayers) {
                for (Level.Mesh mesh : layer.meshes) {
                    if (!finalizeMesh(level, mesh)) {
                        mesh.primitive = 0; // Ignore this mesh
                    }
                }
            }
        }

        if (level.backgroundColor == null) {
            level.backgroundColor = new Color(Color.BLACK);
        }

        for (String name : level.sprites.keySet()) {
            Level.Sprite sprite = level.sprites.get(name);
            sprite.skeletonData = mAssetManager.get(sprite.skeletonDataHandle, SkeletonData.class);
        }

        // Iterates the names added in parseSound and replaces each null placeholder with the
        // loaded Sound.
        for (String name : level.sounds.keySet()) {
            FileHandle handle = level.soundHandles.get(name);
            level.sounds.put(name, mAssetManager.get(handle, Sound.class));
        }

        if (level.musicHandle != null && level.musicHandle.exists()) {
            level.music = mAssetManager.get(level.musicHandle, Music.class);
        }

        if (level.tutorialResources != null) {
            if (level.tutorialResources.spotlightTextureHandle != null && level.tutorialResources.spotlightTextureHandle.exists()) {
                level.tutorialResources.spotlightTexture = mAssetManager.get(level.tutorialResources.spotlightTextureHandle, Texture.class);
            }
        }
        mTracing.end();
    }

    /**
     * Returns the whole page texture that holds the named region, not the region itself. Returns
     * null when there is no block atlas or no such region.
     */
    private Texture textureFromAtlas(Level level, String name) {
        if (level.blockTextureAtlas == null) {
            return null;
        }

        TextureAtlas.AtlasRegion region = level.blockTextureAtlas.findRegion(name);
        if (region == null) {
            return null;
        }

        return region.getTexture();
    }

    /**
     * Reads the pixel at (0, 0) as RGBA8888 into a Color. It prepares the texture data first if
     * needed, and disposes the pixmap only when the texture data reports that it should be.
     */
    private Color estimateColorFromTexture(Texture texture) {
        TextureData textureData = texture.getTextureData();
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }
        Pixmap pixmap = textureData.consumePixmap();
        Color color = new Color(pixmap.getPixel(0, 0));
        if (textureData.disposePixmap()) {
            pixmap.dispose();
        }

        return color;
    }

    /**
     * Resolves up to two textures the same way. A block-atlas region of the same name wins and
     * clears the name. Otherwise the separately queued file is used if the asset manager finished
     * loading it. Otherwise the method returns false and the caller disables the mesh. A mesh
     * naming no texture passes with true. Filtering and repeat wrap are applied to the chosen
     * texture, which for an atlas region is the whole atlas page.
     */
    private boolean finalizeMesh(Level level, Level.Mesh mesh) {
        if (mesh.textureName != null) {
            mesh.texture = textureFromAtlas(level, mesh.textureName);
            if (mesh.texture != null) {
                mesh.textureName = null;
            } else if (mesh.textureHandle != null && mAssetManager.isLoaded(mesh.textureHandle)) {
                mesh.texture = mAssetManager.get(mesh.textureHandle, Texture.class);
            } else {
                return false;
            }

            mesh.texture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);

            if (mesh.textureRepeat) {
                mesh.texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            }
        }

        if (mesh.textureName2 != null) {
            mesh.texture2 = textureFromAtlas(level, mesh.textureName2);
            if (mesh.texture2 != null) {
                mesh.textureName2 = null;
            } else if (mesh.textureHandle2 != null && mAssetManager.isLoaded(mesh.textureHandle2)) {
                mesh.texture2 = mAssetManager.get(mesh.textureHandle2, Texture.class);
            } else {
                return false;
            }

            mesh.texture2.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);

            if (mesh.textureRepeat2) {
                mesh.texture2.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            }
        }

        return true;
    }
}
