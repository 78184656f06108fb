package game;

import app.assets.GameAssetManager;
import app.assets.Localizer;
import app.graphics.shader.EffectInstance;
import app.graphics.shader.LayeredImage;
import app.graphics.shader.LevelDrawer;
import app.graphics.shader.RenderContext;
import app.graphics.shader.RenderState;
import app.services.PlatformServices;
import app.services.Profiler;
import app.ui.GameOverDialog;
import app.ui.GamepadMapper;
import app.ui.LevelResultDialog;
import app.ui.PauseMenu;
import app.ui.UiSkin;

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
import math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import app.physics.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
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

public class PlayScreen extends Actor implements MotionDetector.Listener, FloatCallback {

    public static final String NOTE = null;

    @PlatformService.Range(max = 40.0F, min = -40.0F)
    private static float gravityY = 20f;
    @PlatformService.Range(max = 100.0F, min = 0.0F)
    private static float zoomWide = 16.0f;
    @PlatformService.Range(max = 100.0F, min = 0.0F)
    private static float zoomTall = 30.0f;
    @PlatformService.Range(max = 10.0F, min = 0.0F)
    private static float zoomTiltFactor = 0.5f;
    @PlatformService.Range(max = 10.0F, min = 0.0F)
    private static float zoomSpeedFactor = 0.1f;
    private final Stage gameStage;
    private float hudScale;
    private Stage hudStage;
    private Group hudGroup;
    private final LevelData levelData;
    private int historyIndex;
    public SoundPlayer bestTimeSound;
    private boolean replayRequested;
    private ArrayDeque<Runnable> pendingActions = new ArrayDeque<Runnable>();
    private FileHandle musicSound;
    private Music music;
    private GameAssetManager audio;
    private SocialManager achievements;
    private Player player;
    private Level.LevelStats raceState;
    private int totalCoins;
    public SoundPlayer coinSound;
    LayeredImage[] decorations;
    public SoundPlayer trampolineSound;
    private World world;
    Random random = new Random();
    public SoundPlayer youDiedSound;
    private int restartCount;
    private SaveData saveData;
    public SoundPlayer youDiedRoosterSound;
    private int totalSpecialCoins;
    private int totalRoosterCoins;
    public SoundPlayer finalGoalSound;
    private long timeLimit;
    private int resetCount;
    private Label coinLabel;
    private Label timeLabel;
    private Label specialCoinLabel;
    private Label statusLabel;
    private long[] recentTimes = new long[4];
    private float zoom;
    public SoundPlayer specialCoinSound;
    public LevelItem[] coins;
    public SoundPlayer boostSound;
    /**
     * Recent death positions, used for the INDOMITABLE_FOX achievement
     */
    private float[] recentX = new float[5];
    private final UiSkin assets;
    private boolean touchControls;
    private Vector3 cameraFocus;
    private LevelDrawer levelRenderer;
    private RunListener runListener;
    public SoundPlayer lampSound;
    public SoundPlayer errorSound;
    public SoundPlayer goalSound;
    public SoundPlayer teleportSound;
    public SoundPlayer fastestTimeSound;
    private SaveData.Character character;
    public SoundPlayer flipSound;
    private Label titleLabel;
    private Button pauseButton;
    private final Group worldGroup;
    private long quickResetStart;
    private Interstitial tutorialOverlay;
    private long pauseStartTime;
    private PauseMenu pauseMenu;
    private GameOverDialog startMenu;
    private LevelResultDialog resultsScreen;
    private Label hintLabel;
    private boolean renderDebug;
    private SaveData.GameMode mode;
    private final float[] frameTimes = null;
    public SoundPlayer roosterCoinSound;
    private final long[] tapTimes = null;

    private boolean timerRunning;
    private InputListener inputListener;
    private MotionDetector controls = null;
    private ControllerListener gestureListener;
    private PlayerActor ghostActor;
    private Group countdownGroup;
    private RecordingBuilder ghostRecording;
    private int frameIndex;
    private boolean paused;
    private Profiler profiler;
    private long elapsedTime;
    private Camera camera;
    private float cameraX;
    private float cameraY;
    private float cameraZoom;
    private long finishTime;
    private long countdownNanos;
    private Preferences prefs;
    private long stepTime;

    private long runTime;
    private boolean finished;
    RenderContext renderContext = new RenderContext();
    Runnable afterRenderTask;

    private Vector2 cameraPos = new Vector2();
    private ShapeRenderer shapeRenderer = new ShapeRenderer();
    private Group touchHintGroup;
    private RunState runState = RunState.NOT_STARTED;

    Vector3 viewMin = new Vector3();
    Vector3 viewMax = new Vector3();
    Vector3 cameraMax = new Vector3();
    Vector3 cameraMin = new Vector3();
    Plane cameraPlane = new Plane(new Vector3(0, 0, 1), 0);
    RenderState renderState = new RenderState();
    private Vector2 scratchPoint = new Vector2();
    private Vector3 scratchVector = new Vector3();
    private float cameraTargetY = 16;
    private com.badlogic.gdx.utils.StringBuilder countdownBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    public SoundPlayer rockBadSound;
    public SoundPlayer rockGoodSound;
    private Label countdownLabel;

    private com.badlogic.gdx.utils.StringBuilder hudBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    private com.badlogic.gdx.utils.StringBuilder speciesBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    private com.badlogic.gdx.utils.StringBuilder timeBuilder = new com.badlogic.gdx.utils.StringBuilder(64);
    private com.badlogic.gdx.utils.StringBuilder coinBuilder = new com.badlogic.gdx.utils.StringBuilder(64);

