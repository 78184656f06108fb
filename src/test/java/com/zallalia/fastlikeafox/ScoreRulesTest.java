/*
 * Tests that build ScoreBoard, World and GameState objects by hand and check the scoring, keeping,
 * unlock and save rules directly, without playing levels; only the achievement test waits on app
 * frames. Each test gets a fresh Device from @Before, which supplies the file and preference
 * services that saving and loading use, and @After finishes it. The static helpers result, world
 * and board build results, worlds with their normal-level count and per-level default boards,
 * which the unlock test fills one level at a time.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.util.JsonReader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.compression.CRC;
import com.esotericsoftware.spine.Animation;
import com.zallalia.fastlikeafox.GameState.Character;
import com.zallalia.fastlikeafox.GameState.GameType;
import com.zallalia.fastlikeafox.ScoreBoard.Achievement;
import com.zallalia.fastlikeafox.ScoreBoard.Result;
import com.zallalia.fastlikeafox.ScoreBoard.ScoreComponent;
import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** The rules the play jobs rest on: scores and medals, which results are kept, unlocks, save formats and their checksum. */
@RunWith(RobolectricTestRunner.class)
public class ScoreRulesTest {
    /**
     * One second in nanoseconds, the unit of Result.elapsedTime and of board target times, so 30 *
     * S is a 30 s target.
     */
    static final long S = 1_000_000_000L;
    private Device device;

    /** The game's file, log and preference services come from the running app. */
    @Before
    public void start() {
        device = Device.launch();
    }

    @After
    public void finish() {
        device.finish();
    }

    /**
     * Sets only the fields the rules read; hiddenCoins and recording keep their defaults and are
     * set by the callers that need them.
     */
    static Result result(Character character, int coins, int specials, int roosters, long time) {
        Result r = new Result();
        r.character = character;
        r.coins = coins;
        r.specialCoins = specials;
        r.roosterCoins = roosters;
        r.elapsedTime = time;
        return r;
    }

    /** Coin 10, special/rooster coin 100 (x10 on race boards), 1 point per ms under the target (per 10 ms for the golden fox), medal 100 (1000). */
    @Test
    public void scoresAndMedals() {
        // Arguments as the saved JSON shows them: 5 coins, 2 special coins, 1 rooster coin and a
        // 30 s target.
        ScoreBoard board = new ScoreBoard("rules/L", 5, 2, 1, 30 * S, GameType.NORMAL);
        // The fox takes every coin and special coin and finishes 10 s under the target.
        Result fox = result(Character.FOX, 5, 2, 0, 20 * S);
        List<ScoreBoard.ScoreImprovement> bubbles = board.computeScoreImprovements(fox);
        // The bubbles come in this order, with the time points last, so index 5 is the time
        // bubble.
        assertEquals(Arrays.asList(ScoreComponent.COIN_COMPONENT, ScoreComponent.SPECIAL_COIN_COMPONENT, ScoreComponent.COIN_ACHIEVEMENT_COMPONENT,
                ScoreComponent.SPECIAL_COIN_ACHIEVEMENT_COMPONENT, ScoreComponent.TIME_ACHIEVEMENT_COMPONENT, ScoreComponent.TIME_COMPONENT),
                Arrays.asList(bubbles.stream().map(b -> b.component).toArray()));
        // 10 s under the target at one point per ms gives 10,000.
        assertEquals(10_000, bubbles.get(5).scoreAmount);
        assertTrue(board.addResult(fox, null));
        // 5 coins x10 = 50, 2 specials x100 = 200, 10,000 time points and 3 medals x100 = 300.
        assertEquals(50 + 200 + 10_000 + 300, board.computeTotalScoreForCharacter(Character.FOX));
        assertEquals(3, board.achievementCount(Character.FOX));
        // only what improves on the stored best makes a bubble
        assertEquals(1, board.computeScoreImprovements(result(Character.FOX, 5, 2, 0, 19 * S)).size());

        // The golden fox misses one coin, so it gets two medals at 1,000 each, and its 10 s margin
        // at one point per 10 ms is 1,000.
        board.addResult(result(Character.GOLDEN_FOX, 4, 2, 0, 20 * S), null);
        assertEquals(40 + 200 + 1_000 + 2 * 1_000, board.computeTotalScoreForCharacter(Character.GOLDEN_FOX));
        assertFalse(board.hasAchievement(Character.GOLDEN_FOX, Achievement.COLLECTED_ALL_COINS));

        // the rooster's special medal counts rubies; over the target there are neither time points nor the time medal
        board.addResult(result(Character.ROOSTER, 0, 0, 1, 31 * S), null);
        // One ruby x100 plus the special medal x100; the 31 s run is over the 30 s target, so it
        // earns nothing for time.
        assertEquals(100 + 100, board.computeTotalScoreForCharacter(Character.ROOSTER));
        assertEquals(java.util.EnumSet.of(Achievement.COLLECTED_ALL_SPECIAL_COINS), board.allAchievements(Character.ROOSTER));

        ScoreBoard race = new ScoreBoard("rules/R", 5, 2, 1, 30 * S, GameType.RACE);
        // With the same totals on a race board, coins and specials weigh ten times more, 500 +
        // 2,000, and this total holds no medal points.
        assertEquals(500 + 2000 + 10_000, race.totalScoreForResult(fox));

        // at most 4 diamonds a level and character: 3 medals and one for having results
        GameState state = GameState.createEmpty();
        // One world with one level whose board is the normal board filled above.
        World world = new World("10_Cloud_Temple");
        World.Level level = new World.Level("10_Cloud_Temple/01_Sky");
        level.scoreBoard = board;
        world.levels.add(level);
        state.worlds.add(world);
        GameState.TotalScore total = state.computeTotalScore();
        // The points add the three characters' totals on that board: 10,550 fox, 3,240 golden fox,
        // 200 rooster.
        assertEquals(10_550 + 3_240 + 200, total.points);
        // Medals 3 + 2 + 1, plus one results diamond for each of the three characters.
        assertEquals(3 + 2 + 1 + 3, total.diamonds);
        // 12 is 4 diamonds for each of the three characters on the single level.
        assertEquals(12, total.maxDiamonds);
    }

