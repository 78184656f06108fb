/*
 * Runs one level of a 2D physics platformer as a scene2d Actor. The constructor builds a Box2D
 * world from the level's shapes, spawns the player and collectible items, sets up the HUD and the
 * keyboard, touch and controller listeners, and starts a run. Each frame, updateOnThread steps the
 * physics, drains deferred runnables and moves the camera; act refreshes the HUD, follows stage
 * resizes and takes any requested screenshot; draw renders parallax groups and world actors in
 * depth-ordered passes. The public hooks didDie, didReachGoal and blackDiamondCollected choose
 * between a checkpoint respawn, a restart, the game-over screen and the results screen, and they
 * save scoreboards on the asset loader thread. Every exit path goes through cleanupLevel and then
 * a Listener callback, and the game mode decides which of these steps run.
 */
package com.zallalia.fastlikeafox;

import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;
import com.zallalia.fastlikeafox.rendering.ParallaxGroup;
import com.zallalia.fastlikeafox.rendering.ImageLayer;
import com.zallalia.fastlikeafox.rendering.Screenshot;
import com.zallalia.fastlikeafox.rendering.RenderingParameters;
import com.zallalia.fastlikeafox.rendering.RenderingState;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.ui.GameOverScreen;
import com.zallalia.fastlikeafox.ui.ControllerUtils;
import com.zallalia.fastlikeafox.ui.ResultsScreen;
import com.zallalia.fastlikeafox.ui.OptionsMenu;
import com.zallalia.fastlikeafox.ui.GameSkin;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Random;

/**
 * GestureListener delivers onTap and onFlip from the shared GestureDetector; ThreadUpdatable is
 * the interface whose updateOnThread override carries the physics and camera step.
 */
public class Game extends Actor implements GestureDetector.GestureListener, ThreadUpdatable {

    public static final String BASE_URL = "http://localhost:8080";

    /**
     * Positive Y is downward in this world: gravity is (0, gravityY), the camera targets the
     * negated body Y, and the fallback outline negates Y, so a value of 20 pulls bodies toward
     * larger Y.
     */
    @Uplink.Tweakable(max = 40.0F, min = -40.0F)
    private static float gravityY = 20f;
    /**
     * Base camera distance along Z used when the stage is wider than it is tall; updateCamera then
     * adds a speed-based term to it.
     */
    @Uplink.Tweakable(max = 100.0F, min = 0.0F)
    private static float zoomWide = 16.0f;
    /**
     * Base camera distance used for portrait stages, where width is not greater than height.
     */
    @Uplink.Tweakable(max = 100.0F, min = 0.0F)
    private static float zoomTall = 30.0f;
    /**
     * Extra camera distance per unit of horizontal speed, multiplied by 1.3 in portrait. For
     * example, in landscape at speed 10 the target is 16 + 10 * 0.5 = 21, and the result is capped
     * at 45.
     */
    @Uplink.Tweakable(max = 10.0F, min = 0.0F)
    private static float zoomTiltFactor = 0.5f;
    /**
     * Horizontal look-ahead per unit of speed. It is added to the base offset of 7 (landscape) or
     * 6 (portrait), and only while no cameraFocus is set.
     */
    @Uplink.Tweakable(max = 10.0F, min = 0.0F)
    private static float zoomSpeedFactor = 0.1f;
    private final Stage gameStage;
    /**
     * Screen density read in initHud, used to scale HUD positions and the pause button size. It
     * stays 0 in ATTRACT_MODE and TIMEDEMO, where initHud is skipped.
     */
    private float hudScale;
    private Stage hudStage;
    private Group hudGroup;
    private final Level levelData;
    /**
     * Ring index into tapTimes, advanced by onTap and wrapped with modulo.
     */
    private int historyIndex;
    public MultiSound bestTimeSound;
    /**
     * Set by maybeRequestScreenshot and cleared at the end of act, which then calls
     * takeScreenshot. The capture therefore happens outside the physics step and outside draw.
     */
    private boolean screenshotRequested;
    /**
     * Work queued by postPhysicsUpdateRunnable, drained right after world.step in updateOnThread
     * so that body changes happen outside the step. It is only drained while not paused.
     */
    private ArrayDeque<Runnable> pendingActions = new ArrayDeque<Runnable>();
    private FileHandle musicFile;
    /**
     * The music track this game owns. The exit helpers move it to the Listener and null these
     * fields first, so stopMusic in cleanupLevel neither stops nor unloads it.
     */
    private Music music;
    private GameAssetManager assets;
    private SocialManager social;
    private Player player;
    /**
     * Set only in RACE mode and null otherwise; every read of it in this class sits behind a RACE
     * check.
     */
    private World.Race raceState;
    /**
     * Coin totals for the HUD and for new scoreboards. They are recounted from level items in
     * startNewRun, or copied from raceState in RACE mode.
     */
    private int totalCoins;
    public MultiSound coinSounds;
    ImageLayer[] decorations;
    public MultiSound trampolineSounds;
    private com.badlogic.gdx.physics.box2d.World world;
    Random random = new Random();
    public MultiSound youDiedSound;
    /**
     * Number of full in-place restarts. Once it reaches 3, showGameOverScreen may offer to skip
     * the level.
     */
    private int restartCount;
    private GameState saveData;
    public MultiSound youDiedRoosterSound;
    private int totalSpecialCoins;
    private int totalRoosterCoins;
    public MultiSound finalGoalSound;
    /**
     * Target time in nanoseconds, taken from the level or from the race state in startNewRun. It
     * is passed into scoreboards that currentProgress creates.
     */
    private long timeLimit;
    /**
     * Checkpoint respawns in the current run, zeroed by startNewRun. Outside RACE, didDie respawns
     * only while this is below 4, so the fifth death without a run restart shows the game-over
     * screen.
     */
    private int resetCount;
    private Label coinLabel;
    private Label timeLabel;
    private Label specialCoinLabel;
    private Label statusLabel;
    private long[] recentTimes = new long[4];
    /**
     * Display refresh period from the platform, used as the delta for the camera snap in
     * startNewRun.
     */
    private float refreshPeriod;
    public MultiSound specialCoinSounds;
    public Item[] items;
    public MultiSound boostSounds;
    /**
     * Recent death positions, used for the INDOMITABLE_FOX achievement
     */
    private float[] recentX = new float[5];
    private final GameSkin skin;
    /**
     * Mirrors the "enableTouchControls" preference and is reread by refreshInputControls. When it
     * is true, a touch on the right half of the screen runs and a touch on the left half jumps.
     */
    private boolean touchControls;
    /**
     * When non-null, the camera targets this point instead of the player and the speed look-ahead
     * is dropped. Its z is used as the zoom only in ATTRACT_MODE. Death, goal and black-diamond
     * handling set it; startNewRun and respawnAtCheckpoint clear it; didDie ignores deaths while
     * it is set.
     */
    private Vector3 cameraFocus;
    private Screenshot screenshot;
    private Listener runListener;
    public MultiSound lampSounds;
    public MultiSound errorSounds;
    public MultiSound goalSound;
    public MultiSound teleportSounds;
    public MultiSound fastestTimeSound;
    private GameState.Character character;
    public MultiSound flipSounds;
    private Label titleLabel;
    private Button pauseButton;
    private final Group worldGroup;
    /**
     * The elapsedTime at which a touch went down without touch controls; 0 means no press is
     * pending. updateHud restarts the run once the press has been held for more than one second.
     */
    private long quickResetStart;
    private Tutorial tutorialOverlay;
    /**
     * TimeUtils.nanoTime at pause. act treats a pause longer than 2 seconds like the post-finish
     * case and lets asset loading resume.
     */
    private long pauseStartTime;
    private OptionsMenu pauseMenu;
    private GameOverScreen gameOverScreen;
    private ResultsScreen resultsScreen;
    private Label hintLabel;
    private boolean renderDebug;
    private GameState.GameType mode;
    private final float[] frameTimes = null;
    public MultiSound roosterCoinSounds;
    private final long[] tapTimes = null;

    /**
     * False until startGameIfNeeded runs. It gates runTime accumulation and the display of the
     * time label.
     */
    private boolean timerRunning;
    private InputListener inputListener;
    private GestureDetector controls = null;
    private ControllerListener controllerListener;
    private ShadowPlayer ghostActor;
    private Group countdownGroup;
    /**
     * A fresh recorder for each run, handed to player.reset. Its recording is attached to the
     * saved result on the loader thread.
     */
    private ShadowRecorder shadowRecorder;
    private int frameIndex;
    /**
     * Also driven by the race countdown: updateOnThread keeps this true while countdownNanos is
     * positive.
     */
    private boolean paused;
    private Tracing profiler;
    /**
     * Nanoseconds of summed frame deltas since the run started. It keeps advancing while paused
     * and stops only while the actor is nearly transparent.
     */
    private long elapsedTime;
    private Camera camera;
    /**
     * The smoothed camera state. cameraY follows the negated body Y, and cameraZoom is the
     * camera's Z position.
     */
    private float cameraX;
    private float cameraY;
    private float cameraZoom;
    private long timerStartTime;
    /**
     * Race start countdown in nanoseconds. updateOnThread subtracts twice the real time from it,
     * so the 3-second value is gone after 1.5 real seconds.
     */
    private long countdownNanos;
    private Preferences prefs;
    /**
     * Nanoseconds of unpaused simulation time, zeroed by startNewRun.
     */
    private long stepTime;

    /**
     * Run time in nanoseconds. It grows only while the timer runs, before the finish, outside
     * deadzones and unpaused. In RACE it starts from raceState.elapsedTime, so time carries over
     * from one level to the next.
     */
    private long runTime;
    private boolean finished;
    RenderingParameters renderContext = new RenderingParameters();
    /**
     * A one-shot task run at the very end of draw and then cleared.
     */
    Runnable afterRenderTask;

    private Vector2 cameraPos = new Vector2();
    private ShapeRenderer shapeRenderer = new ShapeRenderer();
    private Group touchHintGroup;
    /**
     * markRunStarted moves this to STARTED at most once, which triggers preloadNextLevel on the
     * listener.
     */
    private RunState runState = RunState.NOT_STARTED;

    /**
     * Results of the last updateLayerCamera call. After updateParallax they hold the corners of
     * the last parallax group's visible rectangle, and the tapTimes overlay reads them.
     */
    Vector3 viewMin = new Vector3();
    Vector3 viewMax = new Vector3();
    /**
     * Corners of the view on the z = 0 plane, recomputed at the start of each draw. act compares
     * the player's x with cameraBottomRight.x to tell when the player has run off screen after
     * finishing.
     */
    Vector3 cameraTopLeft = new Vector3();
    Vector3 cameraBottomRight = new Vector3();
    /**
     * Normal +Z; the distance is rewritten before each ray cast, to -parallax for a layer or to 0
     * for the world plane.
     */
    Plane cameraPlane = new Plane(new Vector3(0, 0, 1), 0);
    RenderingState renderState = new RenderingState();
    private Vector2 scratchPoint = new Vector2();
    private Vector3 scratchVector = new Vector3();
    /**
     * Camera distance used only in TUTORIAL mode, set through setTutorialCameraDistance. It also
     * sets the tutorial look-ahead to (cameraTargetY - 12) / 3.
     */
    private float cameraTargetY = 16;
    /**
     * Label text buffers are reused every frame instead of building new Strings.
     */
    private com.badlogic.gdx.utils.StringBuilder countdownBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    public MultiSound rockBadSounds;
    public MultiSound rockGoodSounds;
    private Label countdownLabel;

    private com.badlogic.gdx.utils.StringBuilder hudBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    private com.badlogic.gdx.utils.StringBuilder specialCoinBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    private com.badlogic.gdx.utils.StringBuilder timeBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    private com.badlogic.gdx.utils.StringBuilder coinBuilder = new com.badlogic.gdx.utils.StringBuilder(64);

