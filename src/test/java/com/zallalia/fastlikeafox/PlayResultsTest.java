package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** Reach the goal and save the run, the results screen, the ghost. */
@RunWith(RobolectricTestRunner.class)
public class PlayResultsTest {
    private Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    /** Starts the game on a level through its share link, as a player opening it would. */
    static Device play(String link) {
        Device.writeLocalFile("game_state.json", MenuJobsTest.SAVED);
        Device device = Device.launch(link);
        expect(device, device.framesUntil("Player skeleton=player", 900));
        return device;
    }

    /** Knocks on the device (run) until the text shows, at most n knocks; true if it did. */
    static boolean runUntil(Device device, String text, int n) {
        for (int i = 0; i < n; i++) {
            device.shake().frames(2);
            if (i % 8 == 7 && device.screen().contains(text)) return true;
        }
        return device.screen().contains(text);
    }

    /** Fails with what the screen shows now. */
    static void expect(Device device, boolean ok) {
        assertTrue(device.screen(), ok);
    }

    static void knock(Device device, int n) {
        for (int i = 0; i < n; i++) device.shake().frames(2);
    }

    /** Taps the middle of the label showing exactly this text. */
    static void tapLabel(Device device, String text) {
        String screen = device.screen();
        Matcher m = Pattern.compile("Label \"" + Pattern.quote(text) + "\" @(-?\\d+),(-?\\d+) (\\d+)x(\\d+)").matcher(screen);
        assertTrue(text + " in " + screen, m.find());
        device.tap(Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2f, Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2f);
    }

    static File local(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    static String label(String key) {
        return "\"" + I18N.__(key) + "\"";
    }

    /** Running to the goal of the first level writes its scores.json (LolCrypto) and the run's shadow recording. */
    @Test
    public void reachingTheGoalSavesTheRun() throws Exception {
        device = play("http://quickgame.example/play/1_/01");
        expect(device, runUntil(device, label("retry"), 400));
        device.waitMillis(500);
        String scores = LolCrypto.decode(Files.readAllBytes(local("1_World/01_First/scores.json").toPath()));
        assertNotNull(scores);
        assertTrue(scores, scores.contains("\"character\":\"FOX\",\"coins\":4"));
        File[] shadows = local("1_World/01_First").listFiles((dir, name) -> name.startsWith("shadow_c0c4s0r0t"));
        assertEquals(1, shadows.length);
        assertTrue(read(shadows[0]).contains("\"transforms\":["));
    }

    /** The results screen counts up to the level's total score and its Next level button starts the next level. */
    @Test
    public void resultsScreenScoresTheRunAndGoesOn() throws Exception {
        device = play("http://quickgame.example/play/10_/01");
        expect(device, runUntil(device, label("nextLevel"), 200));
        String screen = device.screen();
        assertTrue(screen, screen.contains(label("world10_1")) && screen.contains(label("retry")) && screen.contains(label("exit")));
        device.waitMillis(300);
        ScoreBoard board = ScoreBoard.load("10_Cloud_Temple/01_Sky", GameState.GameType.NORMAL);
        int total = board.computeTotalScoreForCharacter(GameState.Character.FOX);
        boolean counted = device.framesUntil("\"" + I18N.__("points", total) + "\"", 600);
        assertTrue(total + device.screen(), counted);
        tapLabel(device, I18N.__("nextLevel"));
        assertTrue(device.framesUntil("up=button_pause", 600));
        assertTrue(read(local("game_state.json")).contains("\"currentLevelPath\":\"10_Cloud_Temple/02_Steps\""));
    }

    /** After a run is saved, Retry replays it as a ghost that runs beside the player; the ghost option hides it. */
    @Test
    public void ghostReplaysTheBestRun() throws Exception {
        device = play("http://quickgame.example/play/10_/01");
        expect(device, runUntil(device, label("retry"), 200));
        device.waitMillis(300);
        tapLabel(device, I18N.__("retry"));
        expect(device, device.framesUntil("ShadowPlayer", 300));
        knock(device, 20);
        Matcher ghostAt = Pattern.compile("ShadowPlayer skeleton=player animation=\\w+ at (\\d+)").matcher(device.screen());
        expect(device, ghostAt.find() && Integer.parseInt(ghostAt.group(1)) > 160);
        device.tap(30, 34);
        device.waitMillis(500);
        tapLabel(device, I18N.__("ghost"));
        device.tap(30, 34);
        device.waitMillis(300);
        assertTrue(!App.getPreferences().getBoolean("ghost", true));
        Object ghost = null;
        for (Object actor : ((com.badlogic.gdx.scenes.scene2d.Stage) field(device.app(), "backgroundStage")).getActors()) {
            if (actor instanceof Game) ghost = ((Game) actor).shadowPlayer();
        }
        assertEquals(Boolean.TRUE, field(ghost, "mPermanentlyHidden"));
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
