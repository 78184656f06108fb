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

/**
 * Switches level screens behind a backdrop fade. It holds at most one screen being faded in
 * (pendingScreen) and one shown (currentScreen).
 */
public class GameLoader
{
	Stage backgroundStage, uiStage;
	GameAssetManager loader;
	PendingGame pendingScreen;
	PendingGame currentScreen;
	
	GameState screenConfig;
	
	SocialManager musicSync;
	
	GameSkin host;
	ShaderManager inputs;
	
	GestureDetector services;
	
	private boolean switchScreen(PendingGame screen)
	{
		GameState.GameType mode = screen.request.gameType;
		
		// immediate switch if in attract mode or timedemo
		if (mode == GameState.GameType.ATTRACT_MODE || mode == GameState.GameType.TIMEDEMO)
		{
			// No fade: currentScreen is left unchanged and the previous screen is not cleaned up.
			screen.create();
			return true;
		}
		
		// While a switch is fading in, the pending screen counts as current, so entering it again
		// returns early.
		PendingGame currentScreen= this.currentScreen == null ? this.pendingScreen : this.currentScreen;
		
		if (currentScreen == null)
		{
			// First screen: the backdrop is forced to opaque black, the level is built behind it,
			// and a 0.3 s fade-out then reveals it.
			host.fader().clearActions();
			host.fader().setColor(0, 0, 0, 1);
			
			this.currentScreen = screen;
			screen.create();
			
			System.gc();
			
			
			host.fader().addAction(Actions.fadeOut(0.3f));
			
			return true;
		}
		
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
	 * Fades the backdrop in over 0.3 s, swaps screens while fully covered, then fades out over 0.3
	 * s, 0.6 s in all. The old level is cleaned up before the new one is created, so both are
	 * never alive together.
	 */
	private void showScreen(final PendingGame screen)
	{
		pendingScreen = screen;
		
		host.fader().addAction(Actions.sequence(Actions.fadeIn(0.3f), Actions.run(new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the field when the action runs, not when it was queued.
				if (currentScreen != null )
				{
					currentScreen.game.cleanupLevel(false);
					currentScreen.game= null;
				}
				
				pendingScreen = null;
				currentScreen = screen;
				
				screen.create();
				
				System.gc();
				
			}
		}), Actions.fadeOut(0.3f)));
		
	}

	public GameLoader(Stage uiStage, Stage backgroundStage, GameState config, GameAssetManager loader, SocialManager musicSync, GameSkin host, ShaderManager inputs, GestureDetector motionDetector)
	{
		this.uiStage = uiStage;
		this.backgroundStage = backgroundStage;
		this.screenConfig = config;
		this.loader = loader;
		this.musicSync = musicSync;
		this.host = host;
		this.inputs = inputs;
		this.services = motionDetector;
	}
	
	public PendingGame getCurrentScreen()
	{
		return currentScreen;
	}
	
	/**
	 * Loading starts at once. If request.preloadedLevel is set, the listener's gameLoaded is called
	 * before this method returns.
	 */
	public PendingGame startLoading(LevelLoader.Config request, boolean newStage, Listener l)
	{
		PendingGame entry = new PendingGame(l);
		
		entry.load(request, newStage);
		
		return entry;
	}
	
	public void dismissCurrent()
	{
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
		private Listener manager;
		FileHandle transition;
		
		private LevelLoader loadedScene;
		
		public Level gameLevel;
		public LevelLoader.Config request;
		
		boolean active = false, finished = false;
		
		public Game game;
		
		private Game.Listener listener;
		
		Music parentAction;
		
		PendingGame(Listener observer)
		{
			this.manager = observer;
		}
		
		void create()
		{
			// A screen whose listener has been cleared is never built.
			if (manager == null)
				return;
			
			// Attract mode and timedemo screens get no MotionDetector.
			GestureDetector service = (request.gameType == GameState.GameType.ATTRACT_MODE || request.gameType == GameState.GameType.TIMEDEMO) ? null : services;
			Stage parent = request.backgroundStage == null ? backgroundStage : request.backgroundStage;
			
			game = new Game(parent, uiStage, host, screenConfig, loader, musicSync, service , gameLevel, request.gameType, request.character, parentAction, transition, listener);
			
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
			this.manager = listener;
		}

		public boolean start(Music parentAction, FileHandle transition, Game.Listener listener)
		{
			// Returns false only when there is no listener. A null Game.Listener is replaced by one
			// that does nothing except free discarded level data.
			if (manager == null)
				return false;
			
			if (listener == null)
				listener = new Game.Listener()
				{
					@Override
					public void preloadNextLevel()
					{
					}
	
					@Override
					public void aboutToStart(Game screen)
					{
					}
	
					@Override
					public void goToTutorial()
					{
					}
					
					@Override
					public void goToChallengeLevel(Music parent, FileHandle transition)
					{
					}
	
					@Override
					public void gameOver()
					{
					}
	
					@Override
					public void restartRace(Music parent, FileHandle transition)
					{
					}
	
					@Override
					public void goToNextLevel(Music parent, FileHandle transition, boolean resume)
					{
					}
	
					@Override
					public void goToHiddenLevel(Music parent, FileHandle transition)
					{
					}
	
					@Override
					public void levelDiscarded(Level data)
					{
						data.unload(loader);
						
						data.dispose();
					}
	
					@Override
					public void showReplay(Level level, ShadowRecording shadowRecording, Runnable listener)
					{
					}
				};
				
			this.parentAction = parentAction;
			this.transition = transition;
			
			this.listener = listener;
			
			return switchScreen(this);
		}
		
		void load(LevelLoader.Config request, boolean newStage)
		{
			// With newStage false the loader gets a null stage.
			Stage stage = newStage ? GameLoader.this.uiStage : null;
			
			this.request = request;
			
			// already loaded
			if (request.preloadedLevel != null)
			{
				this.gameLevel = request.preloadedLevel;
				active = true;
				
				manager.gameLoaded(this);
				
				return;
			}
			
			loadedScene = new LevelLoader(stage, host, loader, inputs, request, new LevelLoader.Listener()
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
							if (manager == null)
								return;
							
							manager.canceled();
						}
					});
				}
				
				@Override
				public void levelLoaded(Level data)
				{
					gameLevel = data;
					Gdx.app.postRunnable(new Runnable()
					{
						@Override
						public void run()
						{
							// A screen disposed before loading finished frees the newly loaded
							// data instead of reporting it.
							if (finished)
							{
								dispose();
								
								return;
							}
	
							if (manager == null)
								return;
							
							active = true;
							manager.gameLoaded(PendingGame.this);
						}
					});
				}
			});
		}
		
		/**
		 * Frees the level's textures and data, unloads the transition file if present, and marks
		 * the entry finished so a load that completes later is discarded.
		 */
		void dispose()
		{
			if (gameLevel != null)
			{
				gameLevel.unload(loader);
				
				gameLevel.dispose();
				
				gameLevel = null;
			}
		
			if (transition != null && transition.exists())
				loader.unload(transition);
			
			finished = true;
		}
	}

}
