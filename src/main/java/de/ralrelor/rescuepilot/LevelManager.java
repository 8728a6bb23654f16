/*
 * Keeps a star score for each of the 32 levels, reads it from the LevelProgress table and decides
 * which stages and levels are open. Each level's int holds normal progress in its upper 16 bits
 * and trainee progress in its lower 16 bits, packed by ScorePacker. The total score is bonus
 * points plus earned stars, and a stage opens once that total reaches its threshold. There is one
 * shared instance, and until load runs with a helper, every score and the earned stars stay 0.
 */
package de.ralrelor.rescuepilot;

import android.database.sqlite.SQLiteDatabase;

import de.ralrelor.lib.util.db.DatabaseHelper;
import de.ralrelor.lib.util.db.Row;

public class LevelManager {
	/**
	 * Levels per stage in order; their sum, 32, sets the size of levelScores and the range of
	 * level numbers.
	 */
	private static final int[] levelsPerStage = new int[] {
		5, 3, 4, 3, 5, 3, 5, 4
	};
	/**
	 * Total score needed to open each stage, indexed by stage minus one; stage 1 needs 0.
	 */
	private static final int[] stageThresholds = new int[] {
		0, 5, 12, 22, 29, 42, 49, 62
	};
	private static LevelManager instance = new LevelManager();
	/**
	 * Indexed by level number minus one. The static arrays above come before the shared instance,
	 * so they are already set when this initializer calls getLevelCount.
	 */
	private int [] levelScores = new int[getLevelCount()];
	/** stars earned over all levels, the better mode of each */
	private int earnedStars;
	private int bonusPoints = 0;

	private LevelManager() {}
	
	private int loadLevelScore(int levelNumber, DatabaseHelper helper, SQLiteDatabase db) {
		// A level with no row reads as 0 in both modes, so its packed score is 0.
		int progress = 0, traineeProgress = 0;
		Row row = helper.queryFirst( "LevelProgress",
					LevelProgressTable.levelColumn + " = " + levelNumber, db);
		if (row != null) {
			progress = Integer.parseInt(row.getValue(LevelProgressTable.progressColumn));
			traineeProgress = Integer.parseInt(row.getValue(LevelProgressTable.traineeProgressColumn));
		}
		return ScorePacker.pack(progress, traineeProgress);
	}
	
	public static LevelManager getInstance() {
		return instance;
	}
	
	private void updateEarnedStars() {
		int value = 0;
		int maxLevel = getLevelCount();
		for (int i = 1; i <= maxLevel; i++) {
			int score = getLevelScore(i);
			// Each level counts once, with the better of its two modes: normal 3 and trainee 2 add
			// 3, not 5.
			value += Math.max(ScorePacker.high(score), ScorePacker.low(score));
		}
		earnedStars = value;
	}
	
	/**
	 * Walks a running level total: level 7 is past stage 1's 5 levels but within the 8 reached
	 * after stage 2, so it is in stage 2. Numbers past 32 get the last stage.
	 */
	private int stageOfLevel(int levelNumber) {
		int levelCounter = 0;
		for (int stage = 1; stage <= levelsPerStage.length; stage++) {
			levelCounter += levelsPerStage[stage-1];
			if (levelNumber <= levelCounter)
				return stage;
		}
		return levelsPerStage.length;
	}
	
	public int lastStarredLevel(int firstLevel, int lastLevel) {
		// Starting at firstLevel - 1 makes a range with nothing starred return the level just
		// before it. The loop keeps the highest starred level even if earlier ones are unstarred:
		// in levels 1 to 5 with only level 3 starred, the result is 3.
		int lastStarredLevel = firstLevel - 1;
		for (int i = firstLevel; i <= lastLevel; i++) {
			int score = getLevelScore(i);
			int progress = ScorePacker.high(score);
			int progressTrainee = ScorePacker.low(score);
			if (progress > 0 || progressTrainee > 0) {
				lastStarredLevel = i;
			}
		}
		return lastStarredLevel;
	}
	
	/**
	 * With a null helper, scores, earned stars and bonus all stay as they were. The earned stars are
	 * recomputed only after every level is read.
	 */
	public void load(DatabaseHelper helper, int bonusPoints) {
		int levelCount = getLevelCount();
		if (helper != null) {
			SQLiteDatabase db = helper.getReadableDatabase();
			for (int i = 1; i <= levelCount; i++)
				levelScores[i-1] = loadLevelScore(i, helper, db);
			db.close();
			updateEarnedStars();
			setBonusPoints(bonusPoints);
		}
	}
	
	public boolean isUnlocked(int levelNumber) {
		// A level needs its stage open and the level before it starred. In stage 2 (levels 6 to 8)
		// with nothing starred, the lookup gives 5, so level 6 is open and level 7 is not.
		boolean blocked = !isStageUnlocked(stageOfLevel(levelNumber)) || getLastStarredLevelInStage(stageOfLevel(levelNumber)) < levelNumber - 1;
		return !blocked;
	}
	public int getLevelCount() {
		int levelCount = 0;
		for (int stage = 1; stage <= levelsPerStage.length; stage++) {
			levelCount += getLevelsInStage(stage);
		}
		return levelCount;
	}
	
	public int getLevelsInStage(int stage) {
		return levelsPerStage[stage - 1];
	}

	public int getEarnedStars() {
		return earnedStars;
	}

	public boolean isStageUnlocked(int stage) {
		// Stage is 1-based, and the total includes bonus points, so bonus points alone can open
		// stages.
		return getTotalScore() >= stageThresholds[stage - 1];
	}

	public int getBonusPoints() {
		return bonusPoints;
	}
	
	public int getLastStarredLevelInStage(int stage) {
		int firstLevel = getFirstLevelOfStage(stage);
		return lastStarredLevel(firstLevel, firstLevel + getLevelsInStage(stage) - 1);
	}

	public int getTotalScore() {
		return getBonusPoints() + getEarnedStars();
	}

	/**
	 * Stage 3 starts at 1 + 5 + 3 = 9.
	 */
	public int getFirstLevelOfStage(int stage) {
		int firstLevel = 1;
		for (int i = 1; i < stage; i++)
			firstLevel += getLevelsInStage(i);
		return firstLevel;
	}

	public int getStageCount() {
		return levelsPerStage.length;
	}

	public int getLevelScore(int level) {
		return levelScores[level - 1];
	}

	public int getStageThreshold(int stage) {
		return stageThresholds[stage - 1];
	}

	public void setBonusPoints(int bonusPoints) {
		this.bonusPoints = bonusPoints;
	}

}
