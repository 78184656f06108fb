/*
 * Loads one level's data and assets for a request, showing a cancellable loading panel while it
 * works. The constructor sets up the panel and a back/escape key listener, then calls
 * startLoading, which queues loadLevel on the asset manager's main-thread runner. loadLevel reads
 * level.dat into a float view, scans level.json twice (first for shared binary pages, then for the
 * level content), and queues textures, atlases, sounds and music with the asset manager. When the
 * manager reports everything loaded, finalizeLevel replaces the file handles with loaded assets
 * and the listener receives onLoaded. cancel clears the shared listener field, so it runs at most
 * once and turns a later finish callback into a no-op.
 */
package app.assets;

import loaders.TextureLoadParams;

import app.Gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import files.FileHandle;

import game.GameApp;
import game.Level;
import game.LevelData;
import game.Recording;
import game.SaveData;
import game.ScoreBoard;
import game.Tutorial;

import json.JsonReader;

import math.Vector3;

import platform.PlatformServices;
import platform.Profiler;

import app.graphics.shader.ShaderLibrary;

import time.Clock;

import app.ui.TipPanel;
import app.ui.UiSkin;

import audio.Music;
import audio.MusicTrack;

import graphics.Texture;

import scene.Model;

public class LevelLoader {
    /**
     * Queues assets during parsing and hands them back in finalizeLevel, which only runs after the
     * manager's whenLoaded callback.
     */
    GameAssetManager assets;
    /**
     * Stays null when the constructor gets no stage; every panel and key-listener step checks this
     * before touching tipPanel or keyListener.
     */
    Stage stage;
    InputListener keyListener;
    /**
     * Read once from the platform at construction; when true, blocks.atlas is never queued, so
     * findTexture finds no atlas and meshes fall back to their own texture files.
     */
    boolean lowQuality;
    Profiler profiler;
    LevelLoadRequest request;
    /**
     * Doubles as the "still active" flag: cancel sets it to null, and the whenLoaded callback
     * skips finishing when it sees null.
     */
    LevelLoadListener listener;
    ShaderLibrary shaders;
    /**
     * Set at construction and set again just before onLoaded.
     */
    long startTime;
    TipPanel tipPanel;
    /**
     * Little-endian float view over level.dat, read by readBinaryFloats when no shared page file
     * was set up. Indices count floats, not bytes.
     */
    FloatBuffer floatBuffer;
    /**
     * Created by readSharedData only when level.json lists "sharedDataPages" and the data file
     * exists; when set, readBinaryFloats reads through it instead of floatBuffer.
     */
    PagedBinaryFile sharedFile;
    /**
     * Holds level.dat's bytes; floatBuffer is a view over the same bytes.
     */
    ByteBuffer dataBuffer;

    /**
     * Receives exactly one outcome per loader: onLoaded from the whenLoaded callback, or
     * onCancelled from cancel.
     */
    public static interface LevelLoadListener {
        void onLoaded(LevelData data);
        void onCancelled();
    }

