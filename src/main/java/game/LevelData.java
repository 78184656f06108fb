/*
 * Holds everything a loaded level needs: nested record types for object definitions, paths,
 * spawns, sequences and animated item groups, maps of named assets, camera and zoom settings, and
 * an array of effect layers. createLayers builds one EffectInstance per ItemGroup, so it must run
 * before the draw, dispose and unload methods, which all walk that array. disposeTextures returns
 * asset handles to a GameAssetManager, reaching sprite textures through groups. Because unload
 * clears groups, disposeTextures can only release those sprite textures while groups still holds
 * them.
 */
package game;

import app.assets.GameAssetManager;
import audio.BackgroundMusic;
import audio.MusicTrack;
import com.badlogic.gdx.graphics.Color;
import images.ImageData;
import resources.AssetHandle;
import app.graphics.shader.EffectInstance;
import app.graphics.shader.ShaderLibrary;
import app.graphics.shader.TileSource;
import text.GameFont;

import java.util.ArrayList;
import java.util.HashMap;

public class LevelData {
    /**
     * Looked up by name in itemDefs; LevelItem builds its idle and activate animations from atlas
     * only when atlas is non-null.
     */
    public static class ItemAsset {
        public AssetHandle texture;
        public u0.k_2 atlas;
    }

    /**
     * One sprite inside an ItemPart frame; disposeTextures unloads its texture and normalTexture
     * only when each is non-null and loaded.
     */
    public static class ObjectDef {
        public String sourceName, targetName, textureName, normalName;
        public ImageData bodyShape, secondShape;
        public AssetHandle texture, normalTexture;
        public ArrayList<Float> params = new ArrayList<Float>();
        public ArrayList<Float> offsets = new ArrayList<Float>();
        public ArrayList<Float> scales = new ArrayList<Float>();
        public ArrayList<Float> rotations = new ArrayList<Float>();
        public boolean flipX, flipY;
        public int order;
    }

    public static class Vertex {
        public float x, y, width, height;
        public String label;
    }

    public static class Path {
        public float startX, startY, endX, endY;
        public int cols, rows;
        public ArrayList<Vertex> points = new ArrayList<Vertex>();
    }

    public static class Spawn {
        public ItemType type;
        public float x, y;
        public int count;
    }

    public static class Sequence {
        public String name;
        public boolean loop;
        public ArrayList<Float> values = new ArrayList<Float>();
    }

    public static class ItemPart {
        public ArrayList<ObjectDef> sprites = new ArrayList<ObjectDef>();
    }

    /**
     * Each group becomes one layer in createLayers, so layers[i] always corresponds to
     * groups.get(i) at creation time.
     */
    public static class ItemGroup {
        public ArrayList<ItemPart> frames = new ArrayList<ItemPart>();
        public float duration;
    }

    /**
     * LevelItem maps most of these to an itemDefs key; START and LEVEL_POSITION get no asset there
     * and so have no animation.
     */
    public enum ItemType {
        START, COIN, GOAL, TRAMPOLINE, BOOST, TELEPORT, FLIPPER, SPECIAL_COIN, ROOSTER_COIN,
        ROCK, ROCK_PIECE, LAMP, LEVEL_POSITION, BLACKDIAMOND
    }

    public long lastUpdate;
    public ArrayList<Sequence> paths = new ArrayList<>();
    public ArrayList<Spawn> spawns = new ArrayList<>();
    public ArrayList<Path> pathDefs = new ArrayList<>();
    public ArrayList<ItemGroup> groups = new ArrayList<>();
    public HashMap<String, ItemAsset> itemDefs = new HashMap<>();
    public HashMap<String, AssetHandle> textures = new HashMap<>();
    public HashMap<String, MusicTrack> sounds = new HashMap<>();
    public HashMap<String, com.badlogic.gdx.graphics.g2d.e_2> regions = new HashMap<>();
    public Color tint;
    public BackgroundMusic music;
    public AssetHandle titleTexture, footerTexture, stateTexture;
    public com.badlogic.gdx.graphics.g2d.k_2 titleAtlas, footerAtlas;
    public Level.LevelEntry backdrop;
    public GameFont font;
    /**
     * Null unless set; disposeTextures checks both particles and its atlas before unloading.
     */
    public Tutorial.TutorialAssets particles = null;
    public Recording extra = null;
    public float cameraLag = 0.1f;
    public float cameraSmooth = 0.5f;
    public float zoomMax = 4, zoomMin = 0.5f;
    /**
     * Null until createLayers runs.
     */
    public EffectInstance[] layers;
    /**
     * Passed to every EffectInstance at construction, so it must already hold its final value when
     * createLayers is called; changing it later does not reach existing layers.
     */
    public boolean loaded = false;
    /**
     * One-shot guard so unload unloads the layers and clears groups at most once.
     */
    private boolean disposed;

    public void drawForeground(TileSource batch) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].drawForeground(batch);
        }
    }

    /**
     * Releases the font and every layer but leaves groups, the disposed flag and the asset handles
     * untouched; asset handles are released by disposeTextures instead.
     */
    public void disposeAll() {
        if (font != null) font.dispose();
        for (int i = 0; i < layers.length; i++) {
            layers[i].dispose();
        }
    }

    public void drawBackground(TileSource batch) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].drawBackground(batch);
        }
    }

    /**
     * Replaces any earlier array; for example three groups give three instances, and an empty
     * groups list gives an empty array.
     */
    public void createLayers(ShaderLibrary library) {
        layers = new EffectInstance[groups.size()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new EffectInstance(library, groups.get(i), loaded);
        }
    }

    public void unload() {
        if (disposed) return;
        disposed = true;

        for (int i = 0; i < layers.length; i++) {
            layers[i].unload();
        }
        // After this, createLayers would build an empty array and disposeTextures would find no
        // sprite textures to unload.
        groups.clear();
    }

    /**
     * Each handle is checked with isLoaded before unloading, except the entries of the textures
     * map.
     */
    public void disposeTextures(GameAssetManager assets) {
        for (LevelData.ItemAsset asset : itemDefs.values()) {
            if (asset.texture.isLoaded()) assets.unload(asset.texture);
        }

        if (titleTexture != null && titleTexture.isLoaded()) {
            assets.unload(titleTexture);
            // Nulling the title and footer handles means a second call skips them; item, state and
            // map textures are not nulled.
            titleTexture = null;
        }

        if (footerTexture != null && footerTexture.isLoaded()) {
            assets.unload(footerTexture);
            footerTexture = null;
        }

        for (LevelData.ItemGroup group : groups) {
            for (LevelData.ItemPart frame : group.frames) {
                for (LevelData.ObjectDef item : frame.sprites) {
                    if (item.texture != null && item.texture.isLoaded()) {
                        assets.unload(item.texture);
                    }

                    if (item.normalTexture != null && item.normalTexture.isLoaded()) {
                        assets.unload(item.normalTexture);
                    }
                }
            }
        }

        for (AssetHandle texture : textures.values()) {
            assets.unload(texture);
        }

        if (stateTexture != null && stateTexture.isLoaded()) {
            assets.unload(stateTexture);
        }

        if (backdrop.content != null) {
            backdrop.content.unload();
        }

        if (particles != null && particles.atlas != null) {
            assets.unload(particles.atlas);
        }
    }
}
