package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zallalia.fastlikeafox.resources.I18N;

import device.Device;

/** Play Games sign-in and sign-out, leaderboards, achievements, cloud save. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    static final String GAMES_LITE = "https://www.googleapis.com/auth/games_lite", SNAPSHOTS = "https://www.googleapis.com/auth/drive.appdata";
    static final String BOARD = board(4, 30, 20);

    /** A level's scores.json: a FOX result with all the coins and the time, in seconds. */
    static String board(int coins, long targetTime, long elapsedTime) {
        return "{\"totalCoins\":" + coins + ",\"totalSpecialCoins\":0,\"totalRoosterCoins\":0,\"targetTime\":" + targetTime * 1000000000L
                + ",\"scoreBoardGameType\":\"NORMAL\",\"results\":[{\"character\":\"FOX\",\"coins\":" + coins
                + ",\"specialCoins\":0,\"roosterCoins\":0,\"hiddenCoins\":0,\"elapsedTime\":" + elapsedTime * 1000000000L + "}]}";
    }
    Device device;

    @After
    public void finish() {
        if (device != null) device.finish();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** What an earlier session left: the player signed in to Play Games (account and game prefs), and a cloud save. */
    static void signedInBefore(String account, String snapshotJson) {
        prefs("com.google.android.gms.signin").edit().putString("account", account)
                .putStringSet("scopes", new HashSet<>(Arrays.asList(GAMES_LITE, SNAPSHOTS))).commit();
        prefs("fastlikeafox").edit().putBoolean("signedIn", true).putBoolean("hasAcceptedToSignIn", true).commit();
        if (snapshotJson != null) {
            prefs("com.google.android.gms.games").edit().putString(account + "/snapshot/save.dat",
                    Base64.encodeToString(LolCrypto.encode(snapshotJson), Base64.NO_WRAP)).commit();
        }
    }

    static Device launch(String link) {
        return launch(link, MenuJobsTest.SAVED);
    }

    static Device launch(String link, String save) {
        Device.writeLocalFile("game_state.json", save);
        Device device = link == null ? Device.launch() : Device.launch(link);
        assertTrue(device.screen(), device.framesUntil(link == null ? "\"" + I18N.__("menuPlay") + "\"" : "Player skeleton=player", 1200));
        return device;
    }

    /** Taps the middle of the label with this text (an icon glyph may lead it) once it stands still; scrolls a list up to reach it. */
    static void tap(Device device, String text) {
        Pattern pattern = Pattern.compile("Label \"[\uE000-\uF8FF]?" + Pattern.quote(text) + "\" @(-?\\d+),(-?\\d+) (\\d+)x(\\d+)");
        String last = null;
        for (int i = 0; i < 150; i++) {
            Matcher m = pattern.matcher(device.screen());
            if (m.find()) {
                float x = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2f, y = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2f;
                if (y > device.height() - 10) {
                    device.drag(400, 400, 400, 150);
                } else if (m.group().equals(last)) {
                    device.tap(x, y);
                    return;
                }
                last = m.group();
            }
            device.frames(6);
        }
        fail(text + " not shown: " + device.screen());
    }

    /** Knocks on the device (run) until the results show, after any earlier results have gone; true if they did. */
    static boolean runToGoal(Device device) {
        String retry = "\"" + I18N.__("retry") + "\"";
        for (int i = 0; i < 60 && device.screen().contains(retry); i++) device.frames(5);
        for (int i = 0; i < 400; i++) {
            device.shake().frames(2);
            if (i % 8 == 7 && device.screen().contains(retry)) return true;
        }
        return false;
    }

    static void openSettings(Device device) {
        tap(device, I18N.__("menuSettings"));
    }

    /** The Play Games screens the app opened since the last look: action -> the intent. */
    static Intent opened(Device device, String action) {
        for (Intent intent : device.startedActivities()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static File local(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static long[] submitted(String account, String leaderboard) {
        String recorded = prefs("com.google.android.gms.games").getString(account + "/leaderboard/" + leaderboard, "");
        return recorded.isEmpty() ? new long[0] : Arrays.stream(recorded.split(",")).mapToLong(Long::parseLong).toArray();
    }

    /**
     * The options' sign-in row first tries silently (no account yet: it stays "Sign in"), then opens the
     * sign-in screen; a cancelled screen clears signedIn and hasAcceptedToSignIn, a chosen account sets both
     * and the rows become top scores, achievements and sign out. Signing out clears both and the account.
     */
    @Test
    public void signInAndOutFromTheOptions() {
        device = launch(null);
        SharedPreferences prefs = prefs("fastlikeafox");
        openSettings(device);
        tap(device, I18N.__("signIn"));
        device.frames(10);
        assertNull(opened(device, "com.google.android.gms.auth.GOOGLE_SIGN_IN"));
        assertFalse(device.answerSignIn("fox@example.com"));

        tap(device, I18N.__("signIn"));
        device.frames(10);
        assertTrue(device.answerSignIn(null));
        assertFalse(prefs.getBoolean("signedIn", true));
        assertFalse(prefs.getBoolean("hasAcceptedToSignIn", true));

        tap(device, I18N.__("signIn"));
        device.frames(10);
        Intent signIn = opened(device, "com.google.android.gms.auth.GOOGLE_SIGN_IN");
        assertNotNull(signIn);
        assertEquals(Arrays.asList(GAMES_LITE, SNAPSHOTS), Arrays.asList(signIn.getStringArrayExtra("scopes")));
        assertTrue(device.answerSignIn("fox@example.com"));
        assertTrue(prefs.getBoolean("signedIn", false));
        assertTrue(prefs.getBoolean("hasAcceptedToSignIn", false));
        assertEquals("fox@example.com", prefs("com.google.android.gms.signin").getString("account", null));

        tap(device, I18N.__("signOut"));
        device.frames(10);
        assertFalse(prefs.getBoolean("signedIn", true));
        assertFalse(prefs.getBoolean("hasAcceptedToSignIn", true));
        assertNull(prefs("com.google.android.gms.signin").getString("account", null));
        tap(device, I18N.__("signIn"));
    }

    /**
     * Signed in from an earlier session, the game signs in silently at launch and submits the total
     * once; the top scores row opens that board. The total is sent again only when its hash changes.
     * The race board opens, and race points go to it, for a race world and FOX, not for a character without a board.
     */
    @Test
    public void leaderboardsOpenAndTotalsAreSubmittedOnChange() throws Exception {
        signedInBefore("fox@example.com", null);
        device = launch(null);
        openSettings(device);
        tap(device, I18N.__("showTopScores"));
        device.frames(10);
        Intent board = opened(device, "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        assertNotNull(board);
        assertEquals(SocialManager.LEADERBOARD_TOP_SCORES, board.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertArrayEquals(new long[] {0}, board.getLongArrayExtra("com.google.android.gms.games.SCORES"));

        SocialManager social = (SocialManager) field(device.app(), "social");
        SharedPreferences prefs = prefs("fastlikeafox");
        String hash = prefs.getString("previousSubmissionHash", null);
        assertNotNull(hash);
        social.syncResults();
        device.frames(20);
        assertEquals(1, submitted("fox@example.com", SocialManager.LEADERBOARD_TOP_SCORES).length);
        prefs.edit().putString("previousSubmissionHash", "another total").commit();
        social.syncResults();
        device.frames(20);
        assertEquals(2, submitted("fox@example.com", SocialManager.LEADERBOARD_TOP_SCORES).length);
        assertEquals(hash, prefs.getString("previousSubmissionHash", null));

        GameState state = (GameState) field(device.app(), "saveData");
        World cloudTemple = null;
        for (World world : state.worlds) if (world.path.equals("10_Cloud_Temple")) cloudTemple = world;
        social.showRaceLeaderboard(cloudTemple, GameState.Character.ROOSTER);
        device.frames(2);
        assertNull(opened(device, "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES"));
        social.showRaceLeaderboard(cloudTemple, GameState.Character.FOX);
        device.frames(2);
        board = opened(device, "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        assertEquals("YOUR_CLOUD_TEMPLE_LEADERBOARD_ID", board.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        social.recordRaceResult("10_Cloud_Temple", 1234, GameState.Character.ROOSTER);
        social.recordRaceResult("10_Cloud_Temple", 4321, GameState.Character.FOX);
        device.frames(2);
        assertArrayEquals(new long[] {4321}, submitted("fox@example.com", "YOUR_CLOUD_TEMPLE_LEADERBOARD_ID"));
    }

    /**
     * An achievement queued in game_state.json in a signed-out session is unlocked at the sign-in of
     * launch and the queue emptied; the achievements row opens the achievements screen with it. Signed in,
     * an achievement unlocks at once; signed out, it is queued again.
     */
    @Test
    public void achievementsQueueWhileSignedOutAndUnlockAtSignIn() throws Exception {
        signedInBefore("fox@example.com", null);
        device = launch(null, "{\"gameType\":\"NORMAL\",\"character\":\"FOX\",\"pendingAchievements\":[\"NO_COINS\"]}");
        openSettings(device);
        assertFalse(text(local("game_state.json")).contains("NO_COINS"));
        tap(device, I18N.__("showAchievements"));
        device.frames(10);
        Intent achievements = opened(device, "com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        assertNotNull(achievements);
        assertEquals(Arrays.asList("YOUR_NO_COINS_ACHIEVEMENT_ID"), Arrays.asList(achievements.getStringArrayExtra("com.google.android.gms.games.ACHIEVEMENTS")));

        SocialManager social = (SocialManager) field(device.app(), "social");
        social.unlockAchievement(GameState.GlobalAchievement.STILL_RUNNING);
        device.frames(5);
        assertTrue(prefs("com.google.android.gms.games").getStringSet("fox@example.com/achievements", null).contains("YOUR_STILL_RUNNING_ACHIEVEMENT_ID"));
        social.signOut(null);
        device.frames(5);
        social.unlockAchievement(GameState.GlobalAchievement.FAST_LIKE_A_FOX);
        device.frames(20);
        assertTrue(text(local("game_state.json")), text(local("game_state.json")).contains("\"pendingAchievements\":[\"FAST_LIKE_A_FOX\"]"));
        assertFalse(prefs("com.google.android.gms.games").getStringSet("fox@example.com/achievements", null).contains("YOUR_FAST_LIKE_A_FOX_ACHIEVEMENT_ID"));
    }

    /**
     * At the silent sign-in of launch the cloud save is read and its board merged into the local
     * scores; an improved result while signed in writes the snapshot again, holding the local boards.
     */
    @Test
    public void cloudSaveIsMergedAtSignInAndWrittenAfterAnImprovedResult() throws Exception {
        signedInBefore("fox@example.com", "{\"scoreBoards\":{\"1_World/01_First\":" + BOARD + ",\"9_Nowhere/01_None\":" + BOARD
                + ",\"1_World/02_Gap\":" + board(2, 20, 10) + ",\"10_Cloud_Temple/01_Sky\":" + board(3, 10, 5) + "}}");
        File scores = local("1_World/01_First/scores.json"), gap = local("1_World/02_Gap/scores.json"), sky = local("10_Cloud_Temple/01_Sky/scores.json");
        gap.getParentFile().mkdirs();
        Files.write(gap.toPath(), LolCrypto.encode(board(2, 20, 15)));
        sky.getParentFile().mkdirs();
        Files.write(sky.toPath(), LolCrypto.encode(board(2, 10, 8)));
        device = launch("http://quickgame.example/play/1_/01");
        for (int i = 0; i < 20 && !scores.exists(); i++) device.frames(10);
        assertTrue(LolCrypto.decode(Files.readAllBytes(scores.toPath())).contains("\"elapsedTime\":20000000000"));
        // a local board takes the cloud's results when both count the same coins and target; otherwise it stays
        assertTrue(LolCrypto.decode(Files.readAllBytes(gap.toPath())).contains("\"elapsedTime\":10000000000"));
        assertEquals(board(2, 10, 8), LolCrypto.decode(Files.readAllBytes(sky.toPath())).trim());

        assertTrue(device.screen(), runToGoal(device));
        device.waitMillis(500);
        String local = LolCrypto.decode(Files.readAllBytes(scores.toPath()));
        String saved = LolCrypto.decode(Base64.decode(prefs("com.google.android.gms.games").getString("fox@example.com/snapshot/save.dat", ""), Base64.NO_WRAP));
        assertNotNull(saved);
        String results = local.substring(local.indexOf("\"results\""), local.lastIndexOf(']') + 1);
        assertFalse(local, BOARD.contains(results));
        assertTrue(saved, saved.startsWith("{\"scoreBoards\":{\"1_World/01_First\":{") && saved.contains(results));
        assertFalse(saved, saved.contains("9_Nowhere"));
    }

    /**
     * At sign-in the cloud save's race boards are restored for a race with a board on each level; the last
     * world's race, which has none there, is passed over, and the level boards that follow are still restored.
     */
    @Test
    public void cloudRaceBoardsAreRestoredAtSignIn() throws Exception {
        String race = board(2, 11, 9).replace("NORMAL", "RACE");
        signedInBefore("fox@example.com", "{\"raceScoreBoards\":{\"10_Cloud_Temple/01_Sky\":" + race + ",\"10_Cloud_Temple/02_Steps\":" + race
                + "},\"scoreBoards\":{\"1_World/01_First\":" + BOARD + "}}");
        File steps = local("10_Cloud_Temple/02_Steps/race.json"), first = local("1_World/01_First/scores.json");
        device = launch(null);
        for (int i = 0; i < 20 && !first.exists(); i++) device.frames(10);
        assertTrue(first.exists());
        assertEquals(race, LolCrypto.decode(Files.readAllBytes(steps.toPath())).trim());
    }
}
