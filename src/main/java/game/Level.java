/*
 * Models one level as an ordered list of board entries, each tagged with a number parsed from its
 * board id, and derives counts and scores from those entries' lazily loaded normal-mode
 * scoreboards. Number ranges drive most decisions: below 20, 20–39 and 40–59 each feed different
 * counters. buildStats picks entries for a race by matching their numbers against a per-level
 * table, and setStats stores the result and immediately recalculates it. LevelStats then caches
 * race-mode scoreboards and per-entry requirement results, which isCompletionReached compares
 * before copying the requirements onto the boards.
 */
package game;

import java.util.ArrayList;
import java.util.HashMap;
import math.FloatPoint;

public class Level {
    /**
     * Keys are level ids with every "/" removed. Values are the entry numbers chosen for a race,
     * and their order sets the order of LevelStats.raceEntries.
     */
    private static final HashMap<String, int[]> boardIndicesByLevel = new HashMap<String, int[]>() {{
        put("10_Cloud_Temple", new int[]{1, 2, 3, 5});
        put("20_Snow_Valley", new int[]{1, 2, 3, 8, 9});
        put("30_Gray_Mountains", new int[]{1, 4, 5, 6, 8});
        put("40_Lava_Caves", new int[]{0, 1, 3, 5});
        put("50_Giant_Forest", new int[]{0, 4, 5, 6, 7});
        put("60_Sunset_City", new int[]{1, 2, 5, 6, 9});
        put("70_Underground", new int[]{0, 2, 4, 5});
        put("80_Launch_Complex", new int[]{1, 2, 4, 8, 9});
        put("90_Space", new int[]{1, 3, 5, 7, 9});
        put("110_Final_Run", new int[]{0});
    }};
    public String name;
    public LevelEntry primaryEntry;
    public LevelEntry secondaryEntry;
    public boolean locked;
    public ArrayList<LevelEntry> entries;
    /**
     * Used as a count rather than an index: isLastCompleted and isLastInLevel read entries at
     * currentIndex - 1, so on a non-empty list it must be between 1 and entries.size().
     */
    public int currentIndex;
    /**
     * Set only through setStats, which also recalculates it; resetStats clears it and getStats
     * then returns null.
     */
    private LevelStats currentStats;
    public final String levelId;
    public final int levelNumber;

    public static class LevelEntry {
        public String label;
        public ScoreBoard scoreboard;
        public Level level;
        public final String boardId;
        public final int number;

        /**
         * Matches ids whose last path part is exactly 00_Final_Run, for example
         * "110_Final_Run/00_Final_Run".
         */
        public static boolean isFinalRun(String id) {
            return id.endsWith("/00_Final_Run");
        }

        public boolean isIntermediate() {
            return number >= 20 && number < 40;
        }

        public boolean isFinalRunEntry() {
            return isFinalRun(boardId);
        }

        /**
         * Compares by boardId rather than identity, so a separate LevelEntry with the same id as
         * the level's last counted entry also returns true.
         */
        public boolean isLastInLevel() {
            if (level == null || level.entries.isEmpty()) {
                return false;
            }
            LevelEntry last = level.entries.get(level.currentIndex - 1);
            return last.boardId.equals(boardId);
        }

        public boolean isLateGame() {
            return number >= 40 && number < 60;
        }

        public boolean isPastTutorial() {
            return number >= 20;
        }

        /**
         * Loads at most once while the load succeeds; a null result leaves the field null, so the
         * next call tries again.
         */
        public boolean ensureScoreboard() {
            if (scoreboard == null) {
                scoreboard = ScoreBoard.load(boardId, SaveData.GameMode.NORMAL);
            }
            return scoreboard != null;
        }

        public LevelEntry(String id) {
            boardId = id;
            number = parseNumber();
        }