    /**
     * Input for one load. panel is optional: when set, the loader reuses that panel instead of
     * building one and clears the field.
     */
    public static class LevelLoadRequest {
        public Vector3 origin;
        public Level.LevelEntry entry;
        public SaveData.GameMode mode;
        public SaveData.Character character;
        public SaveData.Character rivalCharacter;
        public String title;
        public Stage stage;
        public TextureRegion icon;
        public LevelData data;
        public TipPanel panel;
        public String timedemoPath;
    }

public LevelLoader(final Stage stage, UiSkin skin, GameAssetManager assets, ShaderLibrary shaders, final LevelLoadRequest request, LevelLoadListener listener)
{
    this.assets = assets;
    this.listener = listener;
    this.request = request;
    this.shaders = shaders;
    // Captured once, so a quality change while loading does not affect which atlases are queued.
    this.lowQuality = PlatformServices.get().isLowQuality();
    this.profiler = PlatformServices.get().getProfiler();
    this.startTime = Clock.now();

    if (stage != null) {
        String title = request.title;
        if (title == null) {
            // A null title falls back to the localized "loadingLevel" text, formatted with the
            // entry's label.
            title = Localizer.translateFormat("loadingLevel", request.entry.label);
        }
        this.stage = stage;

        if (request.panel != null) {
            tipPanel = request.panel;
            tipPanel.fadeOutLabel();
            tipPanel.setText(title);
            tipPanel.positionLabel(4);
            tipPanel.showCloseButton();
            // Clears the request's reference so the panel is owned by this loader from here on.
            request.panel = null;
        } else {
            // A fresh panel's dismiss action routes to cancel, like the back/escape keys below.
            tipPanel = showLoadingScreen(stage, request.entry, skin, title, new TipPanel.DismissListener() {
                    @Override
                    public void onDismiss() {
                        cancel();
                    }
                });
        }
        TextureRegion icon = request.icon;
        if (icon != null) {
            // The icon is drawn on whichever panel was chosen above, reused or new.
            tipPanel.showImage(icon, null, null, 1, 0, 0.7f, 40);
        }
        keyListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // back (4) or escape (111) cancels loading
                if (keycode != 4 && keycode != 111) {
                    return false;
                }
                cancel();
                return true;
            }
        };
        // Removed again in cancel and in the finish callback, so the stage does not keep routing
        // keys to a finished loader.
        stage.addListener(keyListener);
    }

    profiler.start("levelLoader.start");
    // The load itself is only scheduled here; results arrive later through the listener.
    startLoading(request.entry.boardId);
    profiler.stop();
}

/**
 * Adds the panel to the stage right away; the level argument is not used in the body.
 */
public static TipPanel showLoadingScreen(Stage stage, Level.LevelEntry level, UiSkin skin, String title, TipPanel.DismissListener listener)
{
    TipPanel tipPanel = new TipPanel(stage, skin, title, listener);
    stage.addActor(tipPanel);
    return tipPanel;
}

/**
 * Safe to call more than once: the first call nulls listener, so panel hiding, listener removal
 * and onCancelled happen only once.
 */
private void cancel()
{
    if (listener != null) {
        Gdx.Logger.log("LevelLoader", "Level loading cancelled for " + request.entry.boardId);
        if (stage != null) {
            tipPanel.hide();
            stage.removeListener(keyListener);
        }
        listener.onCancelled();
        listener = null;
    }
}

/**
 * Runs on the whenLoaded callback, after every queued asset is available, so each getAsset here
 * returns a loaded object. It only calls getAsset for files that exist, mirroring the exists
 * checks used when queuing.
 */