    /** A result is kept if it beats each stored result of its character in one field; results beaten everywhere go on save. */
    @Test
    public void whichResultsAreKept() {
        // No special or rooster coins on this board, so coins, rubies and time decide which
        // results are kept.
        ScoreBoard board = new ScoreBoard("rules/K", 5, 0, 0, 30 * S, GameType.NORMAL);
        assertTrue(board.addResult(result(Character.FOX, 3, 0, 0, 20 * S), null));
        assertFalse("the same again", board.addResult(result(Character.FOX, 3, 0, 0, 20 * S), null));
        assertTrue("one more ruby", board.addResult(result(Character.FOX, 3, 0, 1, 20 * S), null));
        assertFalse("worse in every field", board.addResult(result(Character.FOX, 2, 0, 0, 25 * S), null));
        assertTrue("more coins, slower", board.addResult(result(Character.FOX, 5, 0, 0, 25 * S), null));
        assertTrue("another character's first", board.addResult(result(Character.ROOSTER, 0, 0, 0, 40 * S), null));
        assertTrue("beats both", board.addResult(result(Character.FOX, 5, 0, 0, 15 * S), null));
        // Saving drops the results beaten in every field, so after the load a repeat of the 3-coin
        // 20 s run is refused.
        board.save();
        ScoreBoard loaded = ScoreBoard.load("rules/K", GameType.NORMAL);
        // The fastest and the best fox results come from different kept runs if need be; here the
        // 15 s 5-coin run gives both.
        assertEquals(15 * S, loaded.getFastestResult(Character.FOX).elapsedTime);
        assertEquals(5, loaded.computeBestResult(Character.FOX).coins);
        assertFalse(loaded.addResult(result(Character.FOX, 3, 0, 0, 20 * S), null));
        assertNotNull(loaded.getRaceResult(Character.ROOSTER));

        // a race keeps the new boards only when the last level's running total scores more
        World world = new World("10_Cloud_Temple");
        World.Race race = new World.Race();
        World.Level first = new World.Level("10_Cloud_Temple/01_Sky"), last = new World.Level("10_Cloud_Temple/02_Steps");
        race.world = world;
        race.levels.addAll(Arrays.asList(first, last));
        race.scoreBoards.put(first, new ScoreBoard(first.path, 2, 1, 1, 11 * S, GameType.RACE));
        race.scoreBoards.put(last, new ScoreBoard(last.path, 4, 2, 2, 24 * S, GameType.RACE));
        // Stored best on the last race board: 4 coins, 2 specials at 20 s.
        race.scoreBoards.get(last).replaceCharacterResult(result(Character.FOX, 4, 2, 0, 20 * S));
        race.addPendingResult(first, result(Character.FOX, 2, 1, 0, 9 * S));
        race.addPendingResult(last, result(Character.FOX, 2, 1, 0, 23 * S));
        // The pending total on the last level, 2 coins and 1 special at 23 s, scores below the
        // stored one, so neither board changes.
        assertFalse(race.applyPendingResultsIfBetter());
        race.addPendingResult(last, result(Character.FOX, 4, 2, 0, 19 * S));
        // A new pending result of 4 coins, 2 specials at 19 s on the last level beats the stored
        // one, so both boards take their pending results, including the first level's 9 s.
        assertTrue(race.applyPendingResultsIfBetter());
        assertEquals(9 * S, race.scoreBoards.get(first).getRaceResult(Character.FOX).elapsedTime);
        assertEquals(19 * S, race.scoreBoards.get(last).getRaceResult(Character.FOX).elapsedTime);
    }

