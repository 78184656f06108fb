/*
 * Bridges local save data and an online games client: it signs in and out, records sign-in state
 * in prefs, and unlocks achievements, submitting them straight away when signed in or queueing
 * them in the save data otherwise. A successful sign-in submits the total-distance score and
 * flushes queued achievements, then fetches the remote snapshot and only after that completes the
 * waiting sign-in callbacks. Loading a snapshot merges its normal-mode scoreboards into the level
 * entries and unlocks achievements for levels whose last entry has a scoreboard. Saving writes
 * normal and race scoreboards for all levels into one padded byte array sent with the total
 * distance.
 */
package game;

import app.assets.GameAssetManager;
import app.services.GamesClient;
import b.b_2;
import b.e_2;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

// A wrapper around `GamesClient` used to simplify signing in/out flow, especially
// for any required backgrounding to load/save a snapshot; and also to provide
// a facade over the raw API to allow treating achievements as a simple boolean.
public class SocialManager {
    /**
     * Keyed by level id, then character; only FOX has ids, so calls with any other character find
     * nothing and do nothing.
     */
    public static final HashMap<String, HashMap<SaveData.Character, String>> LEADERBOARD_IDS = new HashMap<String, HashMap<SaveData.Character, String>>() {{
        put("10_Cloud_Temple", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_CLOUD_TEMPLE_FOX_ID");
        }});
        put("20_Snow_Valley", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_SNOW_VALLEY_FOX_ID");
        }});
        put("30_Gray_Mountains", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_GRAY_MOUNTAINS_FOX_ID");
        }});
        put("40_Lava_Caves", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_LAVA_CAVES_FOX_ID");
        }});
        put("50_Giant_Forest", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_GIANT_FOREST_FOX_ID");
        }});
        put("60_Sunset_City", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_SUNSET_CITY_FOX_ID");
        }});
        put("70_Underground", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_UNDERGROUND_FOX_ID");
        }});
        put("80_Launch_Complex", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_LAUNCH_COMPLEX_FOX_ID");
        }});
        put("90_Space", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_SPACE_FOX_ID");
        }});
        put("110_Final_Run", new HashMap<SaveData.Character, String>() {{
            put(SaveData.Character.FOX, "YOUR_FINAL_RUN_FOX_ID");
        }});
    }};
    /**
     * 110_Final_Run has no entry here, so unlockLevelAchievement ignores that level.
     */
    static final HashMap<String, SaveData.Achievement> LEVEL_ACHIEVEMENTS = new HashMap<String, SaveData.Achievement>() {{
        put("10_Cloud_Temple", SaveData.Achievement.UNLOCK_CLOUD_TEMPLE);
        put("20_Snow_Valley", SaveData.Achievement.UNLOCK_SNOW_VALLEY);
        put("30_Gray_Mountains", SaveData.Achievement.UNLOCK_GRAY_MOUNTAINS);
        put("40_Lava_Caves", SaveData.Achievement.UNLOCK_LAVA_CAVES);
        put("50_Giant_Forest", SaveData.Achievement.UNLOCK_GIANT_FOREST);
        put("60_Sunset_City", SaveData.Achievement.UNLOCK_SUNSET_CITY);
        put("70_Underground", SaveData.Achievement.UNLOCK_UNDERGROUND);
        put("80_Launch_Complex", SaveData.Achievement.UNLOCK_LAUNCH_COMPLEX);
        put("90_Space", SaveData.Achievement.UNLOCK_SPACE);
    }};
    /**
     * Non-empty while a sign-in is in flight: the first signIn call starts it, later calls only
     * add their callback and are answered when it finishes.
     */
    ArrayList<SignInCallback> pendingSignInCallbacks = new ArrayList<>();
    /**
     * Achievements without an id here are skipped by unlockAchievement without any client call.
     */
    private HashMap<SaveData.Achievement, String> achievementIds = new HashMap<SaveData.Achievement, String>();
    N.q_2 prefs;
    GamesClient gamesClient;
    SaveData levels;
    GameAssetManager executor;

    public interface SignInCallback {
        void onComplete(boolean success);
    }

    public SocialManager(GamesClient gamesClient, SaveData levels, GameAssetManager executor, Runnable onReady) {
        achievementIds.put(SaveData.Achievement.FINISH_FINAL_RUN, "YOUR_FINISH_FINAL_RUN_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.FAST_LIKE_A_FOX, "YOUR_FAST_LIKE_A_FOX_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.INDOMITABLE_FOX, "YOUR_INDOMITABLE_FOX_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.NO_COINS, "YOUR_NO_COINS_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.STILL_RUNNING, "YOUR_STILL_RUNNING_ACHIEVEMENT_ID");

        achievementIds.put(SaveData.Achievement.UNLOCK_CLOUD_TEMPLE, "YOUR_UNLOCK_CLOUD_TEMPLE_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_SNOW_VALLEY, "YOUR_UNLOCK_SNOW_VALLEY_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_GRAY_MOUNTAINS, "YOUR_UNLOCK_GRAY_MOUNTAINS_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_LAVA_CAVES, "YOUR_UNLOCK_LAVA_CAVES_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_GIANT_FOREST, "YOUR_UNLOCK_GIANT_FOREST_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_SUNSET_CITY, "YOUR_UNLOCK_SUNSET_CITY_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_UNDERGROUND, "YOUR_UNLOCK_UNDERGROUND_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_LAUNCH_COMPLEX, "YOUR_UNLOCK_LAUNCH_COMPLEX_ACHIEVEMENT_ID");
        achievementIds.put(SaveData.Achievement.UNLOCK_SPACE, "YOUR_UNLOCK_SPACE_ACHIEVEMENT_ID");

        prefs = GameApp.getPrefs();
        this.gamesClient = gamesClient;
        this.levels = levels;
        this.executor = executor;

        // Signs in automatically only when both the signedIn flag and hasAcceptedSignIn hold;
        // onReady then waits for the sign-in to finish, successful or not.
        if (prefs.b("signedIn", false) && hasAcceptedSignIn()) {
            N.i_2.a.g("SocialManager", "Signing in automatically because we were previously signed in");
            signIn(new SignInCallback() {
                @Override
                public void onComplete(boolean success) {
                    onReady.run();
                }
            });
        } else {
            N.i_2.a.n(onReady);
        }
    }

    /**
     * Queues the unlock achievement of each world whose last counted entry has a scoreboard, as
     * judged by Level.isLastCompleted.
     */
    private void unlockCompletedLevels() {
        for (Level level : levels.worlds) {
            if (level.isLastCompleted()) {
                unlockLevelAchievement(level);
            }
        }
    }

    /**
     * Each key read is a board id, matched against the first entry with that id across all worlds.
     * A missing local board is filled from the snapshot and saved; an existing one absorbs the
     * snapshot board through merge and is saved only when merge returns true.
     */
    private void restoreScoreboards(b_2 reader) throws IOException {
        reader.c();
        while (reader.n()) {
            String boardId = reader.v();
            boolean boardFound = false;
            for (Level level : levels.worlds) {
                for (Level.LevelEntry entry : level.entries) {
                    if (entry.boardId.equals(boardId)) {
                        boardFound = true;
                        N.i_2.a.g("SocialManager", "Restoring scoreboard: " + boardId);
                        if (!entry.ensureScoreboard()) {
                            entry.scoreboard = new ScoreBoard(entry.boardId, 0, 0, 0, 0, SaveData.GameMode.NORMAL);
                            entry.scoreboard.read(reader);
                            entry.scoreboard.save();
                        } else {
                            ScoreBoard oldScoreboard = entry.scoreboard;
                            ScoreBoard newScoreboard = new ScoreBoard(entry.boardId, 0, 0, 0, 0, SaveData.GameMode.NORMAL);
                            newScoreboard.read(reader);
                            if (oldScoreboard.merge(newScoreboard)) {
                                oldScoreboard.save();
                            }
                        }
                        // Both breaks stop at the first matching entry, so the reader's value for
                        // this key is read into exactly one scoreboard.
                        break;
                    }
                }
                if (boardFound) {
                    break;
                }
            }
            if (!boardFound) {
                N.i_2.a.g("SocialManager", "Unable to restore scoreboard for " + boardId + ": level not found");
                reader.K();
            }
        }
        reader.h();
    }

    /**
     * Work runs through executor.runOnMainThread, and onDone is always handed to N.i_2.a.n,
     * whether the data is empty, fails to unpad or parses.
     */
    private void loadSnapshot(final byte[] data, final Runnable onDone) {
        executor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (data.length == 0) {
                    N.i_2.a.g("SocialManager", "Empty snapshot");
                    N.i_2.a.n(new Runnable() {
                        @Override
                        public void run() {
                            onDone.run();
                        }
                    });
                    return;
                }
                // A null from PaddingCodec.removePadding is treated as a corrupted snapshot and
                // nothing is restored.
                String string = PaddingCodec.removePadding(data);
                if (string == null) {
                    N.i_2.a.g("SocialManager", "Snapshot corrupted");
                    N.i_2.a.n(new Runnable() {
                        @Override
                        public void run() {
                            onDone.run();
                        }
                    });
                    return;
                }
                StringReader in = new StringReader(string);
                b_2 reader = new b_2(in);
                try {
                    reader.c();
                    while (reader.n()) {
                        // Only the scoreBoards section is restored; every other key, including the
                        // raceScoreBoards section written by saveSnapshot, is passed to
                        // reader.K().
                        if (reader.v().equals("scoreBoards")) {
                            restoreScoreboards(reader);
                        } else {
                            reader.K();
                        }
                    }
                    reader.h();
                    reader.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                unlockCompletedLevels();
                N.i_2.a.g("SocialManager", "Snapshot loaded");
                N.i_2.a.n(new Runnable() {
                    @Override
                    public void run() {
                        onDone.run();
                    }
                });
            }
        });
    }

    private void unlockAchievement(SaveData.Achievement achievement) {
        final String achievementId = achievementIds.get(achievement);
        if (achievementId == null) {
            return;
        }
        N.i_2.a.g("SocialManager", "Unlocking achievement: " + achievementId);
        gamesClient.unlock(achievementId);
    }

    public boolean hasAcceptedSignIn() {
        return prefs.b("hasAcceptedToSignIn", false);
    }

    /**
     * Requires the client to report both signed in and available; signIn itself checks only
     * gamesClient.isSignedIn.
     */
    public boolean isSignedIn() {
        return gamesClient.isSignedIn() && gamesClient.isAvailable();
    }

    /**
     * When signed out, onDone runs right away on the caller's thread; a fetch failure runs it
     * directly, and loaded data goes through loadSnapshot.
     */
    public void refreshSnapshot(Runnable onDone) {
        if (!isSignedIn()) {
            onDone.run();
            return;
        }
        gamesClient.fetchSnapshot(new GamesClient.SnapshotCallback() {
            @Override
            public void onFailure() {
                onDone.run();
            }

            @Override
            public void onLoaded(byte[] data) {
                loadSnapshot(data, onDone);
            }
        });
    }

    public void submitScore(String levelId, long score, SaveData.Character character) {
        if (LEADERBOARD_IDS.containsKey(levelId) && LEADERBOARD_IDS.get(levelId).containsKey(character)) {
            String boardId = LEADERBOARD_IDS.get(levelId).get(character);
            gamesClient.submitScore(boardId, score);
        }
    }

    /**
     * Nothing is written while signed out. The payload holds scoreBoards, keyed by each normal
     * board's basePath, and raceScoreBoards, keyed by each race board's basePath.
     */
    public void saveSnapshot() {
        if (!isSignedIn()) {
            N.i_2.a.g("SocialManager", "Not saving snapshot since we are not signed in");
            return;
        }

        executor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                StringWriter out = new StringWriter();
                e_2 writer = new e_2(out);
                try {
                    writer.d();

                    writer.i("scoreBoards");
                    writer.d();
                    for (Level level : levels.worlds) {
                        for (Level.LevelEntry entry : level.entries) {
                            // Entries whose normal scoreboard cannot be loaded are left out of the
                            // snapshot.
                            if (!entry.ensureScoreboard()) {
                                continue;
                            }
                            writer.i(entry.scoreboard.basePath);
                            entry.scoreboard.write(writer);
                        }
                    }
                    writer.g();

                    writer.i("raceScoreBoards");
                    writer.d();
                    for (Level level : levels.worlds) {
                        // Race boards are included only for levels where buildStats finds race
                        // entries, and each is loaded fresh in RACE mode rather than taken from a
                        // cached LevelStats.
                        Level.LevelStats stats = level.buildStats();
                        if (stats == null) {
                            continue;
                        }
                        for (Level.LevelEntry entry : stats.raceEntries) {
                            ScoreBoard raceScoreboard = ScoreBoard.load(entry.boardId, SaveData.GameMode.RACE);
                            if (raceScoreboard == null) {
                                continue;
                            }
                            writer.i(raceScoreboard.basePath);
                            raceScoreboard.write(writer);
                        }
                    }
                    writer.g();

                    writer.g();
                    writer.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }

                byte[] bytes = PaddingCodec.addPadding(out.toString());
                long distance = levels.getStats().distance;

                N.i_2.a.g("SocialManager", "Saving snapshot");
                gamesClient.saveSnapshot(bytes, distance);
                N.i_2.a.g("SocialManager", "Snapshot saved");
            }
        });
    }

    public void showAchievements() {
        gamesClient.showAchievements();
    }

    /**
     * Takes the id from LEADERBOARD_IDS by level id and character and passes it to
     * gamesClient.unlockAchievement; unmatched pairs do nothing.
     */
    public void unlockFoxAchievement(Level level, SaveData.Character character) {
        if (LEADERBOARD_IDS.containsKey(level.levelId) && LEADERBOARD_IDS.get(level.levelId).containsKey(character)) {
            String achievementId = LEADERBOARD_IDS.get(level.levelId).get(character);
            gamesClient.unlockAchievement(achievementId);
        }
    }

    public void showLeaderboards() {
        gamesClient.showLeaderboard("YOUR_TOTAL_DISTANCE_ID");
    }

    /**
     * Callbacks are answered in the order they were added. When the client already reports signed
     * in, it calls signInSilently and reports success through N.i_2.a.n without refreshing the
     * snapshot.
     */
    public void signIn(final SignInCallback callback) {
        pendingSignInCallbacks.add(callback);
        if (pendingSignInCallbacks.size() > 1) {
            return;
        }
        N.i_2.a.g("SocialManager", "Signing in");
        if (!gamesClient.isSignedIn()) {
            gamesClient.signIn(new GamesClient.SignInListener() {
                @Override
                public void onSuccess() {
                    N.i_2.a.g("SocialManager", "Signing in succeeded");
                    // Both flags are set and flushed before the snapshot work, so the next launch
                    // signs in automatically even if the refresh never completes.
                    prefs.h("signedIn", true);
                    prefs.h("hasAcceptedToSignIn", true);
                    prefs.flush();
                    submitSnapshotHash();
                    refreshSnapshot(new Runnable() {
                        @Override
                        public void run() {
                            // Each callback is invoked while still at index 0, so a callback that
                            // calls signIn again only appends itself (the list is non-empty) and
                            // is then answered with true in this same loop.
                            while (pendingSignInCallbacks.size() > 0) {
                                pendingSignInCallbacks.get(0).onComplete(true);
                                pendingSignInCallbacks.remove(0);
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    // Clearing both flags stops the constructor from trying an automatic sign-in
                    // on the next launch.
                    N.i_2.a.g("SocialManager", "Signing in failed");
                    prefs.h("signedIn", false);
                    prefs.h("hasAcceptedToSignIn", false);
                    prefs.flush();
                    while (pendingSignInCallbacks.size() > 0) {
                        pendingSignInCallbacks.get(0).onComplete(false);
                        pendingSignInCallbacks.remove(0);
                    }
                }
            });
        } else {
            gamesClient.signInSilently();
            N.i_2.a.n(new Runnable() {
                @Override
                public void run() {
                    while (pendingSignInCallbacks.size() > 0) {
                        pendingSignInCallbacks.get(0).onComplete(true);
                        pendingSignInCallbacks.remove(0);
                    }
                }
            });
        }
    }

    /**
     * When not signed in, a non-null onDone is handed to N.i_2.a.n. Otherwise hasAcceptedToSignIn
     * is cleared before gamesClient.signOut runs, and signedIn after.
     */
    public void signOut(Runnable onDone) {
        if (!gamesClient.isSignedIn()) {
            if (onDone != null) {
                N.i_2.a.n(onDone);
            }
            return;
        }
        prefs.h("hasAcceptedToSignIn", false);
        gamesClient.signOut(onDone);
        prefs.h("signedIn", false);
        prefs.flush();
    }

    /**
     * The distance score is submitted only when stats.encode() differs from the last submitted
     * hash (empty by default) and the client is available; the new hash is stored only after that
     * submission. Queued achievements are then unlocked, cleared and saved.
     */
    public void submitSnapshotHash() {
        executor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SaveData.Stats stats = levels.getStats();
                String previousHash = prefs.g("previousSubmissionHash", "");
                String currentHash = stats.encode();

                if (!previousHash.equals(currentHash) && gamesClient.isAvailable()) {
                    gamesClient.submitScore("YOUR_TOTAL_DISTANCE_ID", stats.distance);
                    prefs.a("previousSubmissionHash", currentHash);
                    prefs.flush();
                }

                if (!levels.achievements.isEmpty()) {
                    for (SaveData.Achievement achievement : levels.achievements) {
                        unlockAchievement(achievement);
                    }
                    levels.achievements.clear();
                    levels.saveState();
                }
            }
        });
    }

    /**
     * While signed out, the achievement is added to levels.achievements on the main thread and
     * saved, and submitSnapshotHash unlocks it after a later sign-in.
     */
    public void queueAchievement(final SaveData.Achievement achievement) {
        if (!isSignedIn()) {
            executor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    N.i_2.a.g("SocialManager", "Queueing achievement: " + achievement.toString());
                    levels.achievements.add(achievement);
                    levels.saveState();
                }
            });
        } else {
            unlockAchievement(achievement);
        }
    }

    /**
     * Levels without an entry in LEVEL_ACHIEVEMENTS queue nothing.
     */
    public void unlockLevelAchievement(Level level) {
        if (LEVEL_ACHIEVEMENTS.containsKey(level.levelId)) {
            queueAchievement(LEVEL_ACHIEVEMENTS.get(level.levelId));
        }
    }
}
