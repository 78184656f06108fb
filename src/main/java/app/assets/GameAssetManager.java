package app.assets;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import audio.Music;
import audio.MusicTrack;
import graphics.Texture;
import loaders.TextureLoader;
import manager.AssetLoaderParameters;
import manager.AssetManager;
import scene.LayerShaders;
import scene.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.Gdx;
import app.PlatformInfo;
import files.FileHandle;
import game.GameApp;
import game.RenderThread;
import platform.PlatformServices;
import platform.Profiler;
import app.ui.StatsOverlay;

/**
 * Wraps AssetManager with the hierarchical resolver. It picks asset types by extension for
 * preloading and runs callbacks once assets finish loading.
 */
public class GameAssetManager {
	public interface LoadReadyCallback {
		void onReady();
	}

	HierarchicalFileHandleResolver resolver;

	AssetManager assets;
	HashMap<String, LoadReadyCallback> loaders;
	ArrayList<LoadReadyCallback> deferredLoaders;

	private long lastLogTime;
	private boolean paused;
	private boolean initialized;

	private RenderThread mainThreadQueue;

	Profiler profiler;

	public GameAssetManager() {
		super();
		
		loaders = new HashMap<String, LoadReadyCallback>();
		deferredLoaders = new ArrayList<LoadReadyCallback>();
		paused = false;
		initialized = false;
		mainThreadQueue = new RenderThread();

		profiler = PlatformServices.getInstance().profiler();
		resolver = new HierarchicalFileHandleResolver();

		assets = new AssetManager(resolver);
		assets.setLoader(Model.class, new LayerShaders(resolver));
		assets.setLoader(MusicTrack.class, new SoundLoader(resolver));
		assets.setLoader(Music.class, new MusicLoader(resolver));
		Texture.setAssetManager(assets);
	}

	/**
	 * Only the second dot-separated part is checked. "icon.png" gives Texture, but "a.b.png" gives
	 * "b" and so null.
	 */
	private Class typeOf(FileHandle file) {
		String[] parts = file.name().split("[.]");
		if (parts.length < 2) return null;
		
		if (parts[1].equals("png")) return Texture.class;

		if (parts[1].equals("atlas")) {
			return TextureAtlas.class;

		} else if (parts[1].equals("ogg") && file.length() < 256 * 1024) {
			return MusicTrack.class;

		} else if (parts[1].equals("json") && !file.name().equals("game_state.json")) {
			return Model.class;
		}

		return null;
	}

	private String resolveFormat(String fileName) {
		// On iOS audio is looked up as ".aac". replace changes every ".ogg" in the name, not only
		// the suffix.
		if (Gdx.Logger.getPlatform() == PlatformInfo.PlatformType.iOS && fileName.endsWith(".ogg")) {
			fileName = fileName.replace(".ogg", ".aac");
		}
		return fileName;
	}

	public void logStatus() {
		if (GameApp.isCompatible()) return;
		Gdx.Logger.log("GameAssetManager", assets.getDiagnostics());
		Gdx.Logger.log("GameAssetManager", "Queue size: " + assets.getQueuedAssets());
	}

	public <T> T getAsset(FileHandle file, Class<T> type) {
		return assets.get(file.path(), type);
	}

	public boolean isLoaded(FileHandle file) {
		return assets.isLoaded(file.path());
	}

	public FileHandle[] listFiles(String path) {
		return resolver.listDirectory(path);
	}

	public <T> void load(FileHandle file, Class<T> type) {
		loadWithParameters(file, type, null);
	}

	public <T> void loadWithParameters(FileHandle file, Class<T> type, AssetLoaderParameters<T> params) {
		isLoaded(file);
		assets.load(file.path(), type, params);
	}

	public void loadSpriteSheet(FileHandle file) {
		// A sprite sheet needs an atlas: the matching ".atlas" first, then "sprites.atlas" found
		// up the directory tree. Without one nothing is queued.
		FileHandle atlas = resolve(file.path().replace(".json", ".atlas"));
		if (atlas == null || !atlas.exists()) atlas = resolve("sprites.atlas");

		if (atlas != null && atlas.exists()) {
			LayerShaders.ShaderType params = new LayerShaders.ShaderType(atlas.path());
			params.scale = 1f / 200;
			loadWithParameters(file, Model.class, params);
		}
	}