private void finalizeLevel(LevelData data)
{
    profiler.start("finalizeLevel");
    FileHandle titleTexture = data.titleTexture;
    if (titleTexture != null && titleTexture.exists()) {
        // blocks.atlas is only queued when not in low quality, so titleAtlas stays null otherwise
        // and findTexture returns null.
        data.titleAtlas = assets.getAsset(data.titleTexture, TextureAtlas.class);
    }
    FileHandle footerTexture = data.footerTexture;
    if (footerTexture != null && footerTexture.exists()) {
        data.footerAtlas = assets.getAsset(data.footerTexture, TextureAtlas.class);
        Iterator<Texture> iterator = data.footerAtlas.getTextures().iterator();
        while (iterator.hasNext()) {
            ((Texture)iterator.next()).setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
        }
        // Each particle effect created empty by parseParticleEffect is filled from
        // "<boardId>/<name>.p" using the footer atlas. Effects whose .p file is missing stay
        // empty, and all effects stay empty when there is no footer atlas.
        for (String name : data.regions.keySet()) {
            FileHandle file = assets.resolve(request.entry.boardId + "/" + name + ".p");
            if (file.exists()) {
                ParticleEffect effect = data.regions.get(name);
                effect.load(file, data.footerAtlas);
                effect.setEmittersCleanUpBlendFunction(false);
                // The scale is 1/256 × 1.5 = 0.005859375.
                effect.scaleEffect(1 / 256f * 1.5f);
            }
        }
    }
    // Walks every mesh of every mesh layer of every parallax group and binds its textures.
    Iterator<LevelData.ItemGroup> iterator = data.groups.iterator();
    while (iterator.hasNext()) {
        Iterator<LevelData.ItemPart> iterator2 = iterator.next().frames.iterator();
        while (iterator2.hasNext()) {
            Iterator<LevelData.ObjectDef> iterator3 = iterator2.next().sprites.iterator();
            while (iterator3.hasNext()) {
                LevelData.ObjectDef spr = iterator3.next();
                if (!resolveMeshTextures(data, spr)) {
                    // A mesh whose texture cannot be bound gets order 0, replacing the primitive
                    // value set by parseMesh.
                    spr.order = 0;
                }
            }
        }
    }
    // Default backdrop is a new black Color instance, so later edits do not change the shared
    // constant.
    if (data.backdropColor == null) {
        data.backdropColor = new Color(Color.BLACK);
    }
    for (String itemId : data.itemDefs.keySet()) {
        LevelData.ItemAsset sprite = data.itemDefs.get(itemId);
        // Each sprite's handle was queued via loadSpriteSheet in parseSprite and is fetched here
        // as a Model.
        sprite.atlas = assets.getAsset(sprite.texture, Model.class);
    }
    // registerSound left a null placeholder under each sound name and stored the file under the
    // same name in textures; this loop swaps in the loaded MusicTrack. Replacing values for
    // existing keys does not disturb the key-set iteration.
    for (String name : data.sounds.keySet()) {
        FileHandle file2 = data.textures.get(name);
        data.sounds.put(name, assets.getAsset(file2, MusicTrack.class));
    }
    FileHandle stateTexture = data.stateTexture;
    if (stateTexture != null && stateTexture.exists()) {
        // stateTexture is only set when a "music" entry was parsed outside attract mode.
        data.music = assets.getAsset(data.stateTexture, Music.class);
    }
    // particles is only created for tutorial mode in loadLevel.
    Tutorial.TutorialAssets tutorialAssets = data.particles;
    if (tutorialAssets != null) {
        FileHandle file3 = tutorialAssets.atlas;
        if (file3 != null && file3.exists()) {
            data.particles.texture = assets.getAsset(data.particles.atlas, Texture.class);
        }
    }
    profiler.stop();
}

/**
 * Returns false when a named texture can be found neither in the title atlas nor as a loaded
 * standalone file; the caller then zeroes the mesh's order. For each of the two textures, the
 * atlas is tried first, and textureName or normalName is cleared on an atlas hit.
 */
private boolean resolveMeshTextures(LevelData data, LevelData.ObjectDef spr)
{
    if (spr.textureName != null) {
        spr.texture = findTexture(data, spr.textureName);
        if (spr.texture != null) {
            spr.textureName = null;
        } else {
            // The standalone file is only used if parseMesh queued it and the manager finished it;
            // an unqueued file (missing on disk) ends up here as not loaded.
            if (spr.textureFile == null || !assets.isLoaded(spr.textureFile)) {
                return false;
            }
            spr.texture = assets.getAsset(spr.textureFile, Texture.class);
        }
        spr.texture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
        if (spr.flipX) {
            // textureRepeat from the JSON ends up in flipX and switches the main texture to repeat
            // wrapping in both directions.
            spr.texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        }
    }
    if (spr.normalName != null) {
        spr.normalTexture = findTexture(data, spr.normalName);
        if (spr.normalTexture != null) {
            spr.normalName = null;
        } else {
            if (spr.normalFile == null || !assets.isLoaded(spr.normalFile)) {
                // Returning here leaves the main texture already bound, but the mesh is still
                // marked order 0 by the caller.
                return false;
            }
            spr.normalTexture = assets.getAsset(spr.normalFile, Texture.class);
        }
        spr.normalTexture.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
        if (spr.flipY) {
            // textureRepeat2 (flipY) controls wrapping of the second texture only.
            spr.normalTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        }
    }
    return true;
}

/**
 * Runs through the asset manager's main-thread runner. Everything it loads is only queued; the
 * whenLoaded callback at the end finishes the level once the queue drains. Order matters:
 * level.dat and the shared pages must be ready before parseLevelJson, because readBinaryFloats
 * reads from them while parsing.
 */
