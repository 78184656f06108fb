// Stand-in for the Android device the game runs on: its screen surface (GLSurfaceView's part, with the
// GPU stand-in) drawing 60 frames a second, its touch screen, keys, back button, accelerometer and media
// player. The app runs for real under Robolectric: AndroidLauncher, libGDX's
// AndroidApplication, AndroidGraphics and DefaultAndroidInput; touches, keys and sensor events take the
// Android view and SensorManager paths. screen() reports what the game's stages show.
package device;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Skeleton;
import com.zallalia.fastlikeafox.AndroidLauncher;
import com.zallalia.fastlikeafox.AndroidTVLauncher;

public class Device {
    /** The screen of the default device: a landscape phone, 800x480 pixels at mdpi (density 1). */
    public static final int WIDTH = 800, HEIGHT = 480;
    /** The time one frame takes: the device draws at 60 frames a second, in real time (the game reads the real clock). */
    public static final long FRAME_MILLIS = 16;
    static final long FRAME_NANOS = 16_666_667L;
    /** The accelerometer at rest: gravity along the screen's normal. */
    static final float REST_Z = SensorManager.STANDARD_GRAVITY;

    private final ActivityController<? extends AndroidLauncher> controller;
    private final AndroidLauncher activity;
    private final AndroidGraphics graphics;
    private final GL30 gl;
    private final javax.microedition.khronos.opengles.GL10 gl10;
    private final ShadowSensorManager sensors;
    private final Sensor accelerometer;
    private final int width, height;
    private long frame;
    private long lastFrameNanos;
    private boolean finished;
    private long downTime;

    /** Starts AndroidLauncher as the launcher icon does, on a phone. */
    public static Device launch() {
        return launch(AndroidLauncher.class, null, WIDTH, HEIGHT);
    }

    /** Starts AndroidLauncher through a VIEW intent for the link, e.g. "http://quickgame.example/play/1_/01". */
    public static Device launch(String link) {
        return launch(AndroidLauncher.class, link, WIDTH, HEIGHT);
    }

    /** Starts the activity (AndroidTVLauncher: on a TV, without touch screen), with a VIEW link or none. */
    public static Device launch(Class<? extends AndroidLauncher> activityClass, String link, int width, int height) {
        return launch(activityClass, link, width, height, true);
    }

    /** The same, on a device with or without an accelerometer (without one, libGDX finds no sensor and reads 0). */
    public static Device launch(Class<? extends AndroidLauncher> activityClass, String link, int width, int height, boolean accelerometer) {
        return new Device(activityClass, link, width, height, accelerometer);
    }