	public void preload(final FileHandle dir) {
		if (Gdx.Logger.getPlatform() == PlatformInfo.PlatformType.WebGL) return;

		if (dir == null) {
			Gdx.Logger.log("GameAssetManager", "Warning: not preloading null directory");
			return;
		}

		for (FileHandle file : resolver.listDirectory(dir.path())) {
			Class type = typeOf(file);
			if (type == null) continue;

			// iOS Icon and Default images and the default_font_ files are not loaded as assets.
			if (Gdx.Logger.getPlatform() == PlatformInfo.PlatformType.iOS && (file.name().startsWith("Icon") || file.name().startsWith("Default"))) continue;
			if (file.name().startsWith("default_font_")) continue;

			Gdx.Logger.log("GameAssetManager", "Preloading " + file.path());

			if (type.equals(Model.class)) {
				loadSpriteSheet(file);

			} else if (type.equals(Texture.class)) {
				TextureLoader.TextureLoadParams params = new TextureLoader.TextureLoadParams();
				params.genMipMaps = true;
				loadWithParameters(file, type, params);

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

	public void runOnMainThread(Runnable runnable) {
		// Runs inline on the render thread, otherwise queues the runnable for it.
		if (mainThreadQueue.isRenderThread()) {
			runnable.run();
		} else {
			mainThreadQueue.post(runnable);
		}
	}

	public void registerLoader(FileHandle file, LoadReadyCallback loader) {
		// One callback per path; registering the same path again replaces the earlier callback.
		loaders.put(file.path(), loader);
	}

	public void whenLoaded(final LoadReadyCallback callback) {
		// With nothing queued the callback is still posted rather than run inline, so it always
		// runs later than the caller.
		if (assets.getQueuedAssets() == 0) {
			Gdx.Logger.postRunnable(new Runnable() {
				@Override
				public void run() {
					callback.onReady();
				}
			});
		} else {
			deferredLoaders.add(callback);
		}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void unload(FileHandle file) {
		if (assets.isLoaded(file.path())) {
			assets.unload(file.path());
		}
	}

	public void unloadDirectory(final FileHandle dir) {
		if (Gdx.Logger.getPlatform() == PlatformInfo.PlatformType.WebGL) return;
		for (FileHandle file : resolver.listDirectory(dir.path())) {
			if (typeOf(file) == null) continue;

			if (assets.isLoaded(file.path())) {
				Gdx.Logger.log("GameAssetManager", "Unloading " + file.path() + " (" + assets.getReferenceCount(file.path()) + " refs)");
				assets.unload(file.path());
			}
		}
	}

	public boolean update() {
		// While paused this reports progress from before any update call.
		boolean result = assets.getProgress() == 1;

		if (paused) return result;

		// Warm-up runs once, on the first unpaused update, and never on WebGL.
		if (!initialized && Gdx.Logger.getPlatform() != PlatformInfo.PlatformType.WebGL) {
			initialized = true;
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					PlatformServices.getInstance().warmUp();
				}
			});
		}

		result = assets.update();
		if (StatsOverlay.loadStats != null) {
			StatsOverlay.loadStats.loadedAssets = assets.getLoadedAssets();
		}

		if (!result) {
			long now = System.currentTimeMillis();
			// Progress is logged at most once per second.
			if (now - lastLogTime > 1000) {
				lastLogTime = now;
				Gdx.Logger.log("GameAssetManager", "Loading progress: " + (int) (assets.getProgress() * 100) + " (" + assets.getQueuedAssets()
					+ " queued)");
			}
			
			if (StatsOverlay.loadStats != null) {
				StatsOverlay.loadStats.progress = assets.getProgress();
				StatsOverlay.loadStats.queuedAssets = assets.getQueuedAssets();
				StatsOverlay.loadStats.pendingCallbacks = deferredLoaders.size();
			}
		}

		// Deferred callbacks run in the order added. One that queues new assets stops the loop
		// until that queue drains.
		while (result && assets.getQueuedAssets() == 0 && !deferredLoaders.isEmpty()) {
			deferredLoaders.remove(0).onReady();
		}

		if (!loaders.isEmpty()) {
			Set<String> toRemove = null;

			// Finished paths are collected and removed only after the loop, since removing from
			// the map while iterating its keySet throws ConcurrentModificationException.
			for (String path : loaders.keySet()) {
				if (path == null || !assets.isLoaded(path)) continue;

				loaders.get(path).onReady();

				if (toRemove == null) {
					toRemove = new HashSet<String>();
				}
				toRemove.add(path);
			}

			if (toRemove != null) {
				for (String path : toRemove) {
					loaders.remove(path);
				}
			}
		}

		return result;
	}
}
