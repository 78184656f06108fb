/*
 * Robolectric tests that drive the game through the Device harness and the play helpers of
 * PlayResultsTest. Each test opens the game at a level or a race from a link, steps frames until
 * given text shows in the screen dump, then checks what follows on screen or what ScoreBoard.load
 * reads back from disk. The device field is shared by the tests and the @After hook, which
 * finishes only the device the field holds at the end.
 */
package com.zallalia.fastlikeafox;

import static com.zallalia.fastlikeafox.PlayResultsTest.expect;
import static com.zallalia.fastlikeafox.PlayResultsTest.knock;
import static com.zallalia.fastlikeafox.PlayResultsTest.label;
import static com.zallalia.fastlikeafox.PlayResultsTest.play;
import static com.zallalia.fastlikeafox.PlayResultsTest.runUntil;
import static com.zallalia.fastlikeafox.PlayResultsTest.tapLabel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zallalia.fastlikeafox.GameState.Character;
import com.zallalia.fastlikeafox.GameState.GameType;
import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** Race, unlocks (the black diamond), world unlock and the story ending. */
@RunWith(RobolectricTestRunner.class)
public class RaceUnlockTest {
    /**
     * Holds the device of the running test; it stays null when a launch throws before the
     * assignment.
     */
    private Device device;

    @After
    public void finish() {
        // The null check keeps a failed launch from adding a NullPointerException on top of the
        // real failure.
        if (device != null) device.finish();
    }

    /** A race link plays the world's race levels back to back; the totals are saved to race.json; Retry restarts the race. */
    @Test
    public void raceRunsItsLevelsBackToBack() {
        device = play("http://quickgame.example/race/10_/01");
        // The race first reaches the title of its second level, then the leaderboard shown after
        // its last level.
        expect(device, runUntil(device, "\\n" + I18N.__("world10_2") + "\"", 150));
        expect(device, runUntil(device, label("leaderboard"), 150));
        // Gives the save a moment before the boards are read back.
        device.waitMillis(300);
        // The last level's race board holds the running totals of the whole race: 4 coins and a 24
        // s target in nanoseconds, while the first level's board keeps its own 2 coins.
        ScoreBoard last = ScoreBoard.load("10_Cloud_Temple/02_Steps", GameType.RACE);
        assertEquals(4, last.totalCoins);
        assertEquals(24_000_000_000L, last.targetTimeNs);
        assertEquals(4, last.getRaceResult(Character.FOX).coins);
        assertEquals(2, ScoreBoard.load("10_Cloud_Temple/01_Sky", GameType.RACE).getRaceResult(Character.FOX).coins);
        // Retry must bring back the title of the race's first level.
        tapLabel(device, I18N.__("retry"));
        expect(device, device.framesUntil("\\n" + I18N.__("world10_1") + "\"", 600));
    }

    /** The black diamond of a normal level ends the run, is kept (hiddenCoins) and opens the world's hidden level. */
    @Test
    public void blackDiamondOpensTheHiddenLevel() {
        device = play("http://quickgame.example/play/10_/04");
        expect(device, runUntil(device, "\\n" + I18N.__("world10_40") + "\"", 250));
        assertTrue(ScoreBoard.load("10_Cloud_Temple/04_Items", GameType.NORMAL).blackDiamondCollected());
    }

    /** Finishing a world's last level unlocks the next world; the last world's end shows the story ending and the credits. */
    @Test
    public void worldUnlockAndStoryEnding() {
        device = play("http://quickgame.example/play/1_/02");
        Pattern at = Pattern.compile("Player skeleton=player animation=\\w+ at (\\d+)");
        // Knocks one step at a time until the player's screen entry reports a position of 390 or
        // more, capped at 200 tries so a stuck run still ends.
        for (int i = 0; i < 200; i++) {
            knock(device, 1);
            Matcher m = at.matcher(device.screen());
            if (m.find() && Integer.parseInt(m.group(1)) >= 390) break;
        }
        device.tap(200, 240);
        expect(device, runUntil(device, label("continue"), 150));
        tapLabel(device, I18N.__("continue"));
        expect(device, device.framesUntil("\"" + I18N.__("youUnlockedWorld", I18N.__("world10")) + "\"", 600));
        // The first device is finished here because the field is reassigned next and @After
        // finishes only the second one.
        device.finish();

        device = play("http://quickgame.example/play/110_/00");
        expect(device, runUntil(device, label("continue"), 150));
        tapLabel(device, I18N.__("continue"));
        expect(device, device.framesUntil(label("storyEnding"), 600));
        expect(device, device.screen().contains("Image SkeletonDrawable(skeleton player)"));
        tapLabel(device, I18N.__("continue"));
        device.waitMillis(1000);
        // Back from the credits brings up the notice that levels are still locked.
        device.back();
        expect(device, device.framesUntil(label("stillLevelsToUnlock"), 300));
        tapLabel(device, I18N.__("continue"));
        expect(device, device.framesUntil(label("menuPlay"), 600));
    }
}
