/*
 * Connects local game progress to a platform social service through SocialSupport. It covers
 * sign-in state kept in preferences, leaderboard scores, achievements, and cloud snapshots of
 * scoreboards. A successful signIn first syncs the total score and queued achievements, then loads
 * the snapshot, and only then notifies every waiting listener. Achievements earned while signed
 * out are queued in GameState.pendingAchievements and passed on later by syncResults. Snapshots
 * hold normal and race scoreboards as JSON, encoded by LolCrypto. Loading, merging and saving run
 * on the asset manager's loader thread, and completion callbacks are posted back to the main
 * thread.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.zallalia.fastlikeafox.platform.SocialSupport;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SocialManager {

    /**
     * Receives the outcome of one signIn request; every listener queued while a sign-in is in
     * flight gets the same result.
     */
    public interface SignInListener {
        public void signInCompleted(boolean success);
    }

    /**
     * Race leaderboard IDs are looked up by world path, then by character. Only FOX has entries,
     * so recordRaceResult and showRaceLeaderboard do nothing for any other character.
     */
    public final static HashMap<String, HashMap<GameState.Character, String>> RACE_LEADERBOARD_IDS = new HashMap<String, HashMap<GameState.Character, String>>() {{
        put("10_Cloud_Temple", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_CLOUD_TEMPLE_LEADERBOARD_ID");
        }});
        put("20_Snow_Valley", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_SNOW_VALLEY_LEADERBOARD_ID");
        }});
        put("30_Gray_Mountains", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_GRAY_MOUNTAINS_LEADERBOARD_ID");
        }});
        put("40_Lava_Caves", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_LAVA_CAVES_LEADERBOARD_ID");
        }});
        put("50_Giant_Forest", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_GIANT_FOREST_LEADERBOARD_ID");
        }});
        put("60_Sunset_City", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_SUNSET_CITY_LEADERBOARD_ID");
        }});
        put("70_Underground", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_UNDERGROUND_LEADERBOARD_ID");
        }});
        put("80_Launch_Complex", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_LAUNCH_COMPLEX_LEADERBOARD_ID");
        }});
        put("90_Space", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_SPACE_LEADERBOARD_ID");
        }});
        put("110_Final_Run", new HashMap<GameState.Character, String>() {{
            put(GameState.Character.FOX, "YOUR_FINAL_RUN_LEADERBOARD_ID");
        }});
    }};

    /**
     * Leaderboard for the combined score from GameState.computeTotalScore, submitted by
     * syncResults.
     */
    public final static String LEADERBOARD_TOP_SCORES = "YOUR_TOP_SCORES_LEADERBOARD_ID";

    /**
     * Maps a world path to the achievement granted when that world is completed. "110_Final_Run"
     * has a race leaderboard but no entry here, so worldUnlocked ignores it.
     */
    final static HashMap<String, GameState.GlobalAchievement> LEVEL_ACHIEVEMENTS = new HashMap<String, GameState.GlobalAchievement>() {{
        put("10_Cloud_Temple", GameState.GlobalAchievement.UNLOCK_CLOUD_TEMPLE);
        put("20_Snow_Valley", GameState.GlobalAchievement.UNLOCK_SNOW_VALLEY);
        put("30_Gray_Mountains", GameState.GlobalAchievement.UNLOCK_GRAY_MOUNTAINS);
        put("40_Lava_Caves", GameState.GlobalAchievement.UNLOCK_LAVA_CAVES);
        put("50_Giant_Forest", GameState.GlobalAchievement.UNLOCK_GIANT_FOREST);
        put("60_Sunset_City", GameState.GlobalAchievement.UNLOCK_SUNSET_CITY);
        put("70_Underground", GameState.GlobalAchievement.UNLOCK_UNDERGROUND);
        put("80_Launch_Complex", GameState.GlobalAchievement.UNLOCK_LAUNCH_COMPLEX);
        put("90_Space", GameState.GlobalAchievement.UNLOCK_SPACE);
    }};

    GameAssetManager mAssetManager;
    GameState mGameState;
    SocialSupport mSocialSupport;
    Preferences mPrefs;

    /**
     * Listeners waiting for the current sign-in; a non-empty list means a sign-in is already in
     * progress.
     */
    ArrayList<SignInListener> mSignInListeners = new ArrayList<SignInListener>();

    /**
     * Platform IDs for achievements; an achievement missing from this map is dropped without error
     * by unlockAchievementWhileSignedIn.
     */
    private HashMap<GameState.GlobalAchievement, String> mAchiementIdMap = new HashMap<GameState.GlobalAchievement, String>();

    public SocialManager(SocialSupport socialSupport, GameState gameState, GameAssetManager assetManager, final Runnable callbackOnMainThread) {
        mAchiementIdMap.put(GameState.GlobalAchievement.FINISH_FINAL_RUN, "YOUR_FINISH_FINAL_RUN_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.FAST_LIKE_A_FOX, "YOUR_FAST_LIKE_A_FOX_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.INDOMITABLE_FOX, "YOUR_INDOMITABLE_FOX_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.NO_COINS, "YOUR_NO_COINS_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.STILL_RUNNING, "YOUR_STILL_RUNNING_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_CLOUD_TEMPLE, "YOUR_UNLOCK_CLOUD_TEMPLE_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_SNOW_VALLEY, "YOUR_UNLOCK_SNOW_VALLEY_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_GRAY_MOUNTAINS, "YOUR_UNLOCK_GRAY_MOUNTAINS_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_LAVA_CAVES, "YOUR_UNLOCK_LAVA_CAVES_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_GIANT_FOREST, "YOUR_UNLOCK_GIANT_FOREST_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_SUNSET_CITY, "YOUR_UNLOCK_SUNSET_CITY_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_UNDERGROUND, "YOUR_UNLOCK_UNDERGROUND_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_LAUNCH_COMPLEX, "YOUR_UNLOCK_LAUNCH_COMPLEX_ACHIEVEMENT_ID");
        mAchiementIdMap.put(GameState.GlobalAchievement.UNLOCK_SPACE, "YOUR_UNLOCK_SPACE_ACHIEVEMENT_ID");

        // Preferences must be read before the auto sign-in check below, which depends on the two
        // stored flags.
        mPrefs = App.getPreferences();

        mSocialSupport = socialSupport;
        mGameState = gameState;
        mAssetManager = assetManager;

        // Auto sign-in needs both flags to be true. A failed sign-in clears both, so the next
        // launch will not retry on its own.
        if (mPrefs.getBoolean("signedIn", false) && hasAcceptedToSignIn()) {
            Gdx.app.debug("SocialManager", "Signing in automatically because we were previously signed in");

            signIn(new SignInListener() {
                @Override
                public void signInCompleted(boolean success) {
                    // The success flag is ignored here; the caller is only told that startup
                    // sign-in handling has finished.
                    callbackOnMainThread.run();
                }
            });
        } else {
            // The callback is posted rather than run, so it reaches the main thread after
            // construction, as it would on the sign-in path.
            Gdx.app.postRunnable(callbackOnMainThread);
        }
    }

    /**
     * Queues the listener and starts a sign-in only if none is pending. On the first call the
     * platform is initialized with callbacks that finish the flow. If it is already initialized,
     * only the platform signIn is invoked here.
     */
    public void signIn(final SignInListener listener) {
        // Add the listener to the list and check that we are not already signing in
        // since that would just overwrite and forget the previous listener
        mSignInListeners.add(listener);
        // A second call made while a sign-in is pending returns at this point. For example, two
        // calls make the size 2, the second call returns, and both listeners are drained by
        // whichever outcome callback fires.
        if (mSignInListeners.size() > 1) {
            return;
        }

        Gdx.app.debug("SocialManager", "Signing in");

        // initialize is what installs the success and failure callbacks, so they are registered
        // only on the first initialization.
        if (!mSocialSupport.isInitialized()) {
            mSocialSupport.initialize(new SocialSupport.Listener() {
                @Override
                public void onSignInSucceeded() {
                    Gdx.app.debug("SocialManager", "Signing in succeeded");

                    // Persisting both flags makes the constructor sign in automatically on the
                    // next launch.
                    mPrefs.putBoolean("signedIn", true);
                    mPrefs.putBoolean("hasAcceptedToSignIn", true);
                    mPrefs.flush();

                    // Before we load the snapshot, save any results that were achieved while signed out
                    // We also collect any pending achievements
                    syncResults();

                    // Listeners are held back until the snapshot has been merged, so they see
                    // restored scoreboards. Every path in loadSnapshot ends by running this
                    // callback.
                    loadSnapshot(new Runnable() {
                        @Override
                        public void run() {
                            // Listeners are drained in the order they were added; each is called
                            // before it is removed, so each gets exactly one true result.
                            while (mSignInListeners.size() > 0) {
                                mSignInListeners.get(0).signInCompleted(true);
                                mSignInListeners.remove(0);
                            }
                        }
                    });
                }

                @Override
                public void onSignInFailed() {
                    Gdx.app.debug("SocialManager", "Signing in failed");

                    // Clearing hasAcceptedToSignIn as well as signedIn stops the constructor from
                    // retrying sign-in on later launches.
                    mPrefs.putBoolean("signedIn", false);
                    mPrefs.putBoolean("hasAcceptedToSignIn", false);
                    mPrefs.flush();

                    while (mSignInListeners.size() > 0) {
                        mSignInListeners.get(0).signInCompleted(false);
                        mSignInListeners.remove(0);
                    }
                }
            });

            return;
        }

        mSocialSupport.signIn();
    }

    /**
     * With an uninitialized platform there is nothing to sign out, so only the callback is posted;
     * a null callback is allowed there. Otherwise the callback is passed to the platform's
     * signOut.
     */
    public void signOut(Runnable callbackOnMainThread) {
        if (!mSocialSupport.isInitialized()) {
            if (callbackOnMainThread != null) {
                Gdx.app.postRunnable(callbackOnMainThread);
            }
        } else {
            // Both flags are cleared and flushed together, so the next launch will not auto sign
            // in.
            mPrefs.putBoolean("hasAcceptedToSignIn", false);
            mSocialSupport.signOut(callbackOnMainThread);

            mPrefs.putBoolean("signedIn", false);
            mPrefs.flush();
        }
    }

    /**
     * Initialization is checked first, so the platform's isSignedIn is only asked once it has been
     * initialized.
     */
    public boolean isSignedIn() {
        return mSocialSupport.isInitialized() && mSocialSupport.isSignedIn();
    }

    public boolean hasAcceptedToSignIn() {
        return mPrefs.getBoolean("hasAcceptedToSignIn", false);
    }

    public void showTopScores() {
        mSocialSupport.showLeaderboard(LEADERBOARD_TOP_SCORES);
    }

    /**
     * Submits a race time only if lastPath and the character both have a leaderboard. For example,
     * "20_Snow_Valley" with FOX submits to that world's board, while an unknown path returns
     * silently.
     */
    public void recordRaceResult(String lastPath, long points, GameState.Character characterId) {
        if (!RACE_LEADERBOARD_IDS.containsKey(lastPath) || !RACE_LEADERBOARD_IDS.get(lastPath).containsKey(characterId)) {
            return;
        }
        String leaderboardId = RACE_LEADERBOARD_IDS.get(lastPath).get(characterId);
        mSocialSupport.submitScore(leaderboardId, points);
    }

    /**
     * Uses the same two-level lookup as recordRaceResult, keyed by the world's path, and shows
     * nothing when either key is missing.
     */
    public void showRaceLeaderboard(World world, GameState.Character characterId) {
        if (!RACE_LEADERBOARD_IDS.containsKey(world.path) || !RACE_LEADERBOARD_IDS.get(world.path).containsKey(characterId)) {
            return;
        }
        String leaderboardId = RACE_LEADERBOARD_IDS.get(world.path).get(characterId);
        mSocialSupport.showLeaderboard(leaderboardId);
    }

    public void showAchievements() {
        mSocialSupport.showAchievements();
    }

    /**
     * Called to sync the current game state.
     */
    public void syncResults() {
        // Submit total score
        mAssetManager.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {

                // Computing the score and touching preferences happens on the loader thread, off
                // the main thread.
                GameState.TotalScore score = mGameState.computeTotalScore();
                // The stored hash is updated only after a submission made while signed in. An
                // unchanged score is therefore not resubmitted, and a score that changed while
                // signed out is sent on the next signed-in sync.
                String previousHash = mPrefs.getString("previousSubmissionHash", "");
                String currentHash = score.hash();
                if (!previousHash.equals(currentHash)) {
                    // Only submit if we have changed
                    if (mSocialSupport.isSignedIn()) {
                        mSocialSupport.submitScore(LEADERBOARD_TOP_SCORES, score.points);

                        mPrefs.putString("previousSubmissionHash", currentHash);
                        mPrefs.flush();
                    }
                }

                // Each queued achievement is handed to unlockAchievementWhileSignedIn. The queue
                // is then cleared and the game state saved, so the same entries are not passed on
                // again.
                if (!mGameState.pendingAchievements.isEmpty()) {
                    for (GameState.GlobalAchievement achievement : mGameState.pendingAchievements) {
                        unlockAchievementWhileSignedIn(achievement);
                    }
                    mGameState.pendingAchievements.clear();
                    mGameState.save();
                }

            }
        });
    }

    /**
     * Unlocks an achievement. This might queue the achievement if we are currently
     * not signed-in and unlock it whenever we are.
     */
    public void unlockAchievement(final GameState.GlobalAchievement achievement) {
        // When signed out, the achievement is queued on the loader thread instead; syncResults
        // passes it on after the next successful sign-in.
        if (!isSignedIn()) {
            mAssetManager.runOnLoaderThread(new Runnable() {
                @Override
                public void run() {
                    Gdx.app.debug("SocialManager", "Queueing achievement: " + achievement.toString());
                    // Put the achievement in the list of unsynched achievements
                    mGameState.pendingAchievements.add(achievement);
                    // Saving the game state keeps the queued achievement across restarts.
                    mGameState.save();
                }
            });
            return;
        }

        unlockAchievementWhileSignedIn(achievement);
    }

    private void unlockAchievementWhileSignedIn(GameState.GlobalAchievement achievement) {
        // Achievements without a platform ID are skipped and never reach SocialSupport.
        String achievementId = mAchiementIdMap.get(achievement);
        if (achievementId == null) {
            return;
        }

        Gdx.app.debug("SocialManager", "Unlocking achievement: " + achievementId);
        mSocialSupport.unlockAchievement(achievementId);
    }

    /**
     * When signed out, the callback runs at once on the caller's thread. Otherwise it runs after
     * the platform reports the outcome, either directly on failure or posted by the byte-array
     * overload on success.
     */
    public void loadSnapshot(final Runnable callbackOnMainThread) {
        if (!isSignedIn()) {
            callbackOnMainThread.run();
            return;
        }

        mSocialSupport.loadSnapshot(new SocialSupport.SnapshotListener() {
            @Override
            public void snapshotLoaded(byte[] data) {
                // Delegates to the private overload, which decodes and merges on the loader
                // thread.
                loadSnapshot(data, callbackOnMainThread);
            }

            @Override
            public void snapshotNotLoaded() {
                callbackOnMainThread.run(); // Continue regardless of if it succeeded or not
            }
        });
    }

    /**
     * Decodes and merges the snapshot on the loader thread. It has three outcomes: empty,
     * undecodable, or parsed. Each one posts the callback to the main thread, so callers continue
     * even when nothing was restored.
     */
    private void loadSnapshot(final byte[] data, final Runnable callbackOnMainThread) {
        mAssetManager.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                // A zero-length array is exactly what deleteSnapshot writes, so a deleted snapshot
                // ends up here.
                if (data.length == 0) {
                    Gdx.app.debug("SocialManager", "Empty snapshot");

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            callbackOnMainThread.run(); // Continue regardless of if it succeeded or not
                        }
                    });
                    return;
                }

                // A null result from LolCrypto.decode is treated as a corrupted snapshot, and
                // nothing is restored.
                String json = LolCrypto.decode(data);
                if (json == null) {
                    Gdx.app.debug("SocialManager", "Snapshot corrupted");

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            callbackOnMainThread.run(); // Continue regardless of if it succeeded or not
                        }
                    });
                    return;
                }

                StringReader source = new StringReader(json);
                JsonReader reader = new JsonReader(source);

                // Parse errors are only printed. Scoreboards restored before the error stay saved,
                // and the code after the try block still runs.
                try {
                    // "scoreBoards" and "raceScoreBoards" are restored here. Any other top-level key is skipped.
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String propertyName = reader.nextName();
                        if (propertyName.equals("scoreBoards")) {
                            loadScoreBoards(reader);
                        } else if (propertyName.equals("raceScoreBoards")) {
                            loadRaceScoreBoards(reader);
                        } else {
                            // Skipping unknown values keeps the reader positioned on the next
                            // name, so new top-level keys don't break parsing.
                            reader.skipValue();
                        }
                    }

                    reader.endObject();
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // Restored scoreboards can make worlds count as completed, so their unlock
                // achievements are granted here. This runs even when parsing failed part way.
                checkUnlockedWorlds();

                Gdx.app.debug("SocialManager", "Snapshot loaded");

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        callbackOnMainThread.run(); // Continue regardless of if it succeeded or not
                    }
                });
            }

        });
    }

    /**
     * Every key is a level path. Its value is consumed exactly once, either by
     * ScoreBoard.loadFromReader or by skipValue, so the reader stays aligned for the next key.
     */
    private void loadScoreBoards(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String propertyName = reader.nextName();

            boolean found = false;
            for (World world : mGameState.worlds) {
                for (World.Level level : world.levels) {
                    if (level.path.equals(propertyName)) {
                        Gdx.app.debug("SocialManager", "Restoring scoreboard: " + propertyName);
                        found = true;

                        // With no local board, the cloud board becomes the local one and is saved.
                        // Otherwise the two are merged.
                        if (!level.loadScoreboard()) {
                            // There is no currently saved scoreboard
                            level.scoreBoard = new ScoreBoard(level.path, 0, 0, 0, 0, GameState.GameType.NORMAL);
                            level.scoreBoard.loadFromReader(reader);
                            level.scoreBoard.save();
                        } else {
                            ScoreBoard localScoreBoard = level.scoreBoard;
                            ScoreBoard cloudScoreBoard = new ScoreBoard(level.path, 0, 0, 0, 0, GameState.GameType.NORMAL);
                            cloudScoreBoard.loadFromReader(reader);
                            // mergeFrom's result decides whether anything changed, and the local
                            // board is written back only then.
                            if (localScoreBoard.mergeFrom(cloudScoreBoard)) {
                                localScoreBoard.save();
                            }
                        }
                        // Level paths are treated as unique, so the search stops at the first
                        // matching level in any world.
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            // An unmatched path must still have its value skipped; otherwise the next nextName
            // call would hit a value instead of a name.
            if (!found) {
                Gdx.app.debug("SocialManager", "Unable to restore scoreboard for " + propertyName + ": level not found");
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    /**
     * Works in two phases. First, cloud race boards are read and attached to each world's Race as
     * pending boards. Then, for races with a local board, cloud results replace local ones for the
     * characters that the last level's comparison selects.
     */
    private void loadRaceScoreBoards(JsonReader reader) throws IOException {
        reader.beginObject();

        // One Race is created per world, and entries may be null. Collecting them first lets every
        // cloud key be matched against every race.
        ArrayList<World.Race> races = new ArrayList<World.Race>();
        for (World world : mGameState.worlds) {
            races.add(world.createRace());
        }

        while (reader.hasNext()) {
            String propertyName = reader.nextName();

            boolean found = false;
            for (World.Race race : races) {
                if (race == null) {
                    continue;
                }

                for (World.Level level : race.levels) {
                    if (level.path.equals(propertyName)) {
                        found = true;

                        ScoreBoard scoreBoard = new ScoreBoard(level.path, 0, 0, 0, 0, GameState.GameType.RACE);
                        scoreBoard.loadFromReader(reader);

                        // Cloud boards are only gathered at this point. Nothing local changes
                        // until the second phase decides what to merge.
                        race.addPendingScoreboard(scoreBoard, level);
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            if (!found) {
                Gdx.app.debug("SocialManager", "Unable to restore race scoreboard for " + propertyName + ": level not found");
                reader.skipValue();
            }
        }

        reader.endObject();

        // Second phase: each race is checked in turn. The label lets the level check below jump
        // straight to the next race.
        nextRace:
        for (World.Race race : races) {
            // Races that received no cloud boards have nothing to merge.
            if (race == null || race.pendingScoreBoards == null) {
                continue;
            }

            Gdx.app.debug("SocialManager", "Restoring race scoreboard");

            // The pending scoreboards were read from the cloud and are merged into the local ones

            if (!race.loadScoreboard(race.getLastLevel())) {
                // No local scoreboard to add to
                race.savePendingScoreboards();
                // With no local board for the race's last level, the cloud boards are saved as
                // they are, in place of any merge.
                continue;
            }

            // Verify that we have scoreboards for all the levels
            for (World.Level level : race.levels) {
                // Unless the cloud holds a board for every level of this race, this race is
                // skipped. Races later in the list are still merged.
                if (!race.pendingScoreBoards.containsKey(level)) {
                    // No scoreboard
                    continue nextRace;
                }
            }

            // Find the characters whose results should be taken from the cloud

            ScoreBoard masterScoreBoard = race.scoreBoards.get(race.getLastLevel());

            // The last level's board decides which characters come from the cloud. Those
            // characters' results are then replaced on every level, keeping each character's
            // per-level results from a single source.
            ArrayList<GameState.Character> charactersToMerge = masterScoreBoard.getCharactersToMergeForRace(race.pendingScoreBoards.get(race.getLastLevel()));
            if (charactersToMerge.size() > 0) {
                for (World.Level level : race.levels) {
                    // If any level's local board can't be loaded, the pending cloud boards are
                    // saved instead. Returning here also ends processing of any later races in the
                    // list.
                    if (!race.loadScoreboard(level)) {
                        race.savePendingScoreboards();
                        return;
                    }

                    ScoreBoard scoreBoard = race.scoreBoards.get(level);
                    // Only the selected characters are overwritten; other characters keep their
                    // local results.
                    scoreBoard.replaceCharacterResultsForRace(race.pendingScoreBoards.get(level), charactersToMerge);
                }
            }
        }
    }

    /**
     * Writes the same two top-level keys that the private loadSnapshot reads back: "scoreBoards"
     * with level paths mapped to boards, and "raceScoreBoards" with race level paths mapped to
     * boards. The JSON is built on the loader thread.
     */
    public void saveSnapshot() {
        if (!isSignedIn()) {
            Gdx.app.debug("SocialManager", "Not saving snapshot since we are not signed in");
            return;
        }

        mAssetManager.runOnLoaderThread(new Runnable() {
            @Override
            public void run() {
                StringWriter dest = new StringWriter();
                JsonWriter writer = new JsonWriter(dest);

                try {
                    writer.beginObject();

                    writer.name("scoreBoards");
                    writer.beginObject();

                    for (World world : mGameState.worlds) {
                        for (World.Level level : world.levels) {
                            // Levels that have no saved scoreboard are left out of the snapshot
                            // entirely.
                            if (!level.loadScoreboard()) {
                                continue;
                            }

                            writer.name(level.scoreBoard.levelPath);
                            level.scoreBoard.saveToWriter(writer);
                        }
                    }

                    writer.endObject();

                    writer.name("raceScoreBoards");
                    writer.beginObject();

                    for (World world : mGameState.worlds) {
                        World.Race race = world.createRace();
                        if (race == null) {
                            continue;
                        }

                        for (World.Level level : race.levels) {
                            // Race boards are read straight from storage by level path and the
                            // RACE game type; levels without one are skipped.
                            ScoreBoard scoreBoard = ScoreBoard.load(level.path, GameState.GameType.RACE);
                            if (scoreBoard == null) {
                                continue;
                            }

                            writer.name(scoreBoard.levelPath);
                            scoreBoard.saveToWriter(writer);
                        }
                    }

                    writer.endObject();

                    writer.endObject();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The JSON is encoded before upload, and the total score points go with it as the
                // snapshot's progress value.
                byte[] data = LolCrypto.encode(dest.toString());
                long progress = mGameState.computeTotalScore().points;

                Gdx.app.debug("SocialManager", "Saving snapshot");
                mSocialSupport.saveSnapshot(data, progress);
                Gdx.app.debug("SocialManager", "Snapshot saved");
            }
        });
    }

    public void deleteSnapshot() {
        // An empty byte array with progress 0 replaces the snapshot; the next load treats it as
        // "Empty snapshot" and restores nothing.
        mSocialSupport.saveSnapshot(new byte[0], 0);
    }

    /**
     * Re-grants achievements for every completed world, so worlds completed through restored
     * scoreboards also unlock their achievements.
     */
    private void checkUnlockedWorlds() {
        for (World world : mGameState.worlds) {
            if (world.hasBeenCompleted()) {
                worldUnlocked(world);
            }
        }
    }

    public void worldUnlocked(World world) {
        // Only worlds listed in LEVEL_ACHIEVEMENTS grant anything. The unlock goes through
        // unlockAchievement, so it is queued when signed out.
        if (LEVEL_ACHIEVEMENTS.containsKey(world.path)) {
            unlockAchievement(LEVEL_ACHIEVEMENTS.get(world.path));
        }
    }

}
