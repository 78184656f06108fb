/*
 * Keeps one level's results per character and derives scores, rewards and achievements from them
 * against the level's coin totals and target time. Results are loaded from and saved to a padded
 * JSON file under basePath: race.json in race mode, scores.json otherwise. Each result's replay
 * goes to its own file, whose name encodes the result's stats. addResult keeps a new result only
 * when it improves some stat, and it marks any stored result it fully dominates for removal, which
 * happens in the next save(). rewardsFor measures a result against the stored ones, so its output
 * depends on whether that result has already been added.
 */
package game;

import app.PlatformInfo;
import app.Services;
import files.DataFile;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import json.JsonStreamReader;
import json.JsonStreamWriter;

public class ScoreBoard {
	/**
	 * Stats of one run for one character; elapsedTime is in nanoseconds and defaults to
	 * Long.MAX_VALUE, which fastestResult skips as having no time.
	 */
	public static class Result {
		public SaveData.Character character;
		public int coins;
		public int specialCoins;
		public int roosterCoins;
		public int hiddenCoins;
		public long elapsedTime = Long.MAX_VALUE;
		
		/**
		 * Held in memory only; writeResult does not store it, and save() writes it to the path
		 * built by resultFilePath.
		 */
		public Recording replay = null;
		/**
		 * Compares stats only; character and replay are ignored.
		 */
		public boolean sameAs(Result other) {
			if (other == null) {
				return false;
			}
			
			return coins == other.coins &&
					specialCoins == other.specialCoins &&
					roosterCoins == other.roosterCoins &&
					hiddenCoins == other.hiddenCoins &&
					elapsedTime == other.elapsedTime;
		}
	}
	
	// Number of coins
	public int totalCoins;
	
	// Number of special coins
	public int totalSpecialCoins;
	
	// total number of rooster coins
	public int totalRoosterCoins;
	
	// Base path
	public String basePath;
	
	// Game mode
	public SaveData.GameMode gameMode = SaveData.GameMode.NORMAL;
	
	// The target time for the achievement
	public long targetTime;
	
	// Results superseded by better ones, dropped on save
	private ArrayList<Result> removedResults = new ArrayList<>();
	
	// Results
	private ArrayList<Result> results = new ArrayList<>();
	
	// Achievements a result can reach
	public enum Achievement {
		COLLECTED_ALL_COINS,
		COLLECTED_ALL_SPECIAL_COINS,
		BEAT_TARGET_TIME
	}
	
	/**
	 * Kinds of reward line produced by rewardsFor; the achievement kinds are given only for an
	 * achievement reached for the first time.
	 */
	public enum RewardType {
		COIN_COMPONENT,
		COIN_ACHIEVEMENT_COMPONENT,
		SPECIAL_COIN_COMPONENT,
		SPECIAL_COIN_ACHIEVEMENT_COMPONENT,
		TIME_COMPONENT,
		TIME_ACHIEVEMENT_COMPONENT
		
	}
			
	// Constructor
	private ScoreBoard() {
		
	}
	
	// Constructor
	public ScoreBoard(
			String basePath,
			int totalCoins, 
			int totalSpecialCoins,
			int totalRoosterCoins,
			long targetTime,
			SaveData.GameMode gameMode) {
		
		this.basePath = basePath;
		this.totalCoins = totalCoins;
		this.totalSpecialCoins = totalSpecialCoins;
		this.totalRoosterCoins = totalRoosterCoins;
		this.gameMode = gameMode;
		this.targetTime = targetTime;
	}
	
	
	// Write one result
	private void writeResult(JsonStreamWriter writer, Result result) throws IOException {
		writer.beginObject();
		
		writer.name("character");
		// Written as the enum's name so that readResult can map it back through valueOf.
		writer.stringValue(result.character.toString());
		
		writer.name("coins");
		writer.numberValue(result.coins);
		
		writer.name("specialCoins");
		writer.numberValue(result.specialCoins);
		
		writer.name("roosterCoins");
		writer.numberValue(result.roosterCoins);
		
		writer.name("hiddenCoins");
		writer.numberValue(result.hiddenCoins);
		
		writer.name("elapsedTime");
		writer.numberValue(result.elapsedTime);
		
		writer.endObject();
	}
	
