/*
 * Models a world as a list of levels loaded from paths, and answers progress questions about it by
 * loading each level's normal-mode scoreboard on demand: completion, black diamond, achievement
 * counts and unlock limits. Ordinals come from the numeric prefix of a path and sort levels into
 * normal (below 20), challenge (20 to 39) and hidden (40 to 59) bands. A world can also build a
 * race from a fixed table of level ordinals per world. startRace initializes a race and keeps it
 * as current until endRace. The race sums coin totals and a target time, keeps race-mode
 * scoreboards per level, and applies pending results only when the last level's score improves.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.HashMap;

public class World {
    /**
     * Ordinals from here up to HIDDEN_LEVELS_START - 1 are challenge levels, and every ordinal
     * from here upward counts as a special level.
     */
    public final static int CHALLENGE_LEVELS_START = 20;
    /**
     * Hidden levels take ordinals 40 to 59; see Level.isHiddenLevel.
     */
    public final static int HIDDEN_LEVELS_START = 40;

    // level ordinals that make up the race of each world, in race order
    private final static HashMap<String, int[]> sRaceLevelOrdinals = new HashMap<String, int[]>() {{
        // Keys are world paths with every '/' removed, as createRace looks them up; values are
        // matched against Level.ordinal.
        put("10_Cloud_Temple", new int[] {1, 2, 3, 5});
        put("20_Snow_Valley", new int[] {1, 2, 3, 8, 9});
        put("30_Gray_Mountains", new int[] {1, 4, 5, 6, 8});
        put("40_Lava_Caves", new int[] {0, 1, 3, 5});
        put("50_Giant_Forest", new int[] {0, 4, 5, 6, 7});
        put("60_Sunset_City", new int[] {1, 2, 5, 6, 9});
        put("70_Underground", new int[] {0, 2, 4, 5});
        put("80_Launch_Complex", new int[] {1, 2, 4, 8, 9});
        put("90_Space", new int[] {1, 3, 5, 7, 9});
        put("110_Final_Run", new int[] {0});
    }};

    public final String path;
    public final int ordinal;
    public boolean isHidden;

    public ArrayList<Level> levels = new ArrayList<Level>();
    public Level coverLevel;
    public Level islandLevel;
    public String name;
    /**
     * The code treats levels.get(normalLevelCount - 1) as the world's last normal level, so normal
     * levels are expected first in the list.
     */
    public int normalLevelCount = 0;

    public World(String path) {
        this.path = path;
        ordinal = parseOrdinal();
    }

    /**
     * Reads the number before the first underscore: "30_Gray_Mountains" splits into "30", "Gray"
     * and "Mountains" and gives 30. A path with no underscore, or one whose first character is not
     * a digit, gives 0.
     */
    public int parseOrdinal() {
        String[] pathParts = path.split("_");

        if(pathParts.length < 2) {
            return 0;
        }

        if(!Character.isDigit(pathParts[0].charAt(0))) {
            return 0;
        }

        return Integer.parseInt(pathParts[0]);
    }

    public boolean isTutorial() {
        return path.endsWith("_Tutorial");
    }

    /**
     * A world counts as completed once its last normal level has a saved normal-mode scoreboard,
     * which loadScoreboard also caches on that level.
     */
    public boolean hasBeenCompleted() {
        if(levels.isEmpty()) {
            return false;
        }

        return levels.get(normalLevelCount - 1).loadScoreboard();
    }

    /**
     * Worlds up to ordinal 30 use the normal level count as the limit, later worlds add two; with
     * 10 normal levels, world 30 gives 10 and world 40 gives 12.
     */
    public int getChallengeLevelUnlockLimit() {
        return ordinal <= 30 ? normalLevelCount : normalLevelCount + 2;
    }

    public int getRaceUnlockLimit() {
        // Integer division rounds down: 9 normal levels give a limit of 4.
        return normalLevelCount / 2;
    }

    /**
     * Returns true at the first non-special level whose scoreboard records a black diamond. Levels
     * with no saved scoreboard are skipped, and each loaded board stays cached on its level.
     */
    public boolean blackDiamondFound() {
        for(Level level : levels) {
            level.loadScoreboard();

            if(level.scoreBoard == null) {
                continue;
            }

            // don't count special levels
            if(level.isSpecialLevel()) {
                continue;
            }

            if(level.scoreBoard.blackDiamondCollected()) {
               return true;
            }
        }
        return false;
    }

    /**
     * Sums achievements over levels that have a scoreboard. On challenge levels, either fox
     * character gets the golden-fox count and other characters get nothing; other levels count the
     * given character's own achievements.
     */
    public int getCollectedAchievementsForCharacter(GameState.Character character) {
        int gildedAchievements = 0;

        for(Level level : levels) {
            level.loadScoreboard();
            if(level.scoreBoard == null) {
                continue;
            }

            int achievements;
            if(level.isChallengeLevel()) {
                if(character == GameState.Character.GOLDEN_FOX || character == GameState.Character.FOX) {
                    // fox characters count the golden fox achievements on challenge levels
                    achievements = level.scoreBoard.achievementCount(GameState.Character.GOLDEN_FOX);
                } else {
                    // other characters get no achievements from challenge levels
                    achievements = 0;
                }
            } else {
                achievements = level.scoreBoard.achievementCount(character);
            }

            gildedAchievements += achievements;
        }
        return gildedAchievements;
    }

    public int normalLevelsUnlockedCount(GameState.Character character) {
        int count = 0;
        for(Level level : levels) {
            // The && order matters: loadScoreboard must succeed before scoreBoard is dereferenced,
            // and levels without a saved board are not counted.
            if(level.ordinal < CHALLENGE_LEVELS_START && level.loadScoreboard() && level.scoreBoard.hasResultsForCharacter(character)) {
                count++;
            }
        }

        return count;
    }

    public int hiddenLevelsCount() {
        int count = 0;
        for(Level level : levels) {
            if(level.isHiddenLevel()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Fox characters can earn on every level in the list; others only on normal and hidden levels,
     * matching getCollectedAchievementsForCharacter. With 10 normal and 2 hidden levels, a non-fox
     * character can earn (10 + 2) * 3 = 36.
     */
    public int getAvailableAchievementAmountForCharacter(GameState.Character character) {
        int available = normalLevelCount;
        if(character == GameState.Character.GOLDEN_FOX || character == GameState.Character.FOX) {
            // counts every level
            available = levels.size();
        } else {
            // only count normal and hidden levels
            available += hiddenLevelsCount();
        }

        // 3 achievements for each level
        return available * 3;
    }

    /* RACES */

    public static class Race {
        /**
         * initialize computes totals, target time and missing scoreboards only while this is 0.
         * Each pending game adds its target plus a second, so a Race with games does this work
         * once.
         */
        public long targetTimeNs = 0;
        public int totalCoins;
        public int totalSpecialCoins;
        public int totalRoosterCoins;
        public World world;
        public ArrayList<Level> levels = new ArrayList<Level>();
        /**
         * initialize walks these games to count coins by type and sum target times.
         */
        public ArrayList<GameLoader.PendingGame> pendingGames = new ArrayList<GameLoader.PendingGame>();

        /**
         * Race-mode boards per race level, filled by loadScoreboard or created in initialize.
         * savePendingScoreboards clears the map so later lookups reload from storage.
         */
        public HashMap<Level, ScoreBoard> scoreBoards = new HashMap<Level, ScoreBoard>();
        /**
         * Created on first addPendingScoreboard and reset to null after a successful save.
         */
        public HashMap<Level, ScoreBoard> pendingScoreBoards = null;
        /**
         * Created on first addPendingResult; a later result for the same level replaces the
         * earlier one.
         */
        public HashMap<Level, ScoreBoard.Result> pendingResults = null;

        // during the race
        public int pointsDiff;
        public int specialCoins;
        public int roosterCoins;
        public int coins;
        public long elapsedTime;
        public Vector2 startVelocity = new Vector2();
        public float startTargetRunSpeed;

        public boolean isFirstLevel(Level level) {
            return levels.get(0).equals(level);
        }

        public boolean isLastLevel(Level level) {
            return levels.get(levels.size() - 1).equals(level);
        }

        /**
         * The run counters reset on every call, so the same Race can be started again.
         */
        public void initialize() {
            pointsDiff = 0;
            specialCoins = 0;
            roosterCoins = 0;
            coins = 0;
            elapsedTime = 0;
            startVelocity.setZero();
            startTargetRunSpeed = 0;

            if(targetTimeNs == 0) {
                totalCoins = 0;
                totalSpecialCoins = 0;
                totalRoosterCoins = 0;
                for(GameLoader.PendingGame game : pendingGames) {
                    for(int i = 0; i < game.gameLevel.items.size(); i++) {
                        if(game.gameLevel.items.get(i).type == com.zallalia.fastlikeafox.Level.ItemType.COIN) {
                            totalCoins++;
                        } else if(game.gameLevel.items.get(i).type == com.zallalia.fastlikeafox.Level.ItemType.SPECIAL_COIN) {
                            totalSpecialCoins++;
                        } else if(game.gameLevel.items.get(i).type == com.zallalia.fastlikeafox.Level.ItemType.ROOSTER_COIN) {
                            totalRoosterCoins++;
                        }
                    }

                    // one extra second per level
                    targetTimeNs += game.gameLevel.targetTimeNs + 1000000000;

                    // A new board is made only when none is cached or saved. It gets the running
                    // totals so far, so target times of 30 s and 40 s put 31 s on the first
                    // level's board and 72 s on the second's, and the last board covers the whole
                    // race.
                    if(!loadScoreboard(game.gameLevel.worldLevel)) {
                        ScoreBoard sb = new ScoreBoard(game.gameLevel.worldLevel.path, totalCoins, totalSpecialCoins, totalRoosterCoins, targetTimeNs, GameState.GameType.RACE);
                        scoreBoards.put(game.gameLevel.worldLevel, sb);
                    }
                }
            }
        }

        public void addPendingResult(Level level, ScoreBoard.Result score) {
            if(pendingResults == null) {
                pendingResults = new HashMap<Level, ScoreBoard.Result>();
            }

            pendingResults.put(level, score);
        }

        /**
         * A positive pointsDiff means the pending result from addPendingResult beats the
         * character's saved race result. pointsDiff is left unchanged when the level has no cached
         * board.
         */
        public void setPointsDiff(Level level, GameState.Character character) {
            if(scoreBoards.containsKey(level)) {
                ScoreBoard sb = scoreBoards.get(level);
                ScoreBoard.Result result = sb.getRaceResult(character);
                if(result == null) {
                    // no comparison result
                    pointsDiff = 0;
                } else {
                   pointsDiff = sb.totalScoreForResult(pendingResults.get(level)) - sb.totalScoreForResult(result);
                }
            }
        }

        /**
         * Rejects levels outside this race, so the pending map only holds race levels; returns
         * whether the board was stored.
         */
        public boolean addPendingScoreboard(ScoreBoard sb, Level level) {
            if(!levels.contains(level)) {
                return false;
            }

            if(pendingScoreBoards == null) {
                pendingScoreBoards = new HashMap<Level, ScoreBoard>();
            }

            pendingScoreBoards.put(level, sb);
            return true;
        }

        /**
         * Writes nothing unless each race level has a pending board. Clearing scoreBoards
         * afterwards makes the next loadScoreboard read the saved data instead of older cached
         * boards.
         */
        public boolean savePendingScoreboards() {
            // Check if the pending scores are for all levels first before saving
            for(Level level : levels) {
                if(!pendingScoreBoards.containsKey(level)) {
                    return false;
                }
            }

            for(Level level : levels) {
                ScoreBoard sb = pendingScoreBoards.get(level);
                sb.save();
            }

            scoreBoards.clear();

            pendingScoreBoards = null;
            return true;
        }

        /**
         * Checks the cache, then storage in race mode; returns false when neither has a board,
         * leaving the map unchanged.
         */
        public boolean loadScoreboard(World.Level level) {
            if(scoreBoards.containsKey(level)) {
                return true;
            }

            ScoreBoard sb = ScoreBoard.load(level.path, GameState.GameType.RACE);
            if(sb != null) {
                scoreBoards.put(level, sb);
                return true;
            }

            return false;
        }

        public Level getLastLevel() {
            return levels.get(levels.size() - 1);
        }

        /**
         * Judges the whole run by the last level, whose board holds the cumulative totals. Only if
         * the pending result there beats the character's stored race result are the pending
         * results written into each level's board. The loop reads a cached board and a pending
         * result for every race level.
         */
        public boolean applyPendingResultsIfBetter() {
            Level last = getLastLevel();
            if(loadScoreboard(last) && pendingResults.containsKey(last)) {
                ScoreBoard.Result result = pendingResults.get(last);
                ScoreBoard sb = scoreBoards.get(last);
                ScoreBoard.Result oldResult = sb.getRaceResult(result.character);
                int oldScore = sb.totalScoreForResult(oldResult);
                int newScore = sb.totalScoreForResult(result);

                if(newScore > oldScore) {
                    for(Level level : levels) {
                        sb = scoreBoards.get(level);
                        sb.replaceCharacterResult(pendingResults.get(level));
                    }
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The race in progress, or null outside a race.
     */
    private Race mCurrentRace;
    public void startRace(Race race) {
        mCurrentRace = race;
        race.initialize();
    }

    public void endRace() {
        mCurrentRace = null;
    }

    public Race getCurrentRace() {
        return mCurrentRace;
    }

    /**
     * Looks up the ordinals by the path with slashes removed, so "10_Cloud_Temple/" finds {1, 2,
     * 3, 5}. Levels are added in the table's order, not the list's order, and ordinals that match
     * no level are skipped. Returns null when the world has no entry or no ordinal matches.
     */
    public Race createRace() {
        String path = this.path.replace("/", "");

        int[] ordinals = sRaceLevelOrdinals.get(path);
        if(ordinals == null) {
            return null;
        }

        Race race = new Race();
        race.world = this;

        for(int i = 0; i < ordinals.length; i++) {
            int ordinal = ordinals[i];
            for(int j = 0; j < levels.size(); j++) {
                World.Level level = levels.get(j);
                if(level.ordinal == ordinal) {
                    race.levels.add(level);
                }
            }
        }

        if(race.levels.size() == 0) {
            return null;
        }

        return race;
    }



    /**
     * A level whose path has the form world/NN_name; the NN prefix gives the ordinal that places
     * it in the normal, challenge or hidden band.
     */
    public static class Level {
        public final String path;
        public final int ordinal;
        public String name;
        /**
         * May be null, which isFinalLevelInWorld checks before use.
         */
        public World world;
        /**
         * Normal-mode scoreboard, null until loadScoreboard finds a saved one.
         */
        public ScoreBoard scoreBoard;

        public Level(String path) {
            this.path = path;
            this.ordinal = parseOrdinal();
        }

        public boolean isSpecialLevel() {
            return ordinal >= CHALLENGE_LEVELS_START;
        }

        public boolean isChallengeLevel() {
            return ordinal >= CHALLENGE_LEVELS_START && ordinal < HIDDEN_LEVELS_START;
        }

        public boolean isHiddenLevel() {
            // 40 to 59 are hidden; ordinals of 60 and above are special but neither challenge nor
            // hidden.
            return ordinal >= HIDDEN_LEVELS_START && ordinal < HIDDEN_LEVELS_START + 20;
        }

        /**
         * Compares paths with the world's last normal level, at index normalLevelCount - 1; false
         * when there is no world or it has no levels.
         */
        public boolean isFinalLevelInWorld() {
            if(world == null || world.levels.isEmpty()) {
                return false;
            }

            return world.levels.get(world.normalLevelCount - 1).path.equals(path);
        }

        public boolean isFinalLevelInGame() {
            return isFinalLevelInGame(path);
        }

        /**
         * Static, so a bare path can be checked without building a Level.
         */
        public static boolean isFinalLevelInGame(String path) {
            return path.endsWith("/00_Final_Run");
        }

        /**
         * A missing board is looked up again on each call because scoreBoard stays null; a found
         * board is cached and not reloaded.
         */
        public boolean loadScoreboard() {
            if(scoreBoard == null) {
                scoreBoard = ScoreBoard.load(path, GameState.GameType.NORMAL);
            }

            return scoreBoard != null;
        }

        /**
         * Uses the segment after the first '/': "world/03_name" gives "03_name" and then 3. A path
         * with no slash, no underscore in that segment, or a non-digit first character gives 0.
         */
        public int parseOrdinal() {
            String[] pathParts = path.split("/");

            if(pathParts.length < 2) {
                return 0;
            }

            String[] parts = pathParts[1].split("_");

            if(parts.length < 2) {
                return 0;
            }

            if(!Character.isDigit(parts[0].charAt(0))) {
                return 0;
            }

            return Integer.parseInt(parts[0]);
        }
    }
}
