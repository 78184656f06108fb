/*
 * Holds one level's loaded data (collision shapes, items, image layers, parallax mesh groups,
 * sprites, sounds, atlases and music) and drives its rendering life cycle.
 * initializeOnBackgroundThread builds one rendering ParallaxGroup for each data ParallaxGroup.
 * prepareToDraw then prepares those once, copies the mesh texture handles into a private list and
 * empties parallaxGroups. beginDrawing, endDrawing, prepareToDraw and dispose all read
 * renderingParallaxGroups, which stays null until initializeOnBackgroundThread has run. unload
 * hands the loaded assets back to the GameAssetManager, while dispose frees the scene model and
 * the rendering groups.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.esotericsoftware.spine.SkeletonData;
import com.zallalia.fastlikeafox.rendering.BackgroundTextureProvider;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.ArrayList;
import java.util.HashMap;

public class Level
{
    public float crystalEffectStrength = 0.1f;
    public float glitterStrength = 0.5f;
    public float glitterSharpness = 4.0f;
    public float glitterNoise = 0.5f;
    /**
     * Passed to each rendering ParallaxGroup when initializeOnBackgroundThread builds it, so
     * changing it afterwards does not reach groups already built.
     */
    public boolean useMaskShaders = false;

    /**
     * Set by the first prepareToDraw call and never cleared here, so every later call returns at
     * once.
     */
    private boolean mReadyToDraw;

    /**
     * Texture handles copied out of the meshes by prepareToDraw, kept so that unload can still
     * release them after parallaxGroups has been emptied.
     */
    private final ArrayList<FileHandle> mMeshTextureHandles = new ArrayList<FileHandle>();

    static public class ImageLayer
    {
        public int imageWidth;
        public int imageHeight;
        public float x, y;
        public float width, height;
        public ArrayList<LayerBlock> blocks = new ArrayList<LayerBlock>();
    }

    static public class LayerBlock
    {
        public float x, y;
        public float width, height;
        public String name;
    }

    static public enum ItemType
    {
        START,
        COIN,
        GOAL,
        TRAMPOLINE,
        BOOST,
        TELEPORT,
        FLIPPER,
        SPECIAL_COIN,
        ROOSTER_COIN,
        ROCK,
        ROCK_PIECE,
        LAMP,
        LEVEL_POSITION,
        BLACKDIAMOND,
    }

    static public class Item
    {
        public ItemType type;
        public float x, y;
        public int id;
    }

    static public class Shape
    {
        public ArrayList<Float> vertices = new ArrayList<Float>();
        public boolean deadzone;
        public String pathId;
    }

    static public class ParallaxGroup
    {
        public ArrayList<MeshLayer> meshLayers = new ArrayList<MeshLayer>();
        public float parallax;
    }

    static public class MeshLayer
    {
        public ArrayList<Mesh> meshes = new ArrayList<Mesh>();
    }

    static public class Mesh
    {
        public ArrayList<Float> vertices = new ArrayList<Float>();
        public ArrayList<Float> texCoords = new ArrayList<Float>();
        public ArrayList<Float> texCoords2 = new ArrayList<Float>();
        public ArrayList<Float> colors = new ArrayList<Float>();

        public int primitive;

        public String shader;

        public String textureName;
        /**
         * When set, prepareToDraw records it in mMeshTextureHandles and unload releases it if the
         * file exists; textureHandle2 is treated the same way.
         */
        public FileHandle textureHandle;
        public Texture texture;
        public boolean textureRepeat;

        public String textureName2;
        public FileHandle textureHandle2;
        public Texture texture2;
        public boolean textureRepeat2;

        public String blending;
    }

    static public class Sprite
    {
        public FileHandle skeletonDataHandle;
        public SkeletonData skeletonData;
    }

    public long targetTimeNs;

    public ArrayList<Shape> shapes = new ArrayList<Shape>();
    public ArrayList<Item> items = new ArrayList<Item>();
    public ArrayList<ImageLayer> imageLayers = new ArrayList<ImageLayer>();
    public ArrayList<ParallaxGroup> parallaxGroups = new ArrayList<ParallaxGroup>();
    public HashMap<String, Sprite> sprites = new HashMap<String, Sprite>();
    public HashMap<String, FileHandle> soundHandles = new HashMap<String, FileHandle>();
    public HashMap<String, Sound> sounds = new HashMap<String, Sound>();
    public HashMap<String, ParticleEffect> particleEffects = new HashMap<String, ParticleEffect>();
    public TextureAtlas blockTextureAtlas;
    public FileHandle blockTextureAtlasHandle;
    public TextureAtlas spriteTextureAtlas;
    public FileHandle spriteTextureAtlasHandle;
    public Environment environment = null;
    public Tutorial.Resources tutorialResources = null;
    public FileHandle musicHandle;
    public Music music;
    public Model sceneModel;
    public ShadowRecording activeShadowRecording = null;

    /**
     * Holds one entry per entry of parallaxGroups, in the same order, and is null until
     * initializeOnBackgroundThread runs.
     */
    public com.zallalia.fastlikeafox.rendering.ParallaxGroup[] renderingParallaxGroups;
    public World.Level worldLevel;

    /**
     * Releases each asset handle this level refers to through the asset manager. The two atlas
     * handles are set to null so a second call skips them, and mMeshTextureHandles is cleared, but
     * the sprite, sound and music handles stay set. worldLevel and each sprite's
     * skeletonDataHandle are dereferenced without a null check, so both must be set.
     */
    public void unload(GameAssetManager assetManager)
    {
        for ( Level.Sprite sprite : sprites.values() )
        {
            if ( sprite.skeletonDataHandle.exists() )
            {
                assetManager.unload(sprite.skeletonDataHandle);
            }
        }
        if ( blockTextureAtlasHandle != null && blockTextureAtlasHandle.exists() )
        {
            assetManager.unload(blockTextureAtlasHandle);
            blockTextureAtlasHandle = null;
        }
        if ( spriteTextureAtlasHandle != null && spriteTextureAtlasHandle.exists() )
        {
            assetManager.unload(spriteTextureAtlasHandle);
            spriteTextureAtlasHandle = null;
        }
        // Meshes still held in parallaxGroups are visited here. The texture handles of meshes
        // dropped by prepareToDraw are kept in mMeshTextureHandles.
        for ( Level.ParallaxGroup parallaxGroup : parallaxGroups )
        {
            for ( Level.MeshLayer meshLayer : parallaxGroup.meshLayers )
            {
                for ( Level.Mesh mesh : meshLayer.meshes )
                {
                    if ( mesh.textureHandle != null && mesh.textureHandle.exists() )
                    {
                        assetManager.unload(mesh.textureHandle);
                    }
                    if ( mesh.textureHandle2 != null && mesh.textureHandle2.exists() )
                    {
                        assetManager.unload(mesh.textureHandle2);
                    }
                }
            }
        }
        for ( FileHandle handle : mMeshTextureHandles )
        {
            if ( handle.exists() )
            {
                assetManager.unload(handle);
            }
        }
        mMeshTextureHandles.clear();
        for ( FileHandle handle : soundHandles.values() )
        {
            assetManager.unload(handle);
        }
        if ( musicHandle != null && musicHandle.exists() ) {
            assetManager.unload(musicHandle);
        }
        // Shadow recordings are released through the score board rather than through the asset
        // manager.
        if ( worldLevel.scoreBoard != null ) {
            worldLevel.scoreBoard.unloadShadowRecordings();
        }
        // The guard tests the texture but unloads the handle, so the handle must be set whenever
        // the texture is.
        if ( tutorialResources != null && tutorialResources.spotlightTexture != null ) {
            assetManager.unload(tutorialResources.spotlightTextureHandle);
        }
    }

    /**
     * Builds renderingParallaxGroups from parallaxGroups index by index. If it ran after
     * prepareToDraw, it would yield an empty array, because prepareToDraw clears parallaxGroups.
     */
    public void initializeOnBackgroundThread(ShaderManager shaderManager)
    {
        renderingParallaxGroups = new com.zallalia.fastlikeafox.rendering.ParallaxGroup[parallaxGroups.size()];
        for ( int i = 0; i < renderingParallaxGroups.length; ++i )
        {
            renderingParallaxGroups[i] = new com.zallalia.fastlikeafox.rendering.ParallaxGroup(shaderManager, parallaxGroups.get(i), useMaskShaders);
        }
    }

    public void prepareToDraw()
    {
        if ( mReadyToDraw ) {
            return;
        }
        mReadyToDraw = true;
        // The rendering groups are prepared while the data groups still exist; the data groups are
        // dropped only at the end.
        for ( int i = 0; i < renderingParallaxGroups.length; ++i )
        {
            renderingParallaxGroups[i].prepareToDraw();
        }
        for ( Level.ParallaxGroup parallaxGroup : parallaxGroups )
        {
            for ( Level.MeshLayer meshLayer : parallaxGroup.meshLayers )
            {
                for ( Level.Mesh mesh : meshLayer.meshes )
                {
                    // Handles must be collected before the clear below, or unload could no longer
                    // reach these textures. For example, two meshes that each have both textures
                    // add four handles.
                    if ( mesh.textureHandle != null )
                    {
                        mMeshTextureHandles.add(mesh.textureHandle);
                    }
                    if ( mesh.textureHandle2 != null )
                    {
                        mMeshTextureHandles.add(mesh.textureHandle2);
                    }
                }
            }
        }
        // From here on, unload finds these textures only through mMeshTextureHandles.
        parallaxGroups.clear();
    }

    /**
     * Calls beginDrawing on every rendering group in array order and passes each the same
     * provider.
     */
    public void beginDrawing(BackgroundTextureProvider backgroundTextureProvider)
    {
        for ( int i = 0; i < renderingParallaxGroups.length; ++i )
        {
            renderingParallaxGroups[i].beginDrawing(backgroundTextureProvider);
        }
    }

    /**
     * Mirrors beginDrawing in the same group order, so each group's begin and end calls pair up.
     */
    public void endDrawing(BackgroundTextureProvider backgroundTextureProvider)
    {
        for ( int i = 0; i < renderingParallaxGroups.length; ++i )
        {
            renderingParallaxGroups[i].endDrawing(backgroundTextureProvider);
        }
    }

    /**
     * Frees the scene model, if there is one, and every rendering group; assets held by the asset
     * manager are released separately by unload.
     */
    public void dispose()
    {
        if ( sceneModel != null ) {
            sceneModel.dispose();
        }
        for ( int i = 0; i < renderingParallaxGroups.length; ++i )
        {
            renderingParallaxGroups[i].dispose();
        }
    }

    public Color backgroundColor;
}
