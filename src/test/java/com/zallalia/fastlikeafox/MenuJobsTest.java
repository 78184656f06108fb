package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.JsonWriter;
import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** From the main menu to a level, as a player drives them; and the unlock rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    static final String SAVED = "{\"gameType\":\"NORMAL\",\"character\":\"FOX\"}";
    private Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fastlikeafox", Context.MODE_PRIVATE);
    }

    /** A FOX result on the level, saved as the game saves its scores.json. */
    static void saveScores(String levelPath, GameState.Character character) throws IOException {
        ScoreBoard board = new ScoreBoard(levelPath, 1, 0, 0, 30_000_000_000L, GameState.GameType.NORMAL);
        ScoreBoard.Result result = new ScoreBoard.Result();
        result.character = character;
        result.coins = 1;
        result.elapsedTime = 20_000_000_000L;
        board.replaceCharacterResult(result);
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        board.saveToWriter(writer);
        writer.flush();
        Device.writeLocalFile(levelPath + "/scores.json", new String(LolCrypto.encode(out.toString()), StandardCharsets.UTF_8));
    }

    Device launch(String save) {
        if (save != null) Device.writeLocalFile("game_state.json", save);
        return device = Device.launch();
    }

    /** Waits for an actor line holding the text (a "label" in quotes, or a region name), then taps its middle. */
    static void tap(Device device, String text) {
        tap(device, text, 0);
    }

    static void tap(Device device, String text, int index) {
        float[] b = bounds(device, text, index);
        device.tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
    }

    static float[] bounds(Device device, String text, int index) {
        device.framesUntil(text, 300);
        device.frames(30); // the menus slide in over 0.15 s, and the chooser reads the unlocked characters
        String screen = device.screen();
        Matcher m = Pattern.compile(".*" + Pattern.quote(text) + ".* @(-?\\d+),(-?\\d+) (\\d+)x(\\d+).*").matcher(screen);
        for (int i = 0; m.find(); i++) {
            if (i == index) {
                return new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))};
            }
        }
        fail("no " + text + " #" + index + " on\n" + screen);
        return null;
    }

    static String q(String key) {
        return "\"" + I18N.__(key) + "\"";
    }

    void expect(String text, int frames) {
        if (!device.framesUntil(text, frames)) fail("no " + text + " on\n" + device.screen());
    }

    /** Play -> a locked character is refused, the fox is chosen -> world map -> level select, and back. */
    @Test
    public void playChoosesACharacterAndAWorld() {
        launch(SAVED);
        tap(device, q("menuPlay"));
        expect(q("chooseCharacter"), 120);
        tap(device, "(skeleton player_rooster)");
        expect(q("sorryCharactersIsLocked"), 120);
        tap(device, q("continue"));
        tap(device, "(skeleton player)");
        // One button per world with an island; the last world waits until the earlier ones are completed
        expect("\"" + I18N.__("world10") + "\"", 120);
        String map = device.screen();
        assertTrue(map, map.contains("\"" + I18N.__("world1") + "\""));
        assertFalse(map, map.contains("\"" + I18N.__("world110") + "\""));
        assertTrue(map, map.contains("\"" + I18N.__("points", 0) + "\""));
        // the first tap scrolls to the world, the second opens its level select
        tap(device, "\"" + I18N.__("world10") + "\"");
        tap(device, "\"" + I18N.__("world10") + "\"");
        expect("Path mRegion=bar", 120);
        assertTrue(device.screen(), device.screen().contains("\"" + I18N.__("world10") + "\""));
        device.back();
        expect("\"" + I18N.__("world1") + "\"", 120);
        device.back();
        expect(q("chooseCharacter"), 120);
        device.back();
        expect(q("menuPlay"), 120);
    }

    /** A saved world opens its level select; locked levels refuse, the detailed view, overscroll, back. */
    @Test
    public void savedWorldOpensItsLevelSelect() throws IOException {
        saveScores("1_World/01_First", GameState.Character.FOX);
        launch("{\"gameType\":\"NORMAL\",\"character\":\"FOX\",\"currentWorldPath\":\"10_Cloud_Temple\"}");
        expect("Path mRegion=bar", 300);
        String select = device.screen();
        assertTrue(select, select.contains("\"" + I18N.__("world10") + "\""));
        // level 1 is open; level 2 waits for a score on level 1
        tap(device, "Table background=ExtendedCrystalDrawable", 1);
        expect(q("sorryLevelIsLocked"), 120);
        tap(device, q("continue"));
        // the challenge level (20-39) needs medals
        tap(device, "Table background=ExtendedCrystalDrawable", 3);
        expect(q("challengeNotCompleted"), 120);
        tap(device, q("continue"));
        // button_more: the detailed view names the levels
        tap(device, "button_more");
        expect("\"1. " + I18N.__("world10_1") + "\"", 120);
        tap(device, "button_more");
        // overscrolling past the start goes to the previous world
        device.drag(200, 240, 780, 240);
        expect("\"" + I18N.__("world1") + "\"", 200);
        // level 2 of world 1 is open: level 1 has a score
        tap(device, "Table background=ExtendedCrystalDrawable", 1);
        expect("Player", 600);
    }

    /** Quick start replays the saved level at once; pause, resume and finish go through AndroidLauncher. */
    @Test
    public void quickStartAndLifecycle() {
        prefs().edit().putBoolean("quickStart", true).commit();
        launch("{\"gameType\":\"NORMAL\",\"character\":\"FOX\",\"currentWorldPath\":\"1_World\",\"currentLevelPath\":\"1_World/01_First\"}");
        expect("Player", 600);
        long frames = device.frame();
        device.pause();
        assertFalse(device.activity().hasWindowFocus());
        device.resume().frames(10);
        assertTrue(device.frame() > frames);
        assertTrue(device.screen(), device.screen().contains("Player"));
        device.finish();
        assertTrue(device.activity().isDestroyed());
    }

    /** /play/<world>/<level> and /race/<world>/... links start that level or race; a level keeps the game type. */
    @Test
    public void linksStartALevelOrARace() throws Exception {
        launch(SAVED);
        device.finish();
        device = Device.launch("http://quickgame.example/play/1_/02");
        expect("Player", 600);
        String save = PlayResultsTest.read(PlayResultsTest.local("game_state.json"));
        assertTrue(save, save.contains("\"gameType\":\"NORMAL\""));
        device.finish();
        device = Device.launch("http://quickgame.example/race/10_/01");
        expect("Player", 900);
    }

    /** The last world and next-world swiping wait for every earlier world; unlockEverything opens all. */
    @Test
    public void lastWorldWaitsForTheEarlierWorlds() throws IOException {
        saveScores("1_World/02_Gap", GameState.Character.FOX);
        saveScores("10_Cloud_Temple/04_Items", GameState.Character.FOX);
        launch(SAVED);
        tap(device, q("menuPlay"));
        tap(device, "(skeleton player)");
        expect("\"" + I18N.__("world110") + "\"", 120);
        device.finish();
        prefs().edit().putBoolean("unlockEverything", true).commit();
        Device.writeLocalFile("1_World/02_Gap/scores.json", "");
        launch(SAVED);
        tap(device, q("menuPlay"));
        tap(device, "(skeleton player)");
        expect("\"" + I18N.__("world110") + "\"", 120);
    }

    /** Without a touch screen (TV): an Exit button instead of the like button; keys move the focus, ENTER clicks, BACK goes back. */
    @Test
    public void tvMenuIsDrivenByKeysAndAPad() {
        Device.writeLocalFile("game_state.json", SAVED);
        device = Device.launch(AndroidTVLauncher.class, null, Device.WIDTH, Device.HEIGHT);
        expect(q("exit"), 300);
        assertFalse(device.screen(), device.screen().contains("fb_like"));
        // focus starts on Play; left moves it to Settings; ENTER clicks it
        device.frames(60).key("LEFT").frames(20).key("ENTER");
        expect(q("chooseLanguage"), 120);
        device.key("BACK");
        expect(q("menuPlay"), 120);
        // a pad: A clicks the focus (Play), B goes back
        device.connectPad().frames(10);
        device.pad("A");
        expect(q("chooseCharacter"), 120);
        device.pad("B");
        expect(q("menuPlay"), 120);
        tap(device, q("exit"));
        device.frames(30);
        assertTrue(device.isFinished());
    }
}
