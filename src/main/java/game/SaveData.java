/*
 * Builds the game's world and level catalogue from numbered asset folders and restores and saves
 * the player's session state. load() must run scanWorlds before loadState, because readState
 * resolves saved world and level ids against the scanned worlds; assignWorldPaths then fills in
 * translated display names. Session state lives in a local game_state.json that is neither read
 * nor written on WebGL. saveState and readState use the same keys. getStats and
 * getUnlockedCharacters derive totals and unlocks from each level entry's scoreboard.
 */
package game;

import app.Gdx;
import app.PlatformInfo;
import app.Preferences;
import app.assets.GameAssetManager;
import app.assets.Localizer;
import files.FileHandle;
import json.ByteEncoder;
import json.JsonReader;
import json.JsonWriter;
import time.Clock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class SaveData {
    public enum GameMode {
        ATTRACT_MODE,
        NORMAL,
        RACE,
        TUTORIAL,
        TIMEDEMO
    }

    public enum Character {
        FOX,
        ROOSTER,
        GOLDEN_FOX
    }

    public enum Achievement {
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
        UNLOCK_SPACE
    }

    public GameMode gameMode;
    public Character character;
    public Level currentWorld;
    public Level.LevelEntry currentLevel;
    /**
     * Zero means startTimer() has not been called, which elapsedTime() reports as 0.
     */
    private long startTime;
    public ArrayList<Level> worlds = new ArrayList<Level>();
    public HashSet<Achievement> achievements = new HashSet<Achievement>();
    private Preferences prefs;

    private SaveData() {
        this.prefs = GameApp.getPrefs();
    }

    private static boolean isNumberedName(String str) {
        // Requires digits then an underscore: "3_lava" matches, while "lava_3" and "12" do not.
        // parsePrefix relies on this to find a number before the first underscore.
        return str.matches("[0-9]+_.*");
    }

    public static SaveData load(GameAssetManager assets) {
        SaveData data = new SaveData();
        data.scanWorlds(assets);
        data.loadState();
        data.assignWorldPaths();
        return data;
    }

    private Level.LevelEntry createLevelEntry(FileHandle file, Level parent) {
        Level.LevelEntry entry = new Level.LevelEntry(file.name());
        entry.level = parent;
        return entry;
    }

    private void loadState() {
        // On WebGL nothing is read, so mode, character, current world and level keep their
        // defaults.
        if (Gdx.Logger.getType() == PlatformInfo.PlatformType.WebGL) {
            return;
        }
        FileHandle file = Gdx.Files.local("game_state.json");
        if (!file.exists()) {
            return;
        }
        // The reader is closed even if parsing fails. Fields already set before an IOException
        // stay set, but saved paths are resolved only after a full parse.
        JsonReader reader = new JsonReader(file.read());
        try {
            try {
                this.readState(reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Level loadWorld(GameAssetManager assets, FileHandle dir) {
        Level level = new Level(dir.name());
        FileHandle[] files = assets.listFiles(dir.name());
        ArrayList<FileHandle> levelFiles = new ArrayList<FileHandle>();
        for (FileHandle file : files) {
            // Skips a listed entry that has the directory's own name.
            if (file.name().equals(dir.name())) {
                continue;
            }
            // Cover and island files are claimed before the numbered check, so "2_cover" becomes
            // primaryEntry and never joins the ordered entries.
            if (file.nameWithoutExtension().endsWith("_cover")) {
                level.primaryEntry = this.createLevelEntry(file, level);
                continue;
            }
            if (file.nameWithoutExtension().endsWith("_island")) {
                level.secondaryEntry = this.createLevelEntry(file, level);
                continue;
            }
            if (!SaveData.isNumberedName(file.nameWithoutExtension())) continue;
            levelFiles.add(file);
        }
        SaveData.sortByPrefix(levelFiles);
        for (FileHandle file : levelFiles) {
            Level.LevelEntry entry = this.createLevelEntry(file, level);
            level.entries.add(entry);
            // currentIndex is incremented once for each entry whose isPastTutorial() is false.
            if (entry.isPastTutorial()) continue;
            ++level.currentIndex;
        }
        return level;
    }

    private void scanWorlds(GameAssetManager assets) {
        // Lists the asset root; only numbered names become worlds, in numeric prefix order.
        FileHandle[] dirs = assets.listFiles("");
        ArrayList<FileHandle> worldDirs = new ArrayList<FileHandle>();
        for (FileHandle file : dirs) {
            if (!SaveData.isNumberedName(file.nameWithoutExtension())) continue;
            worldDirs.add(file);
        }
        SaveData.sortByPrefix(worldDirs);
        for (FileHandle dir : worldDirs) {
            Level world = this.loadWorld(assets, dir);
            this.worlds.add(world);
        }
    }

    /**
     * Sorts by the number parsed from the name, so "10_x" follows "2_x" as it would not in string
     * order. Collections.sort is stable, so equal prefixes keep their listing order.
     */
    private static void sortByPrefix(ArrayList<FileHandle> files) {
        Collections.sort(files, new Comparator<FileHandle>(){

            @Override
            public int compare(FileHandle a, FileHandle b) {
                return Integer.compare(SaveData.parsePrefix(a.nameWithoutExtension()), SaveData.parsePrefix(b.nameWithoutExtension()));
            }
        });
    }

    private static int parsePrefix(String name) {
        return Integer.parseInt(name.split("_")[0]);
    }

    /**
     * Tutorial worlds and entries whose scoreboard cannot be ensured are skipped. For every other
     * entry, each character adds its total score to distance and its achievement count to coins,
     * plus one coin when the entry has results. Because hasResults is checked inside the character
     * loop, an entry with results adds one coin per Character value, 3 in all.
     */
    public Stats getStats() {
        Stats stats = new Stats();
        for (Level world : this.worlds) {
            if (world.isTutorial()) continue;
            for (Level.LevelEntry entry : world.entries) {
                if (!entry.ensureScoreboard()) continue;
                for (Character character : Character.values()) {
                    int totalScore = entry.scoreboard.totalScore(character);
                    stats.distance += (long)totalScore;
                    stats.coins += entry.scoreboard.achievementsOf(character).size();
                    if (entry.scoreboard.hasResults()) {
                        ++stats.coins;
                    }
                    // tokens grows by the number of ScoreBoard.Achievement kinds plus one per
                    // character, the same parts the coin tally counts.
                    stats.tokens += ScoreBoard.Achievement.values().length + 1;
                }
            }
        }
        return stats;
    }

    public void startTimer() {
        this.startTime = Clock.millis();
    }

    /**
     * FOX is always first. The three flags start true, and any non-tutorial, unlocked world's
     * entry can clear them. Intermediate entries clear the golden fox flag unless the entry has
     * results and a fastest GOLDEN_FOX run. Entries whose isPastTutorial() is false need a fastest
     * FOX run for the fox flag and a ROOSTER BEAT_TARGET_TIME achievement for the rooster flag;
     * missing results clear both flags.
     */
    public ArrayList<Character> getUnlockedCharacters() {
        boolean foxUnlocked = true;
        boolean goldenFoxUnlocked = true;
        boolean roosterUnlocked = true;
        ArrayList<Character> result = new ArrayList<Character>();
        result.add(Character.FOX);
        worldLoop:
        for (Level world : this.worlds) {
            if (world.isTutorial() || world.locked) continue;
            for (Level.LevelEntry entry : world.entries) {
                if (entry.isIntermediate()) {
                    if (!entry.ensureScoreboard() || !entry.scoreboard.hasResults() || entry.scoreboard.fastestResult(Character.GOLDEN_FOX) == null) {
                        goldenFoxUnlocked = false;
                    }
                } else if (!entry.isPastTutorial()) {
                    if (entry.ensureScoreboard() && entry.scoreboard.hasResults()) {
                        if (entry.scoreboard.fastestResult(Character.FOX) == null) {
                            foxUnlocked = false;
                        }
                        if (!entry.scoreboard.hasAchievement(Character.ROOSTER, ScoreBoard.Achievement.BEAT_TARGET_TIME)) {
                            roosterUnlocked = false;
                        }
                    } else {
                        foxUnlocked = false;
                        roosterUnlocked = false;
                    }
                }
                // nothing left to learn once every flag is cleared
                if (!goldenFoxUnlocked && !foxUnlocked && !roosterUnlocked) break worldLoop;
            }
        }
        // The "unlockEverything" preference adds GOLDEN_FOX regardless of flags; otherwise it
        // needs NORMAL mode and an uncleared golden fox flag.
        if (this.prefs.getBoolean("unlockEverything", false) || this.gameMode == GameMode.NORMAL && goldenFoxUnlocked) {
            result.add(Character.GOLDEN_FOX);
        }
        // ROOSTER is appended last, only when "unlockEverything" is set or the mode is NORMAL with
        // foxUnlocked still true.
        if (!this.prefs.getBoolean("unlockEverything", false) && (this.gameMode != GameMode.NORMAL || !foxUnlocked)) return result;
        result.add(Character.ROOSTER);
        return result;
    }

    /**
     * Unknown keys are skipped. An unrecognised enum name is printed and leaves that field
     * unchanged. pendingAchievements replaces the whole set and drops names it cannot map. Saved
     * paths are resolved against worlds only after the object ends. A world id that matches
     * nothing leaves currentWorld as it was; the first matching world wins.
     */
    public void readState(JsonReader reader) throws IOException {
        reader.beginObject();
        String currentWorldPath = null;
        String currentLevelPath = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("currentWorldPath")) {
                currentWorldPath = reader.nextString();
                continue;
            }
            if (name.equals("currentLevelPath")) {
                currentLevelPath = reader.nextString();
                continue;
            }
            if (name.equals("gameType")) {
                try {
                    this.gameMode = GameMode.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (name.equals("character")) {
                try {
                    this.character = Character.valueOf(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (name.equals("pendingAchievements")) {
                this.achievements.clear();
                reader.beginArray();
                while (reader.hasNext()) {
                    Achievement achievement = null;
                    try {
                        achievement = Achievement.valueOf(reader.nextString());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (achievement == null) continue;
                    this.achievements.add(achievement);
                }
                reader.endArray();
                continue;
            }
            reader.skipValue();
        }
        reader.endObject();
        if (currentWorldPath != null) {
            Iterator<Level> iterator = this.worlds.iterator();
            while (iterator.hasNext()) {
                Level world = iterator.next();
                if (!world.levelId.equals(currentWorldPath)) continue;
                this.currentWorld = world;
                break;
            }
        }
        if (currentLevelPath != null) {
            Iterator<Level> iterator = this.worlds.iterator();
            while (iterator.hasNext()) {
                Level world = iterator.next();
                for (Level.LevelEntry entry : world.entries) {
                    // The break leaves only the inner loop, so if several worlds hold the same
                    // boardId, the entry in the last such world wins.
                    if (!entry.boardId.equals(currentLevelPath)) continue;
                    this.currentLevel = entry;
                    break;
                }
            }
        }
    }

    public void saveState() {
        if (Gdx.Logger.getType() == PlatformInfo.PlatformType.WebGL) {
            return;
        }
        FileHandle file = Gdx.Files.local("game_state.json");
        // writer(false) replaces the file instead of appending, and the finally block closes it
        // even when writing fails.
        JsonWriter writer = new JsonWriter(file.writer(false));
        try {
            try {
                this.writeState(writer);
            } finally {
                writer.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null fields and an empty achievement set are omitted, so a later readState leaves those
     * fields at whatever they already hold.
     */
    public void writeState(JsonWriter writer) throws IOException {
        writer.beginObject();
        if (this.gameMode != null) {
            writer.name("gameType");
            writer.value(this.gameMode.toString());
        }
        if (this.character != null) {
            writer.name("character");
            writer.value(this.character.toString());
        }
        if (this.currentWorld != null) {
            writer.name("currentWorldPath");
            writer.value(this.currentWorld.levelId);
        }
        if (this.currentLevel != null) {
            writer.name("currentLevelPath");
            writer.value(this.currentLevel.boardId);
        }
        if (!this.achievements.isEmpty()) {
            writer.name("pendingAchievements");
            writer.beginArray();
            for (Achievement achievement : this.achievements) {
                writer.value(achievement.toString());
            }
            writer.endArray();
        }
        writer.endObject();
    }

    public long elapsedTime() {
        if (this.startTime == 0L) {
            return 0L;
        }
        return Clock.millis() - this.startTime;
    }

    /**
     * Sets translated display names from keys built out of numbers: world 3 becomes "world3", and
     * its entry 2 becomes "world3_2".
     */
    public void assignWorldPaths() {
        for (Level world : this.worlds) {
            world.name = Localizer.translate("world" + world.levelNumber);
            for (Level.LevelEntry entry : world.entries) {
                entry.label = Localizer.translate("world" + world.levelNumber + "_" + entry.number);
            }
        }
    }

    public class Stats {
        public long distance;
        public int coins;
        public int tokens;

        public String encode() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // The three totals are written as boxed objects through Java serialization; after
                // an IOException, whatever bytes the stream holds are still encoded.
                ObjectOutputStream os = new ObjectOutputStream(baos);
                os.writeObject(this.distance);
                os.writeObject(this.coins);
                os.writeObject(this.tokens);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ByteEncoder.encode(baos.toByteArray(), 0, baos.size(), 3);
        }
    }
}