	// Path of the replay file for a result
	private String resultFilePath(Result result) {
		// Every stat except hidden coins goes into the name. For example, base path lvl, character
		// ordinal 1, 5 coins, 2 special, 0 rooster and 123 ns in race mode give
		// lvl/shadow_c1c5s2r0t123r.json. Because the ordinal is used, reordering
		// SaveData.Character changes which files match existing results.
		return  basePath + 
				"/shadow_c" + result.character.ordinal() + 
				"c" + result.coins +
				"s" + result.specialCoins +
				"r" + result.roosterCoins +
				"t" + result.elapsedTime +
				(gameMode == SaveData.GameMode.RACE ? "r" : "") +
				".json";
	}
	
	// Print out results
	private void logResults(String title) {
		Services.Logger.debug("ScoreBoard", "-------- " + title);
		
		for (Result result : results) {
			logResult(result, "Result");
		}
	}
	
	private void logResult(Result result, String title) {
		// Elapsed time is logged in seconds, converted from nanoseconds.
		Services.Logger.log("ScoreBoard", title + ": " + 
			"character: " + result.character.toString() +
			", coins: " + result.coins +
			", specialCoins: " + result.specialCoins +
			", roosterCoins: " + result.roosterCoins +
			", hiddenCoins: " + result.hiddenCoins +
			", elapsedTime: " + (result.elapsedTime / 1000000000.0f));
	}
	