private void loadLevel(final LevelData data) throws IOException
{
    profiler.start("loadLevel");
    String boardId = data.backdrop.boardId;
    FileHandle file = assets.resolve(boardId + "/level.dat");
    if (file != null && file.exists()) {
        // The whole file is read into memory; readBinaryFloats later indexes into it as floats.
        byte[] bytes = file.readBytes();
        dataBuffer = ByteBuffer.wrap(bytes);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        floatBuffer = dataBuffer.asFloatBuffer();
    }
    // The footer atlas handle is stored even when the file is missing; finalizeLevel checks exists
    // again before using it.
    FileHandle footerTexture = assets.resolve(boardId + "/sprites.atlas");
    data.footerTexture = footerTexture;
    if (footerTexture != null && footerTexture.exists()) {
        assets.load(data.footerTexture, TextureAtlas.class);
    }
    FileHandle file2 = assets.resolve(boardId + "/level.json");
    if (file2 != null && file2.exists()) {
        // First pass only picks out the shared-data keys, so sharedFile exists before any
        // "...Data" field is parsed, wherever those keys sit in the object.
        InputStream stream = file2.read();
        try {
            readSharedData(data, stream);
        } finally {
            stream.close();
        }
        // A new stream is opened for the second pass because the first was consumed and closed.
        InputStream stream2 = file2.read();
        try {
            parseLevelJson(stream2, data);
        } finally {
            stream2.close();
        }
    }
    if (!lowQuality) {
        FileHandle titleTexture = assets.resolve(boardId + "/blocks.atlas");
        data.titleTexture = titleTexture;
        if (titleTexture != null && titleTexture.exists()) {
            assets.load(data.titleTexture, TextureAtlas.class);
        }
    }
    // Replay choice: race mode takes the ghost from the level's stats scoreboard for this entry;
    // timedemo with a path loads that recording; other modes use the entry's own scoreboard,
    // except tutorial, which loads none.
    if (request.mode == SaveData.GameMode.RACE) {
        Level.LevelStats ghostStats = request.entry.level.getStats();
        if (ghostStats != null && ghostStats.hasScoreboardFor(request.entry)) {
            data.extra = ghostStats.scoreboards.get(request.entry).loadReplay(request.character);
        }
    } else {
        // Called for every non-race mode before the scoreboard field is read.
        request.entry.ensureScoreboard();
        SaveData.GameMode mode = request.mode;
        if (mode == SaveData.GameMode.TIMEDEMO && request.timedemoPath != null) {
            data.extra = Recording.load(request.timedemoPath);
        } else {
            ScoreBoard scoreboard = request.entry.scoreboard;
            if (scoreboard != null && mode != SaveData.GameMode.TUTORIAL) {
                data.extra = scoreboard.loadReplay(request.character);
            }
        }
    }
    if (request.mode == SaveData.GameMode.TUTORIAL) {
        data.particles = new Tutorial.TutorialAssets();
        // The tutorial spotlight texture is queued only if the file exists; finalizeLevel checks
        // the same condition before fetching it.
        data.particles.atlas = assets.resolve(boardId + "/spotlight.png");
        if (data.particles.atlas != null && data.particles.atlas.exists()) {
            assets.load(data.particles.atlas, Texture.class);
        }
    }
    profiler.start("initializeOnBackgroundThread");
    // Layers are built from the parsed groups before any queued asset is bound; finalizeLevel
    // fills textures in afterwards.
    data.createLayers(shaders);
    profiler.stop();
    assets.whenLoaded(new GameAssetManager.LoadReadyCallback() {
            @Override
            public void onReady() {
                profiler.start("levelLoader.finish");
                // A null listener means cancel already ran, so the loaded assets are not bound and
                // no callback fires.
                if (listener == null) {
                    profiler.stop();
                    return;
                }
                finalizeLevel(data);
                if (stage != null) {
                    tipPanel.hide();
                    stage.removeListener(keyListener);
                }
                profiler.stop();
                // startTime is reset just before the listener gets the finished level.
                startTime = Clock.now();
                listener.onLoaded(data);
            }
        });
    profiler.stop();
}

/**
 * Reads one image layer into a Path: x/y go to the start, width/height to the end,
 * imageWidth/imageHeight to cols/rows, and each "blocks" entry becomes one vertex. Unknown keys
 * are skipped so new fields do not break parsing.
 */