    /** Writes a file into the app's local storage (libGDX Gdx.files.local), e.g. a save, before launch(). */
    public static void writeLocalFile(String path, String content) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the log (android.util.Log, and so libGDX's Gdx.app.log/error/debug) goes; null for nowhere. */
    public static void setLog(PrintStream out) {
        ShadowLog.stream = out;
    }

    private Device(Class<? extends AndroidLauncher> activityClass, String link, int width, int height, boolean hasAccelerometer) {
        this.width = width;
        this.height = height;
        resetStatics();
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-" + (width > height ? "land" : "port") + "-mdpi");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, activityClass);
        if (link == null) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        // a phone has a touch screen; a TV has none, and has leanback
        boolean tv = AndroidTVLauncher.class.isAssignableFrom(activityClass);
        ShadowPackageManager packages = org.robolectric.Shadows.shadowOf(context.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv);
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        controller = Robolectric.buildActivity(activityClass, intent);
        controller.create();
        activity = controller.get();
        // The device has an accelerometer (or none); libGDX registers for it when the activity resumes.
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensors = org.robolectric.Shadows.shadowOf(sensorManager);
        accelerometer = hasAccelerometer ? ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER) : null;
        if (hasAccelerometer) sensors.addSensor(accelerometer);
        // its media player plays whatever file it is given, as a track as long as a real music file
        // (3 minutes: a short track makes a looping player schedule its loops faster than they run)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(180000, 0);
            }
        });
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);

        // GLSurfaceView's part: the surface appears, then its size; create() and resize() run.
        String version = "OpenGL ES 2.0 (device stand-in)";
        gl = StandInGpu.gl30(version);
        gl10 = StandInGpu.gl10(version);
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.setGL20(gl);
        graphics.onSurfaceCreated(gl10, null);
        graphics.onSurfaceChanged(gl10, width, height);
    }

    /** libGDX and the game keep statics across launches in one JVM; a fresh launch starts without them. */
    private static void resetStatics() {
        Gdx.app = null;
        Gdx.graphics = null;
        Gdx.audio = null;
        Gdx.input = null;
        Gdx.files = null;
        Gdx.net = null;
        Gdx.gl = null;
        Gdx.gl20 = null;
        Gdx.gl30 = null;
        setStatic("com.zallalia.fastlikeafox.App", "prefsCache");
        setStatic("com.zallalia.fastlikeafox.resources.I18N", "instance");
        com.zallalia.fastlikeafox.ui.ControllerUtils.setInhibitMenuNavigation(false);
    }

    private static void setStatic(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // a class without that singleton has nothing to reset
        }
    }

    public AndroidLauncher activity() {
        return activity;
    }

    /** The game's ApplicationListener, the App that AndroidLauncher created. */
    public ApplicationListener app() {
        return activity.getApplicationListener();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The number of frames drawn so far. */
    public long frame() {
        return frame;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * n frames: each advances the main thread's clock by 16 ms (running what is due there), feeds one
     * accelerometer reading and draws a frame (the game's render()), 60 a second. Stops when the app has finished.
     */
    public Device frames(int n) {
        for (int i = 0; i < n && !finished; i++) {
            frame(REST_Z + ((frame & 1) == 0 ? 0.01f : -0.01f));
        }
        return this;
    }

    /**
     * Frames until screen() contains the text, at most maxFrames; true if it appeared.
     */
    public boolean framesUntil(String text, int maxFrames) {
        for (int i = 0; i < maxFrames && !finished; i += 10) {
            if (screen().contains(text)) return true;
            frames(10);
        }
        return screen().contains(text);
    }

    /** Frames for at least the given time on the device clock. */
    public Device waitMillis(long millis) {
        return frames((int) ((millis + FRAME_MILLIS - 1) / FRAME_MILLIS));
    }

    private void frame(float accelerationZ) {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
        if (activity.isFinishing()) {
            // Gdx.app.exit() or an uncaught BACK finished the activity
            finish();
            return;
        }
        // a real accelerometer streams readings, with a little noise
        if (accelerometer != null) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, accelerationZ}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // vsync: a frame starts a frame period after the previous one
        long wait = lastFrameNanos + FRAME_NANOS - System.nanoTime();
        if (frame > 0 && wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastFrameNanos = System.nanoTime();
        graphics.onDrawFrame(gl10);
        frame++;
    }

    /** A touch: down, a frame, up, a frame. x and y are screen pixels from the top left. */
    public Device tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        return frames(1);
    }

    /** A finger held down at one point for the given time. */
    public Device hold(float x, float y, long millis) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        waitMillis(millis);
        touch(MotionEvent.ACTION_UP, x, y);
        return frames(1);
    }

    /** A finger moved from one point to another over 10 frames. */
    public Device drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        return frames(1);
    }

    private void touch(int action, float x, float y) {
        if (finished) return;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        graphics.getView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key press (down, a frame, up, a frame): an Android or libGDX key name such as BACK, SPACE, RIGHT, ENTER, A. */
    public Device key(String name) {
        int code = keyCode(name);
        if (code < 0) throw new IllegalArgumentException("unknown key: " + name);
        return press(code);
    }

    /** A key held down for the given time. */
    public Device key(String name, long millis) {
        int code = keyCode(name);
        if (code < 0) throw new IllegalArgumentException("unknown key: " + name);
        if (finished) return this;
        key(KeyEvent.ACTION_DOWN, code);
        waitMillis(millis);
        key(KeyEvent.ACTION_UP, code);
        return frames(1);
    }

    /** The device's back button. */
    public Device back() {
        return press(KeyEvent.KEYCODE_BACK);
    }

    private Device press(int code) {
        if (finished) return this;
        key(KeyEvent.ACTION_DOWN, code);
        frames(1);
        key(KeyEvent.ACTION_UP, code);
        return frames(1);
    }

    private void key(int action, int code) {
        if (finished) return;
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, code, 0);
        View view = graphics.getView();
        // Keys go to the window, which hands them to the focused view (the game's surface).
        if (view.hasFocus()) {
            activity.dispatchKeyEvent(event);
        } else {
            if (!view.dispatchKeyEvent(event)) activity.dispatchKeyEvent(event);
        }
    }

    /** The key code for a name: Android's KEYCODE_ names (BACK, DPAD_RIGHT, ...), libGDX's Keys names (Right, Space, ...). */
    public static int keyCode(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        if (upper.startsWith("KEYCODE_")) upper = upper.substring(8);
        switch (upper) {
        case "LEFT": case "RIGHT": case "UP": case "DOWN": case "CENTER":
            upper = "DPAD_" + upper;
            break;
        case "ESC":
            upper = "ESCAPE";
            break;
        case "RETURN":
            upper = "ENTER";
            break;
        default:
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + upper);
        if (code > 0) return code;
        for (int i = 0; i <= Input.Keys.MAX_KEYCODE; i++) {
            String gdxName = Input.Keys.toString(i);
            if (gdxName != null && gdxName.replace(" ", "").equalsIgnoreCase(name.replace(" ", "").replace("_", ""))) return i;
        }
        return -1;
    }

    /**
     * A knock on the device's body (what makes the player run): one accelerometer reading with a swing
     * along the screen's normal, then rest again.
     */
    public Device shake() {
        if (finished) return this;
        frame(REST_Z + 4f);
        return frames(1);
    }

    /** The activities the app started since the last call (share sheets, Play Games screens ...), oldest first. */
    public List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        return started;
    }

    /**
     * The player answers the Play Games sign-in screen the app opened: picks the account, or cancels
     * (account null). The answer goes back to the activity's onActivityResult. False if no such screen is open.
     */
    public boolean answerSignIn(String account) {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        for (org.robolectric.shadows.ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            if (!"com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(request.intent.getAction())) continue;
            Intent answer = account == null ? null : new Intent(request.intent).putExtra("authAccount", account);
            shadow.receiveResult(request.intent, account == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK, answer);
            frames(1);
            return true;
        }
        return false;
    }

    /** Installs an app that takes shared text (ACTION_SEND, text/plain), e.g. com.whatsapp. */
    public static void installShareApp(String packageName) {
        ShadowPackageManager packages = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.ComponentName component = new android.content.ComponentName(packageName, packageName + ".ShareActivity");
        packages.addActivityIfNotPresent(component);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    /** The player leaves the app for a while (home button): the activity pauses and stops, then comes back. */
    public Device pause() {
        withGlThread(new Runnable() {
            @Override
            public void run() {
                controller.pause().stop();
            }
        });
        return this;
    }

    /** The player comes back to the app paused by pause(): restart, resume, and the surface draws again. */
    public Device resume() {
        controller.restart().resume().topActivityResumed(true);
        graphics.onSurfaceChanged(gl10, width, height);
        return frames(1);
    }

    /** The input device id of the game pad that connectPad() plugs in. */
    public static final int PAD_ID = 7;

    /** Plugs in a game pad (gdx-controllers' Android backend sees it: stubs' AndroidControllers). */
    public Device connectPad() {
        com.badlogic.gdx.controllers.Controllers.getControllers();
        try {
            Field managers = com.badlogic.gdx.controllers.Controllers.class.getDeclaredField("managers");
            managers.setAccessible(true);
            @SuppressWarnings("unchecked") Object manager = ((com.badlogic.gdx.utils.ObjectMap<Object, Object>) managers.get(null)).get(Gdx.app);
            ((com.badlogic.gdx.controllers.android.AndroidControllers) manager).connect(PAD_ID, "Gamepad (device stand-in)");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return frames(1);
    }

    /** A button of the pad from connectPad() pressed and released: A, B, X, Y, START, BACK, UP, DOWN, LEFT, RIGHT. */
    public Device pad(String button) {
        String upper = button.toUpperCase(Locale.ROOT);
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + (upper.length() == 1 || upper.equals("START") ? "BUTTON_" : upper.equals("BACK") ? "" : "DPAD_") + upper);
        if (code <= 0) throw new IllegalArgumentException("unknown pad button: " + button);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            if (finished) return this;
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, PAD_ID, 0, 0, android.view.InputDevice.SOURCE_GAMEPAD);
            if (graphics.getView().hasFocus() || !graphics.getView().dispatchKeyEvent(event)) activity.dispatchKeyEvent(event);
            frames(1);
        }
        return this;
    }

    /** Leaves the app as the system does when it closes the activity: pause, stop, destroy. */
    public void finish() {
        if (finished) return;
        finished = true;
        if (!activity.isFinishing()) activity.finish();
        // AndroidGraphics waits for the GL thread to pause and dispose; the frame pump plays that thread.
        withGlThread(new Runnable() {
            @Override
            public void run() {
                controller.pause().stop().destroy();
            }
        });
    }

    /** Runs a UI step while a second thread draws frames, as GLSurfaceView's thread would. */
    public void withGlThread(Runnable step) {
        Thread pump = new Thread("GLThread (device stand-in)") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    graphics.onDrawFrame(gl10);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
        try {
            step.run();
        } finally {
            pump.interrupt();
            try {
                pump.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    /**
     * The visible actors of the game's stages, one a line, indented by depth: the class, the name, texts,
     * drawables and atlas regions, and the bounds as x,y (top left, screen pixels from the top left, as
     * tap takes them) and width x height.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("screen ").append(width).append('x').append(height).append(", frame ").append(frame);
        if (finished) out.append(", app finished");
        out.append('\n');
        if (finished) return out.toString();
        Object app = app();
        List<Stage> stages = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Field field : fields(app.getClass())) {
            Object value = get(field, app);
            if (value instanceof Stage && !stages.contains(value)) {
                stages.add((Stage) value);
                names.add(field.getName());
            }
        }
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        for (Stage stage : stages) seen.put(stage, Boolean.TRUE);
        for (int i = 0; i < stages.size(); i++) {
            out.append("stage ").append(names.get(i)).append('\n');
            describe(stages.get(i).getRoot(), stages.get(i), 1, out, seen);
        }
        return out.toString();
    }

    private void describe(Actor actor, Stage stage, int depth, StringBuilder out, IdentityHashMap<Object, Boolean> seen) {
        if (seen.put(actor, Boolean.TRUE) != null) return;
        if (!actor.isVisible() || actor.getColor().a <= 0.01f) return;
        boolean root = stage != null && actor == stage.getRoot();
        if (!root) {
            indent(out, depth);
            out.append(typeName(actor.getClass()));
            if (actor.getName() != null) out.append(" '").append(actor.getName()).append('\'');
            if (actor instanceof Label) {
                out.append(" \"").append(oneLine(((Label) actor).getText())).append('"');
                appendDrawable(out, "background=", ((Label) actor).getStyle().background);
            }
            if (actor instanceof TextField) out.append(" \"").append(oneLine(((TextField) actor).getText())).append('"');
            if (actor instanceof Image) appendDrawable(out, "", ((Image) actor).getDrawable());
            if (actor instanceof Button) {
                Button button = (Button) actor;
                appendDrawable(out, "up=", button.getStyle().up);
                if (button.isChecked()) out.append(" checked");
                if (button.isDisabled()) out.append(" disabled");
            }
            if (actor instanceof Table && !(actor instanceof Button)) appendDrawable(out, "background=", ((Table) actor).getBackground());
            appendGameFields(actor, out);
            appendBounds(actor, stage, out);
            if (actor.getColor().a < 0.99f) out.append(String.format(Locale.ROOT, " alpha=%.2f", actor.getColor().a));
            out.append('\n');
        }
        int childDepth = root ? depth : depth + 1;
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren().toArray(Actor.class)) {
                describe(child, stage, childDepth, out, seen);
            }
        }
        // a game actor that draws a stage of its own (e.g. the menu background's worlds), or actors
        // outside any stage (e.g. the game's player)
        if (!isLibraryClass(actor.getClass())) {
            for (Field field : fields(actor.getClass())) {
                Object value = get(field, actor);
                if (value instanceof Actor && !isLibraryClass(field.getDeclaringClass()) && ((Actor) value).getStage() == null
                        && ((Actor) value).getParent() == null && !seen.containsKey(value)) {
                    indent(out, childDepth);
                    out.append(field.getName()).append(", drawn by ").append(typeName(actor.getClass()))
                            .append(" (positions in its own units, y up):\n");
                    describe((Actor) value, null, childDepth + 1, out, seen);
                    continue;
                }
                if (value instanceof Stage && value != stage && seen.put(value, Boolean.TRUE) == null) {
                    indent(out, childDepth);
                    out.append("stage ").append(field.getName()).append('\n');
                    describe(((Stage) value).getRoot(), (Stage) value, childDepth + 1, out, seen);
                }
            }
        }
    }

    /** Regions, drawables and skeletons that a game actor holds in its own fields. */
    private void appendGameFields(Actor actor, StringBuilder out) {
        if (isLibraryClass(actor.getClass())) return;
        for (Field field : fields(actor.getClass())) {
            if (isLibraryClass(field.getDeclaringClass())) continue;
            Object value = get(field, actor);
            if (value == null) continue;
            if (value instanceof Drawable) {
                appendDrawable(out, field.getName() + "=", (Drawable) value);
            } else if (value instanceof Sprite) {
                out.append(' ').append(field.getName()).append('=').append(regionName((Sprite) value));
            } else if (value instanceof TextureRegion) {
                out.append(' ').append(field.getName()).append('=').append(regionName((TextureRegion) value));
            } else if (value instanceof Skeleton) {
                Skeleton skeleton = (Skeleton) value;
                out.append(" skeleton=").append(skeleton.getData().getName());
            } else if (value instanceof AnimationState) {
                AnimationState.TrackEntry entry = ((AnimationState) value).getCurrent(0);
                if (entry != null) out.append(" animation=").append(entry.getAnimation().getName());
            }
        }
    }

    private void appendDrawable(StringBuilder out, String prefix, Drawable drawable) {
        if (drawable == null) return;
        out.append(' ').append(prefix).append(drawableName(drawable));
    }

    static String drawableName(Drawable drawable) {
        if (drawable instanceof BaseDrawable && ((BaseDrawable) drawable).getName() != null) {
            return ((BaseDrawable) drawable).getName();
        }
        if (drawable instanceof TextureRegionDrawable) return regionName(((TextureRegionDrawable) drawable).getRegion());
        if (drawable instanceof SpriteDrawable) return regionName(((SpriteDrawable) drawable).getSprite());
        if (drawable instanceof NinePatchDrawable) return "ninepatch";
        // a game drawable: its class, and the atlas regions it draws
        StringBuilder name = new StringBuilder(typeName(drawable.getClass()));
        String separator = "(";
        for (Field field : fields(drawable.getClass())) {
            Object value = get(field, drawable);
            if (isLibraryClass(field.getDeclaringClass())) continue;
            if (value instanceof TextureRegion) {
                name.append(separator).append(regionName((TextureRegion) value));
                separator = ",";
            } else if (value instanceof Skeleton) {
                name.append(separator).append("skeleton ").append(((Skeleton) value).getData().getName());
                separator = ",";
            }
        }
        return separator.equals(",") ? name.append(')').toString() : name.toString();
    }

    static String regionName(TextureRegion region) {
        if (region instanceof TextureAtlas.AtlasSprite) return ((TextureAtlas.AtlasSprite) region).getAtlasRegion().name;
        if (region instanceof TextureAtlas.AtlasRegion) return ((TextureAtlas.AtlasRegion) region).name;
        return "texture " + region.getRegionWidth() + "x" + region.getRegionHeight();
    }

    private void appendBounds(Actor actor, Stage stage, StringBuilder out) {
        if (stage == null) {
            Vector2 p = actor.localToAscendantCoordinates(null, new Vector2(0, 0));
            out.append(String.format(Locale.ROOT, " at %.1f,%.1f %.1fx%.1f", p.x, p.y, actor.getWidth(), actor.getHeight()));
            return;
        }
        Vector2 a = actor.localToStageCoordinates(new Vector2(0, 0));
        Vector2 b = actor.localToStageCoordinates(new Vector2(actor.getWidth(), actor.getHeight()));
        stage.stageToScreenCoordinates(a);
        stage.stageToScreenCoordinates(b);
        out.append(" @").append(Math.round(Math.min(a.x, b.x))).append(',').append(Math.round(Math.min(a.y, b.y))).append(' ')
                .append(Math.round(Math.abs(b.x - a.x))).append('x').append(Math.round(Math.abs(b.y - a.y)));
    }

    private static void indent(StringBuilder out, int depth) {
        for (int i = 0; i < depth; i++) out.append("  ");
    }

    private static String oneLine(CharSequence text) {
        return text.toString().replace("\n", "\\n");
    }

    private static boolean isLibraryClass(Class<?> type) {
        return type.getName().startsWith("com.badlogic.") || type.getName().startsWith("java.");
    }

    /** A class's simple name; for an anonymous class, the name of what it extends. */
    static String typeName(Class<?> type) {
        while (type.isAnonymousClass()) type = type.getSuperclass();
        return type.getSimpleName();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object get(Field field, Object owner) {
        try {
            field.setAccessible(true);
            return field.get(owner);
        } catch (RuntimeException | IllegalAccessException e) {
            return null;
        }
    }
}
