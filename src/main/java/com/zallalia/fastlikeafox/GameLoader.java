/*
 * Loads levels and swaps the game screen shown on the stages. startLoading() creates a
 * PendingGame, which takes a preloaded level or starts a LevelLoader, and reports back through
 * Listener on the Gdx.app thread. The caller then calls start() with music and a Game.Listener,
 * and start() goes to switchScreen(). switchScreen() creates the Game at once for attract mode,
 * timedemo or the first screen. Otherwise showScreen() fades to black, disposes of the old Game,
 * creates the new one and fades back in. pendingScreen holds the incoming entry while that fade
 * runs.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.audio.Music;

import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.LevelLoader;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.ui.GameSkin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public class GameLoader
{
	Stage backgroundStage, uiStage;
	GameAssetManager assets;
	PendingGame pendingScreen;
	PendingGame currentScreen;
	
	GameState gameState;
	
	SocialManager social;
	
	GameSkin skin;
	ShaderManager shaders;
	
	GestureDetector gestureDetector;
	
	private boolean switchScreen(PendingGame screen)
	{
		GameState.GameType mode = screen.request.gameType;
		
		// immediate switch if in attract mode or timedemo
		if (mode == GameState.GameType.ATTRACT_MODE || mode == GameState.GameType.TIMEDEMO)
		{
			screen.create();
			return true;
		}
		
		// While a fade is running, currentScreen may still be the old entry. The incoming entry
		// counts as current only once it has been stored in pendingScreen.
		PendingGame currentScreen= this.currentScreen == null ? this.pendingScreen : this.currentScreen;
		
		if (currentScreen == null)
		{
			// With no screen shown yet, the fader is made opaque black at once, so the new Game
			// appears by a 0.3 s fade-out with no fade-in first.
			skin.fader().clearActions();
			skin.fader().setColor(0, 0, 0, 1);
			
			this.currentScreen = screen;
			screen.create();
			
			System.gc();
			
			
			skin.fader().addAction(Actions.fadeOut(0.3f));
			
			return true;
		}
		
		// Starting the entry that is already current or pending does nothing.
		if (currentScreen == screen)
			return true;
		
		if (currentScreen.game.getStage() == null || screen.request.gameType != GameState.GameType.ATTRACT_MODE)
			showScreen(screen);
		else
		{
			// wait until the current screen has rendered its frame
			currentScreen.game.setAfterRenderTask(new Runnable()
			{
				@Override
				public void run()
				{
					showScreen(screen);
				}
			});
		}
		
		return true;
	}
	
	/**
	 * Fades to black over 0.3 s, swaps the games at the midpoint, then fades out over 0.3 s, so a
	 * switch takes 0.6 s in total.
	 */
	private void showScreen(final PendingGame screen)
	{
		pendingScreen = screen;
		
		skin.fader().addAction(Actions.sequence(Actions.fadeIn(0.3f), Actions.run(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentScreen != null )
				{
					currentScreen.game.cleanupLevel(false);
					// Clearing game keeps dismissCurrent() from cleaning this level up a second
					// time.
					currentScreen.game= null;
				}
				
				pendingScreen = null;
				currentScreen = screen;
				
				screen.create();
				
				System.gc();
				
			}
		}), Actions.fadeOut(0.3f)));
		
	}

	public GameLoader(Stage uiStage, Stage backgroundStage, GameState gameState, GameAssetManager assets, SocialManager social, GameSkin skin, ShaderManager shaders, GestureDetector gestureDetector)
	{
		this.uiStage = uiStage;
		this.backgroundStage = backgroundStage;
		this.gameState = gameState;
		this.assets = assets;
		this.social = social;
		this.skin = skin;
		this.shaders = shaders;
		this.gestureDetector = gestureDetector;
	}
	
	public PendingGame getCurrentScreen()
	{
		return currentScreen;
	}
	
	/**
	 * Loading starts at once. If request.preloadedLevel is set, the listener's gameLoaded is called
	 * before this method returns.
	 */
	public PendingGame startLoading(LevelLoader.Config request, boolean newStage, Listener listener)
	{
		PendingGame entry = new PendingGame(listener);
		
		entry.load(request, newStage);
		
		return entry;
	}
	
	public void dismissCurrent()
	{
		// Only the current entry is cleared; pendingScreen and any fade in progress are left as
		// they are.
		if (currentScreen == null)
			return;
		
		if (currentScreen.game != null)
		{
			currentScreen.game.cleanupLevel(false);
			currentScreen.game= null;
		}
		
		currentScreen = null;
	}
	
	
	public interface Listener
	{  
		abstract void canceled();
		abstract void gameLoaded(PendingGame screen);
	}
	
	public class PendingGame
	{
		private Listener loadListener;
		FileHandle musicFile;
		
		private LevelLoader levelLoader;
		
		public Level gameLevel;
		public LevelLoader.Config request;
		
		/**
		 * active becomes true when the level is available, just before gameLoaded. finished is set
		 * by dispose(), so a load that completes later is freed instead of being delivered.
		 */
		boolean active = false, finished = false;
		
		public Game game;
		
		private Game.Listener listener;
		
		Music music;
		
		PendingGame(Listener loadListener)
		{
			this.loadListener = loadListener;
		}
		
		void create()
		{
			// An entry whose listener was cleared never builds a Game.
			if (loadListener == null)
				return;
			
			// Attract mode and timedemo screens get no GestureDetector.
			GestureDetector detector = (request.gameType == GameState.GameType.ATTRACT_MODE || request.gameType == GameState.GameType.TIMEDEMO) ? null : gestureDetector;
			// The request's own background stage takes precedence over the loader's.
			Stage gameStage = request.backgroundStage == null ? backgroundStage : request.backgroundStage;
			
			game = new Game(gameStage, uiStage, skin, gameState, assets, social, detector , gameLevel, request.gameType, request.character, music, musicFile, listener);
			
			if (request.cameraFreezePos != null)
			{
				game.setCameraFreezePos(request.cameraFreezePos.x, request.cameraFreezePos.y, request.cameraFreezePos.z);
			}
		}
		
		public boolean isActive()
		{
			return active;
		}
		
		public void setListener(Listener listener)
		{
			this.loadListener = listener;
		}

		public boolean start(Music music, FileHandle musicFile, Game.Listener listener)
		{
			// Returns false only when there is no listener. A null Game.Listener is replaced by one
			// that does nothing except free discarded level data.
			if (loadListener == null)
				return false;
			
			if (listener == null)
				listener = new Game.Listener()
				{
					@Override
					public void preloadNextLevel()
					{
					}
	
					@Override
					public void aboutToStart(Game game)
					{
					}
	
					@Override
					public void goToTutorial()
					{
					}
					
					@Override
					public void goToChallengeLevel(Music music, FileHandle musicFile)
					{
					}
	
					@Override
					public void gameOver()
					{
					}
	
					@Override
					public void restartRace(Music music, FileHandle musicFile)
					{
					}
	
					@Override
					public void goToNextLevel(Music music, FileHandle musicFile, boolean advanceAvailable)
					{
					}
	
					@Override
					public void goToHiddenLevel(Music music, FileHandle musicFile)
					{
					}
	
					@Override
					public void levelDiscarded(Level data)
					{
						data.unload(assets);
						
						data.dispose();
					}
	
					@Override
					public void showReplay(Level level, ShadowRecording shadowRecording, Runnable goBack)
					{
					}
				};
				
			// Kept so that create() can pass them to the Game; dispose() later unloads musicFile.
			this.music = music;
			this.musicFile = musicFile;
			
			this.listener = listener;
			
			return switchScreen(this);
		}
		
		void load(LevelLoader.Config request, boolean newStage)
		{
			// When newStage is true, the LevelLoader is given the UI stage; otherwise it gets
			// null.
			Stage stage = newStage ? GameLoader.this.uiStage : null;
			
			this.request = request;
			
			// already loaded
			if (request.preloadedLevel != null)
			{
				// No LevelLoader is made in this case, and gameLoaded runs synchronously on the
				// caller's thread.
				this.gameLevel = request.preloadedLevel;
				active = true;
				
				loadListener.gameLoaded(this);
				
				return;
			}
			
			levelLoader = new LevelLoader(stage, skin, assets, shaders, request, new LevelLoader.Listener()
			{
				@Override
				public void canceled()
				{
					// Listener calls are posted through Gdx.app rather than made directly
					// from the loader callback.
					Gdx.app.postRunnable(new Runnable()
					{
						@Override
						public void run()
						{
							if (loadListener == null)
								return;
							
							loadListener.canceled();
						}
					});
				}
				
				@Override
				public void levelLoaded(Level data)
				{
					// Assigned on the loader's calling thread, before the result is posted, so
					// dispose() can free it even if the post runs later.
					gameLevel = data;
					Gdx.app.postRunnable(new Runnable()
					{
						@Override
						public void run()
						{
							// If dispose() ran while the load was in flight, this calls dispose()
							// again to free the level that has just arrived.
							if (finished)
							{
								dispose();
								
								return;
							}
	
							// A cleared listener drops the result, but the level stays in
							// gameLevel.
							if (loadListener == null)
								return;
							
							active = true;
							loadListener.gameLoaded(PendingGame.this);
						}
					});
				}
			});
		}
		
		/**
		 * Frees the level's textures and data, unloads the music file if present, and marks
		 * the entry finished so a load that completes later is discarded.
		 */
		void dispose()
		{
			if (gameLevel != null)
			{
				gameLevel.unload(assets);
				
				gameLevel.dispose();
				
				gameLevel = null;
			}
		
			// The music is unloaded only if the file actually exists.
			if (musicFile != null && musicFile.exists())
				assets.unload(musicFile);
			
			finished = true;
		}
	}

}