private void parseImageLayer(JsonReader reader, LevelData data) throws IOException
{
    LevelData.Path path = new LevelData.Path();
    reader.beginObject();
    while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("blocks")) {
            reader.beginArray();
            while (reader.hasNext()) {
                parseBlock(reader, path);
            }
            reader.endArray();
        } else if (name.equals("x")) {
            path.startX = (float)reader.nextDouble();
        } else if (name.equals("y")) {
            path.startY = (float)reader.nextDouble();
        } else if (name.equals("width")) {
            path.endX = (float)reader.nextDouble();
        } else if (name.equals("height")) {
            path.endY = (float)reader.nextDouble();
        } else if (name.equals("imageWidth")) {
            path.cols = reader.nextInt();
        } else if (name.equals("imageHeight")) {
            path.rows = reader.nextInt();
        } else {
            reader.skipValue();
        }
    }
    reader.endObject();
    data.pathDefs.add(path);
}

/**
 * Reads one item into a Spawn; items whose type string matches none of the known forms leave type
 * null and are dropped. Fields are applied in JSON order, so an "id" after "type" overwrites a
 * count set from a start or position code.
 */
private void parseItem(JsonReader reader, LevelData data) throws IOException
{
    LevelData.Spawn spawn = new LevelData.Spawn();
    reader.beginObject();
    while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("x")) {
            spawn.x = (float)reader.nextDouble();
        } else if (name.equals("y")) {
            spawn.y = (float)reader.nextDouble();
        } else if (name.equals("type")) {
            String strValue = reader.nextString();
            if (strValue.equals("c")) {
                spawn.type = LevelData.ItemType.COIN;
            } else if (strValue.equals("g")) {
                spawn.type = LevelData.ItemType.GOAL;
            } else if (strValue.equals("t")) {
                spawn.type = LevelData.ItemType.TRAMPOLINE;
            } else if (strValue.equals("b")) {
                spawn.type = LevelData.ItemType.BOOST;
            } else if (strValue.equals("p")) {
                // Exactly "p" is a teleport; "p" plus a digit falls through to the start-position
                // case below.
                spawn.type = LevelData.ItemType.TELEPORT;
            } else if (strValue.equals("f")) {
                spawn.type = LevelData.ItemType.FLIPPER;
            } else if (strValue.equals("$")) {
                spawn.type = LevelData.ItemType.SPECIAL_COIN;
            } else if (strValue.equals("@") || strValue.equals("€")) {
                spawn.type = LevelData.ItemType.ROOSTER_COIN;
            } else if (strValue.equals("r")) {
                spawn.type = LevelData.ItemType.ROCK;
            } else if (strValue.equals("l")) {
                spawn.type = LevelData.ItemType.LAMP;
            } else if (strValue.equals("x")) {
                spawn.type = LevelData.ItemType.BLACKDIAMOND;
            } else {
                // "p" followed by a digit marks a start position
                if (strValue.toLowerCase().startsWith("p"))
                    if (strValue.length() == 2 && Character.isDigit(strValue.charAt(1))) {
                        // The digit minus the code of '0' gives its value: "p3" gives count 3.
                        // Matching is case-insensitive, so "P3" works too.
                        spawn.type = LevelData.ItemType.START;
                        spawn.count = strValue.charAt(1) - 48;
                        // continue moves to the next key and skips the level-position check.
                        continue;
                    }
                // "l" followed by two digits marks a level position
                if (strValue.toLowerCase().startsWith("l")) {
                    if (strValue.length() == 3 && Character.isDigit(strValue.charAt(1)) && Character.isDigit(strValue.charAt(2))) {
                        spawn.type = LevelData.ItemType.LEVEL_POSITION;
                        // Two digits give a two-digit number: "l07" gives 0×10 + 7 = 7, "L12"
                        // gives 12.
                        spawn.count = 10 * (strValue.charAt(1) - 48) + strValue.charAt(2) - 48;
                    }
                }
            }
        } else if (name.equals("id")) {
            spawn.count = reader.nextInt();
        } else {
            reader.skipValue();
        }
    }
    reader.endObject();
    if (spawn.type != null) {
        data.spawns.add(spawn);
    }
}

/**
 * Reads one block into a vertex with position, size and an optional name, and appends it to the
 * path in JSON order.
 */
