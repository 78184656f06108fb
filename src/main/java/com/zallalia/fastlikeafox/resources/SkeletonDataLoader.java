package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;

/**
 * Loads a skeleton's JSON as SkeletonData through the AssetManager. The game registered Spine 4.0's
 * utils.SkeletonDataLoader, which spine-libgdx 3.6.53.1 does not have; this loader takes its place
 * with the members the game uses: the atlas named in the parameter is a dependency, and the JSON is
 * read with that atlas at the parameter's scale.
 */
public class SkeletonDataLoader extends AsynchronousAssetLoader<SkeletonData, SkeletonDataLoader.SkeletonDataParameter> {
	private SkeletonData skeletonData;

	public SkeletonDataLoader(FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public void loadAsync(AssetManager manager, String fileName, FileHandle file, SkeletonDataParameter parameter) {
		SkeletonJson json = new SkeletonJson(manager.get(parameter.atlasName, TextureAtlas.class));
		json.setScale(parameter.scale);
		skeletonData = json.readSkeletonData(file);
	}

	@Override
	public SkeletonData loadSync(AssetManager manager, String fileName, FileHandle file, SkeletonDataParameter parameter) {
		SkeletonData result = skeletonData;
		skeletonData = null;
		return result;
	}

	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, SkeletonDataParameter parameter) {
		Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
		dependencies.add(new AssetDescriptor<TextureAtlas>(parameter.atlasName, TextureAtlas.class));
		return dependencies;
	}

	public static class SkeletonDataParameter extends AssetLoaderParameters<SkeletonData> {
		public String atlasName;
		public float scale = 1;

		public SkeletonDataParameter(String atlasName) {
			this.atlasName = atlasName;
		}
	}
}