        /**
         * For "x/25_Jump" the second path part "25_Jump" splits into "25" and "Jump", giving 25;
         * "x/Jump" or "x/Jump" with no underscore gives 0.
         */
        public int parseNumber() {
            String[] parts = boardId.split("/");
            if (parts.length < 2) {
                return 0;
            }
            parts = parts[1].split("_");
            if (parts.length < 2) {
                return 0;
            }
            // Only the first character is checked; the whole token before the underscore must be
            // digits, or Integer.parseInt throws NumberFormatException, and an empty token makes
            // charAt(0) throw.
            if (!Character.isDigit(parts[0].charAt(0))) {
                return 0;
            }
            return Integer.parseInt(parts[0]);
        }
    }

    public Level(String id) {
        entries = new ArrayList<>();
        currentIndex = 0;
        levelId = id;
        levelNumber = parseLevelNumber();
    }

    /**
     * True when any entry numbered below 20 has a scoreboard reporting special coins; as a side
     * effect it loads the scoreboard of every entry it visits.
     */
    public boolean hasUnlockableEntry() {
        for (LevelEntry entry : entries) {
            entry.ensureScoreboard();
            if (entry.scoreboard == null) {
                continue;
            }
            if (entry.isPastTutorial()) {
                continue;
            }
            if (entry.scoreboard.hasSpecialCoins()) {
                return true;
            }
        }
        return false;
    }