    /** A run under 15 minutes earns FAST_LIKE_A_FOX (queued while signed out), a slower one does not. */
    @Test
    public void fastRunEarnsFastLikeAFox() throws Exception {
        // Waits for the intro screen so the app's social and save objects are set up before
        // reflection reads them.
        device.framesUntil("\"" + I18N.__("introDisclaimer") + "\"", 1200);
        SocialManager social = (SocialManager) SocialTest.field(device.app(), "social");
        // The app's live pending set, which fills as achievements are queued while signed out.
        Set<GameState.GlobalAchievement> queued = ((GameState) SocialTest.field(device.app(), "saveData")).pendingAchievements;
        // 900 s is exactly 15 minutes, so this coinless run queues NO_COINS only and not
        // FAST_LIKE_A_FOX.
        new ScoreBoard("rules/F", 1, 0, 0, 30 * S, GameType.NORMAL).addResult(result(Character.FOX, 0, 0, 0, 900 * S), social);
        // Polls up to 300 frames, since the achievement reaches the set only as frames run.
        for (int i = 0; i < 300 && !queued.contains(GameState.GlobalAchievement.NO_COINS); i++) device.frames(1);
        assertEquals(EnumSet.of(GameState.GlobalAchievement.NO_COINS), queued);
        new ScoreBoard("rules/F", 1, 0, 0, 30 * S, GameType.NORMAL).addResult(result(Character.FOX, 1, 0, 0, 20 * S), social);
        for (int i = 0; i < 300 && !queued.contains(GameState.GlobalAchievement.FAST_LIKE_A_FOX); i++) device.frames(1);
        assertTrue(queued.toString(), queued.contains(GameState.GlobalAchievement.FAST_LIKE_A_FOX));
    }

