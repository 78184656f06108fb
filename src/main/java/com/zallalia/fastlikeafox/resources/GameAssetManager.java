/*
 * Wraps a libGDX AssetManager for the game: files are found through a
 * HierarchicalFileHandleResolver, extensions decide the asset type, and whole directories can be
 * queued or released at once. Asset keys are the resolved handle's path, so get, isLoaded, load
 * and unload must all receive handles from the same resolver. The caller drives loading by calling
 * update each frame. update advances the AssetManager, then fires the callbacks registered through
 * setLoadingListener and setLoadedListener.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.esotericsoftware.spine.SkeletonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.assets.HierarchicalFileHandleResolver;
import app.assets.MusicLoader;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.BackgroundWorker;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.ui.DebugInfo;

public class GameAssetManager {
	public interface LoadingListener {
		void didFinishLoading();
	}

	HierarchicalFileHandleResolver resolver;

	AssetManager assets;
	/**
	 * Holds one listener per asset path; update calls it once that path is loaded and then drops
	 * it.
	 */
	HashMap<String, LoadingListener> fileListeners;
	/**
	 * Callbacks waiting for the whole queue to drain, run in registration order.
	 */
	ArrayList<LoadingListener> deferredListeners;

	private long lastLogTime;
	private boolean paused;
	private boolean initialized;

	private BackgroundWorker loaderWorker;

	Tracing profiler;

	public GameAssetManager() {
		super();
		
		fileListeners = new HashMap<String, LoadingListener>();
		deferredListeners = new ArrayList<LoadingListener>();
		paused = false;
		initialized = false;
		loaderWorker = new BackgroundWorker();

		profiler = PlatformUtil.getInstance().getTracing();
		resolver = new HierarchicalFileHandleResolver();

		assets = new AssetManager(resolver);
		assets.setLoader(SkeletonData.class, new SkeletonDataLoader(resolver));
		assets.setLoader(Sound.class, new ZippedSoundLoader(resolver));
		assets.setLoader(Music.class, new MusicLoader(resolver));
		// Gives libGDX's Texture class this manager, which it uses when reloading managed textures
		// after a context loss.
		Texture.setAssetManager(assets);
	}

	private Class typeOf(FileHandle file) {
		// Only the text after the first dot counts: "hero.json" maps to SkeletonData, but
		// "hero.v2.json" sees "v2" and yields null.
		String[] parts = file.name().split("[.]");
		if (parts.length < 2) return null;
		
		if (parts[1].equals("png")) return Texture.class;

		if (parts[1].equals("atlas")) {
			return TextureAtlas.class;

		} else if (parts[1].equals("ogg") && file.length() < 256 * 1024) {
			// Only ogg files under 256 KiB (262144 bytes) become Sound. Larger ones get null, so
			// preload and unloadDirectory skip them.
			return Sound.class;

		} else if (parts[1].equals("json") && !file.name().equals("game_state.json")) {
			return SkeletonData.class;
		}

		return null;
	}

	private String resolveFormat(String fileName) {
		// iOS gets the .aac counterpart of each .ogg name; for example, "music/theme.ogg" resolves
		// as "music/theme.aac".
		if (Gdx.app.getType() == Application.ApplicationType.iOS && fileName.endsWith(".ogg")) {
			fileName = fileName.replace(".ogg", ".aac");
		}
		return fileName;
	}

	public void logStatus() {
		if (App.isReleaseMode()) return;
		Gdx.app.log("GameAssetManager", assets.getDiagnostics());
		Gdx.app.log("GameAssetManager", "Queue size: " + assets.getQueuedAssets());
	}

	public <T> T get(FileHandle file, Class<T> type) {
		return assets.get(file.path(), type);
	}

	public boolean isLoaded(FileHandle file) {
		return assets.isLoaded(file.path());
	}

	public FileHandle[] list(String path) {
		return resolver.listDirectory(path);
	}

	public <T> void load(FileHandle file, Class<T> type) {
		load(file, type, null);
	}

	public <T> void load(FileHandle file, Class<T> type, AssetLoaderParameters<T> params) {
		assets.load(file.path(), type, params);
	}

	public void loadSkeletonData(FileHandle file) {
		// The atlas is looked up beside the skeleton, so "hero.json" leads to "hero.atlas".
		// Failing that, it falls back to a shared sprites.atlas found through the resolver's
		// parent-directory search; with neither, nothing is queued.
		FileHandle atlas = resolve(file.path().replace(".json", ".atlas"));
		if (atlas == null || !atlas.exists()) atlas = resolve("sprites.atlas");

		if (atlas != null && atlas.exists()) {
			SkeletonDataLoader.SkeletonDataParameter params = new SkeletonDataLoader.SkeletonDataParameter(atlas.path());
			// A scale of 1/200, that is 0.005, reduces skeleton units by a factor of 200.
			params.scale = 1f / 200;
			load(file, SkeletonData.class, params);
		}
	}

	public void preload(final FileHandle dir) {
		if (Gdx.app.getType() == Application.ApplicationType.WebGL) return;

		if (dir == null) {
			Gdx.app.log("GameAssetManager", "Warning: not preloading null directory");
			return;
		}

		// The listing comes from the resolver, so archive files take precedence and internal files
		// only fill gaps.
		for (FileHandle file : resolver.listDirectory(dir.path())) {
			Class type = typeOf(file);
			if (type == null) continue;

			if (Gdx.app.getType() == Application.ApplicationType.iOS && (file.name().startsWith("Icon") || file.name().startsWith("Default"))) continue;
			if (file.name().startsWith("default_font_")) continue;

			Gdx.app.log("GameAssetManager", "Preloading " + file.path());

			if (type.equals(SkeletonData.class)) {
				loadSkeletonData(file);

			} else if (type.equals(Texture.class)) {
				TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
				// Textures preloaded from a directory get mipmaps; textures loaded directly
				// through load get them only if their params ask.
				params.genMipMaps = true;
				load(file, type, params);

			} else {
				load(file, type);
			}
		}
	}

	public FileHandle resolve(String fileName) {
		profiler.begin("gameAssetManager.resolve");
		try {
			return resolver.resolveFile(resolveFormat(fileName), false);
		} finally {
			profiler.end();
		}
	}

	public FileHandle resolveDirectory(String fileName) {
		profiler.begin("gameAssetManager.resolveDirectory");
		try {
			return resolver.resolveFile(resolveFormat(fileName), true);
		} finally {
			profiler.end();
		}
	}

	/** Registers a downloaded archive (such as base.zip) with the resolver; its entries win over the internal files. */
	public void addArchive(FileHandle archiveFile) {
		resolver.addArchive(archiveFile);
	}

	public void runOnLoaderThread(Runnable runnable) {
		// Runs inline on the loader thread, otherwise queues the runnable for it.
		if (loaderWorker.isWorkerThread()) {
			runnable.run();
		} else {
			loaderWorker.run(runnable);
		}
	}

	public void setLoadedListener(FileHandle file, LoadingListener listener) {
		// A second listener for the same path replaces the first.
		fileListeners.put(file.path(), listener);
	}

	public void setLoadingListener(final LoadingListener callback) {
		// With nothing queued, the callback still runs later, posted to the application thread,
		// never inline within this call.
		if (assets.getQueuedAssets() == 0) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					callback.didFinishLoading();
				}
			});
		} else {
			deferredListeners.add(callback);
		}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void unload(FileHandle file) {
		if (assets.isLoaded(file.path())) {
			// AssetManager.unload lowers the reference count and disposes the asset only when the
			// count reaches zero.
			assets.unload(file.path());
		}
	}

	public void unloadDirectory(final FileHandle dir) {
		if (Gdx.app.getType() == Application.ApplicationType.WebGL) return;
		for (FileHandle file : resolver.listDirectory(dir.path())) {
			if (typeOf(file) == null) continue;

			if (assets.isLoaded(file.path())) {
				Gdx.app.log("GameAssetManager", "Unloading " + file.path() + " (" + assets.getReferenceCount(file.path()) + " refs)");
				assets.unload(file.path());
			}
		}
	}

	public boolean update() {
		// While paused nothing advances, and the caller only learns whether everything had already
		// finished.
		boolean result = assets.getProgress() == 1;

		if (paused) return result;

		// The first unpaused update queues setThreadPriorityToBackground on the loader worker;
		// initialized makes sure this happens only once.
		if (!initialized && Gdx.app.getType() != Application.ApplicationType.WebGL) {
			initialized = true;
			runOnLoaderThread(new Runnable() {
				@Override
				public void run() {
					PlatformUtil.getInstance().setThreadPriorityToBackground();
				}
			});
		}

		result = assets.update();
		if (DebugInfo.resourceStats != null) {
			DebugInfo.resourceStats.assetCount = assets.getLoadedAssets();
		}

		if (!result) {
			long now = System.currentTimeMillis();
			// Progress is logged at most once per second while loading.
			if (now - lastLogTime > 1000) {
				lastLogTime = now;
				Gdx.app.log("GameAssetManager", "Loading progress: " + (int) (assets.getProgress() * 100) + " (" + assets.getQueuedAssets()
					+ " queued)");
			}
			
			if (DebugInfo.resourceStats != null) {
				DebugInfo.resourceStats.loadingProgress = assets.getProgress();
				DebugInfo.resourceStats.resourceQueueLength = assets.getQueuedAssets();
				DebugInfo.resourceStats.resourceLoadListeners = deferredListeners.size();
			}
		}

		// Deferred listeners run first in, first out, and the queue is checked again before each
		// one. A listener that queues a new asset therefore leaves the rest waiting for a later
		// update.
		while (result && assets.getQueuedAssets() == 0 && !deferredListeners.isEmpty()) {
			deferredListeners.remove(0).didFinishLoading();
		}

		if (!fileListeners.isEmpty()) {
			Set<String> toRemove = null;

			// Iterates over a copy of the keys, because a listener may register another one
			// through setLoadedListener while the map is being walked.
			for (String path : new ArrayList<String>(fileListeners.keySet())) {
				if (path == null || !assets.isLoaded(path)) continue;

				fileListeners.get(path).didFinishLoading();

				if (toRemove == null) {
					toRemove = new HashSet<String>();
				}
				toRemove.add(path);
			}

			if (toRemove != null) {
				for (String path : toRemove) {
					fileListeners.remove(path);
				}
			}
		}

		return result;
	}
}
