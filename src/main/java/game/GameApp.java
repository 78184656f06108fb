package game;

import app.Application;
import app.ApplicationAdapter;
import app.Gdx;
import app.InputMultiplexer;
import app.Net;
import app.Preferences;
import app.assets.ArchiveLoader;
import app.assets.GameAssetManager;
import app.assets.LevelLoader;
import app.assets.Localizer;
import app.graphics.shader.GlSupport;
import app.graphics.shader.ShaderLibrary;
import app.graphics.shader.TextureCache;
import app.ui.CharacterSelect;
import app.ui.ControllerNavigator;
import app.ui.CreditsPanel;
import app.ui.ExtrasPanel;
import app.ui.LanguageMenu;
import app.ui.LevelCarousel;
import app.ui.LevelSelectPanel;
import app.ui.MainMenuOverlay;
import app.ui.MessageDialog;
import app.ui.PauseMenu;
import app.ui.SkeletonDrawable;
import app.ui.StatsOverlay;
import app.ui.TipPanel;
import app.ui.UiSkin;
import audio.Music;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import files.FileHandle;
import game.SaveData.Character;
import game.SaveData.GameMode;
import graphics.Pixmap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import platform.PlatformServices;
import platform.Profiler;
import platform.ShareService;
import platform.SocialBackend;
import social.Leaderboard;
import util.Clock;
import viewport.ScreenViewport;

public class GameApp extends ApplicationAdapter {
    private long[] frameTimes;
    private long[] frameHistory;
    private long elapsedNanos;
    private long frameNanos;
    private float deltaTime;
    Pixmap videoRecorder;

    private Stage backgroundStage;
    Stage uiStage;
    UiSkin gameScreen;
    GameAssetManager assets;
    ShaderLibrary renderShaders;
    private MotionDetector layout;
    private Music music;
    FileHandle menuTrack;
    private FileHandle baseFile;
    Preferences prefs;
    static Preferences prefsCache;
    Profiler profiler;

    private Runnable updateTask;
    private RenderThread renderThread;

    ScreenManager levelLoader;
    private ScreenManager.ScreenEntry pendingLevelLoad;
    ScreenManager.ScreenEntry pendingTransition;
    LevelCarousel menuScreen;
    private StatsOverlay hud;

    SaveData saveData;
    private Leaderboard leaderboard;
    private SocialManager social;
    private TipPanel loadingOverlay;

    private long startMillis;
    private long lastRatingPromptMillis;

    float density;
    private boolean needsRefresh;

    private ArrayList<Character> unlockedWorlds;
    private ControllerNavigator backdrop;