    // Collects the entries used for a race of this level, or null if the level has none.
    public LevelStats buildStats() {
        // For example, the level id "10_Cloud_Temple" selects entries numbered 1, 2, 3 and 5.
        String key = levelId.replace("/", "");
        int[] indices = boardIndicesByLevel.get(key);
        if (indices == null) {
            return null;
        }
        LevelStats stats = new LevelStats();
        stats.level = this;
        // Outer loop over the table keeps the table's order; entries sharing a number are all
        // added, and table numbers with no entry are skipped.
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            for (int j = 0; j < entries.size(); j++) {
                if (entries.get(j).number == index) {
                    stats.raceEntries.add(entries.get(j));
                }
            }
        }
        // Returning null for an empty match means getLastEntry and isLastEntry never see an empty
        // list on a stats object built here.
        if (stats.raceEntries.size() == 0) {
            return null;
        }
        return stats;
    }

    /**
     * Per-race aggregate built by buildStats: race-mode scoreboards are cached per entry in
     * scoreboards, and requirements holds the result each entry is compared against.
     */
    public static class LevelStats {
        public Level level;
        public long totalScore;
        public int coins;
        public int specialCoins;
        public int roosterCoins;

        public ArrayList<LevelEntry> raceEntries;
        public ArrayList<ScreenManager.ScreenEntry> runs;

        public HashMap<LevelEntry, ScoreBoard> scoreboards;
        public HashMap<LevelEntry, ScoreBoard> previousScoreboards;
        public HashMap<LevelEntry, ScoreBoard.Result> requirements;

        public long score;
        public float ratio;
        public int finishedCount;
        public int collectedCount;
        public int pendingCount;
        public FloatPoint tracker;
        public int lastDelta;

        /**
         * requirements starts null and is created on first use, so callers that read it
         * (isCompletionReached, updateDelta) rely on at least one call here first.
         */
        public void setRequirement(LevelEntry entry, ScoreBoard.Result result) {
            if (requirements == null) {
                requirements = new HashMap<>();
            }
            requirements.put(entry, result);
        }

        /**
         * Uses the last race entry: if the requirement's score on that board beats the score of
         * the board's first result for the same character, every race entry's board has its result
         * replaced by that entry's requirement and true is returned; otherwise nothing changes.
         */
        public boolean isCompletionReached() {
            LevelEntry entry = getLastEntry();
            if (loadScoreboard(entry) && requirements.containsKey(entry)) {
                ScoreBoard.Result completionResult = requirements.get(entry);
                ScoreBoard previous = scoreboards.get(entry);
                ScoreBoard.Result firstResult = previous.firstResultFor(completionResult.character);
                int firstScore = previous.scoreOf(firstResult);
                int newScore = previous.scoreOf(completionResult);
                if (newScore > firstScore) {
                    for (LevelEntry raceEntry : raceEntries) {
                        ScoreBoard board = scoreboards.get(raceEntry);
                        board.replaceResult(requirements.get(raceEntry));
                    }
                    return true;
                }
            }
            return false;
        }

        public LevelEntry getLastEntry() {
            return raceEntries.get(raceEntries.size() - 1);
        }

        /**
         * Per-run counters, score and tracker are always reset, but coin counts and totalScore are
         * rebuilt from runs only while totalScore is 0, so a second call keeps the totals from the
         * first.
         */
        public void recalculate() {
            lastDelta = 0;
            pendingCount = 0;
            collectedCount = 0;
            finishedCount = 0;
            score = 0;
            tracker.reset();
            ratio = 0;
            if (totalScore == 0) {
                coins = 0;
                specialCoins = 0;
                roosterCoins = 0;
                // Coin counts accumulate across runs, so the board created for a later run carries
                // the coins of every run scanned before it.
                for (ScreenManager.ScreenEntry entry : runs) {
                    for (int i = 0; i < entry.model.spawns.size(); i++) {
                        LevelData.ItemType type = entry.model.spawns.get(i).type;
                        if (type == LevelData.ItemType.COIN) {
                            coins += 1;
                        } else if (type == LevelData.ItemType.SPECIAL_COIN) {
                            specialCoins += 1;
                        } else if (type == LevelData.ItemType.ROOSTER_COIN) {
                            roosterCoins += 1;
                        }
                    }
                    // Two runs with durations 300 and 450 give totalScore 1000000300 after the
                    // first and 2000000750 after the second.
                    totalScore += 1000000000L + entry.model.duration;
                    // A new RACE-mode board is built only when no cached or stored race board
                    // exists for the run's backdrop entry.
                    if (!loadScoreboard(entry.model.backdrop)) {
                        ScoreBoard board = new ScoreBoard(
                                entry.model.backdrop.boardId,
                                coins, specialCoins, roosterCoins,
                                totalScore, SaveData.GameMode.RACE);
                        scoreboards.put(entry.model.backdrop, board);
                    }
                }
            }
        }

        /**
         * LevelEntry does not override equals, so this is an identity check against the last race
         * entry.
         */
        public boolean isLastEntry(LevelEntry entry) {
            return raceEntries.get(raceEntries.size() - 1).equals(entry);
        }

        /**
         * A found board is cached in scoreboards; a failed load is not cached, so it is retried on
         * each call.
         */
        public boolean loadScoreboard(LevelEntry entry) {
            if (scoreboards.containsKey(entry)) {
                return true;
            }
            ScoreBoard raceScoreboard = ScoreBoard.load(entry.boardId, SaveData.GameMode.RACE);
            if (raceScoreboard != null) {
                scoreboards.put(entry, raceScoreboard);
                return true;
            }
            return false;
        }

        /**
         * Leaves lastDelta untouched when no board is cached for the entry, sets it to 0 when the
         * board has no result for the character, and otherwise stores requirement score minus that
         * first result's score.
         */
        public void updateDelta(LevelEntry currentEntry, SaveData.Character character) {
            if (!scoreboards.containsKey(currentEntry)) {
                return;
            }
            ScoreBoard currentBoard = scoreboards.get(currentEntry);
            ScoreBoard.Result currentResult = currentBoard.firstResultFor(character);
            if (currentResult == null) {
                lastDelta = 0;
                return;
            }
            int currentResultScore = currentBoard.scoreOf(currentResult);
            int finishResultScore = currentBoard.scoreOf(requirements.get(currentEntry));
            lastDelta = finishResultScore - currentResultScore;
        }

        public LevelStats() {
            totalScore = 0;
            raceEntries = new ArrayList<>();
            runs = new ArrayList<>();
            scoreboards = new HashMap<>();
            previousScoreboards = null;
            requirements = null;
            tracker = new FloatPoint();
        }
    }

    public void resetStats() {
        currentStats = null;
    }

    /**
     * FOX and GOLDEN_FOX count every entry; others count currentIndex plus the 40–59 entries. With
     * currentIndex 5 and two such entries, a non-fox character gets (5 + 2) * 3 = 21.
     */
    public int maxScore(SaveData.Character character) {
        int maxCount = currentIndex;
        if (character == SaveData.Character.GOLDEN_FOX ||
                character == SaveData.Character.FOX) {
            maxCount = entries.size();
        } else {
            maxCount += countCompleted();
        }
        int maxScore = maxCount * 3;
        return maxScore;
    }

    /**
     * Levels numbered up to 30 return currentIndex; higher ones add 2, so currentIndex 4 in level
     * 40 gives 6.
     */
    public int getStarCount() {
        if (levelNumber <= 30) {
            return currentIndex;
        }
        int adjustedCount = currentIndex;
        adjustedCount += 2;
        return adjustedCount;
    }

    /**
     * Entries numbered 20–39 contribute only for FOX or GOLDEN_FOX and then always count
     * GOLDEN_FOX achievements; other entries count the given character's achievements. Entries
     * without a scoreboard add nothing.
     */
    public int sumScoreFor(SaveData.Character character) {
        int totalScore = 0;
        for (LevelEntry entry : entries) {
            entry.ensureScoreboard();
            if (entry.scoreboard == null) {
                continue;
            }
            int entryScore = 0;
            if (entry.isIntermediate()) {
                if (character == SaveData.Character.GOLDEN_FOX || character == SaveData.Character.FOX) {
                    entryScore = entry.scoreboard.countAchievements(SaveData.Character.GOLDEN_FOX);
                }
            } else {
                entryScore = entry.scoreboard.countAchievements(character);
            }
            totalScore += entryScore;
        }
        return totalScore;
    }

    public LevelStats getStats() {
        return currentStats;
    }

    /**
     * Integer division: a currentIndex of 5 gives 2.
     */
    public int getHalfCount() {
        return currentIndex / 2;
    }

    /**
     * True when the entry at currentIndex - 1 has, or can load, a scoreboard.
     */
    public boolean isLastCompleted() {
        if (entries.isEmpty()) {
            return false;
        }
        LevelEntry entry = entries.get(currentIndex - 1);
        return entry.ensureScoreboard();
    }

    /**
     * Counts entries numbered 40–59, whatever their scoreboards hold.
     */
    public int countCompleted() {
        int count = 0;
        for (LevelEntry entry : entries) {
            if (entry.isLateGame()) {
                count += 1;
            }
        }
        return count;
    }

    public boolean isTutorial() {
        return levelId.endsWith("_Tutorial");
    }

    /**
     * Counts entries numbered below 20 whose scoreboard loads and holds a result for the given
     * character.
     */
    public int countCollected(SaveData.Character collectedBy) {
        int count = 0;
        for (LevelEntry entry : entries) {
            if (entry.number >= 20) {
                continue;
            }
            if (!entry.ensureScoreboard()) {
                continue;
            }
            if (entry.scoreboard.hasResultFor(collectedBy)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * "30_Gray_Mountains" gives 30; an id without an underscore or not starting with a digit gives
     * 0.
     */
    public int parseLevelNumber() {
        String[] parts = levelId.split("_");
        if (parts.length < 2) {
            return 0;
        }
        if (!Character.isDigit(parts[0].charAt(0))) {
            return 0;
        }
        return Integer.parseInt(parts[0]);
    }

    /**
     * stats must be non-null, since recalculate is called on it right away.
     */
    public void setStats(LevelStats stats) {
        currentStats = stats;
        currentStats.recalculate();
    }
}
