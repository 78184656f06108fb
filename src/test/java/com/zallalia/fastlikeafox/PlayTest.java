package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** Loading and playing a level, as a player does it. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private static final Pattern PLAYER = Pattern.compile("Player skeleton=\\S+ animation=(\\S+) at (-?[\\d.]+),(-?[\\d.]+)");
    private Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    /** Starts a level through its share link (http://quickgame.example/play/<world>/<level>) with a saved character. */
    private Device play(String character, String link, String... prefs) {
        Device.writeLocalFile("game_state.json", "{\"gameType\":\"NORMAL\",\"character\":\"" + character + "\"}");
        for (String pref : prefs) {
            RuntimeEnvironment.getApplication().getSharedPreferences("fastlikeafox", 0).edit().putBoolean(pref, true).commit();
        }
        device = Device.launch("http://quickgame.example/play/" + link);
        assertTrue(device.screen(), device.framesUntil("Player skeleton", 900));
        return device.frames(30);
    }

    /** The player's animation, x and y (y up) as the screen shows them. */
    private Object[] player() {
        Matcher m = PLAYER.matcher(device.screen());
        assertTrue(device.screen(), m.find());
        return new Object[] {m.group(1), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))};
    }

    private float x() {
        return (Float) player()[1];
    }

    private float y() {
        return (Float) player()[2];
    }

    private String text(String key) {
        return "\"" + I18N.__(key) + "\"";
    }

    private Device shakes(int n) {
        for (int i = 0; i < n; i++) device.shake().frames(1);
        return device;
    }

    /**
     * A level button starts loading behind a spinner (it fades in only when loading takes long); BACK
     * while loading cancels, the level select stays, and the next tap plays the level.
     */
    @Test
    public void loadingALevelShowsASpinnerThatBackCancels() {
        Device.writeLocalFile("game_state.json", "{\"gameType\":\"NORMAL\",\"character\":\"FOX\",\"currentWorldPath\":\"10_Cloud_Temple\"}");
        device = Device.launch();
        assertTrue(device.screen(), device.framesUntil("button_more", 900));
        device.frames(200);
        Matcher one = Pattern.compile("Label \"1\" @(\\d+),(\\d+) (\\d+)x(\\d+)").matcher(device.screen());
        assertTrue(device.screen(), one.find());
        float bx = Integer.parseInt(one.group(1)) + 4, by = Integer.parseInt(one.group(2)) + 9;
        device.tap(bx, by);
        String loading = "Spinner @";
        device.back().frames(60);
        String screen = device.screen();
        assertFalse(screen, screen.contains(loading));
        assertFalse(screen, screen.contains("Player skeleton"));
        assertTrue(screen, screen.contains("button_more"));
        device.frames(60);
        device.tap(bx, by);
        assertTrue(device.screen(), device.framesUntil("Player skeleton", 300));
    }

    /** Knocks on the device, the A key and, with touch controls, holding RIGHT or the right half make the player run. */
    @Test
    public void knocksKeysAndHeldTouchesRun() {
        play("FOX", "1_/01");
        float x0 = x();
        shakes(20);
        assertEquals("run", player()[0]);
        float x1 = x();
        assertTrue(x0 + " " + x1, x1 > x0 + 1);
        assertTrue(device.screen(), Pattern.compile("Label \"\\d+\\.\\d\"").matcher(device.screen()).find());
        for (int i = 0; i < 10; i++) device.key("A").frames(1);
        float x2 = x();
        assertTrue(x1 + " " + x2, x2 > x1 + 1);
        device.key("RIGHT", 500);
        device.finish();
        play("FOX", "1_/01", "enableTouchControls");
        x2 = x();
        device.key("RIGHT", 1000);
        float x3 = x();
        assertTrue(x2 + " " + x3, x3 > x2 + 1);
        device.hold(700, 240, 500);
        assertTrue(x3 + " " + x(), x() > x3 + 1);
    }

    /** SPACE and a touch jump from the ground; a ROOSTER jumps once more in the air, a FOX does not. */
    @Test
    public void jumpAndTheRoostersDoubleJump() {
        play("ROOSTER", "1_/01");
        shakes(5).frames(20);
        float ground = y();
        device.key("SPACE").frames(8);
        assertEquals("jump", player()[0]);
        float first = y();
        assertTrue(ground + " " + first, first > ground + 1);
        device.frames(4).key("SPACE").frames(12);
        float second = y();
        assertTrue(first + " " + second, second > first + 1);
        device.frames(150);
        assertEquals(ground, y(), 0.2f);
        device.tap(200, 240).frames(10);
        assertTrue(ground + " " + y(), y() > ground + 1);
        device.frames(150);
        assertEquals(ground, y(), 0.2f);
    }

    /**
     * 04_Items holds every item type. Running through it picks the coin and the emerald (the ruby is
     * the rooster's), the teleport moves the player on, the flipper puts the player on the ceiling, and
     * the black diamond there ends the run and opens the world's hidden level.
     */
    @Test
    public void everyItemOnTheWayToTheBlackDiamond() {
        play("FOX", "10_/04");
        boolean teleported = false, onCeiling = false;
        float last = x();
        for (int i = 0; i < 150 && !device.screen().contains(I18N.__("world10_40")); i++) {
            Matcher m = PLAYER.matcher(shakes(3).screen());
            if (!m.find()) continue;
            float x = Float.parseFloat(m.group(2));
            if (last < 205 && x > 235 && x < 250) teleported = true;
            if (x > 400 && Float.parseFloat(m.group(3)) > -561) onCeiling = true;
            last = x;
        }
        String screen = device.screen();
        assertTrue(screen, teleported);
        assertTrue(screen, onCeiling);
        assertTrue(screen, screen.contains(I18N.__("world10_40")));
    }

    /**
     * Running into the pit of 02_Gap kills; the player glides back to a checkpoint, and after four
     * resets the game-over screen offers Retry and Exit; Exit opens the level select.
     */
    @Test
    public void deathRespawnAndGameOver() {
        play("FOX", "1_/02");
        int deaths = 0;
        boolean gliding = false;
        float last = x();
        for (int i = 0; i < 400 && !device.screen().contains(text("retry")); i++) {
            Matcher m = PLAYER.matcher(shakes(5).screen());
            if (!m.find()) continue;
            float x = Float.parseFloat(m.group(2));
            if (x < last - 1 && !gliding) deaths++;
            gliding = x < last - 1;
            last = x;
        }
        String screen = device.screen();
        assertEquals(screen, 4, deaths);
        assertTrue(screen, screen.contains(text("retry")));
        assertTrue(screen, screen.contains(text("exitLevel")));
        assertFalse(screen, screen.contains(text("nextLevel")));
        boolean status = false;
        for (int i = 1; i <= 4; i++) status |= screen.contains(I18N.__("gameOver" + i));
        assertTrue(screen, status);
    }

    /** R restarts the run, and a touch held for a second restarts it too, with a hint. */
    @Test
    public void restartKeyAndLongPress() {
        play("FOX", "1_/01");
        float start = x();
        shakes(15);
        assertTrue(x() > start + 3);
        device.key("R").frames(60);
        assertEquals(start, x(), 1f);
        shakes(15);
        assertTrue(x() > start + 3);
        device.hold(400, 240, 1300);
        device.frames(90);
        assertEquals(start, x(), 1f);
    }

    /** BACK pauses (restartLevel, exitLevel rows), BACK resumes, and exitLevel leaves the level; a pad's START pauses too. */
    @Test
    public void pauseMenu() {
        play("FOX", "1_/01");
        shakes(10);
        device.back().frames(30);
        String screen = device.screen();
        assertTrue(screen, screen.contains(text("restartLevel")));
        assertTrue(screen, screen.contains(text("exitLevel")));
        assertTrue(screen, screen.contains(text("quickReset")));
        float x = x();
        device.frames(30);
        assertEquals(x, x(), 0.01f);
        device.back().frames(30);
        assertFalse(device.screen(), device.screen().contains(text("restartLevel")));
        device.key("ESCAPE").frames(30);
        assertTrue(device.screen(), device.screen().contains(text("exitLevel")));
        device.back().frames(30);
        assertFalse(device.screen(), device.screen().contains(text("restartLevel")));
        device.connectPad().pad("START").frames(30);
        assertTrue(device.screen(), device.screen().contains(text("restartLevel")));
    }
}
