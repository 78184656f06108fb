/*
 * Builds and holds the game's run-time state: the ordered worlds and levels found in the assets,
 * the chosen game type and character, the current world and level, and achievements still waiting
 * to be reported. A populated instance comes from load(), which scans assets into worlds first and
 * then reads game_state.json, so the saved paths can be matched against those worlds before
 * translated names are set. save() writes a small subset back as JSON, storing world and level
 * paths rather than objects so they can be resolved again on the next load. The scoring and unlock
 * queries walk the same world list and read each level's scoreboard.
 */
package com.zallalia.fastlikeafox;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;
import com.zallalia.fastlikeafox.resources.GameAssetManager;
import com.zallalia.fastlikeafox.resources.I18N;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Contains the complete state of the game.
 */
public class GameState {
    /**
     * Filled only by loadWorlds, in ascending numeric-prefix order; createEmpty leaves it empty.
     */
    public ArrayList<World> worlds = new ArrayList<>();
    public GameType gameType;
    /**
     * A set, so a duplicate achievement collapses into one entry; it is persisted by saveToWriter
     * and restored by loadSettingsFromReader.
     */
    public HashSet<GlobalAchievement> pendingAchievements = new HashSet<>();

    public World.Level currentLevel;
    public World currentWorld;
    public Character character;

    /**
     * Stays 0 until didGetAchievement runs, and timeSinceLastAchievement treats 0 as "never".
     */
    private long mLastAchievementTimeMillis;
    private Preferences mPrefs;

    /**
     * Private, so instances come only from load (populated) or createEmpty (no worlds, all
     * references null).
     */
    private GameState() {
        mPrefs = App.getPreferences();
    }

    public enum GameType {
        ATTRACT_MODE,
        NORMAL,
        RACE,
        TUTORIAL,
        TIMEDEMO,
    }

    public class TotalScore {
        public long points;
        public int diamonds;
        public int maxDiamonds;

        /**
         * Serializes the three fields in a fixed order through Java object serialization and
         * Base64-encodes the bytes without padding or line breaks, so equal totals give equal
         * strings; an IOException is only printed, and whatever bytes were buffered still get
         * encoded.
         */
        public String hash() {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(buf);
                oos.writeObject(points);
                oos.writeObject(diamonds);
                oos.writeObject(maxDiamonds);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Base64.encodeToString(buf.toByteArray(), 0, buf.size(), Base64.NO_PADDING|Base64.NO_WRAP);
        }
    }
    /**
     * Different characters the player can play as.
     */
    public enum Character {
        FOX,
        ROOSTER,
        GOLDEN_FOX,
    }

    public enum GlobalAchievement {
        FINISH_FINAL_RUN,
        FAST_LIKE_A_FOX,
        INDOMITABLE_FOX,
        NO_COINS,
        STILL_RUNNING,

        UNLOCK_CLOUD_TEMPLE,
        UNLOCK_SNOW_VALLEY,
        UNLOCK_GRAY_MOUNTAINS,
        UNLOCK_LAVA_CAVES,
        UNLOCK_GIANT_FOREST,
        UNLOCK_SUNSET_CITY,
        UNLOCK_UNDERGROUND,
        UNLOCK_LAUNCH_COMPLEX,
        UNLOCK_SPACE,
    }

    /**
     * Writes one JSON object in which a key is left out when its field is null or the set is
     * empty, so reading the file back leaves those fields at their current values instead of
     * clearing them.
     */
    public void saveToWriter(JsonWriter writer) throws IOException {
        writer.beginObject();
        if (gameType != null) {
            writer.name("gameType");
            writer.value(gameType.toString());
        }

        if (character != null) {
            writer.name("character");
            writer.value(character.toString());
        }

        if (currentWorld != null) {
            writer.name("currentWorldPath");
            writer.value(currentWorld.path);
        }

        if (currentLevel != null) {
            writer.name("currentLevelPath");
            writer.value(currentLevel.path);
        }

        if (!pendingAchievements.isEmpty()) {
            writer.name("pendingAchievements");
            writer.beginArray();
            for (GlobalAchievement achievement : pendingAchievements) {
                writer.value(achievement.toString());
            }
            writer.endArray();
        }

        writer.endObject();
    }