	public static ScoreBoard load(String basePath, SaveData.GameMode gameMode) {
		// Score boards are neither read nor written on WebGL; save() makes the same check.
		if (Services.Logger.getPlatformType() == PlatformInfo.PlatformType.WebGL) {
			return null;
		}
		
		try {
			DataFile file = Services.Files.openFile(basePath + 
				(gameMode == SaveData.GameMode.RACE ? "/race.json" : "/scores.json"));
			
			if (!file.exists()) {
				return null;
			}
			
			// A null from removePadding is treated as a corrupted file; null is also returned for
			// a missing file or any IOException.
			String contents = PaddingCodec.removePadding(file.readContents());
			
			if (contents == null) {
				Services.Logger.log("ScoreBoard", "Score board corrupted");
				
				return null;
			}
			
			StringReader stringReader = new StringReader(contents);
			
			ScoreBoard scoreBoard = new ScoreBoard();
			
			scoreBoard.read(new JsonStreamReader(stringReader));
			
			// read() never sets basePath, so it comes from the argument; game mode, totals and
			// target time come from the file.
			scoreBoard.basePath = basePath;
			
			stringReader.close();
			
			return scoreBoard;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// Read one result
	private Result readResult(JsonStreamReader reader) throws IOException {
		Result result = new Result();
		
		boolean ok = true;
		
		reader.beginObject();
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			// Once the character is invalid, the remaining values are skipped so that the reader
			// still ends at this object's close, and null is returned so that read() drops the
			// entry.
			if (!ok) {
				reader.skipValue();
				continue;
			}
			
			if (name.equals("character")) {
				try {
					result.character = SaveData.Character.valueOf(reader.nextString()); 
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					
					ok = false;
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
		
		return ok ? result : null;
	}
	
	// Points for a number of items, ten times higher for the golden fox
	private int coinScore(SaveData.Character character, int coins) {
		// For example, 3 items give 300 points, or 3000 for the golden fox.
		if (character == SaveData.Character.GOLDEN_FOX) {
			return 1000 * coins;
		}
		
		return 100 * coins;
	}
	
	/**
	 * Points for finishing at or under targetTime, both in nanoseconds: one per millisecond saved,
	 * or one per 10 ms for the golden fox. For example, a target of 60 s and an elapsed time of 55
	 * s leave 5,000,000,000 ns, giving 5000 points, or 500 for the golden fox.
	 */
	private int timeBonus(SaveData.Character character, long elapsedTime) {
		return elapsedTime > targetTime ? 0 : (int) (character == SaveData.Character.GOLDEN_FOX ? (targetTime - elapsedTime) / 10000000L : (targetTime - elapsedTime) / 1000000L); 
	}
	
	/**
	 * List.remove matches by equals, which Result does not override, so only the very same objects
	 * are removed.
	 */
	private void removeResults(ArrayList<Result> entries) {
		for (Result entry : entries) {
			results.remove(entry);
		}
	}
	
	// Save to file
	public void save() {
		if (Services.Logger.getPlatformType() == PlatformInfo.PlatformType.WebGL) {
			return;
		}
		
		// Superseded results are dropped first, so they are neither written nor have their replays
		// saved.
		removeResults(removedResults);
		
		try {
			StringWriter stringWriter = new StringWriter();
			
			JsonStreamWriter jsonWriter = new JsonStreamWriter(stringWriter);
			write(jsonWriter);
			jsonWriter.close();
			
			DataFile handle = Services.Files.openFile(basePath +
					(gameMode == SaveData.GameMode.RACE ? "/race.json" : "/scores.json"));
			OutputStream stream = handle.openOutput(false);						
			
			try {
				stream.write(PaddingCodec.addPadding(stringWriter.toString()));
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Save replays that are not on disk yet
		for (Result result : results) {
			if (result.replay != null) {
				String path = resultFilePath(result);
				
				if (!Services.Files.findFile(path).exists()) {					
					result.replay.save(path);
				}
			}
		}
	}
	
	/**
	 * Field names match those that read() accepts; results are written in list order.
	 */
	public void write(JsonStreamWriter writer) throws IOException {
		writer.beginObject();
	
		writer.name("totalCoins");
        writer.numberValue(totalCoins);
        
        writer.name("totalSpecialCoins");
        writer.numberValue(totalSpecialCoins);
        
        writer.name("totalRoosterCoins");
        writer.numberValue(totalRoosterCoins);
        
        writer.name("targetTime");
        writer.numberValue(targetTime);
        	        
        writer.name("scoreBoardGameType");
        writer.stringValue(gameMode.toString());
        
        writer.name("results");
        writer.beginArray();
        
        for (Result result : results) {
        	writeResult(writer, result);
        }
        
        writer.endArray();
		
		writer.endObject();
	}
	
	// Score a result
	public int scoreOf(Result result) {
		if (result == null) {
			return 0;
		}
		
		// Race mode weighs every item ten times more; the time bonus is not scaled.
		int multiplier = (gameMode == SaveData.GameMode.RACE) ? 10 : 1;
		
		// For example, in normal mode 20 coins and 2 special coins give 200 + 200 = 400, plus the
		// time bonus when elapsedTime is at or under targetTime; hidden coins earn nothing here.
		int score =	10 * multiplier * result.coins + 
					100 * multiplier * result.specialCoins +
					100 * multiplier * result.roosterCoins;
		
		if (result.elapsedTime <= targetTime) {
			score += timeBonus(result.character, result.elapsedTime);
		}
		
		return score;
	}
	
	/**
	 * Drops the replays held in memory; loadReplay reads them back from disk when asked.
	 */
	public void clearCache() {
		for (Result result : results) {
			result.replay = null;
		}
	}
	
	// Count achievements of a character
	public int countAchievements(SaveData.Character character) {
		int result = 0;
		
		for (Achievement achievement : Achievement.values()) {
			if (hasAchievement(character, achievement)) {
				result++;
			}
		}

		return result;
	}
	
	// Add results
	public boolean addResult(Result newResult, SocialManager socialManager) {
		logResults("Existing results");
		logResult(newResult, "New result");
		
		boolean found = false;
		boolean update = false;
		
		for (Result result : results) {
			// Only results of the same character are compared, and a result identical in every
			// stat to any of them is rejected at once.
			if (result.character == newResult.character) {
				found = true;
				
				if (newResult.sameAs(result)) {
					return false;
				}
				
				// update becomes true when the new result is better in at least one stat, even if
				// it is worse in others.
				if (newResult.elapsedTime < result.elapsedTime) {
					update = true;
				}
				
				if (newResult.coins > result.coins) {
					update = true;
				}
				
				if (newResult.specialCoins > result.specialCoins) {
					update = true;
				}
				
				if (newResult.roosterCoins > result.roosterCoins) {
					update = true;
				}
				
				if (newResult.hiddenCoins > result.hiddenCoins) {
					update = true;
				}
				
				// A stored result that is no better than the new one in any stat is marked for
				// removal but stays in results until save(). For example, with a stored run of 10
				// coins in 60 s and a new run of 12 coins in 70 s, update is true because coins
				// rose, but the old run is kept because it is faster.
				if (result.elapsedTime >= newResult.elapsedTime && 
					result.coins <= newResult.coins &&
					result.specialCoins <= newResult.specialCoins &&
					result.roosterCoins <= newResult.roosterCoins &&
					result.hiddenCoins <= newResult.hiddenCoins) {
					
					// Add to list of removed results
					removedResults.add(result);
				}
			}
		}
		
		// The result is kept when it is the character's first or improves on some stored result;
		// achievements are queued only then, and only when a social manager is given.
		if (!found || update) {
			results.add(newResult);
			
			logResults("Final results");
			
			if (socialManager != null) {
				// Check if this is the final run
				if (LevelCatalog.LevelEntry.isFinalRun(basePath)) {
					socialManager.queueAchievement(SaveData.Achievement.FINISH_FINAL_RUN);
				}
			}
			
			if (socialManager != null) {
				// 900,000,000,000 ns is 900 seconds.
				if (newResult.elapsedTime < 900000000000L) {
					socialManager.queueAchievement(SaveData.Achievement.FAST_LIKE_A_FOX);
				}
			}
			
			if (socialManager != null) {
				if (newResult.coins == 0) {
					socialManager.queueAchievement(SaveData.Achievement.NO_COINS);
				}
			}
			
			return true;
		}
		
		Services.Logger.log("ScoreBoard", "Discarding new result");
		
		return false;
	}
	
	// Find achievements for character
	public Set<Achievement> achievementsOf(SaveData.Character character) {
		Set<Achievement> result = new HashSet<>();
		
		for (Achievement achievement : Achievement.values()) {
			if (hasAchievement(character, achievement)) {
				result.add(achievement);
			}
		}

		return result;
	}
	
	// Check if any result has hidden coins
	public boolean hasSpecialCoins() {
		for (Result result : results) {
			if (result.hiddenCoins > 0) {
				return true;
			}
		}
		
		return false;
	}
	
	// Get best results for a character
	public Result bestResultFor(SaveData.Character character) {
		// Combines the best of each stat over all the character's results, which may come from
		// different runs; hiddenCoins is not combined and stays 0. Without results, it has zero
		// coins and a Long.MAX_VALUE time.
		Result result = new Result();
		
		result.character = character;
		result.elapsedTime = Long.MAX_VALUE;
		
		for (Result r : results) {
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
	
	// Rewards for a result
	public static class Reward {
		public RewardType type;
		public int amount;
		
		public Reward(RewardType type, int amount) {
			this.type = type;
			this.amount = amount;
		}
	}
	
	// Get rewards for result
	public List<Reward> rewardsFor(Result r) {
		List<Reward> result = new ArrayList<>();
		
		int minimumTimeBonus = 0;
		
		// Race mode gives the same fixed coin and special coin lines for every result and measures
		// the time bonus against zero.
		if (gameMode == SaveData.GameMode.RACE) {			
			result.add(new Reward(RewardType.COIN_COMPONENT, 100));
			result.add(new Reward(RewardType.SPECIAL_COIN_COMPONENT, 1000));	
		} else {
			Result best = bestResultFor(r.character);
			
			// Get coin rewards
			if (best.coins < r.coins) {
				result.add(new Reward(RewardType.COIN_COMPONENT, 10));
			}
			
			if (best.specialCoins < r.specialCoins) {
				result.add(new Reward(RewardType.SPECIAL_COIN_COMPONENT, 100));
			}
			
			// A rooster coin improvement is reported as a special coin component.
			if (best.roosterCoins < r.roosterCoins) {
				result.add(new Reward(RewardType.SPECIAL_COIN_COMPONENT, 100));
			}
			
			// Find achievements reached for the first time
			for (Achievement a : Achievement.values()) {
				// hasAchievement checks the stored results, so an achievement counts as new only
				// if no stored result reaches it; once r itself is stored, this yields nothing for
				// r.
				if (!hasAchievement(r.character, a) && 
					isAchieved(r.character, a, r)) {
					
					switch (a) {
					case COLLECTED_ALL_COINS:
						result.add(new Reward(RewardType.COIN_ACHIEVEMENT_COMPONENT, coinScore(r.character, 1)));
						break;
					case COLLECTED_ALL_SPECIAL_COINS:
						result.add(new Reward(RewardType.SPECIAL_COIN_ACHIEVEMENT_COMPONENT, coinScore(r.character, 1)));
						break;
					case BEAT_TARGET_TIME:
						result.add(new Reward(RewardType.TIME_ACHIEVEMENT_COMPONENT, coinScore(r.character, 1)));
						break;
					}
				}
			}
			
			// The bonus of the stored best time is the baseline; with no stored time it is 0,
			// since Long.MAX_VALUE exceeds the target.
			minimumTimeBonus = timeBonus(best.character, best.elapsedTime);
		}
		
		int bonus = timeBonus(r.character, r.elapsedTime);
		
		// Only the gain is rewarded; for example, a stored bonus of 3000 and a new bonus of 5000
		// give a time component of 2000.
		if (bonus > minimumTimeBonus) {
			result.add(new Reward(RewardType.TIME_COMPONENT, bonus - minimumTimeBonus));
		}
		
		return result;
	}
	
	// Get total achieved score for a character
	public int totalScore(SaveData.Character character) {
		// Each achievement adds one coinScore unit; for example, a fox with two achievements gets
		// 200 on top of scoreOf its combined best.
		Result best = bestResultFor(character);
		
		Set<Achievement> achievements = achievementsOf(character);
		
		// Score for coins, special coins and target time
		int score = scoreOf(best);
		
		// Add score for achievements
		score += coinScore(character, achievements.size());
		
		return score;
	}
	
	// Clone score board
	public ScoreBoard copy() {
		// The new board shares the same Result objects, and its removedResults starts empty, so
		// pending removals are not carried over.
		ScoreBoard result = new ScoreBoard(basePath,
							totalCoins,
							totalSpecialCoins,
							totalRoosterCoins,
							targetTime,
							gameMode);
		
		for (Result result2 : results) {	
			result.results.add(result2);
		}
		
		return result;
	}
	
	// Find fastest finished result for character
	public Result fastestResult(SaveData.Character character) {
		Result result = null;
		
		for (Result r : results) {
			if (r.character != character) {
				continue;
			}
			
			// Results without a recorded time are skipped; on equal times, the earlier one in the
			// list wins.
			if (r.elapsedTime == Long.MAX_VALUE) {
				continue;
			}
			
			if (result == null || r.elapsedTime < result.elapsedTime) {
				result = r;
			}
		}
		
		return result;
	}
	
	// Find first result for character
	public Result firstResultFor(SaveData.Character character) {
		// List order is insertion order, which for a loaded board is the file's order.
		for (Result r : results) {
			if (r.character != character) {
				continue;
			}
			
			return r;
		}
		
		return null;
	}
	
	// Find if character has special achievement
	public boolean hasAchievement(SaveData.Character character, Achievement achievement) {
		return findAchievement(character, achievement) != null;
	}
	
	// Check if there is a result found
	public boolean hasResults() {
		return results.size() > 0;
	}
	
	// Check if there is a result for the character found
	public boolean hasResultFor(SaveData.Character character) {
		for (Result result : results) {
			if (result.character == character) {
				return true;
			}
		}
		
		return false;
	}
	
	// Read configuration
	public void read(JsonStreamReader reader) throws IOException {
		reader.beginObject();
		
		// Entries are appended to the results already held; unknown names are skipped, and an
		// unknown game mode falls back to NORMAL.
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			if (name.equals("totalCoins")) {
				totalCoins = reader.nextInt();
			} else if (name.equals("totalSpecialCoins")) {		
				totalSpecialCoins = reader.nextInt();
			} else if (name.equals("totalRoosterCoins")) {
				totalRoosterCoins = reader.nextInt();
			} else if (name.equals("targetTime")) {
				targetTime = reader.nextLong();
			} else if (name.equals("scoreBoardGameType")) {
				try {
					gameMode = SaveData.GameMode.valueOf(reader.nextString());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					
					gameMode = SaveData.GameMode.NORMAL;
				}
			} else if (name.equals("results")) {
				reader.beginArray();
				
				while (reader.hasNext()) {
					Result result = readResult(reader);
					
					// Results with an unknown character come back as null and are dropped.
					if (result != null) {
						results.add(result);
					}
				}
				
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
				
		reader.endObject();
	}
	
	// Load replay
	public Recording loadReplay(SaveData.Character character) {
		Result result = null;
		
		// Race mode uses the character's first stored result; other modes use the fastest one.
		if (gameMode == SaveData.GameMode.RACE) {
			result = firstResultFor(character);
		} else {
			result = fastestResult(character);
		}
		
		if (result == null) {
			return null;
		}
		
		// The loaded recording is cached on the result until clearCache().
		return result.replay != null ? result.replay : (result.replay = Recording.load(resultFilePath(result)));
	}
	
	// Merge score boards
	public boolean merge(ScoreBoard other) {
		// Boards whose totals or target time differ are not merged.
		if (other.totalCoins != totalCoins ||
				other.totalSpecialCoins != totalSpecialCoins ||
				other.totalRoosterCoins != totalRoosterCoins ||
				other.targetTime != targetTime) {
			
			return false;
		}
		
		boolean result = false;
						
		for (Result r : other.results) {
			// No social manager is passed, so merged results queue no achievements; dominated
			// results wait for save(), as in addResult.
			result |= addResult(r, null);
		}
				
		return result;
	}
	
	// Replace result
	public void replaceResult(Result result) {	
		// Unlike addResult, this removes every previous result of the character at once, whatever
		// its stats.
		ArrayList<Result> entries = new ArrayList<Result>();
		
		// Find other entries
		for (Result r : results) {
			if (r.character.equals(result.character)) {
				entries.add(r);
			}
		}
		
		results.add(result);
		
		removeResults(entries);
	}

	// Find achievement
	public Result findAchievement(SaveData.Character character, Achievement achievement) {
		// Returns the first result in list order that reaches the achievement.
		for (Result result : results) {
			if (isAchieved(character, achievement, result)) {
				return result;
			}
		}
		
		return null;
	}
	
	// Check if achievement is reached
	public boolean isAchieved(SaveData.Character character, Achievement achievement, Result result) {
		if (result.character != character) {
			return false;
		}

		if (achievement == Achievement.COLLECTED_ALL_COINS) {
			if (result.coins >= totalCoins) {
				return true;
			}
		} else if (achievement == Achievement.COLLECTED_ALL_SPECIAL_COINS) {
			// Fox and golden fox count special coins and the rooster counts rooster coins; any
			// other character never reaches this achievement.
			if (character == SaveData.Character.FOX || character == SaveData.Character.GOLDEN_FOX) {
				if (result.specialCoins >= totalSpecialCoins) {
					return true;
				}
			} else if (character == SaveData.Character.ROOSTER) {
				if (result.roosterCoins >= totalRoosterCoins) {
					return true;
				}
			}
		} else if (achievement == Achievement.BEAT_TARGET_TIME) {
			// Reaching the target exactly counts.
			if (result.elapsedTime <= targetTime) {
				return true;
			}
		}
		
		return false;
	}
}