    /** Challenge, hidden and race entries, world completion and the secret characters. */
    @Test
    public void unlockRules() {
        GameState state = GameState.createEmpty();
        state.gameType = GameType.NORMAL;
        // The helper counts in normalLevelCount only the levels isSpecialLevel rejects; golden is
        // the special level the tests below rely on.
        World world = world(state, "10_Cloud_Temple", "01_Sky", "02_Steps", "20_Golden", "40_Secret");
        World.Level sky = world.levels.get(0), steps = world.levels.get(1), golden = world.levels.get(2);
        World finalRun = world(state, "110_Final_Run", "00_Final_Run");
        World hidden = world(state, "120_Hidden", "01_Extra");
        hidden.isHidden = true;
        assertEquals(2, world.getChallengeLevelUnlockLimit());
        assertEquals(1, world.getRaceUnlockLimit());
        assertEquals(3, finalRun.getChallengeLevelUnlockLimit());
        assertFalse(world.hasBeenCompleted());
        // With no results only the fox is unlocked.
        assertEquals(Arrays.asList(Character.FOX), state.getUnlockedCharacters());

        // 2 of 2 coins and 1 of 1 special at 5 s against the default 10 s target earn all three
        // medals on sky.
        board(sky).addResult(result(Character.FOX, 2, 1, 0, 5 * S), null);
        assertEquals(1, world.normalLevelsUnlockedCount(Character.FOX));
        assertEquals(3, world.getCollectedAchievementsForCharacter(Character.FOX));
        assertFalse(world.hasBeenCompleted());
        // a black diamond on a special level does not open the hidden levels; one on a normal level does
        Result diamond = result(Character.FOX, 0, 0, 0, Long.MAX_VALUE);
        diamond.hiddenCoins = 1;
        board(golden).addResult(diamond, null);
        assertFalse(world.blackDiamondFound());
        // on challenge levels only golden fox medals count, for both foxes
        assertEquals(3, world.getCollectedAchievementsForCharacter(Character.FOX));
        board(steps).addResult(diamond, null);
        assertTrue(world.blackDiamondFound());
        assertTrue(world.hasBeenCompleted());
        assertEquals("the diamond run has no time", Arrays.asList(Character.FOX), state.getUnlockedCharacters());

        // Timed results on steps and on the final run's level unlock the rooster.
        board(steps).addResult(result(Character.FOX, 0, 0, 0, 9 * S), null);
        board(finalRun.levels.get(0)).addResult(result(Character.FOX, 0, 0, 0, 9 * S), null);
        assertEquals(Arrays.asList(Character.FOX, Character.ROOSTER), state.getUnlockedCharacters());
        // The golden fox run has no coins, so only its time medal counts, making sky 3 + steps 1 +
        // golden 1 = 5.
        board(golden).addResult(result(Character.GOLDEN_FOX, 0, 0, 0, 5 * S), null);
        assertEquals("sky 3, steps 1, golden 1 (golden fox)", 5, world.getCollectedAchievementsForCharacter(Character.FOX));
        assertEquals(Arrays.asList(Character.FOX, Character.GOLDEN_FOX, Character.ROOSTER), state.getUnlockedCharacters());
        state.gameType = GameType.RACE;
        // In race mode the unlocks from results don't apply and only the fox is listed, until the
        // unlockEverything preference opens all three characters.
        assertEquals(Arrays.asList(Character.FOX), state.getUnlockedCharacters());
        App.getPreferences().putBoolean("unlockEverything", true).flush();
        assertEquals(3, state.getUnlockedCharacters().size());
    }

    /**
     * Builds a world inside state, linking each level back to its world and counting the
     * non-special levels, as a loaded world would have them.
     */
    static World world(GameState state, String path, String... levels) {
        World world = new World(path);
        for (String name : levels) {
            World.Level level = new World.Level(path + "/" + name);
            level.world = world;
            world.levels.add(level);
            if (!level.isSpecialLevel()) world.normalLevelCount++;
        }
        state.worlds.add(world);
        return world;
    }

    static ScoreBoard board(World.Level level) {
        // Creates a default board on first use (2 coins, 1 special, no rooster coin, 10 s target),
        // so repeated calls on a level share one board.
        if (level.scoreBoard == null) level.scoreBoard = new ScoreBoard(level.path, 2, 1, 0, 10 * S, GameType.NORMAL);
        return level.scoreBoard;
    }

