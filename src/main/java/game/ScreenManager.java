package game;

import audio.Music;

import app.assets.GameAssetManager;
import app.assets.LevelLoader;
import app.graphics.shader.ShaderLibrary;
import app.ui.UiSkin;

import app.Engine;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * Switches level screens behind a backdrop fade. It holds at most one screen being faded in
 * (pendingScreen) and one shown (currentScreen).
 */
public class ScreenManager
{
	Stage uiStage, stage;
	GameAssetManager loader;
	ScreenEntry pendingScreen;
	ScreenEntry currentScreen;
	
	SaveData screenConfig;
	
	SocialManager musicSync;
	
	UiSkin host;
	ShaderLibrary inputs;
	
	MotionDetector services;
	
	private boolean switchScreen(ScreenEntry screen)
	{
		SaveData.GameMode mode = screen.request.mode;
		
		// immediate switch if in attract mode or timedemo
		if (mode == SaveData.GameMode.ATTRACT_MODE || mode == SaveData.GameMode.TIMEDEMO)
		{
			// No fade: currentScreen is left unchanged and the previous screen is not cleaned up.
			screen.create();
			return true;
		}
		
		// While a switch is fading in, the pending screen counts as current, so entering it again
		// returns early.
		ScreenEntry currentScreen= this.currentScreen == null ? this.pendingScreen : this.currentScreen;
		
		if (currentScreen == null)
		{
			// First screen: the backdrop is forced to opaque black, the level is built behind it,
			// and a 0.3 s fade-out then reveals it.
			host.getBackdrop().clearActions();
			host.getBackdrop().setColor(0, 0, 0, 1);
			
			this.currentScreen = screen;
			screen.create();
			
			System.gc();
			
			
			host.getBackdrop().addAction(Actions.fadeOut(0.3f));
			
			return true;
		}
		
		if (currentScreen == screen)
			return true;
		
		if (currentScreen.actor.getStage() == null || screen.request.mode != SaveData.GameMode.ATTRACT_MODE)
			showScreen(screen);
		else
		{
			// wait until the current screen has rendered its frame
			currentScreen.actor.setAfterRenderTask(new Runnable()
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
	private void showScreen(final ScreenEntry screen)
	{
		pendingScreen = screen;
		
		host.getBackdrop().addAction(Actions.sequence(Actions.fadeIn(0.3f), Actions.run(new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the field when the action runs, not when it was queued.
				if (currentScreen != null )
				{
					currentScreen.actor.cleanupLevel(false);
					currentScreen.actor= null;
				}
				
				pendingScreen = null;
				currentScreen = screen;
				
				screen.create();
				
				System.gc();
				
			}
		}), Actions.fadeOut(0.3f)));
		
	}

	public ScreenManager(Stage stage, Stage uiStage, SaveData config, GameAssetManager loader, SocialManager musicSync, UiSkin host, ShaderLibrary inputs, MotionDetector motionDetector)
	{
		this.stage = stage;
		this.uiStage = uiStage;
		this.screenConfig = config;
		this.loader = loader;
		this.musicSync = musicSync;
		this.host = host;
		this.inputs = inputs;
		this.services = motionDetector;
	}
	
	public ScreenEntry getCurrentScreen()
	{
		return currentScreen;
	}
	
	/**
	 * Loading starts at once. If request.preloaded is set, the listener's onReady is called before
	 * this method returns.
	 */
	public ScreenEntry createScreen(LevelLoader.LevelLoadRequest request, boolean newStage, ScreenListener l)
	{
		ScreenEntry entry = new ScreenEntry(l);
		
		entry.load(request, newStage);
		
		return entry;
	}
	
	public void dismissCurrent()
	{
		if (currentScreen == null)
			return;
		
		if (currentScreen.actor != null)
		{
			currentScreen.actor.cleanupLevel(false);
			currentScreen.actor= null;
		}
		
		currentScreen = null;
	}
	
	
	public interface ScreenListener
	{  
		abstract void onStart();
		abstract void onReady(ScreenEntry screen);
	}
	
	public class ScreenEntry
	{
		private ScreenListener manager;
		files.FileHandle transition;
		
		private LevelLoader loadedScene;
		
		public LevelData model;
		public LevelLoader.LevelLoadRequest request;
		
		boolean active = false, finished = false;
		
		public PlayScreen actor;
		
		private PlayScreen.RunListener listener;
		
		Music parentAction;
		
		ScreenEntry(ScreenListener observer)
		{
			this.manager = observer;
		}
		
		void create()
		{
			// A screen whose listener has been cleared is never built.
			if (manager == null)
				return;
			
			// Attract mode and timedemo screens get no MotionDetector.
			MotionDetector service = (request.mode == SaveData.GameMode.ATTRACT_MODE || request.mode == SaveData.GameMode.TIMEDEMO) ? null : services;
			Stage parent = request.parentStage == null ? uiStage : request.parentStage;
			
			actor = new PlayScreen(parent, stage, host, screenConfig, loader, musicSync, service , model, request.mode, request.slot, parentAction, transition, listener);
			
			if (request.startPosition != null)
			{
				actor.setCameraPosition(request.startPosition.x, request.startPosition.y, request.startPosition.z);
			}
		}
		
		public boolean isActive()
		{
			return active;
		}
		
		public void setListener(ScreenListener listener)
		{
			this.manager = listener;
		}

		public boolean enter(Music parentAction, files.FileHandle transition, PlayScreen.RunListener listener)
		{
			// Returns false only when there is no listener. A null RunListener is replaced by one
			// that does nothing except free discarded level data.
			if (manager == null)
				return false;
			
			if (listener == null)
				listener = new PlayScreen.RunListener()
				{
					@Override
					public void onStart()
					{
					}
	
					@Override
					public void onReady(PlayScreen screen)
					{
					}
	
					@Override
					public void onFinish()
					{
					}
					
					@Override
					public void onEnter(Music parent, files.FileHandle transition)
					{
					}
	
					@Override
					public void onPause()
					{
					}
	
					@Override
					public void onResume(Music parent, files.FileHandle transition)
					{
					}
	
					@Override
					public void onExit(Music parent, files.FileHandle transition, boolean resume)
					{
					}
	
					@Override
					public void onLeave(Music parent, files.FileHandle transition)
					{
					}
	
					@Override
					public void onDiscard(LevelData data)
					{
						data.disposeTextures(loader);
						
						data.disposeAll();
					}
				};
				
			this.parentAction = parentAction;
			this.transition = transition;
			
			this.listener = listener;
			
			return switchScreen(this);
		}
		
		void load(LevelLoader.LevelLoadRequest request, boolean newStage)
		{
			// With newStage false the loader gets a null stage.
			Stage stage = newStage ? ScreenManager.this.stage : null;
			
			this.request = request;
			
			// already loaded
			if (request.preloaded != null)
			{
				this.model = request.preloaded;
				active = true;
				
				manager.onReady(this);
				
				return;
			}
			
			loadedScene = new LevelLoader(stage, host, loader, inputs, request, new LevelLoader.LevelLoadListener()
			{
				@Override
				public void onCancelled()
				{
					// Listener calls are posted through Engine.Logger rather than made directly
					// from the loader callback.
					Engine.Logger.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (manager == null)
								return;
							
							manager.onStart();
						}
					});
				}
				
				@Override
				public void onLoaded(LevelData data)
				{
					model = data;
					Engine.Logger.post(new Runnable()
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
							manager.onReady(ScreenEntry.this);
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
			if (model != null)
			{
				model.disposeTextures(loader);
				
				model.disposeAll();
				
				model = null;
			}
		
			if (transition != null && transition.exists())
				loader.unload(transition);
			
			finished = true;
		}
	}

}