    public void save() {
        // Nothing is written on WebGL; loadSettings has the same guard, so state there lasts only
        // for the session.
        if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
            return;
        }
        FileHandle fh = Gdx.files.local("game_state.json");
        // writer(false) truncates the file, so each save replaces the previous state instead of
        // appending to it.
        JsonWriter writer = new JsonWriter(fh.writer(false));
        try {
            saveToWriter(writer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts names such as "3_Snow_Valley"; entries without a digits-then-underscore prefix are
     * ignored by the loaders.
     */
    private static boolean isSortableName(String name) {
        return name.matches("[0-9]+_.*");
    }

    /**
     * Takes the digits before the first underscore, e.g. "12_Lava_Caves" gives 12; it is only
     * called on names that already passed isSortableName.
     */
    private static int sortKey(String name) {
        return Integer.parseInt(name.split("_")[0]);
    }

    /**
     * Drops the numeric prefix and turns the remaining underscores into spaces, e.g.
     * "3_Snow_Valley" gives "Snow Valley".
     */
    private static String displayName(String name) {
        return name.split("_", 2)[1].replace('_', ' ');
    }

    /**
     * Orders by the numeric prefix, so "10_x" comes after "2_x", which plain string order would
     * reverse; Collections.sort is stable, so equal prefixes keep their listing order.
     */
    private static void sortFiles(ArrayList<FileHandle> files) {
        Collections.sort(files, new Comparator<FileHandle>() {
            @Override
            public int compare(FileHandle a, FileHandle b) {
                int orderA = sortKey(a.name());
                int orderB = sortKey(b.name());
                return new Integer(orderA).compareTo(orderB);
            }
        });
    }

    private void loadWorlds(GameAssetManager am) {
        // Each prefixed entry at the asset root becomes one world, and the sort gives worlds their
        // play order.
        FileHandle[] worldFiles = am.list("");
        ArrayList<FileHandle> worldFilesSorted = new ArrayList<>();
        for (FileHandle fileHandle : worldFiles) {
            if (isSortableName(fileHandle.name())) {
                worldFilesSorted.add(fileHandle);
            }
        }
        sortFiles(worldFilesSorted);
        for (FileHandle worldFile : worldFilesSorted) {
            World world = loadWorld(am, worldFile);
            worlds.add(world);
        }
    }
    /**
     * Entries ending in "_cover" or "_island" are attached to the world as special levels and are
     * never added to levels; this check runs before the prefix check, so "5_cover" also becomes
     * the cover level.
     */
    private World loadWorld(GameAssetManager am, FileHandle fileHandle) {
        World world = new World(fileHandle.path());
        FileHandle[] levelFiles = am.list(fileHandle.path());
        ArrayList<FileHandle> levelFilesSorted = new ArrayList<>();
        for (FileHandle levelFile : levelFiles) {
            // Skips an entry whose path equals the world folder's own path, so the folder is not
            // loaded as a level of itself.
            if (levelFile.path().equals(fileHandle.path())) continue;
            if (levelFile.name().endsWith("_cover")) {
                world.coverLevel = loadLevel(levelFile, world);
            }
            else if (levelFile.name().endsWith("_island")) {
                world.islandLevel = loadLevel(levelFile, world);
            }
            else if (isSortableName(levelFile.name())) {
                levelFilesSorted.add(levelFile);
            }
        }
        sortFiles(levelFilesSorted);
        for (FileHandle levelFile : levelFilesSorted) {
            World.Level level = loadLevel(levelFile, world);
            world.levels.add(level);
            // normalLevelCount counts only the levels that are not special.
            if (!level.isSpecialLevel()) world.normalLevelCount++;
        }
        return world;
    }

    /**
     * The back-reference to the owning world is set here, since World.Level is constructed from
     * its path alone.
     */
    private World.Level loadLevel(FileHandle levelFile, World world) {
        World.Level level = new World.Level(levelFile.path());
        level.world = world;
        return level;
    }

    /**
     * Keys may come in any order and unknown keys are skipped; an unrecognised enum name is
     * printed and ignored, which keeps the previous value. Paths are only resolved after
     * endObject, so both are known and worlds must already be loaded for any match.
     */
    public void loadSettingsFromReader(JsonReader reader) throws IOException {
        String currentWorldPath = null;
        String currentLevelPath = null;
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("currentWorldPath")) {
                currentWorldPath = reader.nextString();
            }
            else if (name.equals("currentLevelPath")) {
                currentLevelPath = reader.nextString();
            }
            else if (name.equals("gameType")) {
                try {
                    gameType = GameType.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            else if (name.equals("character")) {
                try {
                    character = Character.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            else if (name.equals("pendingAchievements")) {
                // Cleared only when the key is present, so a file without it keeps the
                // achievements already in memory.
                pendingAchievements.clear();
                reader.beginArray();
                while (reader.hasNext()) {
                    GlobalAchievement achievement = null;
                    try {
                        achievement = GlobalAchievement.valueOf(reader.nextString());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (achievement != null) pendingAchievements.add(achievement);
                }
                reader.endArray();
            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();

        if (currentWorldPath != null) {
            for (World world : worlds) {
                if (world.path.equals(currentWorldPath)) {
                    currentWorld = world;
                    break;
                }
            }
        }
        // The break leaves only the inner loop, so later worlds are still searched; only regular
        // levels are matched, so a saved cover or island level path is not restored.
        if (currentLevelPath != null) {
            for (World world : worlds) {
                for (World.Level level : world.levels) {
                    if (level.path.equals(currentLevelPath)) {
                        currentLevel = level;
                        break;
                    }
                }
            }
        }
    }

    private void loadSettings() {
        if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
            return;
        }
        FileHandle fh = Gdx.files.local("game_state.json");
        // With no saved file, every field keeps its default.
        if (!fh.exists()) {
            return;
        }

        JsonReader reader = new JsonReader(fh.reader());
        try {
            loadSettingsFromReader(reader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads all the worlds and checks last used world
     */
    public static GameState load(GameAssetManager am) {
        // The order matters: worlds must exist before loadSettings can match saved paths, and
        // names are translated last, over the full world list.
        GameState instance = new GameState();
        instance.loadWorlds(am);
        instance.loadSettings();
        instance.updateTranslations();
        return instance;
    }

    public static GameState createEmpty() {
        return new GameState();
    }

    /**
     * Tutorial worlds and levels whose scoreboard fails to load add nothing, not even to
     * maxDiamonds. For each of the three characters, a loaded level adds that character's points
     * and achievement count, plus one diamond when the board has any results; because hasResults
     * takes no character, that bonus is counted once per character. maxDiamonds grows by 3 ×
     * (Achievement count + 1) per level.
     */
    public TotalScore computeTotalScore() {
        TotalScore total = new TotalScore();
        for (World world : worlds) {
            if (world.isTutorial()) continue;
            for (World.Level level : world.levels) {
                if (!level.loadScoreboard()) continue;
                for (Character character : Character.values()) {
                    int characterScore = level.scoreBoard.computeTotalScoreForCharacter(character);
                    total.points += characterScore;
                    total.diamonds += level.scoreBoard.allAchievements(character).size();
                    if (level.scoreBoard.hasResults()) ++total.diamonds;
                    total.maxDiamonds += ScoreBoard.Achievement.values().length + 1;
                }
            }
        }
        return total;
    }

    /**
     * FOX is always included. GOLDEN_FOX needs a GOLDEN_FOX fastest result on every challenge
     * level of the visible, non-tutorial worlds, and ROOSTER needs a FOX fastest result on every
     * regular level. Either unlock also requires NORMAL game type unless the "unlockEverything"
     * preference is set.
     */
    public ArrayList<Character> getUnlockedCharacters() {
        ArrayList<Character> charactersList = new ArrayList<>();
        charactersList.add(Character.FOX);
        boolean hasUnlockedEverything = true;
        boolean hasFinishedAllChallenges = true;
        boolean hasHighTimes = true;

        outerloop:
        for (World world : worlds) {
            if (world.isTutorial() || world.isHidden) continue;
            for (World.Level level : world.levels) {
                if (level.isChallengeLevel()) {
                    if (!level.loadScoreboard() || !level.scoreBoard.hasResults() || level.scoreBoard.getFastestResult(Character.GOLDEN_FOX) == null) {
                        hasFinishedAllChallenges = false;
                    }
                }
                else if (!level.isSpecialLevel()) {
                    // If any level is lost, we haven't unlocked everything or high times

                    if (!level.loadScoreboard() || !level.scoreBoard.hasResults()) {
                        hasUnlockedEverything = false;
                        hasHighTimes = false;
                        // Once challenges have already failed, nothing can become true any more,
                        // so the scan stops; otherwise it continues so later challenge levels
                        // still get checked.
                        if (!hasFinishedAllChallenges) break outerloop;
                        else continue;
                    }

                    if (level.scoreBoard.getFastestResult(Character.FOX) == null) hasHighTimes = false;
                    if (!level.scoreBoard.hasAchievement(Character.ROOSTER, ScoreBoard.Achievement.BEAT_TARGET_TIME)) {
                        hasUnlockedEverything = false;
                    }

                    // All three flags are false, so further levels cannot change the result.
                    if (!hasUnlockedEverything && !hasHighTimes && !hasFinishedAllChallenges) break outerloop;
                }
            }
        }

        if (mPrefs.getBoolean("unlockEverything", false) || (gameType == GameType.NORMAL && hasFinishedAllChallenges)) charactersList.add(Character.GOLDEN_FOX);
        if (mPrefs.getBoolean("unlockEverything", false) || (gameType == GameType.NORMAL && hasHighTimes)) charactersList.add(Character.ROOSTER);
        return charactersList;
    }

    /**
     * True when every level of the non-tutorial worlds has a loadable scoreboard, with the final
     * level of the game excused; with no worlds it is true.
     */
    public boolean hasUnlockedEveryLevel() {
        for (World world : worlds) {
            if (world.isTutorial()) continue;
            for (World.Level level : world.levels) {
                if (!level.loadScoreboard() && !level.isFinalLevelInGame()) {
                    return false;
                }
            }
        }

        return true;
    }

    public void didGetAchievement() {
        mLastAchievementTimeMillis = TimeUtils.millis();
    }

    /**
     * Returns milliseconds since the last didGetAchievement call, or 0 if it was never called.
     */
    public long timeSinceLastAchievement() {
        if (mLastAchievementTimeMillis == 0) return 0;
        return TimeUtils.millis() - mLastAchievementTimeMillis;
    }

    /**
     * Keys are built from ordinals, e.g. world 2 gives "world2" and its level 5 gives "world2_5";
     * cover and island levels are not renamed. Calling this again refreshes the names from I18N.
     */
    public void updateTranslations() {
        for (World world : worlds) {
            world.name = I18N.__("world" + world.ordinal);
            for (World.Level level : world.levels) {
                level.name = I18N.__("world" + world.ordinal + "_" + level.ordinal);
            }
        }
    }
}
