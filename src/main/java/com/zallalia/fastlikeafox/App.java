/*
 * Runs the game's whole screen flow on top of libGDX. It builds the stages, skin and asset
 * manager, then brings the game up through a chain of asynchronous steps: base archive, UI level,
 * save data, social manager and GameLoader, menu background. The chain ends by restoring the last
 * state or starting the tutorial. Menus, the level chooser, level loads, races and unlock messages
 * hand control to each other through listener callbacks, and most of these post their work to a
 * later frame with Gdx.app.postRunnable. Each render acts and draws a background stage and a UI
 * stage; off the web, the background actors' update overlaps drawing through a worker. Shared
 * state lives in fields such as saveData, the two pending level loads, needsRefresh and the cached
 * unlocked characters, and save data is read and written on the asset manager's loader thread.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.zallalia.fastlikeafox.resources.ArchiveLoader;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.LevelLoader;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.rendering.Utils;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import app.graphics.shader.TextureCache;
import com.zallalia.fastlikeafox.ui.CharacterChooser;
import com.zallalia.fastlikeafox.ui.ControllerNavigator;
import com.zallalia.fastlikeafox.ui.AboutMenu;
import app.ui.SocialMenu;
import com.zallalia.fastlikeafox.ui.LanguageChooser;
import com.zallalia.fastlikeafox.ui.MenuBackground;
import com.zallalia.fastlikeafox.ui.LevelChooser;
import app.ui.MainMenuOverlay;
import com.zallalia.fastlikeafox.ui.MessageDialog;
import com.zallalia.fastlikeafox.ui.OptionsMenu;
import com.zallalia.fastlikeafox.ui.ReplayScreen;
import com.zallalia.fastlikeafox.ui.SkeletonDrawable;
import com.zallalia.fastlikeafox.ui.DebugInfo;
import com.zallalia.fastlikeafox.ui.Spinner;
import com.zallalia.fastlikeafox.ui.GameSkin;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.files.FileHandle;
import com.zallalia.fastlikeafox.GameState.Character;
import com.zallalia.fastlikeafox.GameState.GameType;
import com.badlogic.gdx.graphics.Pixmap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.platform.ShareSupport;
import com.zallalia.fastlikeafox.platform.SocialSupport;
import com.zallalia.fastlikeafox.cast.CastManager;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public class App extends ApplicationAdapter {
    private long[] frameTimes;
    private long[] frameHistory;
    /**
     * Running sum of frame periods in nanoseconds; getDeltaTime derives each delta from how much
     * it grows.
     */
    private long elapsedNanos;
    private long frameNanos;
    /**
     * Seconds per frame, written by updateTask and read when both stages act later in the same
     * render call.
     */
    private float deltaTime;
    /**
     * Non-null while a capture runs. getDeltaTime then steps at a fixed rate, and F1 on desktop
     * stops the capture instead of starting one.
     */
    Pixmap videoRecorder;

    private Stage backgroundStage;
    Stage uiStage;
    GameSkin skin;
    GameAssetManager assets;
    ShaderManager shaderManager;
    private GestureDetector gestureDetector;
    private Music music;
    FileHandle menuTrack;
    /**
     * Directory of the unpacked base archive, set once it has loaded; the menu background's
     * ready() looks up the archive file in it.
     */
    private FileHandle baseFile;
    Preferences prefs;
    /**
     * Filled lazily by getPreferences, so every caller shares one Preferences object.
     */
    static Preferences prefsCache;
    Tracing profiler;

    private Runnable updateTask;
    /**
     * Runs updateTask off the render thread; render waits on it at the start of the next frame.
     */
    private BackgroundWorker updateWorker;

    GameLoader gameLoader;
    /**
     * The load started by startLevel. A newer start disposes it first, so at most one such load is
     * outstanding.
     */
    private GameLoader.PendingGame pendingLevelLoad;
    /**
     * Load of the level after the one being played, started early by preloadNextLevel or by
     * continueAfterLevel; in a race it is one of race.pendingGames.
     */
    GameLoader.PendingGame pendingTransition;
    MenuBackground menuBackground;
    private DebugInfo debugInfo;

    GameState saveData;
    private CastManager castManager;
    private SocialManager social;
    /**
     * The startup spinner. A level load may take it over as its loading spinner, after which this
     * field is null, so every use checks for null first.
     */
    private Spinner loadingOverlay;

    private long startMillis;
    /**
     * Starts at launch time, so the rating prompt cannot appear in the first ten minutes.
     */
    private long lastRatingPromptMillis;

    float density;
    /**
     * Set when something may have unlocked characters: a completed level, a finished sign-in, or
     * leaving the options menu. resumeAfterUnlock then rereads the save data before showing the
     * main menu.
     */
    private boolean needsRefresh;

    /**
     * Characters unlocked at the last check; resumeAfterUnlock compares a fresh list with it to
     * find new unlocks.
     */
    private ArrayList<Character> unlockedCharacters;
    private ControllerNavigator controllerNavigator;

    public App() {
        this.frameTimes = new long[20];
        this.frameHistory = new long[20];
        // Advances the background actors that can be updated off the render thread.
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                // Exceptions are printed and swallowed so one failing actor cannot break the
                // render loop or the worker. The finally block closes the profiler section opened
                // just below, even when an update throws.
                try {
                    profiler.begin("thread update");
                    // The delta for this frame is fixed here and reused by both stages' act calls
                    // in render.
                    deltaTime = getDeltaTime();
                    Iterator<Actor> iterator = backgroundStage.getActors().iterator();
                    while (iterator.hasNext()) {
                        Actor actor = iterator.next();
                        // Only ThreadUpdatable actors are stepped here; the other background
                        // actors are acted on the render thread by backgroundStage.act.
                        if (actor instanceof ThreadUpdatable) {
                            ((ThreadUpdatable) actor).updateOnThread(deltaTime);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    profiler.end();
                }
            }
        };
        this.updateWorker = new BackgroundWorker();
    }

    /**
     * Throws away every loaded game of a race: it stops their music, disposes them, empties the
     * list and ends the race on the world of its first level. The race must therefore have at
     * least one level.
     */
    private void abortRace(World.Race race) {
        World world = race.levels.get(0).world;
        for (int i = 0; i < race.pendingGames.size(); i++) {
            if (race.pendingGames.get(i).game != null) {
                race.pendingGames.get(i).game.stopMusic();
            }
            race.pendingGames.get(i).dispose();
        }
        race.pendingGames.clear();
        world.endRace();
    }

    /**
     * Null arguments make playMusic restart the menu music instead of recording a new track.
     */
    private void resetMusic() {
        playMusic(null, null);
    }

    /**
     * Given a track and a file handle, it only records them as the current menu music for later
     * calls and plays nothing. Given nulls, it dismisses the current game, starts the fade in from
     * black when no fade is running, and plays the menu track, loading it asynchronously the first
     * time. Volume is the musicVolume preference (0 to 100, default 100) scaled to at most 0.7; a
     * setting of 50 gives 50 / 100 * 0.7 = 0.35.
     */
    private void playMusic(Music music, FileHandle fileHandle) {
        this.assets.logStatus();
        this.menuBackground.show();
        if (music == null || fileHandle == null) {
            if (this.menuTrack != null) {
                this.gameLoader.dismissCurrent();
                // The fade-out starts only when the fader is fully opaque and has no actions, so
                // it never cuts into a fade already under way.
                if (this.skin.fader().getColor().a > 0.99f && this.skin.fader().getActions().size == 0) {
                    this.skin.fader().addAction(Actions.fadeOut(0.15f));
                }
                if (this.music == null) {
                    // First play: loading finishes on a later frame and the listener starts the
                    // looping track then. The early return skips the immediate play below.
                    this.assets.load(this.menuTrack, Music.class);
                    this.assets.setLoadedListener(this.menuTrack, new GameAssetManager.LoadingListener() {
                        @Override
                        public void didFinishLoading() {
                            App.this.music = assets.get(menuTrack, Music.class);
                            App.this.music.setLooping(true);
                            App.this.music.setVolume(prefs.getInteger("musicVolume", 100) / 100.0f * 0.7f);
                            App.this.music.play();
                        }
                    });
                    return;
                }
                this.music.setVolume(this.prefs.getInteger("musicVolume", 100) / 100.0f * 0.7f);
                this.music.play();
                return;
            }
            // No menu track is known yet because the base archive has not loaded, so there is
            // nothing to play.
            return;
        }
        this.music = music;
        this.menuTrack = fileHandle;
    }

    /**
     * Stops the current music without unloading it and hides the menu background, as is done
     * before a level takes the screen.
     */
    private void stopMusic() {
        if (this.music != null) {
            this.music.stop();
        }
        this.menuBackground.hide();
    }

    /**
     * Desktop renders in 32-bit RGBA and other platforms in 16-bit RGB565. glFramebufferFormat and
     * glFramebufferType return the matching GL values and must change together with this method.
     */
    public static Pixmap.Format framebufferFormat() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return Pixmap.Format.RGBA8888;
        }
        return Pixmap.Format.RGB565;
    }

    /**
     * Creates the shared preferences on the first call; later calls return the same object.
     */
    public static synchronized Preferences getPreferences() {
        Preferences preferences;
        synchronized (App.class) {
            if (prefsCache == null) {
                prefsCache = Gdx.app.getPreferences("fastlikeafox");
            }
            preferences = prefsCache;
        }
        return preferences;
    }

    public static int glFramebufferFormat() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return GL20.GL_RGBA;
        }
        return GL20.GL_RGB;
    }

    public static int glFramebufferType() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return GL20.GL_UNSIGNED_BYTE;
        }
        return GL20.GL_UNSIGNED_SHORT_5_6_5;
    }

    private void postRender() {
    }

    /**
     * Picks the skin file for the current locale's script and the screen density. The checks are
     * tried in the order below, so only the first matching script counts, and a null locale gives
     * the default skin.
     */
    private void loadSkin() {
        boolean cyrillic;
        boolean japanese;
        boolean traditionalChinese;
        boolean chinese;
        boolean thai;
        FileHandle skinFile;
        Locale locale = I18N.getInstance().locale();
        if (locale == null || !I18N.isRussian(locale)) {
            cyrillic = false;
        } else {
            cyrillic = true;
        }
        if (locale == null || !I18N.isJapanese(locale)) {
            japanese = false;
        } else {
            japanese = true;
        }
        if (locale == null || !I18N.isSimplifiedChinese(locale)) {
            traditionalChinese = false;
        } else {
            traditionalChinese = true;
        }
        if (locale == null || !I18N.isChinese(locale)) {
            chinese = false;
        } else {
            chinese = true;
        }
        if (locale == null || !I18N.isThai(locale)) {
            thai = false;
        } else {
            thai = true;
        }
        // Each file name joins the script and GameSkin.getDensityBucket(): for example
        // "uiskin-thai-" + bucket + "dpi.json", or "uiskin-" + bucket + "dpi.json" when no special
        // script applies.
        if (cyrillic) {
            skinFile = this.assets.resolve("uiskin-cyrillic-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (japanese) {
            skinFile = this.assets.resolve("uiskin-japanese-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (traditionalChinese) {
            skinFile = this.assets.resolve("uiskin-chinese-trad-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (chinese) {
            skinFile = this.assets.resolve("uiskin-chinese-" + GameSkin.getDensityBucket() + "dpi.json");
        } else if (thai) {
            skinFile = this.assets.resolve("uiskin-thai-" + GameSkin.getDensityBucket() + "dpi.json");
        } else {
            skinFile = this.assets.resolve("uiskin-" + GameSkin.getDensityBucket() + "dpi.json");
        }
        // The first call creates the skin. Later calls reload the existing one in place, so
        // everything holding skin keeps working.
        if (this.skin == null) {
            this.skin = new GameSkin(skinFile, this.uiStage, this.shaderManager);
            return;
        }
        this.skin.load(skinFile);
        // After a reload the fonts are rescaled for the new skin file.
        this.skin.adjustFontScale();
    }

    /**
     * Always true in this code.
     */
    public static boolean isReleaseMode() {
        return true;
    }

    /**
     * Tablets never count as tiny. Otherwise pixel width times density is compared with 970: 480
     * pixels at density 1.5 gives 720 and counts as tiny, while 1080 at density 3 gives 3240 and
     * does not.
     */
    public static boolean isTinyScreen() {
        if (PlatformUtil.getInstance().isTabletDevice()) {
            return false;
        }
        return Gdx.graphics.getWidth() * Gdx.graphics.getDensity() <= 970.0f;
    }

    /**
     * Built once prepareSocial has made the GameLoader; ready() is the last step of startup.
     */
    private void loadMenuBackground() {
        Gdx.app.log("App", "Loading menu background");
        this.menuBackground = new MenuBackground(this.gameLoader, this.saveData, this.backgroundStage, this.uiStage, this.assets, this.shaderManager, this.social, this.skin, new MenuBackground.Listener() {
            @Override
            public void ready() {
                Gdx.app.log("App", "Menu background loaded");
                // The archive's local name is derived from the same URL that loadBaseAssets
                // downloads, so both agree on the file. Adding it to the asset manager lets later
                // lookups resolve files inside it.
                FileHandle baseArchive = baseFile.child(ArchiveLoader.archiveFileName(Game.BASE_URL + "/api/tiptap/base"));
                if (baseArchive.exists()) {
                    assets.addArchive(baseArchive);
                }
                // restoreState may hand loadingOverlay to a level load and null the field, so only
                // a spinner still held here gets closed.
                restoreState();
                if (loadingOverlay != null) {
                    loadingOverlay.close();
                    loadingOverlay = null;
                }
            }
        });
    }

    /**
     * First asynchronous step of startup, started at the end of create. The game cannot go on
     * without the base archive, so canceling its download exits the app.
     */
    private void loadBaseAssets() {
        Gdx.app.log("App", "Loading base");
        new ArchiveLoader(null, null, this.assets, Game.BASE_URL + "/api/tiptap/base", new ArchiveLoader.Listener() {
            @Override
            public void canceled() {
                Gdx.app.exit();
            }

            @Override
            public void archiveLoaded(FileHandle fileHandle) {
                baseFile = fileHandle;
                final FileHandle atlasFile = assets.resolve("sprites.atlas");
                // The sprite atlas loads asynchronously. Only once it is ready do the UI texture
                // atlas, the controller navigator and the logo sequence get set up; if the atlas
                // file is missing, none of them are.
                if (atlasFile != null && atlasFile.exists()) {
                    assets.load(atlasFile, TextureAtlas.class);
                    assets.setLoadedListener(atlasFile, new GameAssetManager.LoadingListener() {
                        @Override
                        public void didFinishLoading() {
                            TextureAtlas atlas = assets.get(atlasFile, TextureAtlas.class);
                            skin.setUiTextureAtlas(atlas);
                            controllerNavigator = new ControllerNavigator(uiStage, skin);
                            showLogoSequence();
                        }
                    });
                }
                menuTrack = assets.resolve("menutheme.ogg");
                // Cached textures are disposed now that a new base archive is in place.
                TextureCache.clear();
                // loadUi runs on a later frame on the render thread, independent of the atlas load
                // above.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        loadUi();
                    }
                });
            }
        });
    }

    /**
     * Starts loading a level for play and puts the menu background into its loading state,
     * disposing any load still pending from an earlier call. On cancel, the music passed in is
     * stopped and the player returns to the level select of the level's world. On success, the
     * menu music stops and the level goes through onTransitionReady.
     */
    final void startLevel(final LevelLoader.Config levelLoadRequest, final Music music, final FileHandle fileHandle) {
        this.menuBackground.startLoadingLevel();
        if (this.pendingLevelLoad != null) {
            this.pendingLevelLoad.dispose();
            this.pendingLevelLoad = null;
        }
        // Challenge levels are always played as GOLDEN_FOX. The chosen character is kept in
        // originalCharacter, which later code prefers when saving progress or returning to the
        // menus.
        if (levelLoadRequest.level.isChallengeLevel()) {
            levelLoadRequest.originalCharacter = levelLoadRequest.character;
            levelLoadRequest.character = Character.GOLDEN_FOX;
        }
        this.pendingLevelLoad = this.gameLoader.startLoading(levelLoadRequest, true, new GameLoader.Listener() {
            @Override
            public void canceled() {
                menuBackground.cancelLoadingLevel();
                pendingLevelLoad = null;
                if (music != null) {
                    music.stop();
                }
                resetMusic();
                returnToLevelSelect(levelLoadRequest.gameType, levelLoadRequest.character, levelLoadRequest.level.world);
            }

            @Override
            public void gameLoaded(GameLoader.PendingGame screenEntry) {
                stopMusic();
                onTransitionReady(pendingLevelLoad, music, fileHandle);
                pendingLevelLoad = null;
            }
        });
    }

    /**
     * Decides what follows a finished or abandoned level. completed is ORed into needsRefresh, so
     * one completed level keeps the flag set until resumeAfterUnlock clears it. The tutorial goes
     * to the main menu and special levels go to the level select; both fade from black and record
     * the given music as menu music. Any other level goes on to the next level of its world or
     * race through pendingTransition; when there is none, play moves to the next world or to the
     * story ending.
     */
    final void continueAfterLevel(GameType gameMode, final Character character, final World world, Level levelData, final Music music, final FileHandle fileHandle, boolean completed) {
        this.needsRefresh = completed | this.needsRefresh;
        if (gameMode == GameType.TUTORIAL) {
            this.skin.fader().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.15f)));
            playMusic(music, fileHandle);
            resumeAfterUnlock();
            this.menuBackground.warpCamera();
        } else if (levelData.worldLevel.isSpecialLevel()) {
            this.skin.fader().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.15f)));
            playMusic(music, fileHandle);
            returnToLevelSelect(gameMode, character, world);
            this.menuBackground.warpCamera();
        } else {
            // A transition preloaded during play is reused; otherwise one is started now. It stays
            // null after the last level of a world or race.
            if (this.pendingTransition == null) {
                this.pendingTransition = createNextTransition(gameMode, character, world, levelData);
            }
            if (this.pendingTransition != null) {
                // If the next level is already loaded, play goes straight on. Otherwise a spinner
                // covers the wait, and both the spinner's cancel and the loader's listener act on
                // the same transition.
                if (this.pendingTransition.isActive()) {
                    onTransitionReady(this.pendingTransition, music, fileHandle);
                    return;
                }
                final GameType finalGameMode = gameMode;
                World.Level entry = this.pendingTransition.request.level;
                final Spinner loadingSpinner = LevelLoader.createSpinner(this.uiStage, entry, this.skin, I18N.__("loadingLevel", entry.name), new Spinner.Listener() {
                    @Override
                    public void canceled() {
                        // Canceling from the spinner disposes the half-loaded transition and
                        // returns to the level select of its world.
                        World world = pendingTransition.request.level.world;
                        pendingTransition.dispose();
                        pendingTransition = null;
                        resetMusic();
                        returnToLevelSelect(finalGameMode, character, world);
                    }
                });
                this.pendingTransition.setListener(new GameLoader.Listener() {
                    @Override
                    public void canceled() {
                        loadingSpinner.close();
                    }

                    @Override
                    public void gameLoaded(GameLoader.PendingGame screenEntry) {
                        loadingSpinner.close();
                        onTransitionReady(pendingTransition, music, fileHandle);
                    }
                });
                return;
            }
            // The level's own music is stopped and unloaded, since no next level will continue it.
            if (music != null) {
                music.stop();
                if (fileHandle != null && fileHandle.exists()) {
                    this.assets.unload(fileHandle);
                }
            }
            // After the last race level, the race is aborted and the player returns to the normal
            // level select, not a race one.
            if (gameMode == GameType.RACE && this.pendingTransition == null) {
                this.skin.fader().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.15f)));
                resetMusic();
                abortRace(world.getCurrentRace());
                returnToLevelSelect(GameType.NORMAL, character, world);
                this.menuBackground.warpCamera();
                return;
            }
            // The world's assets are unloaded before leaving it.
            this.assets.unloadDirectory(this.assets.resolveDirectory(world.path));
            if (gameMode == GameType.TUTORIAL) {
                gameMode = GameType.NORMAL;
            }
            // Finds the world after the current one in save order. Its unlock message shows only
            // when the level was completed; otherwise unlockWorld gets null and just opens the
            // world chooser. The last world has no successor, so the loop falls through to the
            // story ending.
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                if (this.saveData.worlds.get(i).path.equals(world.path) && i < this.saveData.worlds.size() - 1) {
                    World nextWorld = this.saveData.worlds.get(i + 1);
                    resetMusic();
                    unlockWorld(gameMode, character, false, !completed ? null : nextWorld);
                    return;
                }
            }
            showStoryEnding(character);
        }
    }

    /**
     * Loads a race's levels one after another. Each gameLoaded appends the loaded game and calls
     * this method again, which loads the level at index pendingGames.size(). For a race of three
     * levels it loads indexes 0, 1 and 2; on the fourth call 3 == 3, so it starts the race and
     * shows the first game. Every race level loads with the FOX character.
     */
    private void advanceRace(final World.Race race, final Music music, final FileHandle fileHandle) {
        if (race.pendingGames.size() == race.levels.size()) {
            if (this.loadingOverlay != null) {
                this.loadingOverlay.close();
                this.loadingOverlay = null;
            }
            race.levels.get(0).world.startRace(race);
            stopMusic();
            onTransitionReady(race.pendingGames.get(0), music, fileHandle);
            return;
        }
        // The spinner is created on the first call only, and later calls reuse it until the race
        // starts or loading is canceled.
        if (this.loadingOverlay == null) {
            this.loadingOverlay = new Spinner(this.uiStage, this.skin, I18N.__("loading"), null);
            this.uiStage.addActor(this.loadingOverlay);
        }
        LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
        levelLoadRequest.gameType = GameType.RACE;
        levelLoadRequest.character = Character.FOX;
        int size = race.pendingGames.size();
        levelLoadRequest.level = race.levels.get(size);
        this.gameLoader.startLoading(levelLoadRequest, false, new GameLoader.Listener() {
            @Override
            public void canceled() {
                // A cancel throws away every level loaded so far, so a later start begins again
                // from index 0.
                for (int i = 0; i < race.pendingGames.size(); i++) {
                    race.pendingGames.get(i).dispose();
                }
                race.pendingGames.clear();
                if (loadingOverlay != null) {
                    loadingOverlay.close();
                    loadingOverlay = null;
                }
                if (music != null) {
                    music.stop();
                    if (fileHandle != null && fileHandle.exists()) {
                        assets.unload(fileHandle);
                    }
                }
                resumeAfterUnlock();
            }

            @Override
            public void gameLoaded(GameLoader.PendingGame screenEntry) {
                race.pendingGames.add(screenEntry);
                advanceRace(race, music, fileHandle);
            }
        });
    }

    /**
     * Loads the "ui" level in attract mode for the skin, then reads the save data on the loader
     * thread; canceling exits the app.
     */
    private void loadUi() {
        Gdx.app.log("App", "Loading ui");
        this.debugInfo = new DebugInfo(this.uiStage, this.skin);
        LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
        levelLoadRequest.gameType = GameType.ATTRACT_MODE;
        levelLoadRequest.level = new World.Level("ui");
        new LevelLoader(null, null, this.assets, this.shaderManager, levelLoadRequest, new LevelLoader.Listener() {
            @Override
            public void canceled() {
                Gdx.app.exit();
            }

            @Override
            public void levelLoaded(Level levelData) {
                skin.setUiLevel(levelData);
                assets.runOnLoaderThread(new Runnable() {
                    @Override
                    public void run() {
                        // GameState.load runs off the render thread. prepareSocial is posted back
                        // to the render thread, where the stages are used.
                        saveData = GameState.load(assets);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                prepareSocial();
                            }
                        });
                        unlockedCharacters = saveData.getUnlockedCharacters();
                    }
                });
            }
        });
    }

    /**
     * Offers a store rating before a level starts and runs runnable once the user has answered, or
     * at once when no prompt is shown. Unless forced, the prompt needs all of the following: a
     * share service; the askAboutRating preference still set; a level that is not the first of its
     * world and not in the first world; ten minutes (600000 ms) since launch or since the last
     * "not now"; and either an achievement within the last two minutes (120000 ms) or a world with
     * ordinal 40 or more. Outside native apps it never shows, even when forced.
     */
    private void showRatingPrompt(World.Level levelEntry, boolean force, final Runnable runnable) {
        final ShareSupport ratingService = PlatformUtil.getInstance().getShareSupport();
        boolean firstLevel = levelEntry != null && levelEntry.ordinal == 0;
        boolean firstWorld = levelEntry != null && levelEntry.world.ordinal == 0;
        boolean cooledDown = TimeUtils.millis() - this.lastRatingPromptMillis >= 600000;
        boolean lateWorld = levelEntry != null && levelEntry.world.ordinal >= 40;
        // A zero time counts as no recent achievement. For example, 90000 ms after an achievement,
        // at level ordinal 3 of world ordinal 5, twenty minutes after launch, the prompt shows; at
        // 300000 ms in the same place it does not.
        boolean shortPlay = this.saveData.timeSinceLastAchievement() != 0 && this.saveData.timeSinceLastAchievement() < 120000;
        if (!force && (ratingService == null || !this.prefs.getBoolean("askAboutRating", true) || firstLevel || firstWorld || !cooledDown || (!shortPlay && !lateWorld))) {
            runnable.run();
            return;
        }
        if (!PlatformUtil.getInstance().isNativeApp()) {
            runnable.run();
            return;
        }
        // Every button runs runnable once. "ok" and "never" both clear askAboutRating for good,
        // only "ok" opens the store link, and "not now" restarts the ten-minute wait.
        final MessageDialog messageDialog = new MessageDialog(this.uiStage, this.skin, I18N.__("rateThisGame"), I18N.__("ok"), new MessageDialog.Listener() {
            @Override
            public void acknowledged() {
                prefs.putBoolean("askAboutRating", false);
                prefs.flush();
                Gdx.net.openURI(ratingService.getStoreLink());
                runnable.run();
            }
        });
        messageDialog.addSecondaryButton(I18N.__("notNowButton"), new Runnable() {
            @Override
            public void run() {
                lastRatingPromptMillis = TimeUtils.millis();
                runnable.run();
            }
        });
        messageDialog.addSecondaryButton(I18N.__("neverButton"), new Runnable() {
            @Override
            public void run() {
                prefs.putBoolean("askAboutRating", false);
                prefs.flush();
                runnable.run();
            }
        });
    }

    /**
     * Fallback target of openVideoTutorial.
     */
    private static void openTrailer() {
        Gdx.net.openURI("https://www.youtube.com/watch?v=JNDW6RjNOaE");
    }

    /**
     * Asks a server for the tutorial video without following redirects, then opens the address in
     * its Location header. Without that header, or when the request fails or is canceled, the
     * trailer opens instead.
     */
    public static void openVideoTutorial() {
        Net.HttpRequest request = new Net.HttpRequest("GET");
        request.setUrl("http://game.example/tutorial");
        request.setFollowRedirects(false);
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse response) {
                String location = response.getHeader("Location");
                if (location != null) {
                    Gdx.net.openURI(location);
                } else {
                    openTrailer();
                }
            }

            @Override
            public void failed(Throwable th) {
                openTrailer();
            }

            @Override
            public void cancelled() {
                openTrailer();
            }
        });
    }

    /**
     * Starts loading the level after levelData and returns its pending entry, or null when there
     * is none. In a race nothing is loaded; the already loaded game after the current level in
     * race.pendingGames is returned. Otherwise it loads the next of the world's first
     * normalLevelCount levels with the same character. After the last normal level, a tutorial
     * continues with the first level of saveData.worlds.get(1), and the tutorial itself continues
     * in NORMAL mode.
     */
    final GameLoader.PendingGame createNextTransition(final GameType gameMode, final Character character, final World world, Level levelData) {
        LevelLoader.Config levelLoadRequest;
        GameType nextGameMode = gameMode == GameType.TUTORIAL ? GameType.NORMAL : gameMode;
        if (nextGameMode == GameType.RACE) {
            World.Race race = world.getCurrentRace();
            // The loop stops one short of the end, so the last race level yields null.
            for (int i = 0; i < race.levels.size() - 1; i++) {
                if (race.levels.get(i).equals(levelData.worldLevel)) {
                    return race.pendingGames.get(i + 1);
                }
            }
            return null;
        }
        for (int i = 0; i < world.normalLevelCount; i++) {
            // The last normal level does not load a next one; levels past normalLevelCount are
            // never chosen here.
            if (world.levels.get(i).path.equals(levelData.worldLevel.path) && i < world.normalLevelCount - 1) {
                LevelLoader.Config nextRequest = new LevelLoader.Config();
                nextRequest.gameType = nextGameMode;
                nextRequest.character = character;
                nextRequest.level = world.levels.get(i + 1);
                return this.gameLoader.startLoading(nextRequest, false, new GameLoader.Listener() {
                    @Override
                    public void canceled() {
                        resetMusic();
                        returnToLevelSelect(gameMode, character, world);
                    }

                    // Readiness is checked later through isActive on the returned entry, so nothing
                    // is needed here.
                    @Override
                    public void gameLoaded(GameLoader.PendingGame screenEntry) {
                    }
                });
            }
        }
        if (gameMode == GameType.TUTORIAL) {
            final World firstWorld = this.saveData.worlds.get(1);
            // A missing or empty world gives no request, and the method returns null.
            if (firstWorld == null || firstWorld.levels.isEmpty()) {
                levelLoadRequest = null;
            } else {
                levelLoadRequest = new LevelLoader.Config();
                levelLoadRequest.gameType = nextGameMode;
                levelLoadRequest.character = character;
                levelLoadRequest.level = firstWorld.levels.get(0);
            }
            if (levelLoadRequest != null) {
                return this.gameLoader.startLoading(levelLoadRequest, false, new GameLoader.Listener() {
                    @Override
                    public void canceled() {
                        resetMusic();
                        returnToLevelSelect(gameMode, character, firstWorld);
                    }

                    @Override
                    public void gameLoaded(GameLoader.PendingGame screenEntry) {
                    }
                });
            }
        }
        return null;
    }

    /**
     * social stays null when the platform has no social backend. The GameLoader and carousel
     * are built with it either way.
     */
    private void prepareSocial() {
        Gdx.app.log("App", "Preparing the social");
        SocialSupport backend = PlatformUtil.getInstance().getSocialSupport();
        if (backend != null) {
            // The runnable given to SocialManager signs in only when the player agreed before and
            // is not signed in yet. A finished sign-in sets needsRefresh, whether it succeeded or
            // not.
            this.social = new SocialManager(backend, this.saveData, this.assets, new Runnable() {
                @Override
                public void run() {
                    if (!social.isSignedIn() && social.hasAcceptedToSignIn()) {
                        social.signIn(new SocialManager.SignInListener() {
                            @Override
                            public void signInCompleted(boolean success) {
                                needsRefresh = true;
                            }
                        });
                    }
                }
            });
        }
        // Set on the render thread before any menu reads it.
        this.unlockedCharacters = this.saveData.getUnlockedCharacters();
        // gestureDetector exists by now, because create builds it before loadBaseAssets starts.
        this.gameLoader = new GameLoader(this.uiStage, this.backgroundStage, this.saveData, this.assets, this.social, this.skin, this.shaderManager, this.gestureDetector);
        loadMenuBackground();
    }

    /**
     * Chooses the first screen once the menu background is ready. Launch parameters come first: a
     * timedemo request, then a "/play/" or "/race/" path. Otherwise the saved game type decides;
     * with no saved mode the tutorial starts, or the main menu when there are no levels.
     */
    private void restoreState() {
        Gdx.app.log("App", "Restoring state");
        if (loadLevelFromParams() || tryStartLevelFromPath()) {
            return;
        }
        // A saved mode also needs a saved character; without one the save is handled like a fresh
        // one.
        if ((this.saveData.gameType == GameType.NORMAL || this.saveData.gameType == GameType.RACE || this.saveData.gameType == GameType.TUTORIAL) && this.saveData.character != null) {
            if (this.saveData.gameType == GameType.TUTORIAL) {
                resetMusic();
                resumeAfterUnlock();
                this.menuBackground.warpCamera();
                // Startup fades from black over 0.45 seconds, slower than the 0.15 used after
                // levels.
                this.skin.fader().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.45000002f)));
            } else if (this.prefs.getBoolean("quickStart", false) && this.saveData.currentLevel != null) {
                LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
                levelLoadRequest.gameType = this.saveData.gameType;
                levelLoadRequest.character = this.saveData.character;
                levelLoadRequest.level = this.saveData.currentLevel;
                if (this.loadingOverlay != null) {
                    levelLoadRequest.loadingSpinner = this.loadingOverlay;
                    this.loadingOverlay = null;
                }
                startLevel(levelLoadRequest, null, null);
            } else if (this.saveData.currentWorld != null) {
                resetMusic();
                this.skin.fader().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.45000002f)));
                showLevelSelect(this.saveData.gameType, this.saveData.character, this.saveData.currentWorld, false, true);
            } else {
                resetMusic();
                resumeAfterUnlock();
                this.menuBackground.warpCamera();
                this.skin.fader().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.45000002f)));
            }
        } else if (this.saveData.worlds.isEmpty() || this.saveData.worlds.get(0).levels.isEmpty()) {
            resetMusic();
            resumeAfterUnlock();
        } else {
            // A fresh install starts with the first tutorial level.
            LevelLoader.Config tutorialRequest = new LevelLoader.Config();
            tutorialRequest.gameType = GameType.TUTORIAL;
            tutorialRequest.character = Character.FOX;
            tutorialRequest.level = this.saveData.worlds.get(0).levels.get(0);
            tutorialRequest.loadingText = "";
            // The first tutorial load shows the menu logo with no text. The startup spinner's
            // image change is canceled before the spinner is handed over.
            tutorialRequest.loadingImage = this.skin.uiTextureAtlas().findRegion("menu_logo");
            if (this.loadingOverlay != null) {
                this.loadingOverlay.cancelImageChange();
                tutorialRequest.loadingSpinner = this.loadingOverlay;
                this.loadingOverlay = null;
            }
            startLevel(tutorialRequest, null, null);
        }
    }

    /**
     * Records the current mode, character, world and level in saveData on the calling thread, then
     * writes the save on the loader thread.
     */
    private void setCurrent(GameType gameMode, Character character, World world, World.Level levelEntry) {
        this.saveData.gameType = gameMode;
        this.saveData.character = character;
        this.saveData.currentWorld = world;
        this.saveData.currentLevel = levelEntry;
        this.assets.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                saveData.save();
            }
        });
    }

    /**
     * Closing About returns to the options menu on a later frame.
     */
    private void showAbout() {
        new AboutMenu(this.uiStage, this.skin, this.shaderManager, new AboutMenu.Listener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showOptionsMenu();
                    }
                });
            }
        });
    }

    /**
     * Shows the ending for the character over the first world: a text chosen by character, then
     * the About screen. A player who finishes as another character without having unlocked the
     * rooster is told that levels remain to unlock before the main menu appears.
     */
    private void showStoryEnding(final Character character) {
        this.menuBackground.enterWorld(this.saveData.worlds.get(0));
        resetMusic();
        String textKey = "storyEnding";
        if (character == Character.ROOSTER) {
            textKey = "storyEndingRooster";
        } else if (character == Character.GOLDEN_FOX) {
            textKey = "storyEndingGoldenFox";
        }
        MessageDialog messageDialog = new MessageDialog(this.uiStage, this.skin, I18N.__(textKey), I18N.__("continue"), 1.0f, new MessageDialog.Listener() {
            @Override
            public void acknowledged() {
                new AboutMenu(uiStage, skin, shaderManager, new AboutMenu.Listener() {
                    @Override
                    public void canceled() {
                        if (character != Character.ROOSTER && !saveData.getUnlockedCharacters().contains(Character.ROOSTER)) {
                            new MessageDialog(uiStage, skin, I18N.__("stillLevelsToUnlock"), I18N.__("continue"), new MessageDialog.Listener() {
                                @Override
                                public void acknowledged() {
                                    resumeAfterUnlock();
                                }
                            });
                            return;
                        }
                        resumeAfterUnlock();
                    }
                });
            }
        });
        // The character's victory animation loops beside the text, scaled by density * 50 and at
        // least a quarter of the stage width and three quarters of its height.
        SkeletonDrawable drawable = this.skin.createCharacterDrawable(character);
        drawable.animationState().addAnimation(0, "victory", true, 0.0f);
        drawable.setScale(this.density * 50.0f);
        drawable.setMinWidth(this.uiStage.getWidth() / 4.0f);
        drawable.setMinHeight((this.uiStage.getHeight() * 3.0f) / 4.0f);
        messageDialog.addImage(drawable);
    }

    /**
     * fromMainMenu picks where closing returns to: the main menu or the options menu.
     */
    private void showSocialMenu(final boolean fromMainMenu) {
        this.menuBackground.enterSubMenu();
        new SocialMenu(this.uiStage, this.skin, this.assets, new SocialMenu.SocialCallback() {
            @Override
            public void onDone() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (fromMainMenu) {
                            resumeAfterUnlock();
                            return;
                        }
                        showOptionsMenu();
                    }
                });
            }
        });
    }

    /**
     * Turns the startup spinner into a logo sequence: atlas images right away, the menu logo and
     * small spinner after 3 seconds, and touch response one second later. Each step checks
     * loadingOverlay again, since startup may have closed it in the meantime.
     */
    private void showLogoSequence() {
        if (this.loadingOverlay == null) {
            return;
        }
        this.loadingOverlay.hideText();
        this.loadingOverlay.showImage(this.skin.uiTextureAtlas().findRegion("zallalia"), this.skin.uiTextureAtlas().findRegion("zallalia_us"), I18N.__("aGameBy"), 0.75f, 10, 0.5f, 0.0f);
        this.uiStage.addAction(Actions.sequence(Actions.delay(3.0f), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (loadingOverlay != null) {
                    loadingOverlay.showImage(skin.uiTextureAtlas().findRegion("menu_logo"), null, null, 1.0f, 0, 0.7f, 40.0f);
                    loadingOverlay.showSmallSpinnerThing();
                }
            }
        }), Actions.delay(1.0f), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (loadingOverlay != null) {
                    loadingOverlay.showSmallSpinnerThingOnTouch();
                }
            }
        })));
    }

    /**
     * Native apps open the policy in the browser, while other builds show its address in a dialog;
     * both return to the options menu.
     */
    private void showPrivacyPolicy() {
        if (PlatformUtil.getInstance().isNativeApp()) {
            Gdx.net.openURI("http://game.example/privacy");
            showOptionsMenu();
            return;
        }
        new MessageDialog(this.uiStage, this.skin, I18N.__("privacyPolicyButton") + ": http://game.example/privacy", I18N.__("ok"), new MessageDialog.Listener() {
            @Override
            public void acknowledged() {
                showOptionsMenu();
            }
        });
    }

    /**
     * Runs the rating-prompt check for the level, then starts the screen.
     */
    private void onTransitionReady(final GameLoader.PendingGame screenEntry, final Music music, final FileHandle fileHandle) {
        LevelLoader.Config request = screenEntry.request;
        if (request.gameType == GameType.RACE) {
            request.level.world.getCurrentRace();
        }
        showRatingPrompt(screenEntry.gameLevel.worldLevel, false, new Runnable() {
            @Override
            public void run() {
                startScreen(screenEntry, music, fileHandle);
            }
        });
    }

    /**
     * Makes a loaded game the running screen. pendingTransition is cleared first, since the screen
     * being started may be that entry and preloadNextLevel only starts a new load while the field
     * is null.
     */
    private void startScreen(final GameLoader.PendingGame screenEntry, Music music, FileHandle fileHandle) {
        this.pendingTransition = null;
        LevelLoader.Config request = screenEntry.request;
        GameType gameMode = request.gameType;
        // Race levels do not become the saved current level. For other levels, the saved character
        // is the one chosen before any challenge swap.
        if (gameMode != GameType.RACE) {
            Character original = request.originalCharacter;
            Character character = original == null ? request.character : original;
            World.Level entry = request.level;
            setCurrent(gameMode, character, entry.world, entry);
        }
        screenEntry.start(music, fileHandle, new Game.Listener() {
            @Override
            public void preloadNextLevel() {
                // Preload the following level while this one is played.
                if (Gdx.app.getType() != Application.ApplicationType.WebGL && pendingTransition == null && !PlatformUtil.getInstance().isLowEndDevice()) {
                    LevelLoader.Config current = screenEntry.request;
                    pendingTransition = createNextTransition(current.gameType, current.character, current.level.world, screenEntry.gameLevel);
                }
            }

            @Override
            public void aboutToStart(Game playScreen) {
                menuBackground.hide();
                LevelLoader.Config current = screenEntry.request;
                // The speed kept from the previous race level carries into this one.
                if (current.gameType == GameType.RACE) {
                    World.Race race = current.level.world.getCurrentRace();
                    playScreen.player().body.setLinearVelocity(race.startVelocity);
                    playScreen.player().targetRunSpeed = race.startTargetRunSpeed;
                }
            }

            @Override
            public void goToTutorial() {
                startTutorial();
            }

            @Override
            public void levelDiscarded(Level levelData) {
                // Race levels are not unloaded here; their games stay in race.pendingGames, which
                // abortRace disposes.
                if (screenEntry.request.gameType != GameType.RACE) {
                    levelData.unload(assets);
                    levelData.dispose();
                }
            }

            @Override
            public void goToChallengeLevel(final Music music, final FileHandle fileHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.Config current = screenEntry.request;
                        Character character = current.originalCharacter;
                        if (character == null) {
                            character = current.character;
                        }
                        // The first challenge level of the world is played in NORMAL mode with the
                        // original character; a world without one returns to the level select.
                        for (World.Level entry : current.level.world.levels) {
                            if (entry.isChallengeLevel()) {
                                LevelLoader.Config next = new LevelLoader.Config();
                                next.gameType = GameType.NORMAL;
                                next.character = character;
                                next.level = entry;
                                startLevel(next, music, fileHandle);
                                return;
                            }
                        }
                        quitToLevelSelect(current.gameType, character, current.level.world);
                    }
                });
            }

            @Override
            public void gameOver() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.Config current = screenEntry.request;
                        Character original = current.originalCharacter;
                        Character character = original == null ? current.character : original;
                        quitToLevelSelect(current.gameType, character, current.level.world);
                    }
                });
            }

            @Override
            public void restartRace(final Music music, final FileHandle fileHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        gameLoader.dismissCurrent();
                        World.Race race = screenEntry.request.level.world.getCurrentRace();
                        startRace(race, music, fileHandle);
                    }
                });
            }

            @Override
            public void goToNextLevel(final Music music, final FileHandle fileHandle, final boolean completed) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.Config current = screenEntry.request;
                        Character original = current.originalCharacter;
                        Character character = original == null ? current.character : original;
                        if (current.gameType == GameType.RACE) {
                            World.Race race = current.level.world.getCurrentRace();
                            // Only the horizontal speed is kept: a player leaving at (7.5, -2)
                            // starts the next race level at (7.5, 0).
                            race.startVelocity.set(screenEntry.game.player().body.getLinearVelocity().x, 0.0f);
                            race.startTargetRunSpeed = screenEntry.game.player().targetRunSpeed;
                        }
                        continueAfterLevel(current.gameType, character, current.level.world, screenEntry.gameLevel, music, fileHandle, completed);
                    }
                });
            }

            @Override
            public void goToHiddenLevel(final Music music, final FileHandle fileHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.Config current = screenEntry.request;
                        Character character = current.originalCharacter;
                        if (character == null) {
                            character = current.character;
                        }
                        // The first hidden level of the world is played in NORMAL mode with the
                        // original character; a world without one returns to the level select.
                        for (World.Level entry : current.level.world.levels) {
                            if (entry.isHiddenLevel()) {
                                LevelLoader.Config next = new LevelLoader.Config();
                                next.gameType = GameType.NORMAL;
                                next.character = character;
                                next.level = entry;
                                startLevel(next, music, fileHandle);
                                return;
                            }
                        }
                        quitToLevelSelect(current.gameType, character, current.level.world);
                    }
                });
            }

            @Override
            public void showReplay(Level level, ShadowRecording replay, final Runnable goBack) {
                // Closing the replay hands control back through goBack.
                new ReplayScreen(saveData, gameLoader, backgroundStage, uiStage, level, replay, new ReplayScreen.Listener() {
                    @Override
                    public void canceled() {
                        goBack.run();
                    }
                });
            }
        });
    }

    final void startRace(World.Race race, Music music, FileHandle fileHandle) {
        advanceRace(race, music, fileHandle);
    }

    private void startCapture() {
    }

    /**
     * Starts a level named by the "path" launch parameter, of the form "/play/<world>/<level>" or
     * "/race/<world>/<level>", and returns false when the parameter is absent or nothing matches.
     * Both prefixes are six characters long, so substring(6) leaves "<world>/<level>";
     * "/play/forest/3" gives world prefix "forest" and level name "3".
     */
    private boolean tryStartLevelFromPath() {
        String path = PlatformUtil.getInstance().getLaunchParameter("path");
        if (path != null && (path.startsWith("/play/") || path.startsWith("/race/"))) {
            GameType gameMode = path.startsWith("/race/") ? GameType.RACE : GameType.NORMAL;
            String requested = path.substring(6);
            Gdx.app.log("App", "Trying to start level: " + requested);
            String[] parts = requested.split("/", 2);
            String worldPrefix = parts[0];
            World world = null;
            // The first visible world whose path starts with the prefix is chosen. Hidden worlds
            // are skipped, and the search stops at the first visible world without levels.
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                World candidate = this.saveData.worlds.get(i);
                if (candidate.isHidden) {
                    continue;
                }
                if (candidate.path.startsWith(worldPrefix)) {
                    world = candidate;
                    break;
                }
                // The search ends at the first world without levels.
                if (candidate.levels.size() == 0) {
                    break;
                }
            }
            if (world == null) {
                Gdx.app.log("App", "Not starting requested level: world not found");
                return false;
            }
            if (parts.length < 2) {
                Gdx.app.log("App", "Not starting requested level: level not found");
                return false;
            }
            String levelName = parts[1];
            World.Level entry = null;
            for (int i = 0; i < world.levels.size(); i++) {
                // The first level whose path starts with the world path, a slash and the requested
                // name is taken.
                if (world.levels.get(i).path.startsWith(world.path + "/" + levelName)) {
                    entry = world.levels.get(i);
                    break;
                }
            }
            if (entry == null) {
                Gdx.app.log("App", "Not starting requested level: level not found");
                return false;
            }
            // A race needs only a matching level to exist; it then starts a new race over the
            // whole world.
            if (gameMode == GameType.RACE) {
                startRace(world.createRace(), null, null);
            } else {
                LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
                levelLoadRequest.gameType = gameMode;
                Character character = this.saveData.character;
                // The saved character is used, or FOX when none is saved.
                levelLoadRequest.character = character == null ? Character.FOX : character;
                levelLoadRequest.level = entry;
                startLevel(levelLoadRequest, null, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a timedemo when both the "level" and "play" launch parameters are set. The world is
     * found by the exact first path segment of level, the level by its exact path, and play is
     * passed on as timedemoPath. The "character" parameter must name a Character constant; without
     * it FOX is used. Every miss is logged and returns false, so restoreState goes on.
     */
    private boolean loadLevelFromParams() {
        String levelPath = PlatformUtil.getInstance().getLaunchParameter("level");
        PlatformUtil.getInstance().getLaunchParameter("player");
        String characterName = PlatformUtil.getInstance().getLaunchParameter("character");
        String play = PlatformUtil.getInstance().getLaunchParameter("play");
        if (levelPath != null && play != null) {
            String worldId = levelPath.split("/", 2)[0];
            World world = null;
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                if (this.saveData.worlds.get(i).path.equals(worldId)) {
                    world = this.saveData.worlds.get(i);
                    break;
                }
            }
            if (world == null) {
                Gdx.app.log("App", "Timedemo failed: world not found");
                return false;
            }
            World.Level entry = null;
            for (int i = 0; i < world.levels.size(); i++) {
                if (world.levels.get(i).path.equals(levelPath)) {
                    entry = world.levels.get(i);
                    break;
                }
            }
            if (entry == null) {
                Gdx.app.log("App", "Timedemo failed: level not found");
                return false;
            }
            LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
            levelLoadRequest.gameType = GameType.TIMEDEMO;
            levelLoadRequest.character = characterName != null ? Character.valueOf(characterName) : Character.FOX;
            levelLoadRequest.level = entry;
            levelLoadRequest.timedemoPath = play;
            Gdx.app.log("App", "Preparing timedemo from " + levelLoadRequest.timedemoPath);
            startLevel(levelLoadRequest, null, null);
            return true;
        }
        // Every launch without these parameters also reaches this line.
        Gdx.app.log("App", "Timedemo failed: missing parameters");
        return false;
    }

    /**
     * Starts the first level of the first world as the tutorial with FOX, and does nothing when
     * there are no worlds or levels.
     */
    final void startTutorial() {
        World world;
        if (this.saveData.worlds.isEmpty()) {
            world = null;
        } else {
            world = this.saveData.worlds.get(0);
        }
        if (world != null && world.levels.size() > 0) {
            LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
            levelLoadRequest.gameType = GameType.TUTORIAL;
            levelLoadRequest.character = Character.FOX;
            levelLoadRequest.level = world.levels.get(0);
            startLevel(levelLoadRequest, null, null);
        }
    }

    /**
     * Leaves a level for the menus: a race is aborted, a preloaded next level is disposed and the
     * menu music restarts. Races return to the normal level select and the tutorial to the main
     * menu.
     */
    final void quitToLevelSelect(GameType gameMode, Character character, World world) {
        if (gameMode == GameType.RACE) {
            abortRace(world.getCurrentRace());
            // In a race, pendingTransition is one of race.pendingGames, which abortRace has just
            // disposed, so here it is only forgotten, not disposed again.
            this.pendingTransition = null;
        }
        if (this.pendingTransition != null) {
            this.pendingTransition.dispose();
            this.pendingTransition = null;
        }
        resetMusic();
        this.menuBackground.enterWorld(world);
        if (gameMode == GameType.RACE) {
            returnToLevelSelect(GameType.NORMAL, character, world);
        } else if (gameMode == GameType.TUTORIAL) {
            resumeAfterUnlock();
        } else {
            returnToLevelSelect(gameMode, character, world);
        }
        this.menuBackground.warpCamera();
    }

    private void stopCapture() {
    }

    /**
     * Adds the batch's draw calls to the debug statistics when these exist; both stages use the
     * SpriteBatch that Stage creates by default.
     */
    private void countRenderCalls(Stage stage) {
        DebugInfo.RenderingStats stats = DebugInfo.renderingStats;
        if (stats != null) {
            stats.totalDrawCalls += ((SpriteBatch) stage.getBatch()).renderCalls;
        }
    }

    /**
     * Returns the display refresh period, not measured wall time, so every frame advances by the
     * same amount. At a period of 1/60 s, frameNanos is about 16666666, elapsedNanos grows by that
     * much and the result is about 0.0167 s. While capturing, the step is fixed at 1/60 s.
     */
    private float getDeltaTime() {
        // Frames are stepped at a fixed rate while capturing.
        if (this.videoRecorder != null) {
            return 0.016666668f;
        }
        long frame = this.frameNanos = (long) (PlatformUtil.getInstance().getDisplayRefreshPeriod() * 1E09F);
        long previous = this.elapsedNanos;
        long now = frame + previous;
        this.elapsedNanos = now;
        return (now - previous) / 1E09F;
    }

    /**
     * With a levelEntry, the chosen character starts that level directly; with null, the world
     * chooser follows. Canceling returns to the main menu.
     */
    final void openCharacterChooser(final GameType gameMode, final World.Level levelEntry) {
        this.menuBackground.enterSubMenu();
        new CharacterChooser(this.uiStage, this.saveData, this.skin, this.assets, gameMode, this.saveData.worlds, new CharacterChooser.Listener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        resumeAfterUnlock();
                    }
                });
            }

            @Override
            public void characterChosen(final Character character, final boolean reopenSelect) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (levelEntry != null) {
                            LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
                            levelLoadRequest.gameType = gameMode;
                            levelLoadRequest.character = character;
                            levelLoadRequest.level = levelEntry;
                            startLevel(levelLoadRequest, null, null);
                            return;
                        }
                        unlockWorld(gameMode, character, reopenSelect, null);
                    }
                });
            }
        });
    }

    private void showLanguageMenu() {
        this.menuBackground.enterSubMenu();
        // The locale before the chooser opens is kept, so the skin is reloaded only when the
        // script family changes.
        final Locale previous = I18N.getInstance().locale();
        new LanguageChooser(this.uiStage, this.skin, this.assets, new LanguageChooser.Listener() {
            @Override
            public void completed() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Locale current = I18N.getInstance().locale();
                        boolean wasCyrillic = previous != null && I18N.isRussian(previous);
                        boolean isCyrillic = current != null && I18N.isRussian(current);
                        boolean wasJapanese = previous != null && I18N.isJapanese(previous);
                        boolean isJapanese = current != null && I18N.isJapanese(current);
                        boolean wasChinese = previous != null && I18N.isChinese(previous);
                        boolean isChinese = current != null && I18N.isChinese(current);
                        boolean wasTraditionalChinese = previous != null && I18N.isSimplifiedChinese(previous);
                        boolean isTraditionalChinese = current != null && I18N.isSimplifiedChinese(current);
                        boolean wasThai = previous != null && I18N.isThai(previous);
                        boolean isThai = current != null && I18N.isThai(current);
                        // A language with another script needs another skin.
                        if (wasCyrillic != isCyrillic || isJapanese != wasJapanese || isChinese != wasChinese || isTraditionalChinese != wasTraditionalChinese || isThai != wasThai) {
                            loadSkin();
                        }
                        showOptionsMenu();
                    }
                });
            }
        });
    }

    /**
     * Opens the level chooser for a world; the tutorial has none and goes to the main menu
     * instead. The world's assets are preloaded here and unloaded whenever the chooser leaves the
     * world. instant and reopenSelect pass through to the chooser and to later world changes.
     */
    final void showLevelSelect(final GameType gameMode, final Character character, final World world, final boolean reopenSelect, boolean instant) {
        if (gameMode == GameType.TUTORIAL) {
            resumeAfterUnlock();
            return;
        }
        boolean unlocked = this.prefs.getBoolean("unlockEverything", false);
        // The first worlds are always open, later ones once the world before is completed.
        if (world.ordinal <= 10) {
            unlocked = true;
        } else {
            // A world past ordinal 10 opens when the world listed just before it in
            // saveData.worlds has been completed, or when the unlockEverything preference is set.
            World previous = null;
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                if (!this.saveData.worlds.get(i).path.equals(world.path)) {
                    previous = this.saveData.worlds.get(i);
                    continue;
                }
                if (previous != null && previous.hasBeenCompleted()) {
                    unlocked = true;
                }
                break;
            }
        }
        this.assets.preload(this.assets.resolveDirectory(world.path));
        this.menuBackground.enterWorld(world);
        Level levelData = this.menuBackground.currentIsland();
        new LevelChooser(this.uiStage, this.skin, this.assets, gameMode, character, world, this.saveData.currentLevel, levelData, instant, unlocked, new LevelChooser.Listener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        assets.unloadDirectory(assets.resolveDirectory(world.path));
                        unlockWorld(gameMode, character, reopenSelect, null);
                    }
                });
            }

            @Override
            public boolean goToNextWorld() {
                // The chooser moves to the next world only when the menu background can; this
                // method then reopens itself instantly for the new world.
                if (menuBackground.goToNextWorld()) {
                    assets.unloadDirectory(assets.resolveDirectory(world.path));
                    showLevelSelect(gameMode, character, menuBackground.currentWorld(), reopenSelect, true);
                    return true;
                }
                return false;
            }

            @Override
            public void startRace(World.Race race) {
                App.this.startRace(race, null, null);
            }

            @Override
            public void levelChosen(final World.Level levelEntry) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.Config levelLoadRequest = new LevelLoader.Config();
                        levelLoadRequest.gameType = gameMode;
                        levelLoadRequest.character = character;
                        levelLoadRequest.level = levelEntry;
                        startLevel(levelLoadRequest, null, null);
                    }
                });
            }

            @Override
            public void didShowDialog(boolean focused) {
                // A focused dialog hides the world score, and the score shows again once the
                // dialog is no longer focused.
                if (focused) {
                    menuBackground.hideScore();
                    return;
                }
                menuBackground.showScore(menuBackground.currentWorld());
            }

            @Override
            public boolean goToPreviousWorld() {
                if (menuBackground.goToPreviousWorld()) {
                    assets.unloadDirectory(assets.resolveDirectory(world.path));
                    showLevelSelect(gameMode, character, menuBackground.currentWorld(), reopenSelect, true);
                    return true;
                }
                return false;
            }

            @Override
            public void didScrollToOffset(float amount) {
                // Scrolling shifts the background by amount / density * 0.015, so 200 pixels at
                // density 2 shift it by 1.5.
                menuBackground.setHorizontalOffset(amount / density * 0.015f);
            }
        });
        this.menuBackground.enterLevelSelection();
    }

    private void returnToLevelSelect(GameType gameMode, Character character, World world) {
        showLevelSelect(gameMode, character, world, false, false);
    }

    /**
     * Returns to the main menu, first showing at most one message for a secret character unlocked
     * since the last check. The save data is reread only when needsRefresh is set, and the flag is
     * cleared before that happens.
     */
    final void resumeAfterUnlock() {
        this.menuBackground.enterMainMenu();
        if (!this.needsRefresh) {
            showMainMenu();
            return;
        }
        this.needsRefresh = false;
        this.assets.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                // Unlocks are read on the loader thread, alongside the save data's other work, and
                // compared on the render thread.
                final ArrayList<Character> unlocked = saveData.getUnlockedCharacters();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Only a list longer than the cached one is examined; otherwise the main
                        // menu shows directly.
                        if (unlocked.size() > unlockedCharacters.size()) {
                            boolean shown = false;
                            for (Character character : unlocked) {
                                if (unlockedCharacters.contains(character)) {
                                    continue;
                                }
                                // Only one unlock message at a time; the rest comes next time.
                                if (shown) {
                                    needsRefresh = true;
                                    continue;
                                }
                                // A new character other than ROOSTER or GOLDEN_FOX gets no
                                // message; the main menu shows and the loop ends.
                                if (character != Character.ROOSTER && character != Character.GOLDEN_FOX) {
                                    showMainMenu();
                                    break;
                                }
                                new MessageDialog(uiStage, skin,
                                        I18N.__(character == Character.ROOSTER ? "youUnlockedSecretCharacter" : "youUnlockedGoldenFox"),
                                        I18N.__("continue"), new MessageDialog.Listener() {
                                    @Override
                                    public void acknowledged() {
                                        showMainMenu();
                                    }
                                });
                                shown = true;
                            }
                            // The cache takes the new list in every case, so a character already
                            // in it is not reported again.
                            unlockedCharacters = unlocked;
                            return;
                        }
                        showMainMenu();
                    }
                });
            }
        });
    }

    /**
     * The main menu: back exits the app, and the other choices open their screens on a later
     * frame.
     */
    private void showMainMenu() {
        this.assets.logStatus();
        new MainMenuOverlay(this.uiStage, this.skin, this.saveData, this.assets, new MainMenuOverlay.MenuCallbacks() {
            @Override
            public void onBack() {
                Gdx.app.exit();
            }

            @Override
            public void onSocial() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showSocialMenu(true);
                    }
                });
            }

            @Override
            public void onSettings() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showOptionsMenu();
                    }
                });
            }

            @Override
            public void onPlay(final GameType gameMode) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        openCharacterChooser(gameMode, null);
                    }
                });
            }
        });
    }

    /**
     * The options menu. Closing it applies the debug settings, rereads translations and sets
     * needsRefresh so that the main menu is reached through an unlock check.
     */
    final void showOptionsMenu() {
        this.menuBackground.enterSubMenu();
        new OptionsMenu(this.uiStage, this.skin, false, this.music, this.castManager, this.social, new OptionsMenu.Listener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        debugInfo.updateSettings();
                        uiStage.setDebugAll(prefs.getBoolean("renderDebugging", false));
                        needsRefresh = true;
                        saveData.updateTranslations();
                        resumeAfterUnlock();
                    }
                });
            }

            @Override
            public void likeMenuEntered() {
                showSocialMenu(false);
            }

            @Override
            public void gameRestarted() {
            }

            @Override
            public void gameExited() {
            }

            @Override
            public void tutorialStarted() {
                startTutorial();
            }

            @Override
            public void languageMenuEntered() {
                showLanguageMenu();
            }

            @Override
            public void aboutMenuEntered() {
                showAbout();
            }

            @Override
            public void showPrivacyClicked() {
                showPrivacyPolicy();
            }

            @Override
            public void debugTriggerActivated(OptionsMenu.DebugTrigger action) {
                // Debug triggers show screens without playing: the story endings, the unlock
                // message of saveData.worlds.get(3), which needs at least four worlds, and a
                // forced rating prompt.
                switch (action) {
                    case SHOW_ENDING:
                        showStoryEnding(Character.FOX);
                        return;
                    case SHOW_ROOSTER_ENDING:
                        showStoryEnding(Character.ROOSTER);
                        return;
                    case SHOW_WORLD_UNLOCK:
                        unlockWorld(GameType.NORMAL, Character.FOX, false, saveData.worlds.get(3));
                        return;
                    case SHOW_RATE_DIALOG:
                        showRatingPrompt(null, true, new Runnable() {
                            @Override
                            public void run() {
                                showOptionsMenu();
                            }
                        });
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * With a world, it shows that world's unlock message and tells the social manager. On
     * acknowledgement it scrolls the menu to the world and calls itself with null. With null, it
     * opens the world chooser: choosing opens the level select instantly, and canceling reopens
     * the character chooser when reopenSelect is set, else the main menu. The tutorial skips both.
     */
    final void unlockWorld(final GameType gameMode, final Character character, final boolean reopenSelect, final World world) {
        if (gameMode == GameType.TUTORIAL) {
            resumeAfterUnlock();
            return;
        }
        if (world != null) {
            Gdx.app.log("App", "Yay, unlocked world " + world.name + " #" + world.ordinal);
            // The current world is entered again before the message, so the view stays on it while
            // the message shows.
            if (this.menuBackground.currentWorld() != null) {
                this.menuBackground.enterWorld(this.menuBackground.currentWorld());
            }
            if (this.social != null) {
                this.social.worldUnlocked(world);
            }
            new MessageDialog(this.uiStage, this.skin, I18N.__("youUnlockedWorld", world.name), I18N.__("continue"), new MessageDialog.Listener() {
                @Override
                public void acknowledged() {
                    menuBackground.enterWorld(world);
                    menuBackground.scrollToCurrentWorld();
                    unlockWorld(gameMode, character, reopenSelect, null);
                }
            });
            return;
        }
        this.menuBackground.chooseWorld(character, new MenuBackground.WorldChooserListener() {
            @Override
            public void canceled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (reopenSelect) {
                            openCharacterChooser(gameMode, null);
                            return;
                        }
                        resumeAfterUnlock();
                    }
                });
            }

            @Override
            public void worldChosen(final World world) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showLevelSelect(gameMode, character, world, reopenSelect, true);
                    }
                });
            }
        });
    }

    @Override
    public void resume() {
    }

    /**
     * Only non-native builds pause a running, unpaused game when the app pauses.
     */
    @Override
    public void pause() {
        if (!PlatformUtil.getInstance().isNativeApp()) {
            if (this.gameLoader != null && this.gameLoader.getCurrentScreen() != null && this.gameLoader.getCurrentScreen().game != null && !this.gameLoader.getCurrentScreen().game.isPaused()) {
                this.gameLoader.getCurrentScreen().game.pauseGame();
            }
        }
    }

    /**
     * Both viewports take the new size with their cameras centered; the gesture detector treats a
     * screen wider than tall as landscape.
     */
    @Override
    public void resize(int width, int height) {
        this.uiStage.getViewport().update(width, height, true);
        this.backgroundStage.getViewport().update(width, height, true);
        this.gestureDetector.setIsLandscape(width > height);
    }

    /**
     * Sets the app up in a fixed order and ends by starting the asynchronous startup chain with
     * loadBaseAssets.
     */
    @Override
    public void create() {
        Gdx.app.error("App", "Hi there! This is Fast like a Fox " + PlatformUtil.getInstance().getAppVersion());
        // Both values start at launch, which also starts the first rating cooldown.
        this.lastRatingPromptMillis = this.startMillis = TimeUtils.millis();
        Gdx.app.setLogLevel(Application.LOG_DEBUG);
        this.prefs = getPreferences();
        this.assets = new GameAssetManager();
        I18N.getInstance().loadConfiguredLocale(this.assets, this.prefs);
        this.density = Gdx.graphics.getDensity();
        this.shaderManager = new ShaderManager();
        this.backgroundStage = new Stage(new ScreenViewport());
        (this.uiStage = new Stage(new ScreenViewport())).setDebugAll(this.prefs.getBoolean("renderDebugging", false));
        // The UI batch blends premultiplied alpha, with source factor one, and uses the matching
        // premultiplied sprite shader; the two must change together.
        this.uiStage.getBatch().setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        this.uiStage.getBatch().setShader(this.shaderManager.getShader(ShaderManager.ShaderType.SPRITE_PREMUL));
        InputMultiplexer multiplexer = new InputMultiplexer();
        // The UI stage is added first, so it sees input before the background stage.
        multiplexer.addProcessor(this.uiStage);
        multiplexer.addProcessor(this.backgroundStage);
        Gdx.input.setInputProcessor(multiplexer);
        // The back key is caught, so the app's menus handle it instead of the system.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // The skin needs uiStage and shaderManager, and the loading overlay below needs the skin,
        // so this order is fixed.
        loadSkin();
        this.gestureDetector = new GestureDetector();
        this.loadingOverlay = new Spinner(this.uiStage, this.skin, I18N.__("loading"), null);
        this.uiStage.addActor(this.loadingOverlay);
        // PlatformUtil is initialized before its tracing is taken as the profiler.
        PlatformUtil.getInstance().init();
        this.profiler = PlatformUtil.getInstance().getTracing();
        this.uiStage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // On desktop, F1 starts or stops capture depending on whether a recorder is set.
                if (Gdx.app.getType() == Application.ApplicationType.Desktop && keycode == Input.Keys.F1) {
                    if (videoRecorder == null) {
                        startCapture();
                    } else {
                        stopCapture();
                    }
                    return true;
                }
                return false;
            }
        });
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        loadBaseAssets();
    }

    @Override
    public void dispose() {
        this.uiStage.dispose();
        this.backgroundStage.dispose();
        this.shaderManager.dispose();
        if (this.skin != null) {
            this.skin.dispose();
        }
        TextureCache.clear();
    }

    @Override
    public void render() {
        // Off the web, the background update of the next frame runs on a worker thread.
        if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
            // An update handed to the worker in the previous frame is waited for here; when the
            // worker has not started, the update runs inline instead.
            if (this.updateWorker.isStarted()) {
                this.profiler.begin("thread update wait");
                this.updateWorker.await();
                this.profiler.end();
            } else {
                this.updateTask.run();
            }
        } else {
            this.updateTask.run();
        }
        this.profiler.begin("ui update");
        this.uiStage.act(this.deltaTime);
        this.profiler.end();
        this.profiler.begin("bg update");
        this.backgroundStage.act(this.deltaTime);
        this.profiler.end();
        this.profiler.begin("game render");
        if (this.skin != null) {
            this.skin.update();
            this.skin.fader().beginBackground();
        }
        // When the framebuffer need not be cleared and the background stage has actors, only depth
        // is cleared and the color buffer is left for the background to draw over.
        if (!Utils.shouldClearFramebuffer() && this.backgroundStage.getActors().size != 0) {
            Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        } else {
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        }
        this.backgroundStage.draw();
        if (this.skin != null) {
            this.skin.fader().endBackground();
        }
        this.profiler.end();
        if (!this.updateWorker.isStarted()) {
            this.updateWorker.createPending();
        }
        if (Gdx.app.getType() != Application.ApplicationType.WebGL) {
            // The next frame's background update runs here, alongside the UI draw and asset
            // update, and render waits for it at the start of the next frame.
            this.updateWorker.run(this.updateTask);
        }
        this.profiler.begin("ui render");
        this.uiStage.draw();
        this.profiler.end();
        countRenderCalls(this.backgroundStage);
        countRenderCalls(this.uiStage);
        this.profiler.begin("misc update");
        this.assets.update();
        this.gestureDetector.update();
        this.profiler.end();
        postRender();
    }
}