private void parseBlock(JsonReader reader, LevelData.Path path) throws IOException
{
    LevelData.Vertex v = new LevelData.Vertex();
    reader.beginObject();
    while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("x")) {
            v.x = (float)reader.nextDouble();
        } else if (name.equals("y")) {
            v.y = (float)reader.nextDouble();
        } else if (name.equals("width")) {
            v.width = (float)reader.nextDouble();
        } else if (name.equals("height")) {
            v.height = (float)reader.nextDouble();
        } else if (name.equals("name")) {
            v.label = reader.nextString();
        } else {
            reader.skipValue();
        }
    }
    reader.endObject();
    path.points.add(v);
}

/**
 * Second pass over level.json. Each top-level key goes to its parser and unknown keys are skipped.
 * Arrays become lists in order, while sprites and particle effects are objects keyed by name.
 */
private void parseLevelJson(InputStream stream, LevelData data) throws IOException
    {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        reader.beginObject();
        profiler.start("parseLevel");
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("shapes")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseShape(reader, data);
                }
                reader.endArray();
            } else if (name.equals("items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseItem(reader, data);
                }
                reader.endArray();
            } else if (name.equals("imageLayers")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseImageLayer(reader, data);
                }
                reader.endArray();
            } else if (name.equals("parallaxGroups")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseParallaxGroup(reader, data);
                }
                reader.endArray();
            } else if (name.equals("sprites")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // The key is read before parseSprite begins the value object, so the name is
                    // passed in.
                    parseSprite(reader, data, reader.nextName());
                }
                reader.endObject();
            } else if (name.equals("particleEffects")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    parseParticleEffect(reader, data, reader.nextName());
                }
                reader.endObject();
            } else if (name.equals("sounds")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    registerSound(data, reader.nextString());
                }
                reader.endArray();
            } else if (name.equals("music")) {
                String musicName = reader.nextString();
                // Attract mode never loads music, and registerSound and parseParticleEffect skip
                // their work the same way.
                if (request.mode != SaveData.GameMode.ATTRACT_MODE) {
                    data.stateTexture = assets.resolve(request.entry.boardId + "/" + musicName);
                    if (data.stateTexture != null && data.stateTexture.exists()) {
                        assets.load(data.stateTexture, Music.class);
                    }
                }
            } else if (name.equals("targetTime")) {
                // Seconds become nanoseconds: 1.5 gives 1,500,000,000.
                data.lastUpdate = (long)(1000000000L * reader.nextDouble());
            } else if (name.equals("crystalEffectStrength")) {
                data.cameraLag = (float)reader.nextDouble();
            } else if (name.equals("glitterStrength")) {
                data.cameraSmooth = (float)reader.nextDouble();
            } else if (name.equals("glitterSharpness")) {
                data.zoomMax = (float)reader.nextDouble();
            } else if (name.equals("glitterNoise")) {
                data.zoomMin = (float)reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        profiler.stop();
    }

    /**
     * Builds one mesh. Each float stream comes either inline as a JSON array or as a "...Data"
     * [offset, length] pair read by readBinaryFloats. If both forms appear for a stream, the later
     * key wins, because readBinaryFloats clears the list first and inline values are appended.
     */
    private void parseMesh(JsonReader reader, ArrayList<LevelData.ObjectDef> sprites) throws IOException
    {
        LevelData.ObjectDef mesh = new LevelData.ObjectDef();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("vertices")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.params.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("verticesData")) {
                readBinaryFloats(reader, mesh.params);
            } else if (name.equals("texCoords")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.offsets.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("texCoordsData")) {
                readBinaryFloats(reader, mesh.offsets);
            } else if (name.equals("texCoords2")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.scales.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("texCoords2Data")) {
                readBinaryFloats(reader, mesh.scales);
            } else if (name.equals("colors")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mesh.rotations.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("colorsData")) {
                readBinaryFloats(reader, mesh.rotations);
            } else if (name.equals("texture")) {
                mesh.textureName = reader.nextString();
                // The texture is queued with mipmaps if the file exists; resolveMeshTextures later
                // prefers an atlas region with the same name and only falls back to this file if
                // it loaded.
                mesh.textureFile = assets.resolve(request.entry.boardId + "/" + mesh.textureName);
                if (mesh.textureFile != null && mesh.textureFile.exists()) {
                    TextureLoadParams.TextureLoadOptions params = new TextureLoadParams.TextureLoadOptions();
                    params.genMipMaps = true;
                    assets.loadWithParameters(mesh.textureFile, Texture.class, params);
                }
            } else if (name.equals("texture2")) {
                mesh.normalName = reader.nextString();
                mesh.normalFile = assets.resolve(request.entry.boardId + "/" + mesh.normalName);
                if (mesh.normalFile != null && mesh.normalFile.exists()) {
                    TextureLoadParams.TextureLoadOptions params2 = new TextureLoadParams.TextureLoadOptions();
                    params2.genMipMaps = true;
                    assets.loadWithParameters(mesh.normalFile, Texture.class, params2);
                }
            } else if (name.equals("shader")) {
                mesh.sourceName = reader.nextString();
            } else if (name.equals("blending")) {
                mesh.targetName = reader.nextString();
            } else if (name.equals("textureRepeat")) {
                mesh.flipX = reader.nextBoolean();
            } else if (name.equals("textureRepeat2")) {
                mesh.flipY = reader.nextBoolean();
            } else if (name.equals("primitive")) {
                // Unknown primitive names leave order at its default.
                String primitiveType = reader.nextString();
                if (primitiveType.equals("triangle_strip")) {
                    mesh.order = 5;
                } else if (primitiveType.equals("triangle_fan")) {
                    mesh.order = 6;
                } else if (primitiveType.equals("triangles")) {
                    mesh.order = 4;
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        sprites.add(mesh);
    }

    private void parseMeshLayer(JsonReader reader, LevelData.ItemGroup layer) throws IOException
    {
        // One mesh layer is a list of meshes; any other key in the layer object is ignored.
        LevelData.ItemPart part = new LevelData.ItemPart();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("meshes")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseMesh(reader, part.sprites);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        layer.frames.add(part);
    }

    private void parseParallaxGroup(JsonReader reader, LevelData data) throws IOException
    {
        LevelData.ItemGroup layer = new LevelData.ItemGroup();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("meshLayers")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    parseMeshLayer(reader, layer);
                }
                reader.endArray();
            } else if (name.equals("parallax")) {
                // The "parallax" factor is stored in duration.
                layer.duration = (float)reader.nextDouble();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        data.groups.add(layer);
    }

    private void parseParticleEffect(JsonReader reader, LevelData data, String name) throws IOException
    {
        // Attract mode skips the whole effect entry, so no effect is registered under that name.
        if (request.mode == SaveData.GameMode.ATTRACT_MODE) {
            reader.skipValue();
            return;
        }
        ParticleEffect particle = new ParticleEffect();
        reader.beginObject();
        while (reader.hasNext()) {
            // The effect's JSON body is ignored; the effect is filled later from its .p file in
            // finalizeLevel.
            reader.skipValue();
        }
        reader.endObject();
        data.regions.put(name, particle);
    }

    private void parseShape(JsonReader reader, LevelData data) throws IOException
    {
        // One collision shape: its vertex floats (inline or binary), the "deadzone" flag stored as
        // loop, and an optional pathId.
        LevelData.Sequence path = new LevelData.Sequence();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("vertices")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    path.values.add((float)reader.nextDouble());
                }
                reader.endArray();
            } else if (name.equals("verticesData")) {
                readBinaryFloats(reader, path.values);
            } else if (name.equals("deadzone")) {
                path.loop = reader.nextBoolean();
            } else if (name.equals("pathId")) {
                path.name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        data.paths.add(path);
    }

    /**
     * Collects an array of longs into a primitive array; "[]" yields a zero-length array and not
     * null.
     */
    private long[] readLongArray(JsonReader reader) throws IOException
    {
        ArrayList<Long> values = new ArrayList<Long>();
        reader.beginArray();
        while (reader.hasNext()) {
            values.add(reader.nextLong());
        }
        reader.endArray();
        long[] result = new long[values.size()];
        for (int i = 0; i < values.size(); ++i) {
            result[i] = (long)values.get(i);
        }
        return result;
    }

    /**
     * Queues a sound only outside attract mode and only when its file exists. The null placeholder
     * in sounds marks the name for finalizeLevel to fill.
     */
    private void registerSound(LevelData data, String name)
    {
        if (request.mode != SaveData.GameMode.ATTRACT_MODE) {
            FileHandle file = assets.resolve(request.entry.boardId + "/" + name);
            if (file != null && file.exists()) {
                assets.load(file, MusicTrack.class);
                data.textures.put(name, file);
                data.sounds.put(name, null);
            }
        }
    }

    /**
     * The sprite object's body is ignored; only its name matters, resolving to
     * "<boardId>/<name>.json", which is queued as a sprite sheet and fetched as a Model in
     * finalizeLevel.
     */
    private void parseSprite(JsonReader reader, LevelData data, String name) throws IOException
    {
        LevelData.ItemAsset image = new LevelData.ItemAsset();
        reader.beginObject();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endObject();
        image.texture = assets.resolve(request.entry.boardId + "/" + name + ".json");
        assets.loadSpriteSheet(image.texture);
        data.itemDefs.put(name, image);
    }

    /**
     * Reads floats referenced by a [byte offset, byte length] pair. Both are divided by 4 to get
     * float units, so [64, 32] reads 8 floats starting at float 16. Any previous contents of dest
     * are discarded.
     */
    private void readBinaryFloats(JsonReader reader, ArrayList<Float> dest) throws IOException
    {
        profiler.start("readBinaryFloats");

        // [byte offset, byte length] into the binary data
        reader.beginArray();
        int position = reader.nextInt() / 4;
        int count = reader.nextInt() / 4;
        reader.endArray();

        dest.clear();
        dest.ensureCapacity(count);

        // The shared page file takes priority whenever readSharedData set it up; otherwise floats
        // come from level.dat.
        if (sharedFile != null) {
            sharedFile.readFloats(dest, position, count);
        } else {
            for (int i = 0; i < count; i++) {
                float value = floatBuffer.get(position + i);
                dest.add(value);
            }
        }

        profiler.stop();
    }

    /**
     * First pass over level.json: reads only "sharedDataPages" and "sharedDataFile" and skips the
     * rest. Without a page list, no shared file is opened and binary floats come from level.dat.
     */
    private void readSharedData(LevelData data, InputStream stream) throws IOException
    {
        profiler.start("setupSharedDataPages");
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        long[] pages = null;
        // Used when level.json names no data file.
        String dataFile = "shared.dat";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("sharedDataPages")) {
                pages = readLongArray(reader);
            } else if (name.equals("sharedDataFile")) {
                dataFile = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (pages == null) {
            profiler.stop();
            return;
        }
        FileHandle file = assets.resolve(data.backdrop.boardId + "/" + dataFile);
        if (file != null && file.exists()) {
            InputStream dataStream = file.read();
            try {
                // The stream is closed right after construction, so PagedBinaryFile must take
                // everything it needs while being constructed.
                sharedFile = new PagedBinaryFile(dataStream, 262144, pages);
            } finally {
                dataStream.close();
            }
        }
        profiler.stop();
    }

    /**
     * Builds an empty LevelData tied to the request's entry and schedules loadLevel. Nothing is
     * scheduled when the "offline" preference is false (it defaults to true).
     */
    private void startLoading(final String levelId)
    {
        final LevelData data = new LevelData();
        data.backdrop = request.entry;
        // Marks the data as loaded when in attract mode.
        data.loaded = (request.mode == SaveData.GameMode.ATTRACT_MODE);
        if (GameApp.getPrefs().getBoolean("offline", true)) {
            assets.resolveDirectory(levelId);
            assets.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadLevel(data);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            Gdx.Logger.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    cancel();
                                }
                            });
                        }
                    }
                });
        }
    }

    /**
     * Looks up a region by name in the title atlas and returns its page texture, or null when the
     * atlas was not loaded or has no such region.
     */
    private Texture findTexture(LevelData data, String name)
    {
        if (data.titleAtlas == null) {
            return null;
        }
        TextureRegion region = data.titleAtlas.findRegion(name);
        if (region == null) {
            return null;
        }
        return region.getTexture();
    }
}
