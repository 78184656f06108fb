/*
 * Keeps per-level records of finished runs for each character and turns them into achievements,
 * scores and breakdowns of score gains. addResult keeps a new run unless it is identical to a
 * stored run of that character, or that character has stored runs and the new run beats none of
 * them in any category. Stored runs that the new one matches or beats everywhere are queued in
 * redundantResults and leave mResults only when save() runs. save() and load() move the board to
 * and from scores.json or race.json under levelPath, with the JSON text passed through LolCrypto.
 * Shadow recordings live in separate files named from each result's fields and are loaded lazily.
 * Race boards swap whole characters via getCharactersToMergeForRace and
 * replaceCharacterResultsForRace, while mergeFrom feeds foreign results through addResult.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScoreBoard {
    /**
     * Points per unit: 10 per coin and 100 per special or rooster coin; on race boards
     * totalScoreForResult multiplies all three by RACE_MULTIPLIER, so 3 coins score 300 instead of
     * 30.
     */
    private static final int COIN_SCORE = 10;
    private static final int SPECIAL_COIN_SCORE = 100;
    private static final int ROOSTER_COIN_SCORE = 100;
    /**
     * Bonus per earned achievement, picked by pointsForAchievements; only the golden fox gets the
     * larger value.
     */
    private static final int ACHIEVEMENT_SCORE = 100;
    private static final int GOLDEN_FOX_ACHIEVEMENT_SCORE = 1000;
    private static final int RACE_MULTIPLIER = 10;

    /**
     * Per-character goals tested by resultHasAchievement against the board's totals and target
     * time; a value without a branch there falls through to false and is never counted.
     */
    public enum Achievement {
        COLLECTED_ALL_COINS,
        COLLECTED_ALL_SPECIAL_COINS,
        BEAT_TARGET_TIME
    }

    /**
     * Labels for the parts of a score gain reported by computeScoreImprovements, each raw gain
     * having a matching achievement bonus label.
     */
    public enum ScoreComponent {
        COIN_COMPONENT, COIN_ACHIEVEMENT_COMPONENT,
        SPECIAL_COIN_COMPONENT, SPECIAL_COIN_ACHIEVEMENT_COMPONENT,
        TIME_COMPONENT, TIME_ACHIEVEMENT_COMPONENT
    };

    /**
     * One finished run of a level by one character; the board reads and writes its public fields
     * directly.
     */
    public static class Result {
        public GameState.Character character;
        public int coins;
        public int specialCoins;
        public int hiddenCoins;
        public int roosterCoins;
        /**
         * Nanoseconds; MAX_VALUE marks a result without a time, which both fastest-result queries
         * skip and which fails BEAT_TARGET_TIME unless targetTimeNs is itself MAX_VALUE.
         */
        public long elapsedTime = Long.MAX_VALUE;
        public ShadowRecording recording = null; // should only be set on results that need this

        /**
         * Compares coins, specialCoins, roosterCoins, hiddenCoins and elapsedTime only. Character and recording
         * are not compared; addResult only calls this with results of the same character.
         */
        public boolean equalsIgnoringRecording(Result r) {
            if (r == null) {
                return false;
            }
            if (coins != r.coins) {
                return false;
            }
            if (specialCoins != r.specialCoins) {
                return false;
            }
            if (hiddenCoins != r.hiddenCoins) {
                return false;
            }
            if (roosterCoins != r.roosterCoins) {
                return false;
            }
            return (elapsedTime == r.elapsedTime);
        }
    };

    /**
     * One item of a score gain: which component rose and by how many points.
     */
    public static class ScoreImprovement {
        public ScoreComponent component;
        public int scoreAmount;
        public ScoreImprovement(ScoreComponent component, int scoreAmount) {
            this.component = component;
            this.scoreAmount = scoreAmount;
        }
    }

    /**
     * Selects race.json or scores.json, the race suffix on shadow paths and race scoring; load()
     * takes it from the file and falls back to NORMAL.
     */
    public GameState.GameType scoreBoardGameType = GameState.GameType.NORMAL;
    /**
     * Directory prefix for the score file and the shadow recordings; it is not stored in the JSON,
     * so load() sets it after reading.
     */
    public String levelPath;
    /**
     * The totals serve as achievement thresholds and, together with targetTimeNs, as the test that
     * two boards describe the same level before merging.
     */
    public int totalCoins;
    public int totalSpecialCoins;
    public int totalRoosterCoins;
    public long targetTimeNs;

    /**
     * Queued entries stay in mResults until save(), so every query made before then still sees
     * them.
     */
    private ArrayList<Result> redundantResults = new ArrayList<Result>(); // results that should be removed during save()
    /**
     * A normal board can hold several results per character, none identical;
     * replaceCharacterResult leaves exactly one for the character it replaces.
     */
    private ArrayList<Result> mResults = new ArrayList<Result>();

    /**
     * Used only by load(), which fills the fields from the reader.
     */
    private ScoreBoard() {
        // intentionally empty
    }

    public ScoreBoard(String aLevelPath, int aTotalCoins, int aTotalSpecialCoins, int aTotalRoosterCoins,
                      long aTargetTimeNs, GameState.GameType aGameType) {
        levelPath = aLevelPath;
        totalCoins = aTotalCoins;
        totalSpecialCoins = aTotalSpecialCoins;
        totalRoosterCoins = aTotalRoosterCoins;
        scoreBoardGameType = aGameType;
        targetTimeNs = aTargetTimeNs;
    }

    /**
     * Shallow copy: the new board holds the same Result objects, so a recording attached through
     * one board is visible through the other; redundantResults is not carried over.
     */
    public ScoreBoard copy() {
        ScoreBoard result =
                new ScoreBoard(levelPath, totalCoins, totalSpecialCoins, totalRoosterCoins, targetTimeNs, scoreBoardGameType);
        for (Result r : mResults) {
            result.mResults.add(r);
        }
        return result;
    }

    public void replaceCharacterResult(Result newResult) {
        // Matches are gathered first and removed afterwards, because removing from mResults inside
        // the for-each loop would throw ConcurrentModificationException.
        ArrayList<Result> discardResults = new ArrayList<Result>();
        for (Result r : mResults) {
            if (r.character.equals(newResult.character)) {
                discardResults.add(r);
            }
        }
        // The new result is appended before removal; removal matches by object identity because
        // Result does not override equals, so only the earlier entries are dropped.
        mResults.add(newResult);
        removeResultsInArray(discardResults);
    }

    // returns true if the result improves the score board
    public boolean addResult(Result r, SocialManager socialManager) {
        // Walks each stored result of the same character: an identical one rejects r at once, any
        // category where r beats it marks r worth keeping, and one that r matches or beats in all
        // five fields is queued for removal. Example: with stored 5 coins at 60 s, a new run of 3
        // coins at 50 s is kept beside it, and a new run of 6 coins at 55 s also queues the old
        // one.
        dump("Existing results");
        dumpResult(r, "New result");

        boolean needsToBeAdded = false;
        boolean resultHasCharacter = false;
        for (Result otherResult : mResults) {
            if (otherResult.character != r.character) {
                continue;
            }

            resultHasCharacter = true;

            // result is the same as an existing result, so don't store it
            if (r.equalsIgnoringRecording(otherResult)) {
                return false;
            }

            // Each check compares r with the current stored result only, so r is kept if it beats
            // any one of them in any category, even when another stored result beats it
            // everywhere.
            if (r.elapsedTime < otherResult.elapsedTime)   needsToBeAdded = true;
            if (r.coins > otherResult.coins)               needsToBeAdded = true;
            if (r.specialCoins > otherResult.specialCoins) needsToBeAdded = true;
            if (r.roosterCoins > otherResult.roosterCoins) needsToBeAdded = true;
            if (r.hiddenCoins > otherResult.hiddenCoins)   needsToBeAdded = true;

            // Ties count here, but a result equal in all five fields has already returned above,
            // so it never reaches this test.
            if (otherResult.elapsedTime >= r.elapsedTime
                    && otherResult.coins <= r.coins
                    && otherResult.specialCoins <= r.specialCoins
                    && otherResult.roosterCoins <= r.roosterCoins
                    && otherResult.hiddenCoins <= r.hiddenCoins) {
                // can just remove this result, since it's worse in every category than the new one
                redundantResults.add(otherResult);
            }
        }
        // A character with no stored results always gets the new result.
        if (resultHasCharacter && !needsToBeAdded) {
            Gdx.app.debug("ScoreBoard", "Discarding new result");
            return false;
        }

        // Queued redundant results are still in mResults at this point; they leave only when
        // save() runs.
        mResults.add(r);

        dump("Final results");

        // mergeFrom passes null, so merged results unlock no global achievements.
        if (socialManager != null) {
            if (World.Level.isFinalLevelInGame(levelPath)) {
                socialManager.unlockAchievement(GameState.GlobalAchievement.FINISH_FINAL_RUN);
            }
            if (r.elapsedTime < 900000000000L) { // 900 seconds = 15 minutes
                socialManager.unlockAchievement(GameState.GlobalAchievement.FAST_LIKE_A_FOX);
            }
            if (r.coins == 0) {
                socialManager.unlockAchievement(GameState.GlobalAchievement.NO_COINS);
            }
        }
        return true;
    }

    private void dumpResult(Result result, String description) {
        // elapsedTime is logged in seconds: 12,500,000,000 ns prints as 12.5.
        Gdx.app.debug("ScoreBoard", description + ": character: " + result.character.toString() +
                ", coins: " + result.coins + ", specialCoins: " + result.specialCoins +
                ", roosterCoins: " + result.roosterCoins +
                ", hiddenCoins: " + result.hiddenCoins + ", elapsedTime: " + result.elapsedTime/1000000000.0f);
    }

    private void dump(String description) {
        Gdx.app.log("ScoreBoard", "-------- " + description);
        for (Result result : mResults) {
            dumpResult(result, "Result");
        }
    }

    /**
     * Each achievement counts once even when several stored results of the character satisfy it.
     */
    public int achievementCount(GameState.Character character) {
        int count = 0;
        for (Achievement achievement : Achievement.values()) {
            if (hasAchievement(character, achievement)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * True when any result of any character has hidden coins, including results queued as
     * redundant.
     */
    public boolean blackDiamondCollected() {
        for (Result r : mResults) {
            if (r.hiddenCoins > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAchievement(GameState.Character character, Achievement achievement) {
        return resultForAchievement(character, achievement) != null;
    }

    public boolean hasResults() {
        return (mResults.size() > 0);
    }

    public boolean hasResultsForCharacter(GameState.Character character) {
        for (Result r : mResults) {
            if (r.character == character) {
                return true;
            }
        }
        return false;
    }

    public Set<Achievement> allAchievements(GameState.Character character) {
        Set<Achievement> result = new HashSet<Achievement>();
        for (Achievement achievement : Achievement.values()) {
            if (hasAchievement(character, achievement)) {
                result.add(achievement);
            }
        }
        return result;
    }

    public boolean resultHasAchievement(
            GameState.Character character, Achievement achievement, Result result) {
        // COLLECTED_ALL_SPECIAL_COINS reads specialCoins for the fox and golden fox, reads
        // roosterCoins for the rooster, and is false for every other character. All thresholds are
        // inclusive, so a time equal to targetTimeNs beats the target.
        if (result.character != character) {
            return false;
        }
        if (achievement == Achievement.COLLECTED_ALL_COINS && result.coins >= totalCoins) {
            return true;
        } else if (achievement == Achievement.COLLECTED_ALL_SPECIAL_COINS) {
            if ((character == GameState.Character.FOX || character == GameState.Character.GOLDEN_FOX)
                    && result.specialCoins >= totalSpecialCoins) {
                return true;
            } else if (character == GameState.Character.ROOSTER &&
                    result.roosterCoins >= totalRoosterCoins) {
                return true;
            }
        } else if (achievement == Achievement.BEAT_TARGET_TIME && result.elapsedTime <= targetTimeNs) {
            return true;
        }
        return false;
    }

    public Result resultForAchievement(GameState.Character character, Achievement achievement) {
        // Returns the first stored result in list order that earns the achievement for the
        // character, or null when none does.
        for (Result r : mResults) {
            if (resultHasAchievement(character, achievement, r)) {
                return r;
            }
        }
        return null;
    }

    public Result getFastestResult(GameState.Character character) {
        // Ties keep the earlier result in list order; the result is null when the character has no
        // timed result.
        Result result = null;
        for (Result r : mResults) {
            if (r.character != character || r.elapsedTime == Long.MAX_VALUE) {
                continue;
            }
            if (result == null || r.elapsedTime < result.elapsedTime) {
                result = r;
            }
        }
        return result;
    }

    public Result getFastestResultWithAllCoins(GameState.Character character) {
        // Works like getFastestResult but considers only results with at least totalCoins coins.
        Result result = null;
        for (Result r : mResults) {
            if (r.character != character || r.elapsedTime == Long.MAX_VALUE || r.coins < totalCoins) {
                continue;
            }
            if (result == null || r.elapsedTime < result.elapsedTime) {
                result = r;
            }
        }
        return result;
    }

    public void saveToWriter(JsonWriter writer) throws IOException {
        // Key names must match loadFromReader and loadResult. levelPath, recordings and
        // redundantResults are not written.
        writer.beginObject();
        writer.name("totalCoins");
        writer.value(totalCoins);
        writer.name("totalSpecialCoins");
        writer.value(totalSpecialCoins);
        writer.name("totalRoosterCoins");
        writer.value(totalRoosterCoins);
        writer.name("targetTime");
        writer.value(targetTimeNs);
        writer.name("scoreBoardGameType");
        writer.value(scoreBoardGameType.toString());
        writer.name("results");
        writer.beginArray();
        for (Result result : mResults) {
            saveResult(writer, result);
        }
        writer.endArray();
        writer.endObject();
    }

    private void saveResult(JsonWriter writer, Result result) throws IOException {
        writer.beginObject();
        writer.name("character");
        writer.value(result.character.toString());
        writer.name("coins");
        writer.value(result.coins);
        writer.name("specialCoins");
        writer.value(result.specialCoins);
        writer.name("roosterCoins");
        writer.value(result.roosterCoins);
        writer.name("hiddenCoins");
        writer.value(result.hiddenCoins);
        writer.name("elapsedTime");
        writer.value(result.elapsedTime);
        writer.endObject();
    }

    public void loadFromReader(JsonReader reader) throws IOException {
        // Read results are appended to mResults without clearing it, and unknown keys are skipped,
        // so files with extra fields still load.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("totalCoins")) {
                totalCoins = reader.nextInt();
            } else if (name.equals("totalSpecialCoins")) {
                totalSpecialCoins = reader.nextInt();
            } else if (name.equals("totalRoosterCoins")) {
                totalRoosterCoins = reader.nextInt();
            } else if (name.equals("targetTime")) {
                targetTimeNs = reader.nextLong();
            } else if (name.equals("scoreBoardGameType")) {
                try {
                    scoreBoardGameType = GameState.GameType.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    scoreBoardGameType = GameState.GameType.NORMAL;
                }
            } else if (name.equals("results")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // loadResult returns null for an entry with an unknown character; that entry
                    // is dropped while the rest of the array still loads.
                    Result result = loadResult(reader);
                    if (result != null) {
                        mResults.add(result);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private Result loadResult(JsonReader reader) throws IOException {
        Result result = new Result();
        boolean entryIsValid = true; // set to false if there was some sort of error reading this result
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // After a bad character name the remaining values are skipped rather than parsed, so
            // the reader still reaches this object's end and endObject succeeds.
            if (!entryIsValid) { // skip remaining fields for this entry
                reader.skipValue();
            } else if (name.equals("character")) {
                try {
                    result.character = GameState.Character.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    entryIsValid = false;
                }
            } else if (name.equals("coins")) {
                result.coins = reader.nextInt();
            } else if (name.equals("specialCoins")) {
                result.specialCoins = reader.nextInt();
            } else if (name.equals("roosterCoins")) {
                result.roosterCoins = reader.nextInt();
            } else if (name.equals("hiddenCoins")) {
                result.hiddenCoins = reader.nextInt();
            } else if (name.equals("elapsedTime")) {
                result.elapsedTime = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return (entryIsValid ? result : null);
    }

    private String shadowRecordingPathForResult(Result result) {
        // Builds the recording name from the character ordinal and the result's counts and time.
        // Example: levelPath L, ordinal 1, 5 coins, 2 special, 0 rooster and time 42 give
        // L/shadow_c1c5s2r0t42.json, with an extra r before .json on race boards. Because the name
        // uses the ordinal, reordering Character changes it.
        return levelPath + "/shadow_c" + result.character.ordinal() + "c" +
                result.coins + "s" + result.specialCoins +
                "r" + result.roosterCoins + "t" + result.elapsedTime +
                (scoreBoardGameType != GameState.GameType.RACE ? "" : "r") +
                ".json";
    }

    private void removeResultsInArray(ArrayList<Result> resultsToRemove) {
        for (ScoreBoard.Result r : resultsToRemove) {
            mResults.remove(r);
        }
    }

    public void save() {
        // On WebGL nothing is written and queued redundant results stay in mResults.
        if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
            return;
        }
        // Dominated results are dropped before serializing, so they are not written and their
        // recordings are not saved below.
        removeResultsInArray(redundantResults);

        try {
            StringWriter writer = new StringWriter();
            JsonWriter jWriter = new JsonWriter(writer);
            saveToWriter(jWriter);
            jWriter.flush();

            FileHandle file = Gdx.files.local(levelPath +
                    ((scoreBoardGameType != GameState.GameType.RACE) ? "/scores.json" : "/race.json"));
            OutputStream stream = file.write(false);
            try {
                // The JSON text goes through LolCrypto.encode and the returned bytes are written;
                // load() reverses this with LolCrypto.decode.
                stream.write(LolCrypto.encode(writer.toString()));
            } finally {
                // Closed in finally so the stream is released even when the write throws.
                stream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // then save the shadow recordings of the results
        for (Result result : mResults) {
            // Only results that carry an in-memory recording are saved, and a path that already
            // exists is not rewritten.
            if (result.recording != null) {
                String path = shadowRecordingPathForResult(result);
                if (!Gdx.files.absolute(path).exists()) { // only save new ones
                    result.recording.save(path);
                }
            }
        }
    }

    public ArrayList<GameState.Character> getCharactersToMergeForRace(ScoreBoard otherBoard) {
        // only do this for the same race
        ArrayList<GameState.Character> result = new ArrayList<GameState.Character>();
        if (otherBoard.totalCoins != totalCoins ||
            otherBoard.totalSpecialCoins != totalSpecialCoins ||
            otherBoard.totalRoosterCoins != totalRoosterCoins ||
            otherBoard.targetTimeNs != targetTimeNs) {
            return result;
        }
        for (Result otherResult : otherBoard.mResults) {
            boolean characterFound = false;

            for (Result thisResult : mResults) {
                if (otherResult.character.equals(thisResult.character)) {
                    // pick a result based on total score, rather than other criteria
                    characterFound = true;
                    // Both scores use this board's game type and target time; on equal scores the
                    // character is not listed.
                    if (totalScoreForResult(otherResult) > totalScoreForResult(thisResult)) {
                        result.add(otherResult.character);
                    }
                }
            }
            if (! characterFound) {
                result.add(otherResult.character); // this is a new character
            }
        }
        return result;
    }

    public void replaceCharacterResultsForRace(ScoreBoard otherBoard, ArrayList<GameState.Character> characterNames) {
        // Each listed character's results from otherBoard are swapped in through
        // replaceCharacterResult, which removes what this board had for that character; if
        // otherBoard holds several for one character, only the last remains.
        for (Result otherResult : otherBoard.mResults) {
            if (characterNames.contains(otherResult.character)) {
                replaceCharacterResult(otherResult);
            }
        }
    }

    // returns true if anything was added to this score board
    public boolean mergeFrom(ScoreBoard otherBoard) {
        // Merging needs matching totals and target time. Each foreign result passes through
        // addResult, so it is kept only under the same rules as a fresh run and may queue local
        // results as redundant.
        boolean result = false;
        if (otherBoard.totalCoins != totalCoins ||
                otherBoard.totalSpecialCoins != totalSpecialCoins ||
                otherBoard.totalRoosterCoins != totalRoosterCoins ||
                otherBoard.targetTimeNs != targetTimeNs) {
            return result;
        }
        for (Result otherResult : otherBoard.mResults) {
            // The non-short-circuit |= tries every result even after one was added.
            result |= addResult(otherResult, null);
        }
        return result;
    }

    public static ScoreBoard load(String levelPath, GameState.GameType gameType) {
        // Returns null on WebGL, when the file is missing, when decoding yields null, or on an
        // IOException; the file name follows the same race or normal rule as save().
        if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
            return null;
        }
        try {
            FileHandle file = Gdx.files.local(levelPath +
                ((gameType != GameState.GameType.RACE) ? "/scores.json" : "/race.json"));
            if (!file.exists()) {
                return null;
            }
            String decrypted = LolCrypto.decode(file.readBytes());
            if (decrypted == null) {
                Gdx.app.debug("ScoreBoard", "Score board corrupted");
                return null;
            }
            StringReader stringReader = new StringReader(decrypted);
            ScoreBoard result = new ScoreBoard();
            result.loadFromReader(new JsonReader(stringReader));
            // levelPath is not in the JSON, so the caller's value is set here; the game type comes
            // from the file even if it differs from gameType.
            result.levelPath = levelPath;
            stringReader.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ShadowRecording loadShadowRecording(GameState.Character character) {
        Result result;
        // Race boards use the character's first stored result and normal boards its fastest timed
        // one. The recording is cached on that Result until unloadShadowRecordings clears it.
        if (scoreBoardGameType == GameState.GameType.RACE) {
            result = getRaceResult(character);
        } else {
            result = getFastestResult(character);
        }
        if (result == null) {
            return null;
        }
        if (result.recording != null) {
            return result.recording;
        }

        // load it in
        result.recording = ShadowRecording.load(shadowRecordingPathForResult(result));
        return result.recording;
    }

    public void unloadShadowRecordings() {
        // Once cleared, loadShadowRecording reloads from disk, and save() writes no recording for
        // these results until one is attached again.
        for (Result result : mResults) {
            result.recording = null;
        }
    }

    public Result computeBestResult(GameState.Character character) {
        // Takes the best value of each field across the character's results, which may come from
        // different runs: 5 coins at 60 s and 3 coins at 50 s give 5 coins at 50 s. With no
        // results it yields zero counts and a MAX_VALUE time.
        Result result = new Result();
        result.character = character;
        result.elapsedTime = Long.MAX_VALUE;
        for (Result r : mResults) {
            if (r.character != character) {
                continue;
            }
            result.coins = Math.max(result.coins, r.coins);
            result.specialCoins = Math.max(result.specialCoins, r.specialCoins);
            result.roosterCoins = Math.max(result.roosterCoins, r.roosterCoins);
            result.elapsedTime = Math.min(result.elapsedTime, r.elapsedTime);
        }
        return result;
    }

    public Result getRaceResult(GameState.Character character) {
        for (Result r : mResults) {
            if (r.character != character) {
                continue;
            }
            return r;
        }
        return null;
    }

    public int computeTotalScoreForCharacter(GameState.Character character) {
        // Example on a normal board with a 60 s target: a best of 5 coins, 2 special coins and 50
        // s scores 50 + 200 + 10,000 time points, plus 100 for each achievement some stored result
        // earns.
        Result result = computeBestResult(character);
        Set<Achievement> achievements = allAchievements(character);
        return totalScoreForResult(result) +
                pointsForAchievements(character, achievements.size());
    }

    public int totalScoreForResult(Result result) {
        // A null result scores 0. Coin points are scaled by RACE_MULTIPLIER on race boards, and
        // time points are added only within the target: 5 coins and 2 special coins give 250
        // normally or 2500 in a race.
        if (result == null) {
            return 0;
        }
        int multiplier = 1;
        if (scoreBoardGameType == GameState.GameType.RACE) {
            multiplier = RACE_MULTIPLIER;
        }
        int score = result.coins * COIN_SCORE * multiplier +
                result.specialCoins * SPECIAL_COIN_SCORE * multiplier +
                result.roosterCoins * ROOSTER_COIN_SCORE * multiplier;

        if (result.elapsedTime <= targetTimeNs) {
            score += pointsForTime(result.character, result.elapsedTime);
        }
        return score;
    }

    private int pointsForAchievements(GameState.Character character, int achievementCount) {
        if (character == GameState.Character.GOLDEN_FOX) {
            return achievementCount * GOLDEN_FOX_ACHIEVEMENT_SCORE;
        } else {
            return achievementCount * ACHIEVEMENT_SCORE;
        }
    }

    private int pointsForTime(GameState.Character character, long elapsedNs) {
        // One point per millisecond under the target, or one per 10 ms for the golden fox: a 60 s
        // target and 50 s elapsed give 10,000 or 1,000 points, and runs over the target get 0.
        if (elapsedNs > targetTimeNs) {
            return 0;
        }
        return (int)(character == GameState.Character.GOLDEN_FOX ?
                ((targetTimeNs - elapsedNs) / 10000000) : ((targetTimeNs - elapsedNs) / 1000000));
    }

    public List<ScoreImprovement> computeScoreImprovements(Result result) {
        // Race boards always report the value of one coin and one special coin and measure the
        // time gain from zero. Normal boards compare with computeBestResult: a coin category that
        // rose reports its per-coin value rather than the difference, newly earned achievements
        // report their bonus, and time reports only the gain over the best time.
        List<ScoreImprovement> updates = new ArrayList<ScoreImprovement>();
        int lastSeenTimeScore = 0;
        if (scoreBoardGameType == GameState.GameType.RACE) {
            updates.add(new ScoreImprovement(ScoreComponent.COIN_COMPONENT, COIN_SCORE * RACE_MULTIPLIER));
            updates.add(new ScoreImprovement(ScoreComponent.SPECIAL_COIN_COMPONENT, SPECIAL_COIN_SCORE * RACE_MULTIPLIER));
        } else {
            Result bestResult = computeBestResult(result.character);
            if (bestResult.coins < result.coins) {
                updates.add(new ScoreImprovement(ScoreComponent.COIN_COMPONENT, COIN_SCORE));
            }
            if (bestResult.specialCoins < result.specialCoins) {
                updates.add(new ScoreImprovement(ScoreComponent.SPECIAL_COIN_COMPONENT, SPECIAL_COIN_SCORE));
            }
            if (bestResult.roosterCoins < result.roosterCoins) {
                updates.add(new ScoreImprovement(ScoreComponent.SPECIAL_COIN_COMPONENT, ROOSTER_COIN_SCORE));
            }
            for (Achievement achievement : Achievement.values()) {
                // An achievement is reported only when no stored result has it yet and this result
                // earns it; if this result were already stored, nothing would be reported.
                if (!hasAchievement(result.character, achievement) &&
                        resultHasAchievement(result.character, achievement, result)) {
                    switch (achievement) {
                        case BEAT_TARGET_TIME:
                            updates.add(new ScoreImprovement(
                                    ScoreComponent.TIME_ACHIEVEMENT_COMPONENT,
                                    pointsForAchievements(result.character, 1)));
                            break;
                        case COLLECTED_ALL_COINS:
                            updates.add(new ScoreImprovement(
                                    ScoreComponent.COIN_ACHIEVEMENT_COMPONENT,
                                    pointsForAchievements(result.character, 1)));
                            break;
                        case COLLECTED_ALL_SPECIAL_COINS:
                            updates.add(new ScoreImprovement(
                                    ScoreComponent.SPECIAL_COIN_ACHIEVEMENT_COMPONENT,
                                    pointsForAchievements(result.character, 1)));
                            break;
                    }
                }
            }
            // With no earlier timed run the best time is MAX_VALUE, which is over any smaller
            // target, so this baseline is 0.
            lastSeenTimeScore = pointsForTime(bestResult.character, bestResult.elapsedTime);
        }
        int newTimeScore = pointsForTime(result.character, result.elapsedTime);
        // Example: a best of 50 s and a new 45 s against a 60 s target give 15,000 - 10,000, a
        // TIME_COMPONENT of 5,000.
        if (newTimeScore > lastSeenTimeScore) {
            updates.add(new ScoreImprovement(
                    ScoreComponent.TIME_COMPONENT, newTimeScore - lastSeenTimeScore));
        }
        return updates;
    }
}