    public GameApp() {
        this.frameTimes = new long[20];
        this.frameHistory = new long[20];
        // Advances the background actors that can be updated off the render thread.
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    profiler.begin("thread update");
                    deltaTime = getDeltaTime();
                    Iterator iterator = backgroundStage.getActors().iterator();
                    while (iterator.hasNext()) {
                        Actor actor = (Actor) iterator.next();
                        if (actor instanceof AsyncUpdatable) {
                            ((AsyncUpdatable) actor).updateAsync(deltaTime);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    profiler.end();
                }
            }
        };
        this.renderThread = new RenderThread();
    }

    /**
     * The race's first entry must exist. Every loaded run is stopped and disposed, and the list is
     * emptied, so the race can be started again.
     */
    private void abortRace(Level.LevelStats levelStats) {
        Level level = levelStats.raceEntries.get(0).level;
        for (int i = 0; i < levelStats.runs.size(); i++) {
            if (levelStats.runs.get(i).screen != null) {
                levelStats.runs.get(i).screen.stopMusic();
            }
            levelStats.runs.get(i).dispose();
        }
        levelStats.runs.clear();
        level.resetStats();
    }

    private void resetMusic() {
        playMusic(null, null);
    }

    /**
     * With a null music or file, this resumes the menu track. Otherwise it only records them as
     * the current music and track and plays nothing.
     */
    private void playMusic(Music music, FileHandle fileHandle) {
        this.assets.logStatus();
        this.menuScreen.stopAnimations();
        if (music == null || fileHandle == null) {
            // Nothing happens until loadBaseAssets has set menuTrack.
            if (this.menuTrack != null) {
                this.levelLoader.releaseAll();
                // The fade-out is added only when the transition is fully opaque and idle, so
                // fades do not stack.
                if (this.gameScreen.getTransition().getColor().a > 0.99f && this.gameScreen.getTransition().getActions().size == 0) {
                    this.gameScreen.getTransition().addAction(Actions.fadeOut(0.15f));
                }
                // The first time, the track is loaded asynchronously and played when ready. After
                // that, the existing instance is resumed.
                if (this.music == null) {
                    this.assets.load(this.menuTrack, Music.class);
                    this.assets.whenLoaded(this.menuTrack, new GameAssetManager.LoadReadyCallback() {
                        @Override
                        public void onLoaded() {
                            GameApp.this.music = assets.get(menuTrack, Music.class);
                            GameApp.this.music.setLooping(true);
                            // The volume preference runs 0 to 100 and is scaled to at most 0.7.
                            // For example, 100 gives 0.7 and 50 gives 0.35.
                            GameApp.this.music.setVolume((((float) prefs.getInteger("musicVolume", 100)) / 100.0f) * 0.7f);
                            GameApp.this.music.play();
                        }
                    });
                    return;
                }
                this.music.setVolume((((float) this.prefs.getInteger("musicVolume", 100)) / 100.0f) * 0.7f);
                this.music.play();
                return;
            }
            return;
        }
        this.music = music;
        this.menuTrack = fileHandle;
    }

    private void stopMusic() {
        if (this.music != null) {
            this.music.stop();
        }
        this.menuScreen.hide();
    }

    /**
     * The desktop uses 32-bit RGBA textures and other platforms 16-bit RGB565. getInternalFormat
     * and getPixelType switch on the same check and must stay in step with this.
     */
    public static Pixmap.Format getTextureFormat() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return Pixmap.Format.RGBA8888;
        }
        return Pixmap.Format.RGB565;
    }

    /**
     * Preferences are opened once and shared.
     */
    public static synchronized Preferences getPrefs() {
        Preferences preferences;
        synchronized (GameApp.class) {
            if (prefsCache == null) {
                prefsCache = Gdx.app.getPreferences("fastlikeafox");
            }
            preferences = prefsCache;
        }
        return preferences;
    }

    public static int getInternalFormat() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return 6408;
        }
        return 6407;
    }

    public static int getPixelType() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return 5121;
        }
        return 33635;
    }

    private void postRender() {
    }

    /**
     * Russian is checked first, then Japanese, isSimplifiedChinese, isChinese and Thai. The first
     * match picks "uiskin-<script>-<dpi suffix>dpi.json"; otherwise the plain skin is used.
     */
    private void loadSkin() {
        boolean cyrillic;
        boolean japanese;
        boolean traditionalChinese;
        boolean chinese;
        boolean thai;
        FileHandle skinFile;
        Locale locale = Localizer.getInstance().getLocale();
        if (locale == null || !Localizer.isRussian(locale)) {
            cyrillic = false;
        } else {
            cyrillic = true;
        }
        if (locale == null || !Localizer.isJapanese(locale)) {
            japanese = false;
        } else {
            japanese = true;
        }
        if (locale == null || !Localizer.isSimplifiedChinese(locale)) {
            traditionalChinese = false;
        } else {
            traditionalChinese = true;
        }
        if (locale == null || !Localizer.isChinese(locale)) {
            chinese = false;
        } else {
            chinese = true;
        }
        if (locale == null || !Localizer.isThai(locale)) {
            thai = false;
        } else {
            thai = true;
        }
        if (cyrillic) {
            skinFile = this.assets.resolve("uiskin-cyrillic-" + UiSkin.getDpiSuffix() + "dpi.json");
        } else if (japanese) {
            skinFile = this.assets.resolve("uiskin-japanese-" + UiSkin.getDpiSuffix() + "dpi.json");
        } else if (traditionalChinese) {
            skinFile = this.assets.resolve("uiskin-chinese-trad-" + UiSkin.getDpiSuffix() + "dpi.json");
        } else if (chinese) {
            skinFile = this.assets.resolve("uiskin-chinese-" + UiSkin.getDpiSuffix() + "dpi.json");
        } else if (thai) {
            skinFile = this.assets.resolve("uiskin-thai-" + UiSkin.getDpiSuffix() + "dpi.json");
        } else {
            skinFile = this.assets.resolve("uiskin-" + UiSkin.getDpiSuffix() + "dpi.json");
        }
        // The first call creates the skin. Later calls reload the existing one in place, so
        // everything holding gameScreen keeps working.
        if (this.gameScreen == null) {
            this.gameScreen = new UiSkin(skinFile, this.uiStage, this.renderShaders);
            return;
        }
        this.gameScreen.load(skinFile);
        this.gameScreen.reload();
    }

    public static boolean isCompatible() {
        return true;
    }

    /**
     * Tablets never count as small. Otherwise the limit is width times density of at most 970. For
     * example, 1080 at density 0.75 gives 810, which is small.
     */
    public static boolean isSmallScreen() {
        if (PlatformServices.getInstance().isTablet()) {
            return false;
        }
        return ((float) (Gdx.graphics.getWidth() * Gdx.graphics.getDensity())) <= 970.0f;
    }

    /**
     * When the carousel is ready, the base archive is retained and state is restored. Only then is
     * the loading overlay closed, unless restoreState has passed it on to a level load and set the
     * field to null.
     */
    private void loadMenuBackground() {
        Gdx.app.log("App", "Loading menu background");
        this.menuScreen = new LevelCarousel(this.levelLoader, this.saveData, this.backgroundStage, this.uiStage, this.assets, this.renderShaders, this.social, this.gameScreen, new LevelCarousel.DoneCallback() {
            @Override
            public void onLoaded() {
                Gdx.app.log("App", "Menu background loaded");
                assets.retain(baseFile);
                restoreState();
                if (loadingOverlay != null) {
                    loadingOverlay.close();
                    loadingOverlay = null;
                }
            }
        });
    }

    /**
     * The app exits if the base archive fails. The logo sequence and controller navigation start
     * only when sprites.atlas exists and has loaded.
     */
    private void loadBaseAssets() {
        Gdx.app.log("App", "Loading base");
        new ArchiveLoader(null, null, this.assets, PlayScreen.apiBase + "/api/tiptap/base", new ArchiveLoader.ArchiveLoadListener() {
            @Override
            public void onFailed() {
                Gdx.app.exit();
            }

            @Override
            public void onLoaded(FileHandle fileHandle) {
                baseFile = fileHandle;
                final FileHandle atlasFile = assets.resolve("sprites.atlas");
                if (atlasFile != null && atlasFile.exists()) {
                    assets.load(atlasFile, TextureAtlas.class);
                    assets.whenLoaded(atlasFile, new GameAssetManager.LoadReadyCallback() {
                        @Override
                        public void onLoaded() {
                            TextureAtlas atlas = assets.get(atlasFile, TextureAtlas.class);
                            gameScreen.setAtlas(atlas);
                            backdrop = new ControllerNavigator(uiStage, gameScreen);
                            showLogoSequence();
                        }
                    });
                }
                menuTrack = assets.resolve("menutheme.ogg");
                // TextureCache is cleared once the new base archive arrives.
                TextureCache.clear();
                // loadUi is posted to a later frame rather than called from inside this callback.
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
     * Only one level load may be pending; a newer request disposes the older one.
     */
    final void startLevel(final LevelLoader.LevelLoadRequest levelLoadRequest, final Music music, final FileHandle fileHandle) {
        this.menuScreen.suspend();
        if (this.pendingLevelLoad != null) {
            this.pendingLevelLoad.dispose();
            this.pendingLevelLoad = null;
        }
        // The golden fox character is forced for its levels. The chosen character is kept in
        // originalCharacter, so saves and menus keep the player's own choice.
        if (levelLoadRequest.entry.isGoldenFoxLevel()) {
            levelLoadRequest.originalCharacter = levelLoadRequest.character;
            levelLoadRequest.character = Character.GOLDEN_FOX;
        }
        this.pendingLevelLoad = this.levelLoader.load(levelLoadRequest, true, new ScreenManager.ScreenListener() {
            @Override
            public void onFailed() {
                menuScreen.restore();
                pendingLevelLoad = null;
                if (music != null) {
                    music.stop();
                }
                resetMusic();
                playLevel(levelLoadRequest.mode, levelLoadRequest.character, levelLoadRequest.entry.level);
            }

            @Override
            public void onReady(ScreenManager.ScreenEntry screenEntry) {
                stopMusic();
                onTransitionReady(pendingLevelLoad, music, fileHandle);
                pendingLevelLoad = null;
            }
        });
    }

    /**
     * needsRefresh is only ever set here, never cleared. resumeAfterUnlock clears it after
     * checking for unlocks.
     */
    final void continueAfterLevel(GameMode gameMode, final Character character, final Level level, LevelData levelData, final Music music, final FileHandle fileHandle, boolean completed) {
        this.needsRefresh = completed | this.needsRefresh;
        if (gameMode == GameMode.TUTORIAL) {
            this.gameScreen.getTransition().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.15f)));
            playMusic(music, fileHandle);
            resumeAfterUnlock();
            this.menuScreen.reveal();
        } else if (levelData.entry.isLast()) {
            this.gameScreen.getTransition().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.15f)));
            playMusic(music, fileHandle);
            playLevel(gameMode, character, level);
            this.menuScreen.reveal();
        } else {
            // A transition preloaded while the level was played is reused. Otherwise the next
            // level is requested now.
            if (this.pendingTransition == null) {
                this.pendingTransition = createNextTransition(gameMode, character, level, levelData);
            }
            if (this.pendingTransition != null) {
                // If the next level is still loading, a loading screen is shown until it is ready
                // or fails. Dismissing that screen goes back to level select instead.
                if (this.pendingTransition.isReady()) {
                    onTransitionReady(this.pendingTransition, music, fileHandle);
                    return;
                }
                final GameMode gameMode2 = gameMode;
                final Stage stage = this.uiStage;
                Level.LevelEntry entry = this.pendingTransition.request.entry;
                UiSkin uiSkin = this.gameScreen;
                final TipPanel showLoadingScreen = LevelLoader.showLoadingScreen(stage, entry, uiSkin, Localizer.translateFormat("loadingLevel", entry.label), new TipPanel.DismissListener() {
                    @Override
                    public void onDismissed() {
                        resetMusic();
                        playLevel(gameMode2, character, pendingTransition.request.entry.level);
                    }
                });
                this.pendingTransition.setListener(new ScreenManager.ScreenListener() {
                    @Override
                    public void onFailed() {
                        showLoadingScreen.close();
                    }

                    @Override
                    public void onReady(ScreenManager.ScreenEntry screenEntry) {
                        showLoadingScreen.close();
                        onTransitionReady(pendingTransition, music, fileHandle);
                    }
                });
                return;
            }
            if (music != null) {
                music.stop();
                if (fileHandle != null && fileHandle.exists()) {
                    this.assets.unload(fileHandle);
                }
            }
            if (gameMode == GameMode.RACE && this.pendingTransition == null) {
                this.gameScreen.getTransition().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.15f)));
                resetMusic();
                abortRace(level.getRace());
                playLevel(GameMode.NORMAL, character, level);
                this.menuScreen.reveal();
                return;
            }
            // Past this point there is no next level in this world. The world's archive is
            // released, and play moves on to the next world or the ending.
            this.assets.release(this.assets.getWorldArchive(level.id));
            if (gameMode == GameMode.TUTORIAL) {
                gameMode = GameMode.NORMAL;
            }
            // The world after the finished one is unlocked only when the level was completed;
            // otherwise null is passed and just the world map opens. The last world leads to the
            // story ending.
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                if (this.saveData.worlds.get(i).id.equals(level.id) && i < this.saveData.worlds.size() - 1) {
                    Level level2 = this.saveData.worlds.get(i + 1);
                    resetMusic();
                    unlockWorld(gameMode, character, false, !completed ? null : level2);
                    return;
                }
            }
            showStoryEnding(character);
        }
    }

    /**
     * Loads the race's entries one at a time. Each ready entry is appended to runs and the method
     * calls itself again until every entry has a run. Then the first run is started.
     */
    private void advanceRace(final Level.LevelStats levelStats, final Music music, final FileHandle fileHandle) {
        if (levelStats.runs.size() == levelStats.raceEntries.size()) {
            if (this.loadingOverlay != null) {
                this.loadingOverlay.close();
                this.loadingOverlay = null;
            }
            levelStats.raceEntries.get(0).level.finishRace(levelStats);
            stopMusic();
            onTransitionReady(levelStats.runs.get(0), music, fileHandle);
            return;
        }
        // One loading overlay is created and reused across all the recursive steps.
        if (this.loadingOverlay == null) {
            this.loadingOverlay = new TipPanel(this.uiStage, this.gameScreen, Localizer.translate("loading"), null);
            this.uiStage.addActor(this.loadingOverlay);
        }
        LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
        levelLoadRequest.mode = GameMode.RACE;
        levelLoadRequest.character = Character.FOX;
        int size = levelStats.runs.size();
        // The next entry to load is the one at index runs.size(). For example, with 2 runs loaded,
        // entry 2 is requested.
        levelLoadRequest.entry = levelStats.raceEntries.get(size);
        this.levelLoader.load(levelLoadRequest, false, new ScreenManager.ScreenListener() {
            @Override
            public void onFailed() {
                // A failure disposes every run loaded so far, so no partial race is left behind.
                for (int i = 0; i < levelStats.runs.size(); i++) {
                    levelStats.runs.get(i).dispose();
                }
                levelStats.runs.clear();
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
            public void onReady(ScreenManager.ScreenEntry screenEntry) {
                levelStats.runs.add(screenEntry);
                advanceRace(levelStats, music, fileHandle);
            }
        });
    }

    /**
     * The UI level is loaded first, then save data off the render thread. prepareSocial is posted
     * back to the render thread because it needs saveData.
     */
    private void loadUi() {
        Gdx.app.log("App", "Loading ui");
        this.hud = new StatsOverlay(this.uiStage, this.gameScreen);
        LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
        levelLoadRequest.mode = GameMode.ATTRACT_MODE;
        levelLoadRequest.entry = new Level.LevelEntry("ui");
        new LevelLoader(null, null, this.assets, this.renderShaders, levelLoadRequest, new LevelLoader.LevelLoadListener() {
            @Override
            public void onFailed() {
                Gdx.app.exit();
            }

            @Override
            public void onLoaded(LevelData levelData) {
                gameScreen.setLevelData(levelData);
                assets.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        saveData = SaveData.load(assets);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                prepareSocial();
                            }
                        });
                        unlockedWorlds = saveData.getUnlockedCharacters();
                    }
                });
            }
        });
    }

    /**
     * Unless forced, the prompt is skipped in several cases: no rating service, the player
     * declined before, the first level or world, less than 600000 ms (10 minutes) since startup or
     * the last "not now", or a non-zero play time of 120000 or more outside worlds numbered 40 and
     * up. Off native apps it is always skipped, even when forced. The runnable runs in every case.
     */
    private void showRatingPrompt(Level.LevelEntry levelEntry, boolean force, final Runnable runnable) {
        final ShareService ratingService = PlatformServices.getInstance().getRatingService();
        boolean firstLevel = levelEntry != null && levelEntry.number == 0;
        boolean firstWorld = levelEntry != null && levelEntry.level.number == 0;
        boolean cooledDown = Clock.millis() - this.lastRatingPromptMillis >= 600000;
        boolean lateWorld = levelEntry != null && levelEntry.level.number >= 40;
        boolean shortPlay = this.saveData.getPlayTime() != 0 && this.saveData.getPlayTime() < 120000;
        if (!force && (ratingService == null || !this.prefs.getBoolean("askAboutRating", true) || firstLevel || firstWorld || !cooledDown || (!shortPlay && !lateWorld))) {
            runnable.run();
            return;
        }
        if (!PlatformServices.getInstance().isNativeApp()) {
            runnable.run();
            return;
        }
        final MessageDialog messageDialog = new MessageDialog(this.uiStage, this.gameScreen, Localizer.translate("rateThisGame"), Localizer.translate("ok"), new MessageDialog.DismissCallback() {
            @Override
            public void onDismissed() {
                prefs.putBoolean("askAboutRating", false);
                prefs.flush();
                Gdx.net.openURI(ratingService.getStoreUrl());
                runnable.run();
            }
        });
        messageDialog.addButton(Localizer.translate("notNowButton"), new Runnable() {
            @Override
            public void run() {
                // "Not now" restarts the 10-minute cooldown. OK and Never turn the prompt off for
                // good.
                lastRatingPromptMillis = Clock.millis();
                runnable.run();
            }
        });
        messageDialog.addButton(Localizer.translate("neverButton"), new Runnable() {
            @Override
            public void run() {
                prefs.putBoolean("askAboutRating", false);
                prefs.flush();
                runnable.run();
            }
        });
    }

    private static void openTrailer() {
        Gdx.net.openURI("https://www.youtube.com/watch?v=JNDW6RjNOaE");
    }

    /**
     * Redirects are not followed, so the Location header can be opened directly. A missing header
     * or a failed request falls back to the trailer.
     */
    public static void openTutorialLink() {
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
        });
    }

    /**
     * Returns a screen entry for the level after levelData's, or null when there is none.
     */
    final ScreenManager.ScreenEntry createNextTransition(final GameMode gameMode, final Character character, final Level level, LevelData levelData) {
        LevelLoader.LevelLoadRequest levelLoadRequest;
        GameMode gameMode2 = gameMode == GameMode.TUTORIAL ? GameMode.NORMAL : gameMode;
        // A race reuses the run already loaded for its next entry instead of starting a new load.
        // The last entry has no successor.
        if (gameMode2 == GameMode.RACE) {
            Level.LevelStats race = level.getRace();
            for (int i = 0; i < race.raceEntries.size() - 1; i++) {
                if (race.raceEntries.get(i).equals(levelData.entry)) {
                    return race.runs.get(i + 1);
                }
            }
            return null;
        }
        // Only entries below currentIndex are considered. The next entry is preloaded only if it
        // also lies below currentIndex.
        for (int i2 = 0; i2 < level.currentIndex; i2++) {
            if (level.entries.get(i2).path.equals(levelData.entry.path) && i2 < level.currentIndex - 1) {
                LevelLoader.LevelLoadRequest levelLoadRequest2 = new LevelLoader.LevelLoadRequest();
                levelLoadRequest2.mode = gameMode2;
                levelLoadRequest2.character = character;
                levelLoadRequest2.entry = level.entries.get(i2 + 1);
                return this.levelLoader.load(levelLoadRequest2, false, new ScreenManager.ScreenListener() {
                    @Override
                    public void onFailed() {
                        resetMusic();
                        playLevel(gameMode, character, level);
                    }

                    // Readiness is checked later through isReady on the returned entry, so nothing
                    // is needed here.
                    @Override
                    public void onReady(ScreenManager.ScreenEntry screenEntry) {
                    }
                });
            }
        }
        // After the tutorial, play continues with the first level of world 1; saveData.worlds must
        // hold at least two worlds here.
        if (gameMode == GameMode.TUTORIAL) {
            final Level level2 = this.saveData.worlds.get(1);
            if (level2 == null || level2.entries.isEmpty()) {
                levelLoadRequest = null;
            } else {
                levelLoadRequest = new LevelLoader.LevelLoadRequest();
                levelLoadRequest.mode = gameMode2;
                levelLoadRequest.character = character;
                levelLoadRequest.entry = level2.entries.get(0);
            }
            if (levelLoadRequest != null) {
                return this.levelLoader.load(levelLoadRequest, false, new ScreenManager.ScreenListener() {
                    @Override
                    public void onFailed() {
                        resetMusic();
                        playLevel(gameMode, character, level2);
                    }

                    @Override
                    public void onReady(ScreenManager.ScreenEntry screenEntry) {
                    }
                });
            }
        }
        return null;
    }

    /**
     * social stays null when the platform has no social backend. The ScreenManager and carousel
     * are built with it either way.
     */
    private void prepareSocial() {
        Gdx.app.log("App", "Preparing the social");
        SocialBackend backend = PlatformServices.getInstance().getSocialBackend();
        if (backend != null) {
            this.social = new SocialManager(backend, this.saveData, this.assets, new Runnable() {
                @Override
                public void run() {
                    // A player who was signed in before but is not now is signed in again. A
                    // refresh follows whatever the result.
                    if (!social.isSignedIn() && social.wasSignedIn()) {
                        social.signIn(new SocialManager.SignInCallback() {
                            @Override
                            public void onResult(boolean success) {
                                needsRefresh = true;
                            }
                        });
                    }
                }
            });
        }
        this.unlockedWorlds = this.saveData.getUnlockedCharacters();
        this.levelLoader = new ScreenManager(this.uiStage, this.backgroundStage, this.saveData, this.assets, this.social, this.gameScreen, this.renderShaders, this.layout);
        loadMenuBackground();
    }

    /**
     * Launch parameters win over a timedemo request, then a start path, then the saved mode and
     * character.
     */
    private void restoreState() {
        Gdx.app.log("App", "Restoring state");
        if (loadLevelFromParams() || tryStartLevelFromPath()) {
            return;
        }
        if ((this.saveData.mode == GameMode.NORMAL || this.saveData.mode == GameMode.RACE || this.saveData.mode == GameMode.TUTORIAL) && this.saveData.character != null) {
            if (this.saveData.mode == GameMode.TUTORIAL) {
                resetMusic();
                resumeAfterUnlock();
                this.menuScreen.reveal();
                this.gameScreen.getTransition().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.45000002f)));
            } else if (this.prefs.getBoolean("quickStart", false) && this.saveData.currentLevel != null) {
                LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
                levelLoadRequest.mode = this.saveData.mode;
                levelLoadRequest.character = this.saveData.character;
                levelLoadRequest.entry = this.saveData.currentLevel;
                // The loading overlay is handed to the level load, so it stays on screen until the
                // level shows. Clearing the field keeps loadMenuBackground from closing it.
                if (this.loadingOverlay != null) {
                    levelLoadRequest.overlay = this.loadingOverlay;
                    this.loadingOverlay = null;
                }
                startLevel(levelLoadRequest, null, null);
            } else if (this.saveData.currentWorld != null) {
                resetMusic();
                this.gameScreen.getTransition().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.45000002f)));
                showLevelSelect(this.saveData.mode, this.saveData.character, this.saveData.currentWorld, false, true);
            } else {
                resetMusic();
                resumeAfterUnlock();
                this.menuScreen.reveal();
                this.gameScreen.getTransition().addAction(Actions.sequence(Actions.alpha(1.0f), Actions.fadeOut(0.45000002f)));
            }
        } else if (this.saveData.worlds.isEmpty() || this.saveData.worlds.get(0).entries.isEmpty()) {
            resetMusic();
            resumeAfterUnlock();
        } else {
            // A fresh install starts with the first tutorial level.
            LevelLoader.LevelLoadRequest levelLoadRequest2 = new LevelLoader.LevelLoadRequest();
            levelLoadRequest2.mode = GameMode.TUTORIAL;
            levelLoadRequest2.character = Character.FOX;
            levelLoadRequest2.entry = this.saveData.worlds.get(0).entries.get(0);
            levelLoadRequest2.title = "";
            levelLoadRequest2.logo = this.gameScreen.getAtlas().findRegion("menu_logo");
            if (this.loadingOverlay != null) {
                this.loadingOverlay.prepareForLevel();
                levelLoadRequest2.overlay = this.loadingOverlay;
                this.loadingOverlay = null;
            }
            startLevel(levelLoadRequest2, null, null);
        }
    }

    /**
     * The fields are set on the calling thread; only writing the save runs asynchronously.
     */
    private void setCurrent(GameMode gameMode, Character character, Level level, Level.LevelEntry levelEntry) {
        this.saveData.mode = gameMode;
        this.saveData.character = character;
        this.saveData.currentWorld = level;
        this.saveData.currentLevel = levelEntry;
        this.assets.runAsync(new Runnable() {
            @Override
            public void run() {
                saveData.save();
            }
        });
    }

    private void showAbout() {
        new CreditsPanel(this.uiStage, this.gameScreen, this.renderShaders, new CreditsPanel.CloseListener() {
            @Override
            public void onClosed() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showHome();
                    }
                });
            }
        });
    }

    private void showStoryEnding(final Character character) {
        this.menuScreen.setWorld(this.saveData.worlds.get(0));
        resetMusic();
        String str = "storyEnding";
        if (character == Character.ROOSTER) {
            str = "storyEndingRooster";
        } else if (character == Character.GOLDEN_FOX) {
            str = "storyEndingGoldenFox";
        }
        String translateWrapped = Localizer.translate(str);
        MessageDialog messageDialog = new MessageDialog(this.uiStage, this.gameScreen, translateWrapped, Localizer.translate("continue"), 1.0f, new MessageDialog.DismissCallback() {
            @Override
            public void onDismissed() {
                new CreditsPanel(uiStage, gameScreen, renderShaders, new CreditsPanel.CloseListener() {
                    @Override
                    public void onClosed() {
                        if (character != Character.ROOSTER && !saveData.getUnlockedCharacters().contains(Character.ROOSTER)) {
                            new MessageDialog(uiStage, gameScreen, Localizer.translate("stillLevelsToUnlock"), Localizer.translate("continue"), new MessageDialog.DismissCallback() {
                                @Override
                                public void onDismissed() {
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
        SkeletonDrawable drawable = this.gameScreen.createCharacter(character);
        drawable.getAnimationState().addAnimation(0, "victory", true, 0.0f);
        drawable.setScale(this.density * 50.0f);
        // The victory character takes a quarter of the stage width and three quarters of its
        // height.
        drawable.setMinWidth(this.uiStage.getWidth() / 4.0f);
        drawable.setMinHeight((this.uiStage.getHeight() * 3.0f) / 4.0f);
        messageDialog.setImage(drawable);
    }

    private void showExtras(final boolean fromMainMenu) {
        this.menuScreen.enterMenu();
        new ExtrasPanel(this.uiStage, this.gameScreen, this.assets, new ExtrasPanel.CloseListener() {
            @Override
            public void onClosed() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (fromMainMenu) {
                            resumeAfterUnlock();
                            return;
                        }
                        showHome();
                    }
                });
            }
        });
    }

    private void showLogoSequence() {
        if (this.loadingOverlay == null) {
            return;
        }
        this.loadingOverlay.clearContent();
        this.loadingOverlay.showLogo(this.gameScreen.getAtlas().findRegion("zallalia"), this.gameScreen.getAtlas().findRegion("zallalia_us"), Localizer.translate("aGameBy"), 0.75f, 10, 0.5f, 0.0f);
        // Timeline: the first logo now, the menu logo with progress after 3 s, and a tip after 4
        // s. The overlay is checked again at each step because it may have been closed meanwhile.
        this.uiStage.addAction(Actions.sequence(Actions.delay(3.0f), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (loadingOverlay != null) {
                    loadingOverlay.showLogo(gameScreen.getAtlas().findRegion("menu_logo"), null, null, 1.0f, 0, 0.7f, 40.0f);
                    loadingOverlay.showProgress();
                }
            }
        }), Actions.delay(1.0f), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (loadingOverlay != null) {
                    loadingOverlay.showTip();
                }
            }
        })));
    }

    /**
     * Native apps open the policy in the browser; elsewhere its address is shown in a dialog.
     */
    private void showPrivacyPolicy() {
        if (PlatformServices.getInstance().isNativeApp()) {
            Gdx.net.openURI("http://game.example/privacy");
            showHome();
            return;
        }
        new MessageDialog(this.uiStage, this.gameScreen, Localizer.translate("privacyPolicyButton") + ": http://game.example/privacy", Localizer.translate("ok"), new MessageDialog.DismissCallback() {
            @Override
            public void onDismissed() {
                showHome();
            }
        });
    }

    private void onTransitionReady(final ScreenManager.ScreenEntry screenEntry, final Music music, final FileHandle fileHandle) {
        LevelLoader.LevelLoadRequest request = screenEntry.request;
        if (request.mode == GameMode.RACE) {
            request.entry.level.getRace();
        }
        // A rating prompt may come before the level starts; startScreen runs after it closes
        // either way.
        showRatingPrompt(screenEntry.levelData.entry, false, new Runnable() {
            @Override
            public void run() {
                startScreen(screenEntry, music, fileHandle);
            }
        });
    }

    private void startScreen(final ScreenManager.ScreenEntry screenEntry, Music music, FileHandle fileHandle) {
        this.pendingTransition = null;
        LevelLoader.LevelLoadRequest request = screenEntry.request;
        GameMode gameMode = request.mode;
        // Race runs do not overwrite the saved current level. Other modes save the player's own
        // character, not the golden fox substitute.
        if (gameMode != GameMode.RACE) {
            Character original = request.originalCharacter;
            Character character = original == null ? request.character : original;
            Level.LevelEntry entry = request.entry;
            setCurrent(gameMode, character, entry.level, entry);
        }
        screenEntry.start(music, fileHandle, new PlayScreen.Listener() {
            @Override
            public void onStarted() {
                // Preload the following level while this one is played.
                if (Gdx.app.getType() != Application.ApplicationType.WebGL && pendingTransition == null && !PlatformServices.getInstance().isLowMemoryDevice()) {
                    // Nothing is preloaded on WebGL or on low-memory devices, and nothing while a
                    // transition is already pending.
                    LevelLoader.LevelLoadRequest current = screenEntry.request;
                    pendingTransition = createNextTransition(current.mode, current.character, current.entry.level, screenEntry.levelData);
                }
            }

            @Override
            public void onShown(PlayScreen playScreen) {
                menuScreen.hide();
                LevelLoader.LevelLoadRequest current = screenEntry.request;
                // Race segments are separate screens. The track and time gathered so far are
                // copied into each new runner, and onFinished copies them back.
                if (current.mode == GameMode.RACE) {
                    Level.LevelStats race = current.entry.level.getRace();
                    playScreen.getRunner().track.copyFrom(race.track);
                    playScreen.getRunner().elapsed = race.elapsed;
                }
            }

            @Override
            public void onTutorialRequested() {
                startTutorial();
            }

            @Override
            public void onReleaseLevelData(LevelData levelData) {
                // Race level data is kept, because its runs stay in the race until abortRace
                // disposes them.
                if (screenEntry.request.mode != GameMode.RACE) {
                    levelData.unloadAssets(assets);
                    levelData.dispose();
                }
            }

            @Override
            public void onGoldenFoxLevel(final Music music, FileHandle fileHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.LevelLoadRequest current = screenEntry.request;
                        Character character = current.originalCharacter;
                        if (character == null) {
                            character = current.character;
                        }
                        // The first golden fox entry of the current world is started. If the world
                        // has none, the player goes to level select.
                        for (Level.LevelEntry entry : current.entry.level.entries) {
                            if (entry.isGoldenFoxLevel()) {
                                LevelLoader.LevelLoadRequest next = new LevelLoader.LevelLoadRequest();
                                next.mode = GameMode.NORMAL;
                                next.character = character;
                                next.entry = entry;
                                startLevel(next, music, menuTrack);
                                return;
                            }
                        }
                        quitToLevelSelect(current.mode, character, current.entry.level);
                    }
                });
            }

            @Override
            public void onQuit() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.LevelLoadRequest current = screenEntry.request;
                        Character original = current.originalCharacter;
                        Character character = original == null ? current.character : original;
                        quitToLevelSelect(current.mode, character, current.entry.level);
                    }
                });
            }

            @Override
            public void onNextRaceLevel(final Music music, final FileHandle fileHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        levelLoader.releaseAll();
                        Level.LevelStats race = screenEntry.request.entry.level.getRace();
                        startRace(race, music, fileHandle);
                    }
                });
            }

            @Override
            public void onFinished(final Music music, final FileHandle fileHandle, final boolean completed) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.LevelLoadRequest current = screenEntry.request;
                        Character original = current.originalCharacter;
                        Character character = original == null ? current.character : original;
                        if (current.mode == GameMode.RACE) {
                            Level.LevelStats race = current.entry.level.getRace();
                            race.track.moveTo(screenEntry.screen.getRunner().track.last().x, 0.0f);
                            race.elapsed = screenEntry.screen.getRunner().elapsed;
                        }
                        continueAfterLevel(current.mode, character, current.entry.level, screenEntry.levelData, music, fileHandle, completed);
                    }
                });
            }

            @Override
            public void onBonusLevel(final Music music, FileHandle fileHandle) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.LevelLoadRequest current = screenEntry.request;
                        Character character = current.originalCharacter;
                        if (character == null) {
                            character = current.character;
                        }
                        // The first bonus entry of the current world is started. If the world has
                        // none, the player goes to level select.
                        for (Level.LevelEntry entry : current.entry.level.entries) {
                            if (entry.isBonusLevel()) {
                                LevelLoader.LevelLoadRequest next = new LevelLoader.LevelLoadRequest();
                                next.mode = GameMode.NORMAL;
                                next.character = character;
                                next.entry = entry;
                                startLevel(next, music, menuTrack);
                                return;
                            }
                        }
                        quitToLevelSelect(current.mode, character, current.entry.level);
                    }
                });
            }
        });
    }

    final void startRace(Level.LevelStats levelStats, Music music, FileHandle fileHandle) {
        advanceRace(levelStats, music, fileHandle);
    }

    private void startCapture() {
    }

    /**
     * Handles start paths of the form "/play/<world>/<level>" or "/race/<world>/<level>". Both
     * prefixes are 6 characters long. For example, "/race/forest/2" gives world prefix "forest"
     * and level "2".
     */
    private boolean tryStartLevelFromPath() {
        String path = PlatformServices.getInstance().getParameter("path");
        if (path != null && (path.startsWith("/play/") || path.startsWith("/race/"))) {
            GameMode gameMode = path.startsWith("/race/") ? GameMode.RACE : GameMode.NORMAL;
            String requested = path.substring(6);
            Gdx.app.log("App", "Trying to start level: " + requested);
            String[] parts = requested.split("/", 2);
            String worldPrefix = parts[0];
            Level world = null;
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                Level candidate = this.saveData.worlds.get(i);
                if (candidate.isHidden()) {
                    continue;
                }
                // A world matches when its id starts with the requested prefix. Hidden worlds are
                // skipped.
                if (candidate.id.startsWith(worldPrefix)) {
                    world = candidate;
                    break;
                }
                // The search ends at the first world without levels.
                if (candidate.entries.size() == 0) {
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
            Level.LevelEntry entry = null;
            for (int i = 0; i < world.entries.size(); i++) {
                // The first entry whose path starts with "<world id>/<level>" is used.
                if (world.entries.get(i).path.startsWith(world.id + "/" + levelName)) {
                    entry = world.entries.get(i);
                    break;
                }
            }
            if (entry == null) {
                Gdx.app.log("App", "Not starting requested level: level not found");
                return false;
            }
            if (gameMode == GameMode.RACE) {
                startRace(world.newRace(), null, null);
            } else {
                LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
                Character character = this.saveData.character;
                levelLoadRequest.character = character == null ? Character.FOX : character;
                levelLoadRequest.entry = entry;
                startLevel(levelLoadRequest, null, null);
            }
            return true;
        }
        return false;
    }

    /**
     * A timedemo needs both the level and play parameters. The level must match an entry path
     * exactly, and its world part must equal a world id.
     */
    private boolean loadLevelFromParams() {
        String levelPath = PlatformServices.getInstance().getParameter("level");
        PlatformServices.getInstance().getParameter("player");
        String characterName = PlatformServices.getInstance().getParameter("character");
        String play = PlatformServices.getInstance().getParameter("play");
        if (levelPath != null && play != null) {
            String worldId = levelPath.split("/", 2)[0];
            Level world = null;
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                if (this.saveData.worlds.get(i).id.equals(worldId)) {
                    world = this.saveData.worlds.get(i);
                    break;
                }
            }
            if (world == null) {
                Gdx.app.log("App", "Timedemo failed: world not found");
                return false;
            }
            Level.LevelEntry entry = null;
            for (int i = 0; i < world.entries.size(); i++) {
                if (world.entries.get(i).path.equals(levelPath)) {
                    entry = world.entries.get(i);
                    break;
                }
            }
            if (entry == null) {
                Gdx.app.log("App", "Timedemo failed: level not found");
                return false;
            }
            LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
            levelLoadRequest.mode = GameMode.TIMEDEMO;
            // The character parameter must be the exact constant name; otherwise the fox is used
            // only when the parameter is absent.
            levelLoadRequest.character = characterName != null ? Character.valueOf(characterName) : Character.FOX;
            levelLoadRequest.entry = entry;
            levelLoadRequest.demoSource = play;
            Gdx.app.log("App", "Preparing timedemo from " + levelLoadRequest.demoSource);
            startLevel(levelLoadRequest, null, null);
            return true;
        }
        Gdx.app.log("App", "Timedemo failed: missing parameters");
        return false;
    }

    /**
     * Nothing happens when the first world is missing or has no levels.
     */
    final void startTutorial() {
        Level world;
        if (this.saveData.worlds.isEmpty()) {
            world = null;
        } else {
            world = this.saveData.worlds.get(0);
        }
        if (world != null && world.entries.size() > 0) {
            LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
            levelLoadRequest.mode = GameMode.TUTORIAL;
            levelLoadRequest.character = Character.FOX;
            levelLoadRequest.entry = world.entries.get(0);
            startLevel(levelLoadRequest, null, null);
        }
    }

    final void quitToLevelSelect(GameMode gameMode, Character character, Level level) {
        // abortRace already disposes the race runs, including the one a race transition points to.
        // So the transition is dropped here without a second dispose.
        if (gameMode == GameMode.RACE) {
            abortRace(level.getRace());
            this.pendingTransition = null;
        }
        if (this.pendingTransition != null) {
            this.pendingTransition.dispose();
            this.pendingTransition = null;
        }
        resetMusic();
        this.menuScreen.setWorld(level);
        // Leaving a race returns to the normal level select of that world, and leaving the
        // tutorial returns to the home menu.
        if (gameMode == GameMode.RACE) {
            playLevel(GameMode.NORMAL, character, level);
        } else if (gameMode == GameMode.TUTORIAL) {
            resumeAfterUnlock();
        } else {
            playLevel(gameMode, character, level);
        }
        this.menuScreen.reveal();
    }

    private void stopCapture() {
    }

    /**
     * Adds draw calls only while the stats overlay has stats. The stage's batch must be a
     * SpriteBatch.
     */
    private void countRenderCalls(Stage stage) {
        StatsOverlay.Stats stats = StatsOverlay.stats;
        if (stats != null) {
            stats.drawCalls += ((SpriteBatch) stage.getBatch()).renderCalls;
        }
    }

    /**
     * Returns seconds since the previous call. Elapsed time is accumulated as whole nanoseconds.
     * For example, a frame time of 0.016 s adds 16,000,000 ns and yields about 0.016.
     */
    private float getDeltaTime() {
        // Frames are stepped at a fixed rate while capturing.
        if (this.videoRecorder != null) {
            return 0.016666668f;
        }
        long frame = this.frameNanos = (long) (PlatformServices.getInstance().getFrameTime() * 1E09F);
        long previous = this.elapsedNanos;
        long now = frame + previous;
        this.elapsedNanos = now;
        return (now - previous) / 1E09F;
    }

    /**
     * With a level entry, that level starts right after the character is chosen; without one, the
     * world map opens.
     */
    final void openLevelSelect(final GameMode gameMode, final Level.LevelEntry levelEntry) {
        this.menuScreen.enterMenu();
        new CharacterSelect(this.uiStage, this.saveData, this.gameScreen, this.assets, gameMode, this.saveData.worlds, new CharacterSelect.Listener() {
            @Override
            public void onCancelled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        resumeAfterUnlock();
                    }
                });
            }

            @Override
            public void onSelected(final Character character, final boolean reopenSelect) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (levelEntry != null) {
                            LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
                            levelLoadRequest.mode = gameMode;
                            levelLoadRequest.character = character;
                            levelLoadRequest.entry = levelEntry;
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
        this.menuScreen.enterMenu();
        final Locale previous = Localizer.getInstance().getLocale();
        new LanguageMenu(this.uiStage, this.gameScreen, this.assets, new LanguageMenu.CloseListener() {
            @Override
            public void onClosed() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Locale current = Localizer.getInstance().getLocale();
                        boolean wasCyrillic = previous != null && Localizer.isRussian(previous);
                        boolean isCyrillic = current != null && Localizer.isRussian(current);
                        boolean wasJapanese = previous != null && Localizer.isJapanese(previous);
                        boolean isJapanese = current != null && Localizer.isJapanese(current);
                        boolean wasChinese = previous != null && Localizer.isChinese(previous);
                        boolean isChinese = current != null && Localizer.isChinese(current);
                        // These flags follow the same locale checks as loadSkin. A skin is
                        // reloaded only when a check's result changes.
                        boolean wasTraditionalChinese = previous != null && Localizer.isSimplifiedChinese(previous);
                        boolean isTraditionalChinese = current != null && Localizer.isSimplifiedChinese(current);
                        boolean wasThai = previous != null && Localizer.isThai(previous);
                        boolean isThai = current != null && Localizer.isThai(current);
                        // A language with another script needs another skin.
                        if (wasCyrillic != isCyrillic || isJapanese != wasJapanese || isChinese != wasChinese || isTraditionalChinese != wasTraditionalChinese || isThai != wasThai) {
                            loadSkin();
                        }
                        showHome();
                    }
                });
            }
        });
    }

    /**
     * The world archive is retained here. Back, next world and previous world each release it
     * before leaving.
     */
    final void showLevelSelect(final GameMode gameMode, final Character character, final Level level, final boolean reopenSelect, boolean instant) {
        if (gameMode == GameMode.TUTORIAL) {
            resumeAfterUnlock();
            return;
        }
        boolean unlocked = this.prefs.getBoolean("unlockEverything", false);
        // The first worlds are always open, later ones once the world before is completed.
        if (level.number <= 10) {
            unlocked = true;
        } else {
            Level previous = null;
            for (int i = 0; i < this.saveData.worlds.size(); i++) {
                if (!this.saveData.worlds.get(i).id.equals(level.id)) {
                    previous = this.saveData.worlds.get(i);
                    continue;
                }
                if (previous != null && previous.isCompleted()) {
                    unlocked = true;
                }
                break;
            }
        }
        this.assets.retain(this.assets.getWorldArchive(level.id));
        this.menuScreen.setWorld(level);
        LevelData levelData = this.menuScreen.getLevelData();
        new LevelSelectPanel(this.uiStage, this.gameScreen, this.assets, gameMode, character, level, this.saveData.currentLevel, levelData, instant, unlocked, new LevelSelectPanel.Listener() {
            @Override
            public void onBack() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        assets.release(assets.getWorldArchive(level.id));
                        unlockWorld(gameMode, character, reopenSelect, null);
                    }
                });
            }

            @Override
            public boolean onNextWorld() {
                if (menuScreen.selectNextWorld()) {
                    assets.release(assets.getWorldArchive(level.id));
                    showLevelSelect(gameMode, character, menuScreen.getWorld(), reopenSelect, true);
                    return true;
                }
                return false;
            }

            @Override
            public void onRace(Level.LevelStats levelStats) {
                startRace(levelStats, null, null);
            }

            @Override
            public void onLevelSelected(final Level.LevelEntry levelEntry) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LevelLoader.LevelLoadRequest levelLoadRequest = new LevelLoader.LevelLoadRequest();
                        levelLoadRequest.mode = gameMode;
                        levelLoadRequest.character = character;
                        levelLoadRequest.entry = levelEntry;
                        startLevel(levelLoadRequest, null, null);
                    }
                });
            }

            @Override
            public void onFocusChanged(boolean focused) {
                if (focused) {
                    menuScreen.restoreFocus();
                    return;
                }
                menuScreen.setFocus(null);
            }

            @Override
            public boolean onPreviousWorld() {
                if (menuScreen.selectPreviousWorld()) {
                    assets.release(assets.getWorldArchive(level.id));
                    showLevelSelect(gameMode, character, menuScreen.getWorld(), reopenSelect, true);
                    return true;
                }
                return false;
            }

            @Override
            public void onScroll(float amount) {
                // The scroll amount is scaled down by density. For example, 100 at density 2
                // scrolls the carousel by 0.75.
                menuScreen.scroll(amount / density * 0.015f);
            }
        });
        this.menuScreen.enterLevelSelect();
    }

    private void playLevel(GameMode gameMode, Character character, Level level) {
        showLevelSelect(gameMode, character, level, false, false);
    }

    /**
     * Without pending changes, this shows the main menu directly. Otherwise unlocked characters
     * are reread off the render thread and compared on it.
     */
    final void resumeAfterUnlock() {
        this.menuScreen.enterHome();
        if (!this.needsRefresh) {
            showMainMenu();
            return;
        }
        this.needsRefresh = false;
        this.assets.runAsync(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Character> unlocked = saveData.getUnlockedCharacters();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Only the rooster and golden fox get an unlock dialog. The main menu then
                        // opens when the dialog is dismissed, or at once for any other newly
                        // unlocked character.
                        if (unlocked.size() > unlockedWorlds.size()) {
                            boolean shown = false;
                            for (Character character : unlocked) {
                                if (unlockedWorlds.contains(character)) {
                                    continue;
                                }
                                // Only one unlock message at a time; the rest comes next time.
                                if (shown) {
                                    needsRefresh = true;
                                    continue;
                                }
                                if (character != Character.ROOSTER && character != Character.GOLDEN_FOX) {
                                    showMainMenu();
                                    break;
                                }
                                new MessageDialog(uiStage, gameScreen,
                                        Localizer.translate(character == Character.ROOSTER ? "youUnlockedSecretCharacter" : "youUnlockedGoldenFox"),
                                        Localizer.translate("continue"), new MessageDialog.DismissCallback() {
                                    @Override
                                    public void onDismissed() {
                                        showMainMenu();
                                    }
                                });
                                shown = true;
                            }
                            // The new list becomes the baseline, so the same unlock is not
                            // reported twice.
                            unlockedWorlds = unlocked;
                            return;
                        }
                        showMainMenu();
                    }
                });
            }
        });
    }

    private void showMainMenu() {
        this.assets.logStatus();
        new MainMenuOverlay(this.uiStage, this.gameScreen, this.saveData, this.assets, new MainMenuOverlay.MenuCallbacks() {
            @Override
            public void onExit() {
                Gdx.app.exit();
            }

            @Override
            public void onExtras() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showExtras(true);
                    }
                });
            }

            @Override
            public void onSettings() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showHome();
                    }
                });
            }

            @Override
            public void onPlay(final GameMode gameMode) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        openLevelSelect(gameMode, null);
                    }
                });
            }
        });
    }

    /**
     * The pause menu in its home form. A settings change reapplies the preferences and forces an
     * unlock check.
     */
    final void showHome() {
        this.menuScreen.enterMenu();
        new PauseMenu(this.uiStage, this.gameScreen, false, this.music, this.leaderboard, this.social, new PauseMenu.Listener() {
            @Override
            public void onSettingsChanged() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        hud.refresh();
                        uiStage.setDebugAll(prefs.getBoolean("renderDebugging", false));
                        needsRefresh = true;
                        saveData.refresh();
                        resumeAfterUnlock();
                    }
                });
            }

            @Override
            public void onExtras() {
                showExtras(false);
            }

            @Override
            public void onLeaderboards() {
            }

            @Override
            public void onAchievements() {
            }

            @Override
            public void onTutorial() {
                startTutorial();
            }

            @Override
            public void onLanguage() {
                showLanguageMenu();
            }

            @Override
            public void onCredits() {
                showAbout();
            }

            @Override
            public void onPrivacyPolicy() {
                showPrivacyPolicy();
            }

            @Override
            public void onDebugAction(PauseMenu.DebugAction action) {
                switch (action) {
                    case SHOW_ENDING:
                        showStoryEnding(Character.FOX);
                        return;
                    case SHOW_ROOSTER_ENDING:
                        showStoryEnding(Character.ROOSTER);
                        return;
                    case SHOW_WORLD_UNLOCK:
                        // This needs at least four worlds in the save data.
                        unlockWorld(GameMode.NORMAL, Character.FOX, false, saveData.worlds.get(3));
                        return;
                    case SHOW_RATE_DIALOG:
                        showRatingPrompt(null, true, new Runnable() {
                            @Override
                            public void run() {
                                showHome();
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
     * With a world, its unlock dialog shows first; this method then calls itself with null to open
     * the world map. The tutorial goes straight home.
     */
    final void unlockWorld(final GameMode gameMode, final Character character, final boolean reopenSelect, final Level level) {
        if (gameMode == GameMode.TUTORIAL) {
            resumeAfterUnlock();
            return;
        }
        if (level != null) {
            Gdx.app.log("App", "Yay, unlocked world " + level.name + " #" + level.number);
            if (this.menuScreen.getWorld() != null) {
                this.menuScreen.setWorld(this.menuScreen.getWorld());
            }
            if (this.social != null) {
                this.social.reportWorldUnlocked(level);
            }
            new MessageDialog(this.uiStage, this.gameScreen, Localizer.translateFormat("youUnlockedWorld", level.name), Localizer.translate("continue"), new MessageDialog.DismissCallback() {
                @Override
                public void onDismissed() {
                    menuScreen.setWorld(level);
                    menuScreen.playUnlockAnimation();
                    unlockWorld(gameMode, character, reopenSelect, null);
                }
            });
            return;
        }
        this.menuScreen.showWorldMap(character, new LevelCarousel.WorldMapListener() {
            @Override
            public void onClosed() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (reopenSelect) {
                            openLevelSelect(gameMode, null);
                            return;
                        }
                        resumeAfterUnlock();
                    }
                });
            }

            @Override
            public void onWorldSelected(final Level world) {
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

    @Override
    public void pause() {
        // Only non-native platforms pause the running level here, and only when it is not already
        // paused.
        if (!PlatformServices.getInstance().isNativeApp()) {
            ScreenManager screenManager = this.levelLoader;
            if (screenManager != null && screenManager.getCurrent() != null && this.levelLoader.getCurrent().screen != null && !this.levelLoader.getCurrent().screen.isPaused()) {
                this.levelLoader.getCurrent().screen.pause();
            }
        }
    }

    /**
     * Both stages follow the window size. The layout switches to landscape only when the width
     * exceeds the height.
     */
    @Override
    public void resize(int width, int height) {
        this.uiStage.getViewport().update(width, height, true);
        this.backgroundStage.getViewport().update(width, height, true);
        this.layout.setLandscape(width > height);
    }

    @Override
    public void create() {
        Gdx.app.error("App", "Hi there! This is Fast like a Fox " + PlatformServices.getInstance().getVersion());
        this.lastRatingPromptMillis = this.startMillis = Clock.millis();
        Gdx.app.setLogLevel(3);
        this.prefs = getPrefs();
        this.assets = new GameAssetManager();
        Localizer.getInstance().init(this.assets, this.prefs);
        this.layout = new MotionDetector();
        this.density = Gdx.graphics.getDensity();
        this.renderShaders = new ShaderLibrary();
        this.backgroundStage = new Stage(new ScreenViewport());
        (this.uiStage = new Stage(new ScreenViewport())).setDebugAll(this.prefs.getBoolean("renderDebugging", false));
        // The UI batch uses a premultiplied-alpha sprite shader, and this blend function goes with
        // it.
        this.uiStage.getBatch().setBlendFunction(1, 771);
        this.uiStage.getBatch().setShader(this.renderShaders.get(ShaderLibrary.Type.SPRITE_PREMUL));
        // The UI stage is added first so it sees input before the background stage.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(this.uiStage);
        multiplexer.addProcessor(this.backgroundStage);
        Gdx.input.setInputProcessor(multiplexer);
        Gdx.input.setCatchKey(4, true);
        // The skin needs uiStage and renderShaders, and the loading overlay below needs the skin,
        // so this order is fixed.
        loadSkin();
        this.layout = new MotionDetector();
        this.loadingOverlay = new TipPanel(this.uiStage, this.gameScreen, Localizer.translate("loading"), null);
        this.uiStage.addActor(this.loadingOverlay);
        PlatformServices.getInstance().init();
        // The profiler is fetched only after the platform services are initialised. updateTask and
        // render use it, so neither may run before create.
        this.profiler = PlatformServices.getInstance().getProfiler();
        this.uiStage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (Gdx.app.getType() == Application.ApplicationType.Desktop && keycode == 131) {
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
        // Loading starts last. Its callbacks use the stages, skin, overlay and profiler set up
        // above.
        loadBaseAssets();
    }

    @Override
    public void dispose() {
        this.uiStage.dispose();
        this.backgroundStage.dispose();
        this.renderShaders.dispose();
        if (this.gameScreen != null) {
            this.gameScreen.dispose();
        }
        TextureCache.clear();
    }

    @Override
    public void render() {
        Application.ApplicationType type = Gdx.app.getType();
        Application.ApplicationType webGl = Application.ApplicationType.WebGL;
        // Off the web, the background update of the next frame runs on a worker thread.
        if (type != webGl) {
            // The background update of the previous frame may still be running on the worker; it
            // must finish before the stages act, because it writes deltaTime and moves background
            // actors. On the first frame no worker is running yet, so the update runs inline.
            if (this.renderThread.isRunning()) {
                this.profiler.begin("thread update wait");
                this.renderThread.await();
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
        if (this.gameScreen != null) {
            this.gameScreen.update();
            this.gameScreen.getTransition().begin();
        }
        // When the background stage has actors, and GlSupport does not require a color clear, the
        // color buffer is left uncleared.
        if (!GlSupport.requiresColorClear() && this.backgroundStage.getActors().size != 0) {
            Gdx.gl.glClear(256);
        } else {
            Gdx.gl.glClear(16640);
        }
        this.backgroundStage.draw();
        if (this.gameScreen != null) {
            this.gameScreen.getTransition().end();
        }
        this.profiler.end();
        if (!this.renderThread.isRunning()) {
            this.renderThread.start();
        }
        // The next frame's background update starts only after the background stage is drawn. It
        // then overlaps the UI draw and asset update, and the next render call waits for it.
        if (Gdx.app.getType() != webGl) {
            this.renderThread.execute(this.updateTask);
        }
        this.profiler.begin("ui render");
        this.uiStage.draw();
        this.profiler.end();
        countRenderCalls(this.backgroundStage);
        countRenderCalls(this.uiStage);
        this.profiler.begin("misc update");
        this.assets.update();
        this.layout.update();
        this.profiler.end();
        postRender();
    }
}