    /** The save files: LolCrypto's padding checksum (a tampered file is rejected), scores.json/race.json, shadow_*.json, game_state.json. */
    @Test
    public void saveFormatsAndChecksum() throws Exception {
        String json = "{\"a\": 1, \"b\": \"x y\"}";
        String padded = new String(LolCrypto.encode(json));
        // The encoded form starts with the JSON text itself; the padding is appended after it.
        assertTrue(padded.startsWith(json));
        CRC crc = new CRC();
        int spaces = 0;
        for (char c : padded.toCharArray()) {
            if (c == ' ') spaces++;
            else crc.UpdateByte(c);
        }
        // The CRC covers every character except spaces, and the space count mod 64 must equal the
        // absolute value of the digest mod 64; Math.abs covers a negative digest.
        assertEquals(Math.abs(crc.GetDigest() % 64), spaces % 64);
        assertEquals(json, LolCrypto.decode(padded.getBytes()));
        // Changing one digit breaks the checksum, so decode returns null.
        assertNull(LolCrypto.decode(padded.replace("1", "2").getBytes()));

        ScoreBoard board = new ScoreBoard("rules/S", 3, 1, 0, 10 * S, GameType.NORMAL);
        Result run = result(Character.FOX, 3, 1, 0, 8_123_000_000L);
        ShadowRecorder recorder = new ShadowRecorder();
        // Records one animation, half a second of time, one transform and one animation update,
        // which the board saves as the run's ghost.
        recorder.recordSetAnimation(new Animation("run", new Array<>(), 1f), true);
        recorder.advanceTime(0.5f);
        recorder.recordTransform(1, 2, 3, 4, 5, true, false);
        recorder.recordAnimationUpdate(0.5f);
        run.recording = recorder.getRecording();
        board.addResult(run, null);
        board.save();
        String scores = LolCrypto.decode(Gdx.files.local("rules/S/scores.json").readBytes());
        // The board file holds the totals, the target and the kept results, without the recording,
        // which goes to its own file.
        assertEquals("{\"totalCoins\":3,\"totalSpecialCoins\":1,\"totalRoosterCoins\":0,\"targetTime\":10000000000,\"scoreBoardGameType\":\"NORMAL\","
                + "\"results\":[{\"character\":\"FOX\",\"coins\":3,\"specialCoins\":1,\"roosterCoins\":0,\"hiddenCoins\":0,\"elapsedTime\":8123000000}]}", scores);
        ShadowRecording ghost = ScoreBoard.load("rules/S", GameType.NORMAL).loadShadowRecording(Character.FOX);
        // The half second comes back as 500,000,000 ns, and the transform as its five numbers
        // followed by 1 for the flags passed as true, false.
        assertArrayEquals(new long[] {500_000_000L}, ghost.times);
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 1}, ghost.transforms, 0f);
        assertArrayEquals(new long[] {1}, ghost.animationTimes);
        // The ghost file is named from the result's fields, so another run of the same character
        // gets another file.
        assertTrue(Gdx.files.local("rules/S/shadow_c0c3s1r0t8123000000.json").readString().contains("\"animations\":[\"run\"]"));

        // a tampered board is rejected
        Gdx.files.local("rules/S/scores.json").writeString(new String(LolCrypto.encode(scores)).replace("\"coins\":3", "\"coins\":9"), false);
        assertNull(ScoreBoard.load("rules/S", GameType.NORMAL));

        // race boards go to race.json, their recordings end in "r"
        ScoreBoard race = new ScoreBoard("rules/S", 3, 1, 0, 10 * S, GameType.RACE);
        race.replaceCharacterResult(run);
        race.save();
        assertEquals(GameType.RACE, ScoreBoard.load("rules/S", GameType.RACE).scoreBoardGameType);
        // The race recording of the same run gets a name ending in "r", so it does not overwrite
        // the normal ghost.
        assertTrue(Gdx.files.local("rules/S/shadow_c0c3s1r0t8123000000r.json").exists());

        GameState state = GameState.createEmpty();
        World world = world(state, "1_World", "01_First");
        state.gameType = GameType.NORMAL;
        state.character = Character.ROOSTER;
        state.currentWorld = world;
        state.currentLevel = world.levels.get(0);
        state.pendingAchievements.add(GameState.GlobalAchievement.NO_COINS);
        state.save();
        // game_state.json is read with readString, so it is written as plain JSON, without
        // LolCrypto's padding.
        String saved = Gdx.files.local("game_state.json").readString();
        assertEquals("{\"gameType\":\"NORMAL\",\"character\":\"ROOSTER\",\"currentWorldPath\":\"1_World\",\"currentLevelPath\":\"1_World/01_First\","
                + "\"pendingAchievements\":[\"NO_COINS\"]}", saved);
        GameState read = GameState.createEmpty();
        // The saved file stores only paths, so the world is added first for the load to find the
        // current level by its path.
        read.worlds.add(world);
        read.loadSettingsFromReader(new JsonReader(new StringReader(saved)));
        assertEquals(state.currentLevel, read.currentLevel);
        assertEquals(Character.ROOSTER, read.character);
    }
}