    public PlayScreen(Stage gameStage, Stage hudStage, final UiSkin assets, final SaveData saveData, GameAssetManager audio, SocialManager achievements, final MotionDetector controls, final LevelData levelData, final SaveData.GameMode mode, SaveData.Character character, Music music, FileHandle musicSound, RunListener runListener) {
        this.gameStage = gameStage;
        this.hudStage = hudStage;
        this.assets = assets;
        this.saveData = saveData;
        this.levelData = levelData;
        this.music = music;
        this.musicSound = musicSound;
        this.audio = audio;
        this.achievements = achievements;
        this.mode = mode != null ? mode : SaveData.GameMode.NORMAL;
        this.character = character != null ? character : SaveData.Character.FOX;
        this.runListener = runListener;
        prefs = GameApp.getPrefs();
        this.zoom = PlatformServices.getInstance().getScale();
        this.profiler = PlatformServices.getInstance().getProfiler();
        this.renderDebug = prefs.getBoolean("renderDebugging", false);
        this.touchControls = prefs.getBoolean("enableTouchControls", false);
        if (this.mode == SaveData.GameMode.RACE) {
            raceState = levelData.backdrop.level.getStats();
        }

        world = new World(new Vector2(0.0f, gravityY), true);
        world.setAutoClearForces(false);
        worldGroup = new Group();

        gameStage.addActor(this);

        createTutorial();
        if (this.mode != SaveData.GameMode.ATTRACT_MODE && this.mode != SaveData.GameMode.TIMEDEMO) {
            initHud();
        }
        resizeStage();

        if (controls != null) {
            this.controls = controls;
            controls.setListener(this);
            refreshInputControls();
        }

        levelData.unload();
        levelData.drawForeground(assets.getBackdrop());

        createPhysicsBodies();
        createDecorations();
        if (this.mode != SaveData.GameMode.ATTRACT_MODE) {
            spawnPlayer();
            createCoins();
            if (this.mode != SaveData.GameMode.TIMEDEMO) {
                inputListener = new InputListener() {
                    @Override
                    public boolean keyDown(InputEvent event, int keycode) {
                        if (!paused) {
                            if (keycode == Input.Keys.A || keycode == Input.Keys.Z) {
                                onTrigger();
                                return true;
                            } else if (keycode == Input.Keys.SPACE || keycode == Input.Keys.CENTER || keycode == Input.Keys.MEDIA_PLAY_PAUSE) {
                                player.flap();
                                return true;
                            } else if (keycode == Input.Keys.RIGHT) {
                                controls.setSensitivity(1f);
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
                            controls.setSensitivity(0);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        if (touchControls) {
                            if (x > gameStage.getWidth() / 2.0f) {
                                controls.setSensitivity(1);
                            } else {
                                player.flap();
                            }
                        } else {
                            player.flap();
                            quickResetStart = elapsedTime;
                        }
                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        quickResetStart = 0;
                        if (touchControls) {
                            if (x > gameStage.getWidth() / 2.0f) {
                                controls.setSensitivity(0);
                            }
                        }
                    }
                };
                addListener(inputListener);
                gameStage.setKeyboardFocus(this);
                gestureListener = new ControllerAdapter() {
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
                        if (GamepadMapper.getButton(device, keycode) == GamepadMapper.GamepadButton.A) {
                            player.flap();
                            return true;
                        } else if (GamepadMapper.getButton(device, keycode) == GamepadMapper.GamepadButton.PAUSE || GamepadMapper.getButton(device, keycode) == GamepadMapper.GamepadButton.BACK) {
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
                        if (GamepadMapper.getOrientation(device, axis) == GamepadMapper.Orientation.HORIZONTAL) {
                            if (value > 0.2f) {
                                controls.setSensitivity(value);
                            } else {
                                controls.setSensitivity(axisStrength(device));
                            }
                            return true;
                        } else if (GamepadMapper.getOrientation(device, axis) == GamepadMapper.Orientation.VERTICAL) {
                            return true;
                        }
                        return false;
                    }
                };
                Controllers.addListener(gestureListener);
            }

            worldGroup.addActor(player);

            levelRenderer = new LevelDrawer(audio, 640, 480);
            enableInput();
        }
        if (this.mode != SaveData.GameMode.TUTORIAL && this.mode != SaveData.GameMode.ATTRACT_MODE && this.mode != SaveData.GameMode.TIMEDEMO) {
            showLevelTitle();
        }
        startNewRun();
        showTouchHints();
        saveLevelData();
        if (this.music == null && levelData.music != null) {
            this.music = levelData.music;
            this.musicSound = levelData.stateTexture;
            this.music.setLooping(true);
            this.music.setVolume(prefs.getInteger("musicVolume", 100) / 100.0f * 0.7f);
            this.music.play();
            levelData.music = null;
            levelData.stateTexture = null;
        }
        Gdx.gl.glPolygonOffset(0.0f, -5f);

        if (this.mode == SaveData.GameMode.ATTRACT_MODE) {
            cameraFocus = new Vector3(190, 563, 20);
            updateCamera(true, 0);
            if (player != null) {
                player.onGround = true;
            }
        }
        runListener.onScreenCreated(this);
        if (this.mode == SaveData.GameMode.RACE && !player.body.getLinearVelocity().isZero()) {
            countdownNanos = 3 * 1000000000L;
        }
    }

    private void restartLevel() {
        resetCount++;
        cameraFocus = null;
        disposeOverlays();
        postPhysicsTask(new Runnable() {
            @Override
            public void run() {
                world.setGravity(new Vector2(0.0f, gravityY));
                player.beginRewind();
                for (int i = 0; i < coins.length; i++) {
                    LevelItem v = coins[i];
                    if (v.type == LevelData.ItemType.COIN || v.type == LevelData.ItemType.SPECIAL_COIN || v.type == LevelData.ItemType.ROOSTER_COIN) {
                        coins[i].createBody(world);
                    }
                }
            }
        });
    }

    private void maybeScheduleReplay() {
        if (levelRenderer == null || levelRenderer.isSaving() || player == null || finished || !timerRunning) {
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
        replayRequested = true;
    }

    private void onTimersUpdated() {
    }

    private static void appendSeconds(com.badlogic.gdx.utils.StringBuilder hudBuffer, long elapsed) {
        elapsed /= 1000000;
        long hundredths = (elapsed / 100) % 10;
        long seconds = elapsed / 1000;
        hudBuffer.append(seconds);
        hudBuffer.append('.');
        hudBuffer.append(hundredths);
    }

    private void showMessage(String text, boolean worldSpace) {
        if (hintLabel != null) {
            return;
        }
        hintLabel = new Label(text, assets);
        hintLabel.setFontScale(assets.getFontScale() * 0.7f);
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

    private void shiftCameraFov(boolean positive) {
        if (!renderDebug) {
            return;
        }
        camera.position.z += positive ? 60 : -60;
        camera.update();
    }

    private void showLevelTitle() {
        boolean currentFound = false;
        if (mode == SaveData.GameMode.RACE) {
            if (raceState.lastDelta != 0) {
                titleLabel = new Label((raceState.lastDelta > 0 ? "+" : "-") + Localizer.translateFormat("points", Math.abs(raceState.lastDelta)), assets);
            } else {
                titleLabel = new Label("\uE00F\n" + levelData.backdrop.label, assets);
            }
        } else {
            titleLabel = new Label(coinIconString() + levelData.backdrop.label, assets);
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

        float fac = Gdx.graphics.getDensity() / 3f;
        Level level = levelData.backdrop.level;
        if (level != null) {
            ArrayList<Level.LevelEntry> list = level.entries;
            if (mode == SaveData.GameMode.RACE) {
                list = raceState.raceEntries;
            }
            int n = list.size();
            for (int i = 0; i < n; i++) {
                Level.LevelEntry entry = list.get(i);
                Image icon;
                if (mode == SaveData.GameMode.RACE) {
                    if (entry.boardId.equals(levelData.backdrop.boardId)) {
                        currentFound = true;
                        icon = assets.getImage("indicator_current");
                    } else {
                        icon = assets.getImage(currentFound ? "indicator_notcompleted" : "indicator_completed");
                    }
                } else {
                    if (entry.isScoreboardReady()) {
                        icon = assets.getImage("indicator_completed");
                    } else if (entry.boardId.equals(levelData.backdrop.boardId)) {
                        icon = assets.getImage("indicator_current");
                    } else {
                        icon = assets.getImage("indicator_notcompleted");
                    }
                }
                float pad = 24;
                float stepX = (icon.getWidth() + pad) * fac;
                icon.setWidth(icon.getDrawable().getMinWidth() * fac);
                icon.setHeight(icon.getDrawable().getMinHeight() * fac);
                icon.setOrigin(icon.getWidth() / 2f, icon.getHeight() / 2f);
                float cx = hudStage.getWidth() / 2f - n * stepX / 2f;
                float x = cx + stepX * i + (pad / 2) * fac;
                float y = titleLabel.getY() - pad * 3f * fac;
                if (entry.isIntermediate()) {
                    icon.setColor(0.9137255f, 0.7882353f, 0.29803923f, 0f);
                } else if (entry.isLateGame()) {
                    icon.setColor(0, 0, 0, 0f);
                } else {
                    icon.setColor(1f, 1f, 1f, 0f);
                }
                icon.setPosition(x, y - icon.getHeight() / 2f);
                icon.addAction(Actions.sequence(Actions.alpha(0f), Actions.fadeIn(0.15f), Actions.delay(2f + i * 0.05f), Actions.fadeOut(0.15f), Actions.removeActor()));
                if (entry.boardId.equals(levelData.backdrop.boardId)) {
                    icon.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.075f), Actions.delay(0.075f), Actions.scaleTo(1.3f, 1.3f, 0.075f), Actions.delay(0.075f))));
                }
                hudGroup.addActor(icon);
            }
        }
    }

    private void showLongPressHint() {
        showMessage(Localizer.translate("longPressToRestartHint"), false);
    }

    private void showTouchHints() {
        if (mode == SaveData.GameMode.ATTRACT_MODE || mode == SaveData.GameMode.TIMEDEMO) {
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
            Label separator = new Label("", assets);
            separator.setSize(hudStage.getWidth() / 2f, hudStage.getHeight());
            assets.styleTouchZone(separator);
            separator.setPosition(0, 0);
            touchHintGroup.addActor(separator);
        }

        {
            Label separator = new Label("", assets);
            separator.setSize(hudStage.getWidth() / 2f, hudStage.getHeight());
            assets.styleTouchZone(separator);
            separator.setPosition(hudStage.getWidth() / 2f, 0);
            touchHintGroup.addActor(separator);
        }

        Label leftLabel;
        Label rightLabel;
        {
            float y = gameStage.getHeight() / 8;
            leftLabel = new Label(" " + Localizer.translate("jump") + " ", assets);
            leftLabel.setFontScale(assets.getFontScale() * 1.75f);
            leftLabel.setSize(leftLabel.getPrefWidth(), leftLabel.getPrefHeight());
            leftLabel.setPosition(gameStage.getWidth() / 4f - leftLabel.getWidth() / 2, y);
            leftHint.addActor(leftLabel);

            rightLabel = new Label(" " + Localizer.translate("run") + " ", assets);
            rightLabel.setFontScale(assets.getFontScale() * 1.75f);
            rightLabel.setSize(rightLabel.getPrefWidth(), rightLabel.getPrefHeight());
            rightLabel.setPosition(gameStage.getWidth() / 2 + gameStage.getWidth() / 4f - rightLabel.getWidth() / 2, y);
            rightHint.addActor(rightLabel);
        }

        leftHint.setOrigin(leftLabel.getX() + leftLabel.getWidth() / 2f, leftLabel.getY() + leftLabel.getHeight() / 2f);
        leftHint.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.15f, Interpolation.f), Actions.delay(0.90000004f), Actions.scaleTo(1f, 1f, 0.15f, Interpolation.i), Actions.delay(0.90000004f))));
        rightHint.setOrigin(rightLabel.getX() + rightLabel.getWidth() / 2f, rightLabel.getY() + rightLabel.getHeight() / 2f);
        rightHint.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1f, 1f, 0.15f, Interpolation.f), Actions.delay(0.90000004f), Actions.scaleTo(0.9f, 0.9f, 0.15f, Interpolation.i), Actions.delay(0.90000004f))));
        touchHintGroup.addAction(Actions.sequence(Actions.alpha(0f), Actions.fadeIn(0.3f), Actions.delay(5f), Actions.fadeOut(0.3f), Actions.run(new Runnable() {
            @Override
            public void run() {
                touchHintGroup = null;
            }
        }), Actions.removeActor()));
    }

    private void showPreGameMenu(final boolean skipAllowed) {
        boolean advanceAllowed = mode != SaveData.GameMode.RACE && levelData.backdrop.scoreboard != null
                && !levelData.backdrop.isPastTutorial() && !levelData.backdrop.isFinalRunEntry();
        boolean hasUnlockEverything = mode != SaveData.GameMode.RACE
                && (!advanceAllowed && !levelData.backdrop.isFinalRunEntry() && !levelData.backdrop.isPastTutorial()
                && !prefs.getBoolean("unlockEverything", false) && restartCount >= 3 && random.nextFloat() > 0.5f
                || skipAllowed);
        GamepadMapper.setEnabled(false);
        hideTouchHints();
        startMenu = new GameOverDialog(hudStage, assets, advanceAllowed, hasUnlockEverything, new GameOverDialog.GameOverListener() {
            @Override
            public void onContinue() {
                completeRun(false);
            }
            @Override
            public void onRetry() {
                requestRestart();
            }
            @Override
            public void onNextLevel() {
                saveCompletedRun();
                completeRun(true);
            }
            @Override
            public void onExit() {
                cleanupLevel(true);
                runListener.onExitLevel();
                paused = false;
            }
        });
    }

    private Button createPauseButton() {
        final Button button = assets.createButton("button_pause", false, 32f * hudScale, new Runnable() {
            @Override
            public void run() {
                pauseGame();
            }
        });
        if (!PlatformServices.getInstance().hasPauseButton()) {
            button.setVisible(false);
        }
        return button;
    }

    private void initHud() {
        hudScale = Gdx.graphics.getDensity();
        hudGroup = new Group();
        hudStage.addActor(hudGroup);
        coinLabel = new Label(" ", assets);
        hudGroup.addActor(coinLabel);
        specialCoinLabel = new Label(" ", assets);
        hudGroup.addActor(specialCoinLabel);
        timeLabel = new Label(" ", assets);
        hudGroup.addActor(timeLabel);
        statusLabel = new Label(" ", assets);
        hudGroup.addActor(statusLabel);
        if (PlatformServices.getInstance().isLargeText()) {
            timeLabel.setFontScale(assets.getFontScale() * 1.75f);
        }

        if (mode == SaveData.GameMode.TUTORIAL) {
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

    private void captureGhostFrame() {
        if (levelRenderer == null) {
            return;
        }
        float vw = camera.viewportWidth, vh = camera.viewportHeight, cxx = cameraX, cxy = cameraY, cxz = cameraZoom;
        try {
            levelRenderer.capture();
            camera.viewportWidth = levelRenderer.getTexture().getWidth();
            camera.viewportHeight = levelRenderer.getTexture().getHeight();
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
            levelRenderer.endCapture();
        }
        camera.viewportWidth = vw;
        camera.viewportHeight = vh;
        cameraX = cxx;
        cameraY = cxy;
        cameraZoom = cxz;
        updateCamera(false, 0);
        camera.update();
        updateParallax();
        if (ghostActor != null) {
            ghostActor.setVisible(true);
        }
    }

    public static String formatTime(long elapsed) {
        elapsed /= 1000000;
        long decimals = elapsed % 1000;
        return "" + (elapsed / 1000) +  "." + (decimals < 100 ? "0" : "") + (decimals < 10 ? "0" : "") + decimals;
    }

    private void enableInput() {
        GamepadMapper.setEnabled(true);
    }

    private void updateCamera(boolean immediate, float delta) {
        delta /= (1f / 60f);
        float velocityX = 0;
        int stage = 1;
        if (this.mode == SaveData.GameMode.ATTRACT_MODE) {
            immediate = true;
        } else {
            velocityX = Math.abs(player.body.getLinearVelocity().x);
            stage = player.stage;
        }
        float lag = 0;
        if (cameraFocus == null) {
            lag = zoomSpeedFactor * velocityX;
        }
        if (this.mode == SaveData.GameMode.TUTORIAL) {
            lag = (cameraTargetY - 12) / 3f;
        } else if (this.mode == SaveData.GameMode.ATTRACT_MODE) {
            lag = -3;
        }
        float maxOffset = (getWidth() > getHeight() ? 7 : 6) + lag;
        if (player != null) {
            cameraPos.set(player.body.getPosition());
        }
        if (cameraFocus != null) {
            cameraPos.set(cameraFocus.x, cameraFocus.y);
        }
        if (levelRenderer != null && levelRenderer.isCaptured()) {
            maxOffset = 1;
        }
        float targetZoom = getWidth() > getHeight() ? zoomWide : zoomTall;
        targetZoom += (velocityX * zoomTiltFactor) * (getWidth() > getHeight() ? 1 : 1.3f);
        if (this.mode == SaveData.GameMode.TUTORIAL) {
            targetZoom = cameraTargetY;
        } else if (this.mode == SaveData.GameMode.ATTRACT_MODE) {
            targetZoom = cameraFocus.z;
        } else if (this.mode == SaveData.GameMode.TIMEDEMO) {
            targetZoom = 16 + 12;
        } else if (levelRenderer != null && levelRenderer.isCaptured()) {
            targetZoom = 4 + 20;
        } else {
            targetZoom = Math.min(targetZoom, 45);
        }
        float adx = cameraPos.x + maxOffset * stage - cameraX;
        float ady = -cameraPos.y - cameraY;
        float adz = targetZoom - cameraZoom;
        float dx, dy, dz;
        dx = adx * (immediate ? 1 : 0.2f * delta);
        dy = ady * (immediate ? 1 : 0.06f * delta);
        dz = adz * (immediate ? 1 : 0.03f * delta);
        if (finished) {
            // After the finish the zoom only follows while a capture is in progress
            if (levelRenderer == null || !levelRenderer.isCaptured()) {
                dz = 0;
            }
        }
        cameraX += dx;
        cameraY += dy;
        cameraZoom += dz;
        camera.position.set(cameraX, cameraY, cameraZoom);
        if (immediate) {
            camera.update();
            updateParallax();
        }
    }

    private void savePlayerPosition() {
        if (!PlatformService.isAvailable() || player == null) {
            return;
        }
        PlatformService service = PlatformService.getInstance();
        StringWriter buffer = new StringWriter();
        JsonWriter json = new JsonWriter(buffer);
        try {
            json.beginObject();
            json.name("x");
            json.value(player.body.getPosition().x);
            json.name("y");
            json.value(player.body.getPosition().y);
            json.endObject();
            service.setUserProperty("player", buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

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
        boolean enabled = touchControls = prefs.getBoolean("enableTouchControls", false);
        controls.setEnabled(enabled || Controllers.getControllers().size > 0 || !PlatformServices.getInstance().hasPauseButton());
        controls.setSensitivity(0);
        if (touchControls && Gdx.input.isTouched()) {
            controls.setSensitivity(1);
        }
        GamepadMapper.setEnabled(true);
        showTouchHints();
    }

    private void resizeStage() {
        setWidth(gameStage.getWidth());
        setHeight(gameStage.getHeight());
        Camera newCamera = new PerspectiveCamera(45, gameStage.getWidth(), gameStage.getHeight());
        camera = newCamera;
        newCamera.near = 7;
        newCamera.far = 250;
        if (mode != SaveData.GameMode.ATTRACT_MODE && mode != SaveData.GameMode.TIMEDEMO) {
            layoutHud();
        }
    }

    private void updateHud(long elapsed, float delta) {
        if (mode == SaveData.GameMode.ATTRACT_MODE || mode == SaveData.GameMode.TIMEDEMO) {
            return;
        }
        if (countdownNanos > 0) {
            if (countdownGroup == null) {
                countdownLabel = new Label(" ", assets);
                countdownLabel.setFontScale(assets.getFontScale() * 1.75f);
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
        if (timerRunning && !finished && !player.dead && !paused) {
            runTime += delta * 1E09;
        }
        if (quickResetStart != 0 && elapsed - quickResetStart > 1E09 && resultsScreen == null && mode != SaveData.GameMode.TUTORIAL) {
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
        player.coins = Math.min(player.coins, totalCoins);
        player.stars = Math.min(player.stars, totalSpecialCoins);
        player.hits = Math.min(player.hits, totalRoosterCoins);
        hudBuilder.setLength(0);
        hudBuilder.append('\uE007');
        hudBuilder.append(' ');
        hudBuilder.append(player.coins, 0, '0');
        hudBuilder.append('/');
        hudBuilder.append(totalCoins, 0, '0');
        coinLabel.setText(hudBuilder);
        speciesBuilder.setLength(0);
        if (character == SaveData.Character.FOX || character == SaveData.Character.GOLDEN_FOX) {
            speciesBuilder.append('\uE009');
            speciesBuilder.append(' ');
            speciesBuilder.append(player.stars, 0, '0');
            speciesBuilder.append('/');
            speciesBuilder.append(totalSpecialCoins, 0, '0');
        } else {
            speciesBuilder.append('\uE008');
            speciesBuilder.append(' ');
            speciesBuilder.append(player.hits, 0, '0');
            speciesBuilder.append('/');
            speciesBuilder.append(totalRoosterCoins, 0, '0');
        }
        specialCoinLabel.setText(speciesBuilder);

        timeBuilder.setLength(0);
        if (!paused && !finished && mode != SaveData.GameMode.TUTORIAL) {
            if (timerRunning) {
                appendSeconds(timeBuilder, runTime);
                timeLabel.setText(timeBuilder);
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
        if (levelData.backdrop.scoreboard == null) {
            return "\uE004" + "\uE004" + "\uE004" + "\n";
        }
        return ""
                + (levelData.backdrop.scoreboard.hasAchievement(character, ScoreBoard.Achievement.COLLECTED_ALL_COINS) ? '\uE000' : '\uE004')
                + (levelData.backdrop.scoreboard.hasAchievement(character, ScoreBoard.Achievement.COLLECTED_ALL_SPECIAL_COINS) ? (character == SaveData.Character.ROOSTER ? '\uE001' : '\uE002') : '\uE004')
                + (levelData.backdrop.scoreboard.hasAchievement(character, ScoreBoard.Achievement.BEAT_TARGET_TIME) ? '\uE003' : '\uE004')
                + "\n";
    }

    private ScoreBoard currentProgress() {
        if (mode == SaveData.GameMode.RACE) {
            return raceState.scoreboards.get(levelData.backdrop);
        } else if (!levelData.backdrop.isScoreboardReady()) {
            ScoreBoard scoreboard = new ScoreBoard(levelData.backdrop.boardId, totalCoins, totalSpecialCoins, totalRoosterCoins, timeLimit, SaveData.GameMode.NORMAL);
            levelData.backdrop.scoreboard = scoreboard;
            return levelData.backdrop.scoreboard;
        }
        return levelData.backdrop.scoreboard;
    }

    private void submitRun() {
        RunListener sink = runListener;
        Music music;
        FileHandle musicSound;
        music = this.music;
        musicSound = this.musicSound;
        this.music = null;
        this.musicSound = null;
        cleanupLevel(true);
        sink.onSubmitRun(music, musicSound);
    }

    private void abandonRun() {
        RunListener sink = runListener;
        Music music;
        FileHandle musicSound;
        music = this.music;
        musicSound = this.musicSound;
        this.music = null;
        this.musicSound = null;
        cleanupLevel(true);
        sink.onAbandonRun(music, musicSound);
    }

    private void completeRun(boolean advanceAvailable) {
        RunListener sink = runListener;
        Music music;
        FileHandle musicSound;
        music = this.music;
        musicSound = this.musicSound;
        this.music = null;
        this.musicSound = null;
        cleanupLevel(true);
        sink.onCompleteRun(music, musicSound, advanceAvailable);
    }

    private void hideTouchHints() {
        if (touchHintGroup != null) {
            touchHintGroup.clearActions();
            touchHintGroup.addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.removeActor()));
            touchHintGroup = null;
        }
    }

    private void createCoins() {
        LevelItem[] tempCoins = new LevelItem[levelData.spawns.size()];
        int count = 0;
        for (int i = 0; i < levelData.spawns.size(); i++) {
            LevelData.Spawn spawn = levelData.spawns.get(i);
            if ((character == SaveData.Character.ROOSTER || spawn.type != LevelData.ItemType.ROOSTER_COIN)
                    && (character == SaveData.Character.FOX || character == SaveData.Character.GOLDEN_FOX || spawn.type != LevelData.ItemType.SPECIAL_COIN)) {
                tempCoins[count++] = new LevelItem(this, levelData, player, spawn.x, spawn.y, spawn.type, spawn.count);
            }
        }
        coins = new LevelItem[count];
        for (int i = 0; i < count; i++) {
            coins[i] = tempCoins[i];
            worldGroup.addActor(coins[i]);
        }
        coinSound = new SoundPlayer(levelData, "coin");
        specialCoinSound = new SoundPlayer(levelData, "special_coin");
        roosterCoinSound = new SoundPlayer(levelData, "rooster_coin");
        teleportSound = new SoundPlayer(levelData, "teleport");
        trampolineSound = new SoundPlayer(levelData, "trampoline");
        youDiedSound = new SoundPlayer(levelData, "you_died");
        youDiedRoosterSound = new SoundPlayer(levelData, "you_died_rooster");
        goalSound = new SoundPlayer(levelData, "goal");
        finalGoalSound = new SoundPlayer(levelData, "finalgoal");
        bestTimeSound = new SoundPlayer(levelData, "best_time");
        fastestTimeSound = new SoundPlayer(levelData, "fastest_time");
        flipSound = new SoundPlayer(levelData, "flip");
        boostSound = new SoundPlayer(levelData, "boost");
        rockGoodSound = new SoundPlayer(levelData, "rock_good");
        rockBadSound = new SoundPlayer(levelData, "rock_bad");
        lampSound = new SoundPlayer(levelData, "lamp");
        errorSound = new SoundPlayer(levelData, "error");
    }

    private void createDecorations() {
        decorations = new LayeredImage[levelData.groups.size()];
        for (int i = 0; i < levelData.groups.size(); i++) {
            decorations[i] = new LayeredImage(levelData.textures, levelData.groups.get(i));
            worldGroup.addActor(decorations[i]);
        }

        X.d_2 sharedData = levelData.sharedData;
    }

    private void spawnPlayer() {
        player = createPlayer(character);
        for (int i = 0; i < levelData.spawns.size(); i++) {
            LevelData.Spawn spawn = levelData.spawns.get(i);
            if (spawn.type == LevelData.ItemType.START && spawn.count == character.ordinal()) {
                player.spawnPosition.set(spawn.x, spawn.y);
            }
        }
    }

    private void createTutorial() {
        if (mode != SaveData.GameMode.TUTORIAL) {
            return;
        }
        tutorialOverlay = new Interstitial(gameStage, hudStage, assets, this, world, levelData);
    }

    private void createPhysicsBodies() {
        for (int i = 0; i < levelData.paths.size(); i++) {
            LevelData.Sequence seq = levelData.paths.get(i);
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.StaticBody;
            Body body = world.createBody(bodyDef);
            FixtureDef fixtureDef = new FixtureDef();
            if (seq.name != null) {
                continue;
            }
            if (seq.loop) {
                Vector2[] vertices = new Vector2[seq.values.size() / 2];
                for (int j = 0; j < seq.values.size(); j += 2) {
                    vertices[j / 2] = new Vector2(seq.values.get(j), seq.values.get(j + 1));
                }
                PolygonShape shape = new PolygonShape();
                shape.set(vertices);
                fixtureDef.shape = shape;
                fixtureDef.isSensor = true;
                body.createFixture(fixtureDef);
                body.setUserData(seq);
            } else {
                for (int j = 0; j < seq.values.size(); ) {
                    float x1 = seq.values.get(j);
                    float y1 = seq.values.get(j + 1);
                    float x2 = seq.values.get((j + 2) % seq.values.size());
                    float y2 = seq.values.get((j + 3) % seq.values.size());
                    j += 2;

                    EdgeShape edgeShape = new EdgeShape();
                    edgeShape.set(new Vector2(x1, y1), new Vector2(x2, y2));
                    fixtureDef.shape = edgeShape;
                    body.createFixture(fixtureDef);
                }
            }
        }
    }

    private void layoutHud() {
        float fac = hudScale;
        float x1 = UiSkin.sideMargin * fac;
        float y0 = UiSkin.topMargin * fac;
        float y1 = UiSkin.topMargin * 1f * fac;
        coinLabel.setX(110f * fac);
        coinLabel.setY(hudStage.getHeight() - y1);
        specialCoinLabel.setX(250f * fac);
        specialCoinLabel.setY(hudStage.getHeight() - y1);
        timeLabel.setAlignment(Align.right, Align.right);
        timeLabel.setX(hudStage.getWidth() - 40f * fac);
        if (PlatformServices.getInstance().isLargeText()) {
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
        if (runState != RunState.NOT_STARTED || mode == SaveData.GameMode.ATTRACT_MODE) {
            return;
        }
        runState = RunState.STARTED;
        runListener.onRunStarted();
    }

    private void updateLayerCamera(EffectInstance layer) {
        cameraPlane.set(cameraPlane.normal.x, cameraPlane.normal.y, cameraPlane.normal.z, -layer.scale);
        Intersector.intersectRayPlane(camera.getPickRay(0, 0), cameraPlane, viewMin);
        Intersector.intersectRayPlane(camera.getPickRay(getWidth(), getHeight()), cameraPlane, viewMax);
        layer.setViewport(viewMin.x, viewMax.y, viewMax.x - viewMin.x, viewMin.y - viewMax.y);
    }

    private void saveLevelData() {
        if (!PlatformService.isAvailable()) {
            return;
        }
        PlatformService service = PlatformService.getInstance();
        service.logEvent("level", "level");
        service.logEvent("player", "player");

        StringWriter buffer = new StringWriter();
        JsonWriter json = new JsonWriter(buffer);
        try {
            json.beginArray();
            for (int i = 0; i < levelData.paths.size(); i++) {
                json.beginArray();
                for (int j = 0; j < levelData.paths.get(i).values.size(); j++) {
                    json.value(levelData.paths.get(i).values.get(j).floatValue());
                }
                json.endArray();
            }
            json.endArray();
            service.setUserProperty("level", buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void renderParallaxLayer(EffectInstance layer, RenderContext context) {
        Profiler profiler = this.profiler;
        profiler.begin("renderParallaxGroup");
        shiftCameraFov(true);
        layer.draw(renderState, context, camera.combined);
        shiftCameraFov(false);
        profiler.end();
    }

    private void startNewRun() {
        if (mode != SaveData.GameMode.ATTRACT_MODE) {
            if (mode == SaveData.GameMode.RACE) {
                if (raceState.isAchievedForLevel(levelData.backdrop)) {
                    levelData.extra = raceState.scoreboards.get(levelData.backdrop).loadReplay(character);
                }
            } else if (levelData.backdrop.scoreboard != null && mode != SaveData.GameMode.TUTORIAL && mode != SaveData.GameMode.TIMEDEMO) {
                levelData.extra = levelData.backdrop.scoreboard.loadReplay(character);
            }
            if (levelData.extra != null) {
                if (ghostActor != null) {
                    worldGroup.removeActor(ghostActor);
                    ghostActor = null;
                }
                levelData.extra.resolveAnimations(player.skeleton.root);
                ghostActor = new PlayerActor(levelData, character, levelData.extra, player.animationState, player.getWidth(), player.getHeight());
                ghostActor.setPaused(mode == SaveData.GameMode.TIMEDEMO);
                this.ghostActor.setHidden(!prefs.getBoolean("ghost", true));
                worldGroup.addActor(ghostActor);
                if (mode == SaveData.GameMode.RACE) {
                    ghostActor.setTime(raceState.score);
                }
                ghostActor.toBack();
            }
            world.setGravity(new Vector2(0.0f, gravityY));
            ghostRecording = new RecordingBuilder();
            if (mode == SaveData.GameMode.RACE) {
                ghostRecording.setTime(raceState.score);
            }
            player.reset(ghostRecording);
            finished = false;
            cameraFocus = null;
            elapsedTime = 0;
            stepTime = 0;
            quickResetStart = 0;
            timerRunning = false;
            if (levelRenderer != null) {
                levelRenderer.resetSaving();
            }
            replayRequested = false;
            attemptCount++;
            resetCount = 0;
            if (controls != null) {
                refreshInputControls();
            }
            updateCamera(true, zoom);
            setPaused(false);
            disposeOverlays();
            for (int i = 0; i < coins.length; i++) {
                coins[i].createBody(world);
            }
            if (mode == SaveData.GameMode.RACE) {
                player.coins = raceState.finishedCount;
                player.hits = raceState.collectedCount;
                player.stars = raceState.pendingCount;
                runTime = raceState.score;
                totalCoins = raceState.coins;
                totalSpecialCoins = raceState.specialCoins;
                totalRoosterCoins = raceState.roosterCoins;
                timeLimit = raceState.totalScore;
            } else {
                runTime = 0;
                totalCoins = 0;
                totalSpecialCoins = 0;
                totalRoosterCoins = 0;
                for (int i = 0; i < levelData.spawns.size(); i++) {
                    if (levelData.spawns.get(i).type == LevelData.ItemType.COIN) {
                        totalCoins++;
                    } else if (levelData.spawns.get(i).type == LevelData.ItemType.SPECIAL_COIN) {
                        totalSpecialCoins++;
                    } else if (levelData.spawns.get(i).type == LevelData.ItemType.ROOSTER_COIN) {
                        totalRoosterCoins++;
                    }
                }
                timeLimit = levelData.lastUpdate;
            }
            if (tutorialOverlay != null) {
                tutorialOverlay.restart();
            }
        }
    }

    private void disposeOverlays() {
        if (startMenu != null) {
            startMenu.hide();
            startMenu = null;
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

    private void restart(boolean allowPathReset) {
        {
            if (mode != SaveData.GameMode.RACE || !allowPathReset) {
                restartCount++;
                setPaused(true);
                assets.getBackdrop().addAction(Actions.sequence(Actions.fadeIn(0.15f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        startNewRun();
                    }
                }), Actions.fadeOut(0.15f)));
            } else {
                Music musicToRestart;
                FileHandle fileToRestart;
                musicToRestart = music;
                fileToRestart = musicSound;
                music = null;
                musicSound = null;
                cleanupLevel(true);
                runListener.onRaceRestart(musicToRestart, fileToRestart);
            }
        }
    }

    public Vector3 getCameraMin() {
        return cameraMin;
    }

    public Vector3 getCameraMax() {
        return cameraMax;
    }

    @Override
    public void accept(float delta) {
        if (getColor().a < 0.01f) {
            return;
        }
        elapsedTime += delta * 1E09;
        if (countdownNanos > 0) {
            countdownNanos -= delta * 1000000000L * 2;
            paused = countdownNanos > 0;
        }
        profiler.begin("step");
        if (!paused) {
            world.step(delta, 6, 6);
            while (!pendingActions.isEmpty()) {
                Runnable run = pendingActions.removeFirst();
                run.run();
            }
            stepTime += delta * 1E09;
            if (mode != SaveData.GameMode.ATTRACT_MODE) {
                player.update(delta);
            }
        }
        if (!paused || mode == SaveData.GameMode.RACE) {
            updateCamera(false, delta);
            worldGroup.act(delta);
            updateParallax();
        }
        profiler.end();
    }

    public void setCameraPosition(float x, float y, float z) {
        cameraFocus.set(x, y, z);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public Vector3 worldRectOf(Actor actor) {
        scratchVector.set(actor.getX(), actor.getY(), 0);
        if (scratchVector.isZero()) {
            return scratchVector;
        }
        return camera.project(scratchVector, 0, 0, hudStage.getWidth(), hudStage.getHeight());
    }

    public void setCameraOffset(float cameraTargetY) {
        this.cameraTargetY = cameraTargetY;
    }

    public PlayerActor getGhostActor() {
        return ghostActor;
    }

    public void saveGhost() {
        if (finished || mode == SaveData.GameMode.ATTRACT_MODE || isTransitioning()) {
            return;
        }
        if (cameraFocus == null) {
            cameraFocus = new Vector3(player.body.getPosition().x, player.body.getPosition().y, 0);
        }
        final ScoreBoard scoreboard = currentProgress();
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = character;
        result.elapsedTime = Long.MAX_VALUE;
        result.abandonCount = 1;
        boolean saved = scoreboard.recordResult(result, null);
        if (saved) {
            final ScoreBoard copy = scoreboard.copy();
            audio.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    copy.addResult();
                    if (achievements != null && achievements.isSignedIn()) {
                        achievements.refreshSnapshot();
                        achievements.saveSnapshot();
                    }
                }
            });
        }
        abandonRun();
    }

    public void cleanupLevel(boolean immediate) {
        if (isTransitioning()) {
            return;
        }
        if (pauseMenu != null) {
            pauseMenu.closeMenu();
            pauseMenu = null;
        }
        stopMusic();
        hideTouchHints();
        disposeOverlays();
        if (tutorialOverlay != null) {
            tutorialOverlay.stop();
            tutorialOverlay = null;
        }

        worldGroup.addAction(Actions.sequence(Actions.fadeOut(immediate ? 0.15f : 0), Actions.run(new Runnable() {
            @Override
            public void run() {
                audio.setPaused(false);
                worldGroup.remove();
                final LevelDrawer capture = levelRenderer;
                levelRenderer = null;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (capture != null) {
                            capture.dispose();
                        }
                    }
                });
                remove();
                levelData.drawBackground(assets.getBackdrop());
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        runListener.onLevelUnloaded(levelData);
                    }
                });
            }
        })));
        if (mode != SaveData.GameMode.ATTRACT_MODE && mode != SaveData.GameMode.TIMEDEMO) {
            removeListener(inputListener);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    GamepadMapper.setEnabled(false);
                    Controllers.removeListener(gestureListener);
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

    public Player createPlayer(SaveData.Character character) {
        return new Player(this, world, levelData, character);
    }

    public void startTimerIfAllowed() {
        if (timerRunning) {
            return;
        }
        if (elapsedTime < 2E08F) {
            // just started the level
            return;
        }
        timerRunning = true;
        finishTime = elapsedTime;
        if (ghostActor != null) {
            ghostActor.start();
        }
    }

    private int attemptCount;

    public void tryRespawn() {
        if (cameraFocus != null || isTransitioning()) {
            return;
        } else if (character == SaveData.Character.ROOSTER) {
            youDiedRoosterSound.playAt(((int) player.getX() % 10 == 0) ? 1 : 0);
        } else {
            youDiedSound.playAt(((int) player.getX() % 10 == 0) ? 1 : 0);
        }

        if (achievements != null) {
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
                achievements.queueAchievement(SaveData.Achievement.INDOMITABLE_FOX);
            }
        }

        if (player.isControllable() && (mode == SaveData.GameMode.RACE || resetCount < 4)) {
            restartLevel();
            return;
        } else if (mode == SaveData.GameMode.RACE) {
            restart(false);
            return;
        }
        recentTimes[0] = 0;
        cameraFocus = new Vector3(player.body.getPosition().x, player.body.getPosition().y, 0);
        showPreGameMenu(false);
    }

    public void saveCompletedRun() {
        if (levelData.backdrop.isScoreboardReady()) {
            return;
        }
        levelData.backdrop.scoreboard = new ScoreBoard(levelData.backdrop.boardId, totalCoins, totalSpecialCoins, totalRoosterCoins, levelData.lastUpdate, mode);
        final ScoreBoard copy = levelData.backdrop.scoreboard.copy();
        audio.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                copy.addResult();
            }
        });
    }

    public void finishLevel() {
        GamepadMapper.setEnabled(false);
        if (finished || mode == SaveData.GameMode.ATTRACT_MODE || isTransitioning()) {
            return;
        }
        if (mode == SaveData.GameMode.TIMEDEMO) {
            cleanupLevel(true);
            runListener.onExitLevel();
            return;
        }
        if (mode != SaveData.GameMode.TUTORIAL) {
            if (!finalGoalSound.isPlaying()) {
                finalGoalSound.play();
            } else {
                goalSound.play();
            }
        }
        finished = true;
        maybeScheduleReplay();
        if (cameraFocus == null) {
            cameraFocus = new Vector3(player.body.getPosition().x, player.body.getPosition().y, 0);
        }

        final SaveData.Character finalCharacter = character;
        if (mode == SaveData.GameMode.TUTORIAL) {
            hudStage.addAction(Actions.sequence(Actions.delay(3f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    completeRun(true);
                }
            })));
            return;
        }
        final boolean advanceAvailable = mode != SaveData.GameMode.RACE && !levelData.backdrop.isScoreboardReady();
        {
            ScoreBoard scoreboard = currentProgress();
            final ScoreBoard copy = scoreboard.copy();
            int bestCoins = 0;
            if (finalCharacter == SaveData.Character.FOX && mode != SaveData.GameMode.RACE) {
                bestCoins = levelData.backdrop.level.getBestCoins(finalCharacter);
            }
            final ScoreBoard.Result result = new ScoreBoard.Result();
            result.character = finalCharacter;
            result.coins = player.coins;
            result.specialCoins = player.stars;
            result.roosterCoins = player.hits;
            result.elapsedTime = (runTime / 1000000) * 1000000;
            if (mode == SaveData.GameMode.RACE) {
                raceState.addRun(levelData.backdrop, result);
                if (raceState.isCompletedFor(levelData.backdrop)) {
                    if (raceState.isCompletionReached()) {
                        ScoreBoard.Result bestResult = scoreboard.bestResultFor(finalCharacter);
                        final long bestTime = bestResult != null ? scoreboard.elapsedOf(bestResult) : 0;
                        final String boardId = raceState.level.levelId;
                        final RecordingBuilder builder = ghostRecording;
                        final ArrayList<ScoreBoard> boards = new ArrayList<ScoreBoard>();
                        for (ScoreBoard board : raceState.scoreboards.values()) {
                            boards.add(board.copy());
                        }
                        audio.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (builder != null) {
                                    result.replay = builder.build();
                                }
                                for (ScoreBoard board : boards) {
                                    board.addResult();
                                }
                                if (achievements != null && achievements.isSignedIn()) {
                                    if (bestTime > 0) {
                                        achievements.submitScore(boardId, bestTime, character);
                                    }
                                    achievements.saveSnapshot();
                                }
                            }
                        });
                    }
                } else {
                    final RecordingBuilder builder = ghostRecording;
                    audio.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (builder != null) {
                                result.replay = builder.build();
                            }
                        }
                    });
                }
            } else {
                if (scoreboard.recordResult(result, achievements)) {
                    final RecordingBuilder builder = ghostRecording;
                    final ScoreBoard finalCopy = scoreboard.copy();
                    audio.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (builder != null) {
                                result.replay = builder.build();
                            }
                            finalCopy.addResult();
                            if (achievements != null && achievements.isSignedIn()) {
                                achievements.refreshSnapshot();
                                achievements.saveSnapshot();
                            }
                        }
                    });
                }
            }

            if (startMenu != null) {
                startMenu.hide();
                startMenu = null;
            }
            pauseButton.setDisabled(true);
            if (mode == SaveData.GameMode.RACE && !raceState.isCompletedFor(levelData.backdrop)) {
                raceState.score = runTime;
                raceState.finishedCount = player.coins;
                raceState.pendingCount = player.stars;
                raceState.collectedCount = player.hits;
                raceState.recordRace(levelData.backdrop, finalCharacter);
                completeRun(advanceAvailable);
                return;
            }
            pauseButton.addAction(Actions.fadeOut(0.15f));
            timeLabel.addAction(Actions.fadeOut(0.15f));
            coinLabel.addAction(Actions.fadeOut(0.15f));
            specialCoinLabel.addAction(Actions.fadeOut(0.15f));
            int newHiscore = 0;
            if (finalCharacter == SaveData.Character.FOX && mode != SaveData.GameMode.RACE) {
                newHiscore = levelData.backdrop.level.getBestCoins(finalCharacter);
            }
            resultsScreen = new LevelResultDialog(hudStage, assets, levelData, saveData, audio, achievements, mode, scoreboard, result, copy, bestCoins, newHiscore, advanceAvailable, mode == SaveData.GameMode.RACE, new LevelResultDialog.ResultCallback() {
                @Override
                public void onExit() {
                    cleanupLevel(true);
                    runListener.onExitLevel();
                }
                @Override
                public void onContinue() {
                    completeRun(advanceAvailable);
                }
                @Override
                public void onRetry() {
                    pauseButton.setDisabled(false);
                    pauseButton.addAction(Actions.fadeIn(0.15f));
                    timeLabel.addAction(Actions.fadeIn(0.15f));
                    coinLabel.addAction(Actions.fadeIn(0.15f));
                    specialCoinLabel.addAction(Actions.fadeIn(0.15f));
                    enableInput();
                    requestRestart();
                }
                @Override
                public void onSubmit() {
                    submitRun();
                }
            });
            if (achievements != null && player.dead) {
                achievements.queueAchievement(SaveData.Achievement.STILL_RUNNING);
            }
            if (Runtime.getRuntime().availableProcessors() > 2) {
                hudStage.addAction(Actions.sequence(Actions.delay(0.1f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        markRunStarted();
                    }
                })));
            }
            if (levelRenderer.isSaving()) {
                resultsScreen.buildResultLayout(levelRenderer);
            }
        }
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            if (musicSound != null && musicSound.exists()) {
                audio.unload(musicSound);
            }
            music = null;
            musicSound = null;
        }
    }

    public void updateParallax() {
        for (EffectInstance effect : levelData.layers) {
            updateLayerCamera(effect);
        }
    }

    public SaveData.GameMode getMode() {
        return mode;
    }

    public MotionDetector getControls() {
        return controls;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (gameStage.getWidth() != getWidth() || gameStage.getHeight() != getHeight()) {
            resizeStage();
        }
        if (frameTimes != null) {
            frameTimes[frameIndex] = delta;
            frameIndex = (frameIndex + 1) % frameTimes.length;
        }
        updateHud(elapsedTime, delta);
        savePlayerPosition();
        if (PlatformService.isAvailable()) {
            world.setGravity(new Vector2(0.0f, gravityY));
        }
        if (mode != SaveData.GameMode.ATTRACT_MODE && mode != SaveData.GameMode.TIMEDEMO) {
            if (player != null) {
                boolean outOfCamera = false;
                if (finished && player.getX() > cameraMin.x) {
                    outOfCamera = true;
                }
                outOfCamera |= paused && (TimeUtils.nanoTime() - pauseStartTime) > 2E09F;
                if (outOfCamera) {
                    markRunStarted();
                }
                audio.setPaused(!(outOfCamera));
            }
        }
        if (mode == SaveData.GameMode.TIMEDEMO) {
            if (player != null) {
                player.frozen = true;
                startTimerIfAllowed();
                if (ghostActor != null && ghostActor.isFinished()) {
                    finishLevel();
                }
            }
        }
        if (player != null && !player.onGround && player.getRotation() > 8f && player.getRotation() < 90f) {
            maybeScheduleReplay();
        }
        if (replayRequested) {
            replayRequested = false;
            captureGhostFrame();
        }
    }

    public void addActor(final Actor actor) {
        worldGroup.addActor(actor);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (getColor().a < 0.01f) {
            return;
        }

        camera.update();
        shiftCameraFov(true);
        batch.setProjectionMatrix(camera.combined);
        boolean drewItems = false;
        shiftCameraFov(false);
        cameraPlane.set(cameraPlane.normal.x, cameraPlane.normal.y, cameraPlane.normal.z, 0);
        Intersector.intersectRayPlane(camera.getPickRay(0, 0), cameraPlane, cameraMax);
        Intersector.intersectRayPlane(camera.getPickRay(getWidth(), getHeight()), cameraPlane, cameraMin);
        batch.end();
        renderState.reset();
        renderContext.style = assets.getBackdrop();
        renderContext.minWidth = 1;
        renderContext.maxWidth = levelData.cameraLag;
        renderContext.softness = levelData.cameraSmooth;
        renderContext.falloff = levelData.zoomMax;
        renderContext.threshold = levelData.zoomMin;
        renderContext.minAlpha = 0;
        renderContext.tint = this.getColor();
        renderContext.fade = getColor().a < 0.99f;
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        renderState.transparency = RenderState.Transparency.TRANSPARENT;
        int i = 0;
        for (i = 0; i < levelData.layers.length; i++) {
            EffectInstance layer = levelData.layers[i];
            if (layer.isInView(renderState) && layer.isDirty()) {
                break;
            }
        }
        if (i >= levelData.layers.length) {
            i = 0;
        }
        renderState.transparency = RenderState.Transparency.OPAQUE;
        if (i > 0) {
            for (int j = i - 1; j >= 0; j--) {
                EffectInstance layer = levelData.layers[j];
                if (layer.isInView(renderState)) {
                    renderParallaxLayer(layer, renderContext);
                }
            }
            Gdx.gl.glDepthMask(false);
            renderState.transparency = RenderState.Transparency.TRANSPARENT;
            for (int j = 0; j < i; j++) {
                EffectInstance layer = levelData.layers[j];
                if (layer.isInView(renderState)) {
                    if (layer.scale > 0 && !drewItems) {
                        renderItems(batch, parentAlpha);
                        drewItems = true;
                    }
                    renderParallaxLayer(layer, renderContext);
                }
            }
            if (!drewItems && levelData.layers[i].isInView(renderState) && levelData.layers[i].scale > 0) {
                renderItems(batch, parentAlpha);
                drewItems = true;
            }
            assets.getBackdrop().refresh();
            Gdx.gl.glDepthMask(true);
            renderState.reset();
        }
        for (int j = levelData.layers.length - 1; j >= i; j--) {
            EffectInstance layer = levelData.layers[j];
            if (layer.isInView(renderState)) {
                renderParallaxLayer(layer, renderContext);
            }
        }
        Gdx.gl.glDepthMask(false);
        renderState.transparency = RenderState.Transparency.TRANSPARENT;
        for (; i < levelData.layers.length; i++) {
            EffectInstance layer = levelData.layers[i];
            if (layer.isInView(renderState)) {
                if (layer.scale > 0 && !drewItems) {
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
        if (decorations.length == 0 && levelData.layers.length == 0) {
            batch.end();
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.setColor(0f, 0f, 0f, parentAlpha);
            Gdx.gl.glLineWidth(8f);
            for (LevelData.Sequence seq : levelData.paths) {
                shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
                for (int j = 0; j < seq.values.size(); ) {
                    shapeRenderer.line(seq.values.get(j), -seq.values.get(j + 1), seq.values.get((j + 2) % seq.values.size()), -seq.values.get((j + 3) % seq.values.size()));
                    j += 2;
                }
                shapeRenderer.end();
            }
            batch.begin();
        }
        if (prefs.getBoolean("renderDebugging", false)) {
            batch.end();
            shiftCameraFov(true);
            shapeRenderer.setProjectionMatrix(camera.combined);
            shapeRenderer.setColor(1f, 0f, 0f, 1);
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            shapeRenderer.box(cameraMax.x, cameraMax.y, 0, cameraMin.x - cameraMax.x, cameraMin.y - cameraMax.y, 0);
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
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        if (afterRenderTask != null) {
            afterRenderTask.run();
            afterRenderTask = null;
        }
    }

    @Override
    public void onTrigger() {
        if (!paused) {
            player.startBoost();
            maybeScheduleReplay();
            if (tapTimes != null) {
                tapTimes[historyIndex] = elapsedTime;
                historyIndex = (historyIndex + 1) % tapTimes.length;
            }
        }
    }

    public boolean isTransitioning() {
        return !hasParent() || worldGroup.getActions().size != 0;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseGame() {
        markRunStarted();
        boolean before = false, beforeAllowed = false;
        if (startMenu != null) {
            beforeAllowed = startMenu.skipAllowed;
            startMenu.hide();
            startMenu = null;
            before = true;
        }
        GamepadMapper.setEnabled(false);
        hideTouchHints();
        paused = true;
        pauseStartTime = TimeUtils.nanoTime();
        timeLabel.addAction(Actions.fadeOut(0.15f));
        coinLabel.addAction(Actions.fadeOut(0.15f));
        specialCoinLabel.addAction(Actions.fadeOut(0.15f));
        pauseButton.addAction(Actions.fadeOut(0.15f));
        final boolean wasStart = before;
        final boolean wasSkip = beforeAllowed;
        pauseMenu = new PauseMenu(hudStage, assets, true, music, null, null, new PauseMenu.MenuListener() {
            @Override
            public void onChooseLanguage() {
            }
            @Override
            public void onClose() {
                pauseMenu = null;
                paused = false;
                if (mode != SaveData.GameMode.TUTORIAL) {
                    timeLabel.addAction(Actions.fadeIn(0.15f));
                    coinLabel.addAction(Actions.fadeIn(0.15f));
                    specialCoinLabel.addAction(Actions.fadeIn(0.15f));
                }
                if (ghostActor != null) {
                    ghostActor.setHidden(!prefs.getBoolean("ghost", true));
                }
                pauseButton.addAction(Actions.fadeIn(0.15f));
                refreshInputControls();
                enableInput();
                if (wasStart) {
                    showPreGameMenu(wasSkip);
                }
            }
            @Override
            public void onLike() {
            }
            @Override
            public void onRestart() {
                pauseMenu = null;
                paused = false;
                if (mode != SaveData.GameMode.TUTORIAL) {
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
            public void onExitLevel() {
                pauseMenu = null;
                cleanupLevel(true);
                runListener.onExitLevel();
                paused = false;
            }
            @Override
            public void onPlayTutorial() {
                pauseMenu = null;
                if (tutorialOverlay != null) {
                    onRestart();
                } else {
                    cleanupLevel(true);
                    runListener.onReturnToMenu();
                    paused = false;
                }
            }
            @Override
            public void onDebugEvent(PauseMenu.DebugEvent event) {
            }
            @Override
            public void onPrivacy() {
            }
            @Override
            public void onAbout() {
            }
        });
    }

    public Player getPlayer() {
        return player;
    }

    public void postPhysicsTask(Runnable runnable) {
        pendingActions.push(runnable);
    }

    /**Called after draw has completed */
    public void setAfterRenderTask(Runnable task) {
        afterRenderTask = task;
    }

    public void removeWorldActor(Actor actor) {
        worldGroup.removeActor(actor);
    }

    private enum RunState {
        NOT_STARTED, STARTED;
    }

    public interface RunListener {
        void onRunStarted();
        void onScreenCreated(PlayScreen screen);
        void onReturnToMenu();
        void onLevelUnloaded(LevelData levelData);

        void onSubmitRun(Music music, FileHandle musicSound);

        void onExitLevel();

        void onRaceRestart(Music musicToRestart, FileHandle fileToRestart);

        void onCompleteRun(Music music, FileHandle musicSound, boolean advanceAvailable);

        void onAbandonRun(Music music, FileHandle musicSound);

    }
}