    /**
     * A null mode falls back to NORMAL and a null character to FOX. Call order matters: initHud
     * must run before resizeStage because layoutHud positions the HUD labels, spawnPlayer must run
     * before createCoins because each Item receives the player, and startNewRun comes after both
     * because it resets the player and initialises every item.
     */
    public Game(Stage gameStage, Stage hudStage, final GameSkin skin, final GameState saveData, GameAssetManager assets, SocialManager social, final GestureDetector controls, final Level levelData, final GameState.GameType mode, GameState.Character character, Music music, FileHandle musicFile, Listener runListener) {
        this.gameStage = gameStage;
        this.hudStage = hudStage;
        this.skin = skin;
        this.saveData = saveData;
        this.levelData = levelData;
        this.music = music;
        this.musicFile = musicFile;
        this.assets = assets;
        this.social = social;
        this.mode = mode != null ? mode : GameState.GameType.NORMAL;
        this.character = character != null ? character : GameState.Character.FOX;
        this.runListener = runListener;
        prefs = App.getPreferences();
        this.refreshPeriod = PlatformUtil.getInstance().getDisplayRefreshPeriod();
        this.profiler = PlatformUtil.getInstance().getTracing();
        this.renderDebug = prefs.getBoolean("renderDebugging", false);
        this.touchControls = prefs.getBoolean("enableTouchControls", false);
        if (this.mode == GameState.GameType.RACE) {
            raceState = levelData.worldLevel.world.getCurrentRace();
        }

        // Gravity is (0, gravityY) with body sleeping allowed. Forces are not cleared
        // automatically after each step.
        world = new com.badlogic.gdx.physics.box2d.World(new Vector2(0.0f, gravityY), true);
        world.setAutoClearForces(false);
        worldGroup = new Group();

        // Adding the actor to the stage makes act and draw run. isTransitioning also treats a game
        // with no parent as leaving.
        gameStage.addActor(this);

        createTutorial();
        // ATTRACT_MODE and TIMEDEMO get no HUD, so hudGroup and the labels stay null there. The
        // HUD methods return early for these modes.
        if (this.mode != GameState.GameType.ATTRACT_MODE && this.mode != GameState.GameType.TIMEDEMO) {
            initHud();
        }
        // Creates the camera that updateCamera and draw depend on, and lays out the HUD when there
        // is one.
        resizeStage();

        // Routes gestures to this game, then refreshInputControls configures simulated tapping for
        // the current device and preferences.
        if (controls != null) {
            this.controls = controls;
            controls.setListener(this);
            refreshInputControls();
        }

        // beginDrawing with the fader is paired with endDrawing in cleanupLevel, after the world
        // fade-out.
        levelData.prepareToDraw();
        levelData.beginDrawing(skin.fader());

        createPhysicsBodies();
        createDecorations();
        // ATTRACT_MODE creates no player, no items and no input listeners, and startNewRun does
        // nothing in that mode.
        if (this.mode != GameState.GameType.ATTRACT_MODE) {
            spawnPlayer();
            createCoins();
            if (this.mode != GameState.GameType.TIMEDEMO) {
                // While unpaused, A and Z count as a tap, SPACE, CENTER and MEDIA_PLAY_PAUSE jump,
                // and a held RIGHT simulates tapping at rate 1 until keyUp. R restarts and BACK or
                // ESCAPE pauses even while paused; both keys are consumed whether or not anything
                // happens.
                inputListener = new InputListener() {
                    @Override
                    public boolean keyDown(InputEvent event, int keycode) {
                        if (!paused) {
                            if (keycode == Input.Keys.A || keycode == Input.Keys.Z) {
                                onTap();
                                return true;
                            } else if (keycode == Input.Keys.SPACE || keycode == Input.Keys.CENTER || keycode == Input.Keys.MEDIA_PLAY_PAUSE) {
                                player.jump();
                                return true;
                            } else if (keycode == Input.Keys.RIGHT) {
                                controls.setSimulatedTappingRate(1f);
                                return true;
                            }
                        }
                        if (keycode == Input.Keys.R) {
                            requestRestart();
                            return true;
                        } else if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                            if (!paused) {
                                pauseGame();
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean keyUp(InputEvent event, int keycode) {
                        if (!paused && keycode == Input.Keys.RIGHT) {
                            controls.setSimulatedTappingRate(0);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        if (touchControls) {
                            if (x > gameStage.getWidth() / 2.0f) {
                                controls.setSimulatedTappingRate(1);
                            } else {
                                player.jump();
                            }
                        } else {
                            player.jump();
                            quickResetStart = elapsedTime;
                        }
                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        // Any release cancels a pending quick reset, so only an uninterrupted hold
                        // of more than one second restarts.
                        quickResetStart = 0;
                        if (touchControls) {
                            if (x > gameStage.getWidth() / 2.0f) {
                                controls.setSimulatedTappingRate(0);
                            }
                        }
                    }
                };
                addListener(inputListener);
                // Keyboard focus is needed for keyDown and keyUp to reach this actor's listener.
                gameStage.setKeyboardFocus(this);
                controllerListener = new ControllerAdapter() {
                    // Returns 1 when any d-pad direction is held and 0 otherwise, so with the
                    // stick centred the d-pad alone turns simulated tapping fully on or off.
                    private float axisStrength(Controller device) {
                        if (device.getButton(device.getMapping().buttonDpadLeft) || device.getButton(device.getMapping().buttonDpadRight)
                                || device.getButton(device.getMapping().buttonDpadUp) || device.getButton(device.getMapping().buttonDpadDown)) {
                            return 1.0f;
                        }
                        return 0;
                    }

                    @Override
                    public void connected(Controller device) {
                        refreshInputControls();
                    }

                    @Override
                    public boolean buttonDown(Controller device, int keycode) {
                        if (paused) {
                            return false;
                        }
                        if (ControllerUtils.getButton(device, keycode) == ControllerUtils.Button.A) {
                            player.jump();
                            return true;
                        } else if (ControllerUtils.getButton(device, keycode) == ControllerUtils.Button.PAUSE || ControllerUtils.getButton(device, keycode) == ControllerUtils.Button.BACK) {
                            if (pauseMenu == null && resultsScreen == null) {
                                pauseGame();
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean buttonUp(Controller device, int keycode) {
                        return false;
                    }

                    @Override
                    public void disconnected(Controller device) {
                        refreshInputControls();
                    }

                    @Override
                    public boolean axisMoved(Controller device, int axis, float value) {
                        if (paused) {
                            return false;
                        }
                        if (ControllerUtils.getAxis(device, axis) == ControllerUtils.Axis.HORIZONTAL) {
                            if (value > 0.2f) {
                                controls.setSimulatedTappingRate(value);
                            } else {
                                controls.setSimulatedTappingRate(axisStrength(device));
                            }
                            return true;
                        } else if (ControllerUtils.getAxis(device, axis) == ControllerUtils.Axis.VERTICAL) {
                            return true;
                        }
                        return false;
                    }
                };
                // Removed again in cleanupLevel through a runnable posted to the next frame.
                Controllers.addListener(controllerListener);
            }

            // Added after the decorations and items, so the player is drawn above them within
            // worldGroup.
            worldGroup.addActor(player);

            // An offscreen capture target of 640 by 480, created only in modes that have a player.
            // maybeRequestScreenshot and takeScreenshot do nothing without it.
            screenshot = new Screenshot(assets, 640, 480);
            // Sets menu navigation inhibited so that controller input drives gameplay rather than
            // menus.
            enableInput();
        }
        if (this.mode != GameState.GameType.TUTORIAL && this.mode != GameState.GameType.ATTRACT_MODE && this.mode != GameState.GameType.TIMEDEMO) {
            showLevelTitle();
        }
        startNewRun();
        showTouchHints();
        saveLevelData();
        // Takes over the level's own music when the caller passed none. The level's fields are
        // nulled so that only this game stops and unloads the track. Volume is the percent
        // preference times 0.7, so 100 gives 0.7.
        if (this.music == null && levelData.music != null) {
            this.music = levelData.music;
            this.musicFile = levelData.musicHandle;
            this.music.setLooping(true);
            this.music.setVolume(prefs.getInteger("musicVolume", 100) / 100.0f * 0.7f);
            this.music.play();
            levelData.music = null;
            levelData.musicHandle = null;
        }
        // Used together with GL_POLYGON_OFFSET_FILL in renderItems. The negative units bias the
        // depth of world items toward the camera, so they win depth ties against layer geometry.
        Gdx.gl.glPolygonOffset(0.0f, -5f);

        // With no player, the camera snaps to a fixed point whose z (20) becomes the zoom.
        if (this.mode == GameState.GameType.ATTRACT_MODE) {
            cameraFocus = new Vector3(190, 563, 20);
            updateCamera(true, 0);
            if (player != null) {
                player.onGround = true;
            }
        }
        // Notifies the listener only after the world, the player and the first run are fully set
        // up.
        runListener.aboutToStart(this);
        // A 3-second countdown (3e9 ns) starts only in RACE, and only when the player's body is
        // already moving after the reset.
        if (this.mode == GameState.GameType.RACE && !player.body.getLinearVelocity().isZero()) {
            countdownNanos = 3 * 1000000000L;
        }
    }

    /**
     * Counts the respawn, releases the camera freeze and closes overlays. The body changes are
     * deferred until after the next physics step: gravity is reset to (0, gravityY), the player is
     * restored to its checkpoint, and each coin, special coin or rooster coin item is
     * re-initialised, while other item types keep their state.
     */
    private void respawnAtCheckpoint() {
        resetCount++;
        cameraFocus = null;
        disposeOverlays();
        postPhysicsUpdateRunnable(new Runnable() {
            @Override
            public void run() {
                world.setGravity(new Vector2(0.0f, gravityY));
                player.restoreCheckpoint();
                for (int i = 0; i < items.length; i++) {
                    Item v = items[i];
                    if (v.type == Level.ItemType.COIN || v.type == Level.ItemType.SPECIAL_COIN || v.type == Level.ItemType.ROOSTER_COIN) {
                        items[i].init(world);
                    }
                }
            }
        });
    }

    /**
     * Allows at most one capture per run (wasTaken), and only while the timer runs and before the
     * finish. The chance per call is 10% when airborne and tilted between 8 and 90 degrees,
     * otherwise 40% when more than 300 units past x = 190, otherwise 1% on the ground, and 0 when
     * airborne but not tilted.
     */
    private void maybeRequestScreenshot() {
        if (screenshot == null || screenshot.wasTaken() || player == null || finished || !timerRunning) {
            return;
        }
        if (!player.onGround && player.getRotation() > 8f && player.getRotation() < 90f) {
            if (random.nextFloat() > 0.1f) {
                return;
            }
        } else if (player.getX() - 190f > 300) {
            if (random.nextFloat() > 0.4f) {
                return;
            }
        } else if (player.onGround) {
            if (random.nextFloat() > 0.01f) {
                return;
            }
        } else {
            return;
        }
        screenshotRequested = true;
    }

    private void onTimersUpdated() {
    }

    /**
     * Converts nanoseconds to milliseconds, then writes whole seconds and one more digit. For
     * example, 12,345,678,901 ns becomes 12345 ms, then 12 and (12345 / 100) % 10 = 3, which gives
     * "12.3".
     */
    private static void appendSeconds(com.badlogic.gdx.utils.StringBuilder hudBuffer, long elapsed) {
        elapsed /= 1000000;
        long hundredths = (elapsed / 100) % 10;
        long seconds = elapsed / 1000;
        hudBuffer.append(seconds);
        hudBuffer.append('.');
        hudBuffer.append(hundredths);
    }

    /**
     * Shows one message at a time and ignores calls while hintLabel is set. The label fades in
     * over 0.15 s, stays 2 s for worldSpace or 1 s otherwise, fades out, and clears hintLabel
     * before removing itself so the next message can show. It needs the HUD.
     */
    private void showMessage(String text, boolean worldSpace) {
        if (hintLabel != null) {
            return;
        }
        hintLabel = new Label(text, skin);
        hintLabel.setFontScale(skin.getFontScale() * 0.7f);
        hintLabel.setAlignment(Align.center, Align.center);
        hintLabel.setX(hudStage.getWidth() / 2f - hintLabel.getWidth() / 2f);
        hintLabel.setY(32f * hudScale);
        hudGroup.addActor(hintLabel);
        hintLabel.setColor(1f, 1f, 1f, 0f);
        hintLabel.addAction(Actions.sequence(Actions.alpha(0f), Actions.fadeIn(0.15f), Actions.delay(worldSpace ? 2f : 1f), Actions.fadeOut(0.15f), Actions.run(new Runnable() {
            @Override
            public void run() {
                hintLabel = null;
            }
        }), Actions.removeActor()));
    }

    /**
     * Does anything only with renderDebug, moving the camera 60 units back for true and forward
     * for false. Callers pair true and false around one render so the position ends where it
     * started.
     */
    private void shiftCameraFov(boolean positive) {
        if (!renderDebug) {
            return;
        }
        camera.position.z += positive ? 60 : -60;
        camera.update();
    }

    /**
     * In RACE, the title shows the signed points change when it is non-zero, or else a glyph and
     * the level name. Other modes prefix the name with the achievement row from coinIconString.
     * The title fades out after 2 s and clears titleLabel on the way.
     */
    private void showLevelTitle() {
        boolean currentFound = false;
        if (mode == GameState.GameType.RACE) {
            if (raceState.pointsDiff != 0) {
                // The sign comes from pointsDiff and the magnitude from Math.abs, so -5 becomes
                // "-" followed by the localized points text for 5.
                titleLabel = new Label((raceState.pointsDiff > 0 ? "+" : "-") + I18N.__("points", Math.abs(raceState.pointsDiff)), skin);
            } else {
                titleLabel = new Label("\uE00F\n" + levelData.worldLevel.name, skin);
            }
        } else {
            titleLabel = new Label(coinIconString() + levelData.worldLevel.name, skin);
        }
        titleLabel.setAlignment(Align.center, Align.center);
        titleLabel.layout();
        titleLabel.setX(hudStage.getWidth() / 2f - titleLabel.getWidth() / 2f);
        titleLabel.setY(hudStage.getHeight() * 0.8f - titleLabel.getHeight());
        hudGroup.addActor(titleLabel);
        titleLabel.setColor(1f, 1f, 1f, 0f);
        titleLabel.addAction(Actions.sequence(Actions.alpha(0f), Actions.fadeIn(0.15f), Actions.delay(2f), Actions.fadeOut(0.15f), Actions.run(new Runnable() {
            @Override
            public void run() {
                titleLabel = null;
            }
        }), Actions.removeActor()));

        // Indicator scale relative to a density of 3, so a density of 3 draws icons at their
        // natural size.
        float fac = Gdx.graphics.getDensity() / 3f;
        World level = levelData.worldLevel.world;
        if (level != null) {
            ArrayList<World.Level> list = level.levels;
            if (mode == GameState.GameType.RACE) {
                list = raceState.levels;
            }
            int n = list.size();
            for (int i = 0; i < n; i++) {
                World.Level entry = list.get(i);
                Image icon;
                // In RACE, entries before the current level show as completed and entries after it
                // as not completed, which relies on the race's list order. Elsewhere a stored
                // scoreboard means completed and takes priority over the current-level marker.
                if (mode == GameState.GameType.RACE) {
                    if (entry.path.equals(levelData.worldLevel.path)) {
                        currentFound = true;
                        icon = skin.getImage("indicator_current");
                    } else {
                        icon = skin.getImage(currentFound ? "indicator_notcompleted" : "indicator_completed");
                    }
                } else {
                    if (entry.loadScoreboard()) {
                        icon = skin.getImage("indicator_completed");
                    } else if (entry.path.equals(levelData.worldLevel.path)) {
                        icon = skin.getImage("indicator_current");
                    } else {
                        icon = skin.getImage("indicator_notcompleted");
                    }
                }
                float pad = 24;
                // stepX uses the icon width before the resize below. The row is centred: with n =
                // 5, stepX = 30 and a 600-wide stage, cx = 300 - 75 = 225, and icon i sits at 225
                // + 30 * i + 12 * fac.
                float stepX = (icon.getWidth() + pad) * fac;
                icon.setWidth(icon.getDrawable().getMinWidth() * fac);
                icon.setHeight(icon.getDrawable().getMinHeight() * fac);
                icon.setOrigin(icon.getWidth() / 2f, icon.getHeight() / 2f);
                float cx = hudStage.getWidth() / 2f - n * stepX / 2f;
                float x = cx + stepX * i + (pad / 2) * fac;
                // Icons sit 72 * fac below the title's bottom edge and are centred on that line.
                float y = titleLabel.getY() - pad * 3f * fac;
                // Challenge, hidden and ordinary levels get different tints. Each starts at zero
                // alpha for the fade-in.
                if (entry.isChallengeLevel()) {
                    icon.setColor(0.9137255f, 0.7882353f, 0.29803923f, 0f);
                } else if (entry.isHiddenLevel()) {
                    icon.setColor(0, 0, 0, 0f);
                } else {
                    icon.setColor(1f, 1f, 1f, 0f);
                }
                icon.setPosition(x, y - icon.getHeight() / 2f);
                // The extra delay of 0.05 s per index makes the icons fade out one after another
                // from left to right.
                icon.addAction(Actions.sequence(Actions.alpha(0f), Actions.fadeIn(0.15f), Actions.delay(2f + i * 0.05f), Actions.fadeOut(0.15f), Actions.removeActor()));
                // The current level's icon pulses forever between scale 1.1 and 1.3 around its
                // centre.
                if (entry.path.equals(levelData.worldLevel.path)) {
                    icon.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.075f), Actions.delay(0.075f), Actions.scaleTo(1.3f, 1.3f, 0.075f), Actions.delay(0.075f))));
                }
                hudGroup.addActor(icon);
            }
        }
    }

    private void showLongPressHint() {
        showMessage(I18N.__("longPressToRestartHint"), false);
    }

    /**
     * Shown only with touch controls, outside ATTRACT_MODE and TIMEDEMO, and while the
     * "seenTouchControls" preference is unset. The preference is stored and flushed before
     * anything is shown, so later calls skip it.
     */
    private void showTouchHints() {
        if (mode == GameState.GameType.ATTRACT_MODE || mode == GameState.GameType.TIMEDEMO) {
            return;
        }
        if (!touchControls || touchHintGroup != null || prefs.getBoolean("seenTouchControls", false)) {
            return;
        }
        prefs.putBoolean("seenTouchControls", true);
        prefs.flush();
        touchHintGroup = new Group();
        Group leftHint = new Group();
        Group rightHint = new Group();
        hudGroup.addActor(touchHintGroup);
        touchHintGroup.addActor(leftHint);
        touchHintGroup.addActor(rightHint);

        {
            // Two decorated half-screen labels outline the left and right touch zones.
            Label separator = new Label("", skin);
            separator.setSize(hudStage.getWidth() / 2f, hudStage.getHeight());
            skin.decorateLabel(separator);
            separator.setPosition(0, 0);
            touchHintGroup.addActor(separator);
        }

        {
            Label separator = new Label("", skin);
            separator.setSize(hudStage.getWidth() / 2f, hudStage.getHeight());
            skin.decorateLabel(separator);
            separator.setPosition(hudStage.getWidth() / 2f, 0);
            touchHintGroup.addActor(separator);
        }

        Label leftLabel;
        Label rightLabel;
        {
            // Both captions sit at one eighth of the stage height and are centred in their own
            // half, at one quarter and three quarters of the width.
            float y = gameStage.getHeight() / 8;
            leftLabel = new Label(" " + I18N.__("jump") + " ", skin);
            leftLabel.setFontScale(skin.getFontScale() * 1.75f);
            leftLabel.setSize(leftLabel.getPrefWidth(), leftLabel.getPrefHeight());
            leftLabel.setPosition(gameStage.getWidth() / 4f - leftLabel.getWidth() / 2, y);
            leftHint.addActor(leftLabel);

            rightLabel = new Label(" " + I18N.__("run") + " ", skin);
            rightLabel.setFontScale(skin.getFontScale() * 1.75f);
            rightLabel.setSize(rightLabel.getPrefWidth(), rightLabel.getPrefHeight());
            rightLabel.setPosition(gameStage.getWidth() / 2 + gameStage.getWidth() / 4f - rightLabel.getWidth() / 2, y);
            rightHint.addActor(rightLabel);
        }

        leftHint.setOrigin(leftLabel.getX() + leftLabel.getWidth() / 2f, leftLabel.getY() + leftLabel.getHeight() / 2f);
        // The two hints pulse in opposite phase, each cycle lasting 0.15 + 0.9 + 0.15 + 0.9 = 2.1
        // s. The whole group fades out after 5 s and then clears touchHintGroup.
        leftHint.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.15f, Interpolation.pow2), Actions.delay(0.90000004f), Actions.scaleTo(1f, 1f, 0.15f, Interpolation.pow2Out), Actions.delay(0.90000004f))));
        rightHint.setOrigin(rightLabel.getX() + rightLabel.getWidth() / 2f, rightLabel.getY() + rightLabel.getHeight() / 2f);
        rightHint.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1f, 1f, 0.15f, Interpolation.pow2), Actions.delay(0.90000004f), Actions.scaleTo(0.9f, 0.9f, 0.15f, Interpolation.pow2Out), Actions.delay(0.90000004f))));
        touchHintGroup.addAction(Actions.sequence(Actions.alpha(0f), Actions.fadeIn(0.3f), Actions.delay(5f), Actions.fadeOut(0.3f), Actions.run(new Runnable() {
            @Override
            public void run() {
                touchHintGroup = null;
            }
        }), Actions.removeActor()));
    }

    private void showGameOverScreen(final boolean skipAllowed) {
        // Advancing is offered outside RACE when the level has a scoreboard and is neither special
        // nor the final level.
        boolean advanceAllowed = mode != GameState.GameType.RACE && levelData.worldLevel.scoreBoard != null
                && !levelData.worldLevel.isSpecialLevel() && !levelData.worldLevel.isFinalLevelInGame();
        // Skipping is never offered in RACE. Elsewhere it is forced by skipAllowed, or else it
        // needs no advance option, no final or special level, no unlockEverything, at least 3
        // restarts and a 50% random draw.
        boolean canSkipLevel = mode != GameState.GameType.RACE
                && (!advanceAllowed && !levelData.worldLevel.isFinalLevelInGame() && !levelData.worldLevel.isSpecialLevel()
                && !prefs.getBoolean("unlockEverything", false) && restartCount >= 3 && random.nextFloat() > 0.5f
                || skipAllowed);
        // Lifts the menu navigation inhibit so controllers can navigate the game-over screen.
        ControllerUtils.setInhibitMenuNavigation(false);
        hideTouchHints();
        gameOverScreen = new GameOverScreen(hudStage, skin, advanceAllowed, canSkipLevel, new GameOverScreen.Listener() {
            @Override
            public void goToNextLevel() {
                exitToNextLevel(false);
            }
            @Override
            public void restartGame() {
                requestRestart();
            }
            @Override
            public void skipLevel() {
                // Writes a bare scoreboard if none can be loaded, then leaves with
                // advanceAvailable true.
                saveCompletedRun();
                exitToNextLevel(true);
            }
            @Override
            public void exitLevel() {
                // Cleans up first, then tells the listener, and clears paused last.
                cleanupLevel(true);
                runListener.gameOver();
                paused = false;
            }
        });
    }

    private Button createPauseButton() {
        final Button button = skin.createIconButton("button_pause", false, 32f * hudScale, new Runnable() {
            @Override
            public void run() {
                pauseGame();
            }
        });
        // Without touch support the button is hidden but still laid out; keyboard and controller
        // pause remain available.
        if (!PlatformUtil.getInstance().supportsTouch()) {
            button.setVisible(false);
        }
        return button;
    }

    private void initHud() {
        hudScale = Gdx.graphics.getDensity();
        hudGroup = new Group();
        hudStage.addActor(hudGroup);
        coinLabel = new Label(" ", skin);
        hudGroup.addActor(coinLabel);
        specialCoinLabel = new Label(" ", skin);
        hudGroup.addActor(specialCoinLabel);
        timeLabel = new Label(" ", skin);
        hudGroup.addActor(timeLabel);
        statusLabel = new Label(" ", skin);
        hudGroup.addActor(statusLabel);
        if (PlatformUtil.getInstance().isTabletDevice()) {
            timeLabel.setFontScale(skin.getFontScale() * 1.75f);
        }

        // The tutorial keeps the counters fully transparent; other modes fade them in.
        if (mode == GameState.GameType.TUTORIAL) {
            coinLabel.setColor(0, 0, 0, 0);
            specialCoinLabel.setColor(0, 0, 0, 0);
            timeLabel.setColor(0, 0, 0, 0);
        } else {
            coinLabel.addAction(Actions.fadeIn(0.15f));
            specialCoinLabel.addAction(Actions.fadeIn(0.15f));
            timeLabel.addAction(Actions.fadeIn(0.15f));
        }

        pauseButton = createPauseButton();
        hudGroup.addActor(pauseButton);
    }

    private void takeScreenshot() {
        if (screenshot == null) {
            return;
        }
        // Renders one frame into the screenshot texture. The viewport is set to the texture size,
        // the camera is snapped with the capture framing (offset 1, zoom 24), and the ghost is
        // hidden. The batch is begun first because draw ends and reopens it. The finally block
        // ends the capture even if drawing throws, and afterwards the viewport, camera position
        // and zoom are restored.
        float vw = camera.viewportWidth, vh = camera.viewportHeight, savedX = cameraX, savedY = cameraY, savedZoom = cameraZoom;
        try {
            screenshot.beginTakingScreenshot();
            camera.viewportWidth = screenshot.screenshotTexture().getWidth();
            camera.viewportHeight = screenshot.screenshotTexture().getHeight();
            updateCamera(true, 0);
            camera.update();
            if (ghostActor != null) {
                ghostActor.setVisible(false);
            }
            Batch batch = gameStage.getBatch();
            batch.begin();
            this.draw(batch, 1);
            batch.end();
        } finally {
            screenshot.endTakingScreenshot();
        }
        camera.viewportWidth = vw;
        camera.viewportHeight = vh;
        cameraX = savedX;
        cameraY = savedY;
        cameraZoom = savedZoom;
        updateCamera(false, 0);
        camera.update();
        updateParallax();
        if (ghostActor != null) {
            ghostActor.setVisible(true);
        }
    }

    /**
     * Converts nanoseconds to milliseconds, then prints seconds and a zero-padded three-digit
     * fraction. For example, 5,007,000,000 ns gives 5007 ms, then 5 and 7, which prints "5.007".
     */
    public static String timeToString(long elapsed) {
        elapsed /= 1000000;
        long decimals = elapsed % 1000;
        return "" + (elapsed / 1000) +  "." + (decimals < 100 ? "0" : "") + (decimals < 10 ? "0" : "") + decimals;
    }

    private void enableInput() {
        ControllerUtils.setInhibitMenuNavigation(true);
    }

    private void updateCamera(boolean immediate, float delta) {
        // Normalises delta to 60 Hz frames, so a 1/30 s frame counts as 2 and smoothing stays
        // independent of frame rate.
        delta /= (1f / 60f);
        float velocityX = 0;
        int direction = 1;
        // ATTRACT_MODE has no player, so it always snaps and uses no velocity.
        if (this.mode == GameState.GameType.ATTRACT_MODE) {
            immediate = true;
        } else {
            velocityX = Math.abs(player.body.getLinearVelocity().x);
            direction = player.direction;
        }
        float lag = 0;
        // Look-ahead grows with speed only while following the player. For example, speed 10 gives
        // lag 1 and maxOffset 8 in landscape.
        if (cameraFocus == null) {
            lag = zoomSpeedFactor * velocityX;
        }
        if (this.mode == GameState.GameType.TUTORIAL) {
            lag = (cameraTargetY - 12) / 3f;
        } else if (this.mode == GameState.GameType.ATTRACT_MODE) {
            lag = -3;
        }
        float maxOffset = (getWidth() > getHeight() ? 7 : 6) + lag;
        if (player != null) {
            // A set cameraFocus overrides the player position.
            cameraPos.set(player.body.getPosition());
        }
        if (cameraFocus != null) {
            cameraPos.set(cameraFocus.x, cameraFocus.y);
        }
        // During a capture the subject stays near the centre.
        if (screenshot != null && screenshot.isTakingScreenshot()) {
            maxOffset = 1;
        }
        float targetZoom = getWidth() > getHeight() ? zoomWide : zoomTall;
        targetZoom += (velocityX * zoomTiltFactor) * (getWidth() > getHeight() ? 1 : 1.3f);
        // The mode overrides the speed-based zoom. The tutorial uses cameraTargetY, attract mode
        // uses the focus z, the timedemo uses 28, a capture uses 24, and otherwise the speed-based
        // value is capped at 45.
        if (this.mode == GameState.GameType.TUTORIAL) {
            targetZoom = cameraTargetY;
        } else if (this.mode == GameState.GameType.ATTRACT_MODE) {
            targetZoom = cameraFocus.z;
        } else if (this.mode == GameState.GameType.TIMEDEMO) {
            targetZoom = 16 + 12;
        } else if (screenshot != null && screenshot.isTakingScreenshot()) {
            targetZoom = 4 + 20;
        } else {
            targetZoom = Math.min(targetZoom, 45);
        }
        // X aims ahead of the subject in the facing direction. Y aims at the negated body Y.
        float adx = cameraPos.x + maxOffset * direction - cameraX;
        float ady = -cameraPos.y - cameraY;
        float adz = targetZoom - cameraZoom;
        float dx, dy, dz;
        // Each frame closes 20% of the X gap, 6% of the Y gap and 3% of the zoom gap per
        // normalised frame, or the whole gap when immediate. For example, an X gap of 10 at 60 fps
        // moves 2 units.
        dx = adx * (immediate ? 1 : 0.2f * delta);
        dy = ady * (immediate ? 1 : 0.06f * delta);
        dz = adz * (immediate ? 1 : 0.03f * delta);
        // After the finish, the zoom moves only while a capture is in progress.
        if (finished) {
            // After the finish the zoom only follows while a capture is in progress
            if (screenshot == null || !screenshot.isTakingScreenshot()) {
                dz = 0;
            }
        }
        cameraX += dx;
        cameraY += dy;
        cameraZoom += dz;
        camera.position.set(cameraX, cameraY, cameraZoom);
        // Only an immediate update refreshes the camera matrices and parallax here. Otherwise
        // updateOnThread calls updateParallax and draw calls camera.update.
        if (immediate) {
            camera.update();
            updateParallax();
        }
    }

    private void savePlayerPosition() {
        // Only while Uplink is active: publishes the body position as JSON of the form
        // {"x":..,"y":..} under "player", once per act.
        if (!Uplink.isActive() || player == null) {
            return;
        }
        Uplink service = Uplink.getInstance();
        StringWriter buffer = new StringWriter();
        JsonWriter json = new JsonWriter(buffer);
        try {
            json.beginObject();
            json.name("x");
            json.value(player.body.getPosition().x);
            json.name("y");
            json.value(player.body.getPosition().y);
            json.endObject();
            service.setCustomTweakable("player", buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws worldGroup, which holds decorations, items, the player and the ghost, in its own batch
     * pass with polygon offset enabled, because draw has closed the stage batch before calling
     * this.
     */
    private void renderItems(Batch batch, float parentAlpha) {
        Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
        batch.begin();
        profiler.begin("renderItems");
        worldGroup.draw(batch, parentAlpha);
        profiler.end();
        batch.end();
        Gdx.gl.glDisable(GL20.GL_POLYGON_OFFSET_FILL);
    }

    private void refreshInputControls() {
        // Simulated tapping is enabled when the touch-controls preference is on, any controller is
        // connected, or the platform lacks touch. The rate resets to 0, or to 1 when touch
        // controls are on and the screen is already being touched, so a press in progress keeps
        // driving it.
        boolean enabled = touchControls = prefs.getBoolean("enableTouchControls", false);
        controls.setSimulatedTappingEnabled(enabled || Controllers.getControllers().size > 0 || !PlatformUtil.getInstance().supportsTouch());
        controls.setSimulatedTappingRate(0);
        if (touchControls && Gdx.input.isTouched()) {
            controls.setSimulatedTappingRate(1);
        }
        ControllerUtils.setInhibitMenuNavigation(true);
        showTouchHints();
    }

    private void resizeStage() {
        setWidth(gameStage.getWidth());
        setHeight(gameStage.getHeight());
        // A new 45-degree perspective camera is built on each resize, with near 7 and far 250. Its
        // position is set by the next updateCamera.
        Camera newCamera = new PerspectiveCamera(45, gameStage.getWidth(), gameStage.getHeight());
        camera = newCamera;
        newCamera.near = 7;
        newCamera.far = 250;
        if (mode != GameState.GameType.ATTRACT_MODE && mode != GameState.GameType.TIMEDEMO) {
            layoutHud();
        }
    }

    private void updateHud(long elapsed, float delta) {
        if (mode == GameState.GameType.ATTRACT_MODE || mode == GameState.GameType.TIMEDEMO) {
            return;
        }
        // The countdown digit is min(3, floor(n / 1e9 + 1)), so 2.4e9 ns shows 3, 1.2e9 shows 2
        // and 0.3e9 shows 1. The group is created lazily on the first countdown frame.
        if (countdownNanos > 0) {
            if (countdownGroup == null) {
                countdownLabel = new Label(" ", skin);
                countdownLabel.setFontScale(skin.getFontScale() * 1.75f);
                countdownLabel.setAlignment(Align.center, Align.center);
                countdownLabel.layout();
                countdownLabel.setY(-countdownLabel.getHeight() / 2f);
                countdownGroup = new Group();
                countdownGroup.setX(hudStage.getWidth() / 2f - countdownLabel.getWidth() / 2f);
                countdownGroup.setY(hudStage.getHeight() * 0.4f - countdownLabel.getHeight());
                countdownGroup.addActor(countdownLabel);
                hudGroup.addActor(countdownGroup);
            }
            countdownBuilder.setLength(0);
            countdownBuilder.append((int) Math.min(3, Math.floor(countdownNanos / (1000 * 1000 * 1000f) + 1f)));
            countdownLabel.setText(countdownBuilder);
            // The fractional part of the seconds, squared. For example, 1.5e9 ns gives 0.5,
            // squared to 0.25, which means rotation -11.25 degrees, colour and alpha 0.75 and
            // scale 1.25.
            float alpha = (countdownNanos / (1000 * 1000 * 1000f) % 1f);
            alpha *= alpha;
            countdownGroup.setRotation(-45f * alpha);
            countdownGroup.setColor(1f - alpha, 1f - alpha, 1f - alpha, 1f - alpha);
            countdownGroup.setScale(1f - alpha + 0.5f, 1f - alpha + 0.5f);
        } else if (countdownGroup != null) {
            countdownGroup.remove();
            countdownGroup = null;
            countdownLabel = null;
        }
        // Run time stops in deadzones and while paused, and once finished it is frozen for the
        // results screen.
        if (timerRunning && !finished && !player.inDeadzone && !paused) {
            runTime += delta * 1E09;
        }
        // A hold of more than one second (1e9 ns) restarts, unless the results screen is open, the
        // mode is TUTORIAL, or the "quickReset" preference is off. The hint is skipped while a
        // tutorial overlay exists, and the 50 ms vibration is skipped on iOS.
        if (quickResetStart != 0 && elapsed - quickResetStart > 1E09 && resultsScreen == null && mode != GameState.GameType.TUTORIAL) {
            if (prefs.getBoolean("quickReset", true)) {
                quickResetStart = 0;
                if (tutorialOverlay == null) {
                    showLongPressHint();
                }
                requestRestart();
                if (Gdx.app.getType() != Application.ApplicationType.iOS) {
                    Gdx.input.vibrate(50);
                }
            }
        }
        // Clamps the counters to the totals, so the HUD never shows more coins than the level
        // holds.
        player.coins = Math.min(player.coins, totalCoins);
        player.specialCoins = Math.min(player.specialCoins, totalSpecialCoins);
        player.roosterCoins = Math.min(player.roosterCoins, totalRoosterCoins);
        hudBuilder.setLength(0);
        hudBuilder.append('\uE007');
        hudBuilder.append(' ');
        // A pad length of 0 means no padding, so 7 of 120 coins renders as the glyph, a space and
        // "7/120".
        hudBuilder.append(player.coins, 0, '0');
        hudBuilder.append('/');
        hudBuilder.append(totalCoins, 0, '0');
        coinLabel.setText(hudBuilder);
        specialCoinBuilder.setLength(0);
        // FOX and GOLDEN_FOX show special coins; other characters show rooster coins.
        if (character == GameState.Character.FOX || character == GameState.Character.GOLDEN_FOX) {
            specialCoinBuilder.append('\uE009');
            specialCoinBuilder.append(' ');
            specialCoinBuilder.append(player.specialCoins, 0, '0');
            specialCoinBuilder.append('/');
            specialCoinBuilder.append(totalSpecialCoins, 0, '0');
        } else {
            specialCoinBuilder.append('\uE008');
            specialCoinBuilder.append(' ');
            specialCoinBuilder.append(player.roosterCoins, 0, '0');
            specialCoinBuilder.append('/');
            specialCoinBuilder.append(totalRoosterCoins, 0, '0');
        }
        specialCoinLabel.setText(specialCoinBuilder);

        timeBuilder.setLength(0);
        // The time text updates only while running. Before the timer starts the label is kept
        // transparent. While paused, finished or in the tutorial it is left alone, so fades done
        // by pause and finish are not overridden.
        if (!paused && !finished && mode != GameState.GameType.TUTORIAL) {
            if (timerRunning) {
                appendSeconds(timeBuilder, runTime);
                timeLabel.setText(timeBuilder);
                // Fades the label in once when it is invisible and has no running action.
                if (timeLabel.getColor().a == 0 && timeLabel.getActions().size == 0) {
                    timeLabel.addAction(Actions.fadeIn(0.15f));
                }
            } else {
                timeLabel.setColor(1f, 1f, 1f, 0f);
            }
        }
        onTimersUpdated();
    }

    private String coinIconString() {
        // Without a scoreboard, all three slots show the same placeholder. Otherwise each slot
        // shows either its achievement glyph or that placeholder, and the special-coin glyph
        // depends on whether the character is ROOSTER.
        if (levelData.worldLevel.scoreBoard == null) {
            return "\uE004" + "\uE004" + "\uE004" + "\n";
        }
        return ""
                + (levelData.worldLevel.scoreBoard.hasAchievement(character, ScoreBoard.Achievement.COLLECTED_ALL_COINS) ? '\uE000' : '\uE004')
                + (levelData.worldLevel.scoreBoard.hasAchievement(character, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS) ? (character == GameState.Character.ROOSTER ? '\uE001' : '\uE002') : '\uE004')
                + (levelData.worldLevel.scoreBoard.hasAchievement(character, ScoreBoard.Achievement.BEAT_TARGET_TIME) ? '\uE003' : '\uE004')
                + "\n";
    }

    private ScoreBoard currentProgress() {
        // RACE reads the race's board. Otherwise, if no board loads, a NORMAL board with the
        // current totals and timeLimit is created in memory and assigned to the level; it is not
        // saved here.
        if (mode == GameState.GameType.RACE) {
            return raceState.scoreBoards.get(levelData.worldLevel);
        } else if (!levelData.worldLevel.loadScoreboard()) {
            ScoreBoard scoreboard = new ScoreBoard(levelData.worldLevel.path, totalCoins, totalSpecialCoins, totalRoosterCoins, timeLimit, GameState.GameType.NORMAL);
            levelData.worldLevel.scoreBoard = scoreboard;
            return levelData.worldLevel.scoreBoard;
        }
        return levelData.worldLevel.scoreBoard;
    }

    private void exitToChallengeLevel() {
        Music music;
        FileHandle musicFile;
        // Moves the music to the listener before cleanupLevel so stopMusic neither stops nor
        // unloads it.
        music = this.music;
        musicFile = this.musicFile;
        this.music = null;
        this.musicFile = null;
        cleanupLevel(true);
        runListener.goToChallengeLevel(music, musicFile);
    }

    private void exitToHiddenLevel() {
        Music music;
        FileHandle musicFile;
        // Same handover as exitToChallengeLevel, but the listener call is goToHiddenLevel.
        music = this.music;
        musicFile = this.musicFile;
        this.music = null;
        this.musicFile = null;
        cleanupLevel(true);
        runListener.goToHiddenLevel(music, musicFile);
    }

    private void exitToNextLevel(boolean advanceAvailable) {
        Music music;
        FileHandle musicFile;
        // Same handover; advanceAvailable is passed through unchanged.
        music = this.music;
        musicFile = this.musicFile;
        this.music = null;
        this.musicFile = null;
        cleanupLevel(true);
        runListener.goToNextLevel(music, musicFile, advanceAvailable);
    }

    private void hideTouchHints() {
        if (touchHintGroup != null) {
            // Cancels the pending 5 s sequence, including its runnable that clears the field, so
            // the field is cleared here instead.
            touchHintGroup.clearActions();
            touchHintGroup.addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.removeActor()));
            touchHintGroup = null;
        }
    }

    private void createCoins() {
        Item[] tempCoins = new Item[levelData.items.size()];
        int count = 0;
        for (int i = 0; i < levelData.items.size(); i++) {
            Level.Item spawn = levelData.items.get(i);
            // Rooster coins are kept only for ROOSTER and special coins only for FOX or
            // GOLDEN_FOX. Every other spawn type, START included, becomes an Item.
            if ((character == GameState.Character.ROOSTER || spawn.type != Level.ItemType.ROOSTER_COIN)
                    && (character == GameState.Character.FOX || character == GameState.Character.GOLDEN_FOX || spawn.type != Level.ItemType.SPECIAL_COIN)) {
                tempCoins[count++] = new Item(this, levelData, player, spawn.x, spawn.y, spawn.type, spawn.id);
            }
        }
        // Copies into an array of exact size. For example, 10 spawns with 2 filtered out leave 8
        // items.
        items = new Item[count];
        for (int i = 0; i < count; i++) {
            items[i] = tempCoins[i];
            worldGroup.addActor(items[i]);
        }
        // One named sound set is loaded from the level for each event. Items and the player reach
        // them through these public fields.
        coinSounds = new MultiSound(levelData, "coin");
        specialCoinSounds = new MultiSound(levelData, "special_coin");
        roosterCoinSounds = new MultiSound(levelData, "rooster_coin");
        teleportSounds = new MultiSound(levelData, "teleport");
        trampolineSounds = new MultiSound(levelData, "trampoline");
        youDiedSound = new MultiSound(levelData, "you_died");
        youDiedRoosterSound = new MultiSound(levelData, "you_died_rooster");
        goalSound = new MultiSound(levelData, "goal");
        finalGoalSound = new MultiSound(levelData, "finalgoal");
        bestTimeSound = new MultiSound(levelData, "best_time");
        fastestTimeSound = new MultiSound(levelData, "fastest_time");
        flipSounds = new MultiSound(levelData, "flip");
        boostSounds = new MultiSound(levelData, "boost");
        rockGoodSounds = new MultiSound(levelData, "rock_good");
        rockBadSounds = new MultiSound(levelData, "rock_bad");
        lampSounds = new MultiSound(levelData, "lamp");
        errorSounds = new MultiSound(levelData, "error");
    }

    private void createDecorations() {
        decorations = new ImageLayer[levelData.imageLayers.size()];
        for (int i = 0; i < levelData.imageLayers.size(); i++) {
            decorations[i] = new ImageLayer(levelData.blockTextureAtlas, levelData.imageLayers.get(i));
            worldGroup.addActor(decorations[i]);
        }
    }

    private void spawnPlayer() {
        player = createPlayer(character);
        for (int i = 0; i < levelData.items.size(); i++) {
            Level.Item spawn = levelData.items.get(i);
            // Uses the START spawn whose id equals the character's ordinal. If several match, the
            // last one wins; if none match, the player keeps its default start.
            if (spawn.type == Level.ItemType.START && spawn.id == character.ordinal()) {
                player.startPosition.set(spawn.x, spawn.y);
            }
        }
    }

    private void createTutorial() {
        if (mode != GameState.GameType.TUTORIAL) {
            return;
        }
        tutorialOverlay = new Tutorial(gameStage, hudStage, skin, this, world, levelData);
    }

    private void createPhysicsBodies() {
        for (int i = 0; i < levelData.shapes.size(); i++) {
            Level.Shape seq = levelData.shapes.get(i);
            BodyDef bodyDef = new BodyDef();
            // Every shape gets a static body; shapes with a pathId get no fixtures in this method.
            bodyDef.type = BodyDef.BodyType.StaticBody;
            Body body = world.createBody(bodyDef);
            FixtureDef fixtureDef = new FixtureDef();
            if (seq.pathId != null) {
                continue;
            }
            if (seq.deadzone) {
                // A deadzone becomes a sensor polygon built from the flat x,y list, and the body's
                // user data points at the shape. For example, 8 floats give 4 vertices.
                Vector2[] vertices = new Vector2[seq.vertices.size() / 2];
                for (int j = 0; j < seq.vertices.size(); j += 2) {
                    vertices[j / 2] = new Vector2(seq.vertices.get(j), seq.vertices.get(j + 1));
                }
                PolygonShape shape = new PolygonShape();
                shape.set(vertices);
                fixtureDef.shape = shape;
                fixtureDef.isSensor = true;
                body.createFixture(fixtureDef);
                shape.dispose();
                body.setUserData(seq);
            } else {
                // Solid shapes become a closed loop of edges, and the modulo wraps the last vertex
                // back to the first. For example, 4 vertices give edges 0-1, 1-2, 2-3 and 3-0.
                for (int j = 0; j < seq.vertices.size(); ) {
                    float x1 = seq.vertices.get(j);
                    float y1 = seq.vertices.get(j + 1);
                    float x2 = seq.vertices.get((j + 2) % seq.vertices.size());
                    float y2 = seq.vertices.get((j + 3) % seq.vertices.size());
                    j += 2;

                    EdgeShape edgeShape = new EdgeShape();
                    edgeShape.set(new Vector2(x1, y1), new Vector2(x2, y2));
                    fixtureDef.shape = edgeShape;
                    body.createFixture(fixtureDef);
                    edgeShape.dispose();
                }
            }
        }
    }

    private void layoutHud() {
        float fac = hudScale;
        float x1 = GameSkin.MARGIN_X * fac;
        float y0 = GameSkin.MARGIN_Y * fac;
        float y1 = GameSkin.MARGIN_Y * 1f * fac;
        // Coins sit at 110 * fac and special coins at 250 * fac, both one margin below the top.
        // The time is right-aligned 40 * fac from the right edge and sits lower on tablets (1.25
        // margins), with the status label beneath it.
        coinLabel.setX(110f * fac);
        coinLabel.setY(hudStage.getHeight() - y1);
        specialCoinLabel.setX(250f * fac);
        specialCoinLabel.setY(hudStage.getHeight() - y1);
        timeLabel.setAlignment(Align.right, Align.right);
        timeLabel.setX(hudStage.getWidth() - 40f * fac);
        if (PlatformUtil.getInstance().isTabletDevice()) {
            timeLabel.setY(hudStage.getHeight() - y1 * 1.25f);
        } else {
            timeLabel.setY(hudStage.getHeight() - y1);
        }
        statusLabel.setAlignment(Align.right, Align.right);
        statusLabel.setX(timeLabel.getX());
        statusLabel.setY(hudStage.getHeight() - timeLabel.getHeight() - y1);
        pauseButton.setX(x1 - 32f * fac);
        pauseButton.setY(hudStage.getHeight() - y0 - 32f * fac);
    }

    private void markRunStarted() {
        // Runs once per run and never in ATTRACT_MODE; the listener uses this moment to preload
        // the next level.
        if (runState != RunState.NOT_STARTED || mode == GameState.GameType.ATTRACT_MODE) {
            return;
        }
        runState = RunState.STARTED;
        runListener.preloadNextLevel();
    }

    private void updateLayerCamera(ParallaxGroup layer) {
        // With normal +Z and d = -parallax, the plane is z = parallax. Rays through the top-left
        // and bottom-right pixels give the layer's visible rectangle as x, y, width and height.
        cameraPlane.set(cameraPlane.normal.x, cameraPlane.normal.y, cameraPlane.normal.z, -layer.parallax);
        Intersector.intersectRayPlane(camera.getPickRay(0, 0), cameraPlane, viewMin);
        Intersector.intersectRayPlane(camera.getPickRay(getWidth(), getHeight()), cameraPlane, viewMax);
        layer.prepareToRender(viewMin.x, viewMax.y, viewMax.x - viewMin.x, viewMin.y - viewMax.y);
    }

    private void saveLevelData() {
        if (!Uplink.isActive()) {
            return;
        }
        Uplink service = Uplink.getInstance();
        // Publishes every shape's flat vertex list as nested JSON arrays under "level", and
        // registers the "player" key that savePlayerPosition fills.
        service.registerCustomTweakable("level", "level");
        service.registerCustomTweakable("player", "player");

        StringWriter buffer = new StringWriter();
        JsonWriter json = new JsonWriter(buffer);
        try {
            json.beginArray();
            for (int i = 0; i < levelData.shapes.size(); i++) {
                json.beginArray();
                for (int j = 0; j < levelData.shapes.get(i).vertices.size(); j++) {
                    json.value(levelData.shapes.get(i).vertices.get(j).floatValue());
                }
                json.endArray();
            }
            json.endArray();
            service.setCustomTweakable("level", buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void renderParallaxLayer(ParallaxGroup layer, RenderingParameters context) {
        profiler.begin("renderParallaxGroup");
        // The fov shift is paired around the render call, which changes the matrix only in debug
        // mode.
        shiftCameraFov(true);
        layer.render(renderState, context, camera.combined);
        shiftCameraFov(false);
        profiler.end();
    }

    private void startNewRun() {
        if (mode != GameState.GameType.ATTRACT_MODE) {
            // In RACE, the ghost comes from the race board when it loads. Elsewhere it comes from
            // the level's board, except in TUTORIAL and TIMEDEMO. A recording already on levelData
            // is kept otherwise.
            if (mode == GameState.GameType.RACE) {
                if (raceState.loadScoreboard(levelData.worldLevel)) {
                    levelData.activeShadowRecording = raceState.scoreBoards.get(levelData.worldLevel).loadShadowRecording(character);
                }
            } else if (levelData.worldLevel.scoreBoard != null && mode != GameState.GameType.TUTORIAL && mode != GameState.GameType.TIMEDEMO) {
                levelData.activeShadowRecording = levelData.worldLevel.scoreBoard.loadShadowRecording(character);
            }
            if (levelData.activeShadowRecording != null) {
                // Replaces any ghost from the previous attempt before creating the new one.
                if (ghostActor != null) {
                    worldGroup.removeActor(ghostActor);
                    ghostActor = null;
                }
                levelData.activeShadowRecording.prepareToPlay(player.sprite.skeletonData);
                ghostActor = new ShadowPlayer(levelData, character, levelData.activeShadowRecording, player.animationStateData, player.getWidth(), player.getHeight());
                // The ghost mirrors the player in TIMEDEMO and is hidden when the "ghost"
                // preference is off. In RACE it is offset to the race's elapsed time. toBack draws
                // it behind the other world actors.
                ghostActor.setIsMirroredToRealPlayer(mode == GameState.GameType.TIMEDEMO);
                this.ghostActor.setPermanentlyHidden(!prefs.getBoolean("ghost", true));
                worldGroup.addActor(ghostActor);
                if (mode == GameState.GameType.RACE) {
                    ghostActor.setStartTime(raceState.elapsedTime);
                }
                ghostActor.toBack();
            }
            // Gravity is reset to its default, so changes made during the last attempt do not
            // carry over.
            world.setGravity(new Vector2(0.0f, gravityY));
            shadowRecorder = new ShadowRecorder();
            if (mode == GameState.GameType.RACE) {
                shadowRecorder.setStartTime(raceState.elapsedTime);
            }
            player.reset(shadowRecorder);
            finished = false;
            cameraFocus = null;
            elapsedTime = 0;
            stepTime = 0;
            quickResetStart = 0;
            timerRunning = false;
            if (screenshot != null) {
                screenshot.reset();
            }
            screenshotRequested = false;
            attemptCount++;
            resetCount = 0;
            if (controls != null) {
                refreshInputControls();
            }
            // Snaps the camera to the reset player before the run becomes visible.
            updateCamera(true, refreshPeriod);
            // Unpauses; restart had paused the game for the fade.
            setPaused(false);
            disposeOverlays();
            for (int i = 0; i < items.length; i++) {
                items[i].init(world);
            }
            // RACE carries coins, totals, time and target over from earlier levels. Otherwise the
            // totals count every coin type in the level data, whatever the character.
            if (mode == GameState.GameType.RACE) {
                player.coins = raceState.coins;
                player.roosterCoins = raceState.roosterCoins;
                player.specialCoins = raceState.specialCoins;
                runTime = raceState.elapsedTime;
                totalCoins = raceState.totalCoins;
                totalSpecialCoins = raceState.totalSpecialCoins;
                totalRoosterCoins = raceState.totalRoosterCoins;
                timeLimit = raceState.targetTimeNs;
            } else {
                runTime = 0;
                totalCoins = 0;
                totalSpecialCoins = 0;
                totalRoosterCoins = 0;
                for (int i = 0; i < levelData.items.size(); i++) {
                    if (levelData.items.get(i).type == Level.ItemType.COIN) {
                        totalCoins++;
                    } else if (levelData.items.get(i).type == Level.ItemType.SPECIAL_COIN) {
                        totalSpecialCoins++;
                    } else if (levelData.items.get(i).type == Level.ItemType.ROOSTER_COIN) {
                        totalRoosterCoins++;
                    }
                }
                timeLimit = levelData.targetTimeNs;
            }
            if (tutorialOverlay != null) {
                tutorialOverlay.reset();
            }
        }
    }

    private void disposeOverlays() {
        if (gameOverScreen != null) {
            gameOverScreen.close();
            gameOverScreen = null;
        }
        if (resultsScreen != null) {
            resultsScreen.close();
            resultsScreen = null;
        }
        if (countdownGroup != null) {
            countdownGroup.remove();
            countdownGroup = null;
            countdownLabel = null;
        }
    }

    private void requestRestart() {
        restart(true);
    }

    /**
     * Outside RACE, or when allowPathReset is false, the current level restarts in place: the
     * counter goes up, the game pauses, the fader fades in over 0.15 s, startNewRun runs, and the
     * fader fades out. requestRestart passes true, so in RACE a player-requested restart goes back
     * through the listener with the music, while didDie passes false to retry only this level.
     */
    private void restart(boolean allowPathReset) {
        {
            if (mode != GameState.GameType.RACE || !allowPathReset) {
                restartCount++;
                setPaused(true);
                skin.fader().addAction(Actions.sequence(Actions.fadeIn(0.15f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        startNewRun();
                    }
                }), Actions.fadeOut(0.15f)));
            } else {
                Music musicToRestart;
                FileHandle fileToRestart;
                musicToRestart = music;
                fileToRestart = musicFile;
                music = null;
                musicFile = null;
                cleanupLevel(true);
                runListener.restartRace(musicToRestart, fileToRestart);
            }
        }
    }

    /**
     * Returns the shared vector that draw overwrites every frame.
     */
    public Vector3 rootCameraBottomRight() {
        return cameraBottomRight;
    }

    public Vector3 rootCameraTopLeft() {
        return cameraTopLeft;
    }

    @Override
    public void updateOnThread(float delta) {
        // Does nothing while the actor is nearly invisible, for example during fades.
        if (getColor().a < 0.01f) {
            return;
        }
        elapsedTime += delta * 1E09;
        if (countdownNanos > 0) {
            // The countdown runs at twice real time and keeps paused true until it ends. At a
            // delta of 1/60 it loses about 33.3 million ns per frame, so 3e9 ns lasts 90 frames.
            countdownNanos -= delta * 1000000000L * 2;
            paused = countdownNanos > 0;
        }
        profiler.begin("step");
        if (!paused) {
            // Six velocity and six position iterations. Deferred runnables run after the step,
            // then the player updates.
            world.step(delta, 6, 6);
            while (!pendingActions.isEmpty()) {
                Runnable run = pendingActions.removeFirst();
                run.run();
            }
            stepTime += delta * 1E09;
            if (mode != GameState.GameType.ATTRACT_MODE) {
                player.update(delta);
            }
        }
        // The camera and world actors keep updating while paused in RACE, so the countdown plays
        // over a moving view.
        if (!paused || mode == GameState.GameType.RACE) {
            updateCamera(false, delta);
            worldGroup.act(delta);
            updateParallax();
        }
        profiler.end();
    }

    public void setCameraFreezePos(float x, float y, float z) {
        // Only valid while cameraFocus is set (after death, goal or black diamond, or in
        // ATTRACT_MODE); it updates that vector in place.
        cameraFocus.set(x, y, z);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public Vector3 actorPositionInViewCoords(Actor actor) {
        // Returns (0,0) unprojected, otherwise projects onto the HUD stage size. The result is a
        // shared scratch vector that the next call overwrites.
        scratchVector.set(actor.getX(), actor.getY(), 0);
        if (scratchVector.isZero()) {
            return scratchVector;
        }
        return camera.project(scratchVector, 0, 0, hudStage.getWidth(), hudStage.getHeight());
    }

    public void setTutorialCameraDistance(float cameraTargetY) {
        this.cameraTargetY = cameraTargetY;
    }

    public ShadowPlayer shadowPlayer() {
        return ghostActor;
    }

    public void blackDiamondCollected() {
        // Freezes the camera and records a result with hiddenCoins 1 and elapsedTime
        // Long.MAX_VALUE. If addResult accepts it, a copy is saved and synced on the loader
        // thread. Then the game leaves for the hidden level.
        if (finished || mode == GameState.GameType.ATTRACT_MODE || isTransitioning()) {
            return;
        }
        if (cameraFocus == null) {
            cameraFocus = new Vector3(player.body.getPosition().x, player.body.getPosition().y, 0);
        }
        final ScoreBoard scoreboard = currentProgress();
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = character;
        result.elapsedTime = Long.MAX_VALUE;
        result.hiddenCoins = 1;
        boolean saved = scoreboard.addResult(result, null);
        if (saved) {
            final ScoreBoard copy = scoreboard.copy();
            assets.runOnLoaderThread(new Runnable() {
                @Override
                public void run() {
                    copy.save();
                    if (social != null && social.isSignedIn()) {
                        social.syncResults();
                        social.saveSnapshot();
                    }
                }
            });
        }
        exitToHiddenLevel();
    }

    public void cleanupLevel(boolean immediate) {
        // Returns while already transitioning, so repeated calls during the fade do nothing.
        if (isTransitioning()) {
            return;
        }
        if (pauseMenu != null) {
            pauseMenu.close();
            pauseMenu = null;
        }
        stopMusic();
        hideTouchHints();
        disposeOverlays();
        if (tutorialOverlay != null) {
            tutorialOverlay.close();
            tutorialOverlay = null;
        }

        // The world fades over 0.15 s, or 0. Then asset loading is unpaused, worldGroup and this
        // actor are removed, the Box2D world is disposed and level drawing ends. Screenshot
        // disposal and levelDiscarded are posted to the next frame.
        worldGroup.addAction(Actions.sequence(Actions.fadeOut(immediate ? 0.15f : 0), Actions.run(new Runnable() {
            @Override
            public void run() {
                assets.setPaused(false);
                worldGroup.remove();
                final Screenshot capture = screenshot;
                screenshot = null;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (capture != null) {
                            capture.dispose();
                        }
                    }
                });
                remove();
                world.dispose();
                levelData.endDrawing(skin.fader());
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        runListener.levelDiscarded(levelData);
                    }
                });
            }
        })));
        // Input is detached only in modes that attached it; controller removal and the navigation
        // reset are posted to the next frame.
        if (mode != GameState.GameType.ATTRACT_MODE && mode != GameState.GameType.TIMEDEMO) {
            removeListener(inputListener);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    ControllerUtils.setInhibitMenuNavigation(false);
                    Controllers.removeListener(controllerListener);
                }
            });
            hudGroup.addAction(Actions.sequence(Actions.fadeOut(immediate ? 0.15f : 0), Actions.run(new Runnable() {
                @Override
                public void run() {
                    hudGroup.remove();
                }
            })));
        }
    }

    public Player createPlayer(GameState.Character character) {
        return new Player(this, world, levelData, character);
    }

    public void startGameIfNeeded() {
        if (timerRunning) {
            return;
        }
        // Ignores calls during the first 0.2 s (2e8 ns) of a run. The timer and the ghost start at
        // most once per run.
        if (elapsedTime < 2E08F) {
            // just started the level
            return;
        }
        timerRunning = true;
        timerStartTime = elapsedTime;
        if (ghostActor != null) {
            ghostActor.start();
        }
    }

    private int attemptCount;

    public void didDie() {
        // Ignored while the camera is frozen or the level is leaving. Sound variant 1 plays when
        // the truncated x is a multiple of 10, for example 120.7 becomes 120.
        if (cameraFocus != null || isTransitioning()) {
            return;
        } else if (character == GameState.Character.ROOSTER) {
            youDiedRoosterSound.play(((int) player.getX() % 10 == 0) ? 1 : 0);
        } else {
            youDiedSound.play(((int) player.getX() % 10 == 0) ? 1 : 0);
        }

        if (social != null) {
            // Shifts the death history so the newest x is at index 0. The achievement unlocks when
            // all five slots are non-zero and every older death lies within 2 units of the newest;
            // a stored 0 ends the scan as an empty slot.
            System.arraycopy(recentX, 0, recentX, 1, recentX.length - 1);
            recentX[0] = player.getX();
            float twoSecondMaxDeviation = 0;
            int i = 1;
            for (; i < recentX.length; i++) {
                if (recentX[i] == 0) {
                    break;
                }
                twoSecondMaxDeviation = Math.max(Math.abs(recentX[i] - recentX[0]), twoSecondMaxDeviation);
            }
            if (i == recentX.length && twoSecondMaxDeviation <= 2) {
                social.unlockAchievement(GameState.GlobalAchievement.INDOMITABLE_FOX);
            }
        }

        // A checkpoint respawn needs an activatable item and a saved checkpoint, and outside RACE
        // fewer than 4 respawns so far. A RACE death without a checkpoint restarts only this
        // level. Otherwise the camera freezes and the game-over screen opens.
        if (player.shouldActivateItem() && player.canRestoreCheckpoint() && (mode == GameState.GameType.RACE || resetCount < 4)) {
            respawnAtCheckpoint();
            return;
        } else if (mode == GameState.GameType.RACE) {
            restart(false);
            return;
        }
        recentTimes[0] = 0;
        cameraFocus = new Vector3(player.body.getPosition().x, player.body.getPosition().y, 0);
        showGameOverScreen(false);
    }

    public void saveCompletedRun() {
        // Does nothing when a scoreboard already loads. Otherwise it writes a board with the mode
        // and the level's own target time and saves a copy on the loader thread.
        if (levelData.worldLevel.loadScoreboard()) {
            return;
        }
        levelData.worldLevel.scoreBoard = new ScoreBoard(levelData.worldLevel.path, totalCoins, totalSpecialCoins, totalRoosterCoins, levelData.targetTimeNs, mode);
        final ScoreBoard copy = levelData.worldLevel.scoreBoard.copy();
        assets.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                copy.save();
            }
        });
    }

    public void didReachGoal() {
        // Releases menu navigation even when the call is then ignored.
        ControllerUtils.setInhibitMenuNavigation(false);
        if (finished || mode == GameState.GameType.ATTRACT_MODE || isTransitioning()) {
            return;
        }
        // TIMEDEMO ends the session when the goal is reached, with no results screen.
        if (mode == GameState.GameType.TIMEDEMO) {
            cleanupLevel(true);
            runListener.gameOver();
            return;
        }
        if (mode != GameState.GameType.TUTORIAL) {
            if (!finalGoalSound.isEmpty()) {
                finalGoalSound.play();
            } else {
                goalSound.play();
            }
        }
        // Runs before finished is set, because maybeRequestScreenshot returns once the run is
        // finished.
        maybeRequestScreenshot();
        finished = true;
        if (cameraFocus == null) {
            cameraFocus = new Vector3(player.body.getPosition().x, player.body.getPosition().y, 0);
        }

        final GameState.Character finalCharacter = character;
        // The tutorial leaves for the next level after 3 s, with no scoreboard.
        if (mode == GameState.GameType.TUTORIAL) {
            hudStage.addAction(Actions.sequence(Actions.delay(3f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    exitToNextLevel(true);
                }
            })));
            return;
        }
        // Computed before currentProgress, which may assign a new scoreboard to the level.
        final boolean advanceAvailable = mode != GameState.GameType.RACE && !levelData.worldLevel.loadScoreboard();
        {
            ScoreBoard scoreboard = currentProgress();
            // A copy taken before this run's result is added, passed to the results screen as the
            // previous state.
            final ScoreBoard previousScoreBoard = scoreboard.copy();
            int unlocksBefore = 0;
            // The collected-achievement count is read before and after the result only for FOX
            // outside RACE; other characters pass 0 for both.
            if (finalCharacter == GameState.Character.FOX && mode != GameState.GameType.RACE) {
                unlocksBefore = levelData.worldLevel.world.getCollectedAchievementsForCharacter(finalCharacter);
            }
            final ScoreBoard.Result result = new ScoreBoard.Result();
            result.character = finalCharacter;
            result.coins = player.coins;
            result.specialCoins = player.specialCoins;
            result.roosterCoins = player.roosterCoins;
            // Truncates run time to whole milliseconds. For example, 12,345,678,901 ns becomes
            // 12,345,000,000.
            result.elapsedTime = (runTime / 1000000) * 1000000;
            if (mode == GameState.GameType.RACE) {
                // On the last race level, pending results are applied only if better. Then copies
                // of every race board are saved, the best total is submitted when positive, and
                // the ghost recording is attached, all on the loader thread.
                raceState.addPendingResult(levelData.worldLevel, result);
                if (raceState.isLastLevel(levelData.worldLevel)) {
                    if (raceState.applyPendingResultsIfBetter()) {
                        ScoreBoard.Result bestResult = scoreboard.computeBestResult(finalCharacter);
                        final long bestTime = bestResult != null ? scoreboard.totalScoreForResult(bestResult) : 0;
                        final String boardId = raceState.world.path;
                        final ShadowRecorder builder = shadowRecorder;
                        final ArrayList<ScoreBoard> boards = new ArrayList<ScoreBoard>();
                        for (ScoreBoard board : raceState.scoreBoards.values()) {
                            boards.add(board.copy());
                        }
                        assets.runOnLoaderThread(new Runnable() {
                            @Override
                            public void run() {
                                if (builder != null) {
                                    result.recording = builder.getRecording();
                                }
                                for (ScoreBoard board : boards) {
                                    board.save();
                                }
                                if (social != null && social.isSignedIn()) {
                                    if (bestTime > 0) {
                                        social.recordRaceResult(boardId, bestTime, character);
                                    }
                                    social.saveSnapshot();
                                }
                            }
                        });
                    }
                } else {
                    final ShadowRecorder builder = shadowRecorder;
                    assets.runOnLoaderThread(new Runnable() {
                        @Override
                        public void run() {
                            if (builder != null) {
                                result.recording = builder.getRecording();
                            }
                        }
                    });
                }
            } else {
                // Saves and syncs only when addResult accepts the result.
                if (scoreboard.addResult(result, social)) {
                    final ShadowRecorder builder = shadowRecorder;
                    final ScoreBoard finalCopy = scoreboard.copy();
                    assets.runOnLoaderThread(new Runnable() {
                        @Override
                        public void run() {
                            if (builder != null) {
                                result.recording = builder.getRecording();
                            }
                            finalCopy.save();
                            if (social != null && social.isSignedIn()) {
                                social.syncResults();
                                social.saveSnapshot();
                            }
                        }
                    });
                }
            }

            if (gameOverScreen != null) {
                gameOverScreen.close();
                gameOverScreen = null;
            }
            pauseButton.setDisabled(true);
            // A RACE level that is not the last carries time, coins and points into raceState and
            // moves straight on, with no results screen.
            if (mode == GameState.GameType.RACE && !raceState.isLastLevel(levelData.worldLevel)) {
                raceState.elapsedTime = runTime;
                raceState.coins = player.coins;
                raceState.specialCoins = player.specialCoins;
                raceState.roosterCoins = player.roosterCoins;
                raceState.setPointsDiff(levelData.worldLevel, finalCharacter);
                exitToNextLevel(advanceAvailable);
                return;
            }
            pauseButton.addAction(Actions.fadeOut(0.15f));
            timeLabel.addAction(Actions.fadeOut(0.15f));
            coinLabel.addAction(Actions.fadeOut(0.15f));
            specialCoinLabel.addAction(Actions.fadeOut(0.15f));
            int unlocksAfter = 0;
            if (finalCharacter == GameState.Character.FOX && mode != GameState.GameType.RACE) {
                unlocksAfter = levelData.worldLevel.world.getCollectedAchievementsForCharacter(finalCharacter);
            }
            resultsScreen = new ResultsScreen(hudStage, skin, levelData, saveData, assets, social, mode, scoreboard, result, previousScoreBoard, unlocksBefore, unlocksAfter, advanceAvailable, mode == GameState.GameType.RACE, new ResultsScreen.Listener() {
                @Override
                public void canceled() {
                    cleanupLevel(true);
                    runListener.gameOver();
                }
                @Override
                public void goToNextLevel() {
                    exitToNextLevel(advanceAvailable);
                }
                @Override
                public void retry() {
                    pauseButton.setDisabled(false);
                    pauseButton.addAction(Actions.fadeIn(0.15f));
                    timeLabel.addAction(Actions.fadeIn(0.15f));
                    coinLabel.addAction(Actions.fadeIn(0.15f));
                    specialCoinLabel.addAction(Actions.fadeIn(0.15f));
                    enableInput();
                    requestRestart();
                }
                @Override
                public void goToChallengeLevel() {
                    exitToChallengeLevel();
                }
            });
            // Unlocks STILL_RUNNING when the goal is reached while inside a deadzone.
            if (social != null && player.inDeadzone) {
                social.unlockAchievement(GameState.GlobalAchievement.STILL_RUNNING);
            }
            // With more than two cores, the next level is preloaded 0.1 s after the results
            // appear. Otherwise act triggers it once the player leaves the view or the pause lasts
            // over 2 s.
            if (Runtime.getRuntime().availableProcessors() > 2) {
                hudStage.addAction(Actions.sequence(Actions.delay(0.1f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        markRunStarted();
                    }
                })));
            }
            if (screenshot.wasTaken()) {
                resultsScreen.addScreenshot(screenshot);
            }
        }
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            // Unloads through the asset manager only when the file exists.
            if (musicFile != null && musicFile.exists()) {
                assets.unload(musicFile);
            }
            music = null;
            musicFile = null;
        }
    }

    public void updateParallax() {
        for (ParallaxGroup effect : levelData.renderingParallaxGroups) {
            updateLayerCamera(effect);
        }
    }

    public GameState.GameType gameType() {
        return mode;
    }

    public GestureDetector gestureDetector() {
        return controls;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Tracks stage size changes by comparing the stage with this actor's size, which
        // resizeStage keeps equal.
        if (gameStage.getWidth() != getWidth() || gameStage.getHeight() != getHeight()) {
            resizeStage();
        }
        if (frameTimes != null) {
            frameTimes[frameIndex] = delta;
            frameIndex = (frameIndex + 1) % frameTimes.length;
        }
        updateHud(elapsedTime, delta);
        savePlayerPosition();
        // While Uplink is active, gravity is reapplied every frame so a tweaked gravityY takes
        // effect at once.
        if (Uplink.isActive()) {
            world.setGravity(new Vector2(0.0f, gravityY));
        }
        if (mode != GameState.GameType.ATTRACT_MODE && mode != GameState.GameType.TIMEDEMO) {
            if (player != null) {
                boolean outOfCamera = false;
                if (finished && player.getX() > cameraBottomRight.x) {
                    outOfCamera = true;
                }
                // Asset loading stays paused during play. It resumes once the player has run past
                // the right view edge after finishing, or after 2 s (2e9 ns) paused, and that
                // moment also triggers the preload.
                outOfCamera |= paused && (TimeUtils.nanoTime() - pauseStartTime) > 2E09F;
                if (outOfCamera) {
                    markRunStarted();
                }
                assets.setPaused(!(outOfCamera));
            }
        }
        if (mode == GameState.GameType.TIMEDEMO) {
            if (player != null) {
                // TIMEDEMO blocks player input, starts the timer after the 0.2 s grace and ends
                // when the ghost finishes.
                player.inhibitMovemement = true;
                startGameIfNeeded();
                if (ghostActor != null && ghostActor.isFinished()) {
                    didReachGoal();
                }
            }
        }
        if (player != null && !player.onGround && player.getRotation() > 8f && player.getRotation() < 90f) {
            maybeRequestScreenshot();
        }
        // Takes the requested capture here, after the frame's updates and outside draw.
        if (screenshotRequested) {
            screenshotRequested = false;
            takeScreenshot();
        }
    }

    public void addActor(final Actor actor) {
        worldGroup.addActor(actor);
    }

    public boolean hasReachedGoal() {
        return finished;
    }

    public boolean hasStartedGame() {
        return timerRunning;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Draws nothing while nearly invisible, matching updateOnThread.
        if (getColor().a < 0.01f) {
            return;
        }

        camera.update();
        shiftCameraFov(true);
        batch.setProjectionMatrix(camera.combined);
        boolean drewItems = false;
        shiftCameraFov(false);
        // World-plane corners at z = 0, read by act and by the debug box.
        cameraPlane.set(cameraPlane.normal.x, cameraPlane.normal.y, cameraPlane.normal.z, 0);
        Intersector.intersectRayPlane(camera.getPickRay(0, 0), cameraPlane, cameraTopLeft);
        Intersector.intersectRayPlane(camera.getPickRay(getWidth(), getHeight()), cameraPlane, cameraBottomRight);
        // Parallax groups render with their own GL state, so the stage batch is closed here and
        // reopened near the end.
        batch.end();
        renderState.reset();
        renderContext.backgroundTextureProvider = skin.fader();
        renderContext.invFadeToBlackAmount = 1;
        renderContext.crystalZoomFactor = levelData.crystalEffectStrength;
        renderContext.glitterStrength = levelData.glitterStrength;
        renderContext.glitterSharpness = levelData.glitterSharpness;
        renderContext.glitterNoise = levelData.glitterNoise;
        renderContext.crystalHighlightFactor = 0;
        renderContext.maskColor = this.getColor();
        // Forces blending while the actor is fading (alpha below 0.99).
        renderContext.forceBlending = getColor().a < 0.99f;
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        renderState.pass = RenderingState.Pass.TRANSPARENT;
        int i = 0;
        // Finds the first group that renders in the transparent pass and depends on the background
        // texture. If none exists, i becomes 0 and the split pass below is skipped.
        for (i = 0; i < levelData.renderingParallaxGroups.length; i++) {
            ParallaxGroup layer = levelData.renderingParallaxGroups[i];
            if (layer.shouldRender(renderState) && layer.dependsOnBackgroundTexture()) {
                break;
            }
        }
        if (i >= levelData.renderingParallaxGroups.length) {
            i = 0;
        }
        renderState.pass = RenderingState.Pass.OPAQUE;
        // Groups before i render opaque in descending index order and then transparent in
        // ascending order. World items are drawn just before the first transparent group with
        // parallax above 0. The fader then flushes its background before the remaining groups
        // render.
        if (i > 0) {
            for (int j = i - 1; j >= 0; j--) {
                ParallaxGroup layer = levelData.renderingParallaxGroups[j];
                if (layer.shouldRender(renderState)) {
                    renderParallaxLayer(layer, renderContext);
                }
            }
            Gdx.gl.glDepthMask(false);
            renderState.pass = RenderingState.Pass.TRANSPARENT;
            for (int j = 0; j < i; j++) {
                ParallaxGroup layer = levelData.renderingParallaxGroups[j];
                if (layer.shouldRender(renderState)) {
                    if (layer.parallax > 0 && !drewItems) {
                        renderItems(batch, parentAlpha);
                        drewItems = true;
                    }
                    renderParallaxLayer(layer, renderContext);
                }
            }
            if (!drewItems && levelData.renderingParallaxGroups[i].shouldRender(renderState) && levelData.renderingParallaxGroups[i].parallax > 0) {
                renderItems(batch, parentAlpha);
                drewItems = true;
            }
            skin.fader().flushBackground();
            Gdx.gl.glDepthMask(true);
            renderState.reset();
        }
        // Groups from i onward render in the same way: opaque descending, then transparent
        // ascending with the items inserted before the first group with parallax above 0. If no
        // such group exists, the items are drawn last.
        for (int j = levelData.renderingParallaxGroups.length - 1; j >= i; j--) {
            ParallaxGroup layer = levelData.renderingParallaxGroups[j];
            if (layer.shouldRender(renderState)) {
                renderParallaxLayer(layer, renderContext);
            }
        }
        Gdx.gl.glDepthMask(false);
        renderState.pass = RenderingState.Pass.TRANSPARENT;
        for (; i < levelData.renderingParallaxGroups.length; i++) {
            ParallaxGroup layer = levelData.renderingParallaxGroups[i];
            if (layer.shouldRender(renderState)) {
                if (layer.parallax > 0 && !drewItems) {
                    renderItems(batch, parentAlpha);
                    drewItems = true;
                }
                renderParallaxLayer(layer, renderContext);
            }
        }
        if (!drewItems) {
            renderItems(batch, parentAlpha);
            drewItems = true;
        }
        Gdx.gl.glDepthMask(true);
        batch.begin();
        // With no decorations and no parallax groups, shape outlines are drawn as 8-pixel black
        // lines with Y negated, closing each loop with modulo.
        if (decorations.length == 0 && levelData.renderingParallaxGroups.length == 0) {
            batch.end();
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.setColor(0f, 0f, 0f, parentAlpha);
            Gdx.gl.glLineWidth(8f);
            for (Level.Shape seq : levelData.shapes) {
                shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
                for (int j = 0; j < seq.vertices.size(); ) {
                    shapeRenderer.line(seq.vertices.get(j), -seq.vertices.get(j + 1), seq.vertices.get((j + 2) % seq.vertices.size()), -seq.vertices.get((j + 3) % seq.vertices.size()));
                    j += 2;
                }
                shapeRenderer.end();
            }
            batch.begin();
        }
        // Debug mode outlines the z = 0 view rectangle in red, drawn from the pulled-back camera.
        if (prefs.getBoolean("renderDebugging", false)) {
            batch.end();
            shiftCameraFov(true);
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.setColor(1f, 0f, 0f, 1);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.box(cameraTopLeft.x, cameraTopLeft.y, 0, cameraBottomRight.x - cameraTopLeft.x, cameraBottomRight.y - cameraTopLeft.y, 0);
            shapeRenderer.end();
            shiftCameraFov(false);
            batch.begin();
        }
        if (tapTimes != null) {
            batch.end();
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.setColor(0f, 0.7f, 0f, parentAlpha);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            for (int i2 = 0; i2 < tapTimes.length; i2++) {
                float offset = (float) (elapsedTime - tapTimes[i2]) * 2f / 100000000f;
                float x = viewMin.x, x2 = viewMax.x, y = (viewMin.y + viewMax.y) / 2;
                shapeRenderer.circle((x + x2) / 2 + (x2 - x) / 5 - offset, y + 4, 1);
            }
            shapeRenderer.end();
            batch.begin();
        }
        if (frameTimes != null && hudStage != null) {
            batch.end();
            shapeRenderer.setProjectionMatrix(hudStage.getCamera().combined);
            shapeRenderer.setColor(0f, 0.7f, 0f, parentAlpha);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            for (int i2 = 0; i2 < frameTimes.length; i2++) {
                shapeRenderer.rect(i2 * 2, 0, 1, (frameTimes[i2] / (1f / 60f)) * getHeight() / 4f);
            }
            shapeRenderer.end();
            batch.begin();
        }
        // Restores standard alpha blending and turns off depth testing before the stage draws
        // anything else, then runs the one-shot task.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        if (afterRenderTask != null) {
            afterRenderTask.run();
            afterRenderTask = null;
        }
    }

    @Override
    public void onTap() {
        // Each tap advances the player's run and may request a screenshot; taps are ignored while
        // paused.
        if (!paused) {
            player.run();
            maybeRequestScreenshot();
            if (tapTimes != null) {
                tapTimes[historyIndex] = elapsedTime;
                historyIndex = (historyIndex + 1) % tapTimes.length;
            }
        }
    }

    /**
     * No flip action: GestureDetector never creates its FlipDetector, and gravity flips come only
     * from FLIPPER items.
     */
    @Override
    public void onFlip(int direction) {
    }

    public boolean isTransitioning() {
        // Counts as leaving once the actor is detached or worldGroup has an action running, which
        // is the case during cleanupLevel's fade.
        return !hasParent() || worldGroup.getActions().size != 0;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseGame() {
        // Pausing counts as starting the run, so preloading may begin. An open game-over screen is
        // closed, and its skip flag is remembered so resuming reopens it as it was.
        markRunStarted();
        boolean gameOverWasOpen = false, gameOverSkippable = false;
        if (gameOverScreen != null) {
            gameOverSkippable = gameOverScreen.canSkipLevel;
            gameOverScreen.close();
            gameOverScreen = null;
            gameOverWasOpen = true;
        }
        ControllerUtils.setInhibitMenuNavigation(false);
        hideTouchHints();
        paused = true;
        pauseStartTime = TimeUtils.nanoTime();
        // The HUD fades out; both canceled and gameRestarted fade it back in, except the counters
        // in the tutorial.
        timeLabel.addAction(Actions.fadeOut(0.15f));
        coinLabel.addAction(Actions.fadeOut(0.15f));
        specialCoinLabel.addAction(Actions.fadeOut(0.15f));
        pauseButton.addAction(Actions.fadeOut(0.15f));
        final boolean reopenGameOver = gameOverWasOpen;
        final boolean reopenSkippable = gameOverSkippable;
        pauseMenu = new OptionsMenu(hudStage, skin, true, music, null, null, new OptionsMenu.Listener() {
            @Override
            public void languageMenuEntered() {
            }
            @Override
            public void canceled() {
                pauseMenu = null;
                paused = false;
                if (mode != GameState.GameType.TUTORIAL) {
                    timeLabel.addAction(Actions.fadeIn(0.15f));
                    coinLabel.addAction(Actions.fadeIn(0.15f));
                    specialCoinLabel.addAction(Actions.fadeIn(0.15f));
                }
                if (ghostActor != null) {
                    ghostActor.setPermanentlyHidden(!prefs.getBoolean("ghost", true));
                }
                pauseButton.addAction(Actions.fadeIn(0.15f));
                refreshInputControls();
                enableInput();
                if (reopenGameOver) {
                    showGameOverScreen(reopenSkippable);
                }
            }
            @Override
            public void likeMenuEntered() {
            }
            @Override
            public void gameRestarted() {
                pauseMenu = null;
                paused = false;
                if (mode != GameState.GameType.TUTORIAL) {
                    timeLabel.addAction(Actions.fadeIn(0.15f));
                    coinLabel.addAction(Actions.fadeIn(0.15f));
                    specialCoinLabel.addAction(Actions.fadeIn(0.15f));
                }
                pauseButton.addAction(Actions.fadeIn(0.15f));
                refreshInputControls();
                enableInput();
                requestRestart();
            }
            @Override
            public void gameExited() {
                pauseMenu = null;
                cleanupLevel(true);
                runListener.gameOver();
                paused = false;
            }
            @Override
            public void tutorialStarted() {
                pauseMenu = null;
                if (tutorialOverlay != null) {
                    // Inside the tutorial this only restarts it; elsewhere it leaves for the
                    // tutorial.
                    gameRestarted();
                } else {
                    cleanupLevel(true);
                    runListener.goToTutorial();
                    paused = false;
                }
            }
            @Override
            public void debugTriggerActivated(OptionsMenu.DebugTrigger event) {
            }
            @Override
            public void showPrivacyClicked() {
            }
            @Override
            public void aboutMenuEntered() {
            }
        });
    }

    public Player player() {
        return player;
    }

    public void postPhysicsUpdateRunnable(Runnable runnable) {
        // push adds to the head and the drain in updateOnThread takes from the head, so runnables
        // posted before one step run newest first.
        pendingActions.push(runnable);
    }

    /**Called after draw has completed */
    public void setAfterRenderTask(Runnable task) {
        afterRenderTask = task;
    }

    public void removeActor(Actor actor) {
        worldGroup.removeActor(actor);
    }

    /**
     * Tracks whether markRunStarted has already fired for this game.
     */
    private enum RunState {
        NOT_STARTED, STARTED;
    }

    /**
     * Callbacks through which the game hands control back. Music and file handles passed here
     * belong to the receiver, because this game has already nulled its own references.
     */
    public interface Listener {
        void preloadNextLevel();
        void aboutToStart(Game game);
        void goToTutorial();
        void levelDiscarded(Level level);

        void goToChallengeLevel(Music music, FileHandle musicFile);

        void gameOver();

        void restartRace(Music musicToRestart, FileHandle fileToRestart);

        void goToNextLevel(Music music, FileHandle musicFile, boolean advanceAvailable);

        void goToHiddenLevel(Music music, FileHandle musicFile);

        void showReplay(Level level, ShadowRecording shadowRecording, Runnable goBack);
    }
}
