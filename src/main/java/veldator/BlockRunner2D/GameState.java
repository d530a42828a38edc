package veldator.BlockRunner2D;

/**
 * The player's progress and settings. GameCanvas.saveGame and loadGame keep the saved part in the
 * record store "blockRunner".
 */
final class GameState {

	int savedProgress;

	// story total and the records of quick play (mode1Best, stars) and challenge mode
	int totalScore;
	int mode1Best;
	int stars;
	int challengeBest;
	int counterE;

	int languageIndex;
	boolean vibration;
	boolean musicOn;

	int[] unlockedLevels;
	// one byte a level: bits 0-2 are the level's three coins
	byte[] collectedFlags;
	int[] levelScores;

	// running totals of the current quick-play run
	int mode1Total;
	int mode2Total;

	boolean hintsEnabled;
	/**
	 * The only field that starts true. The others start at zero, false or null until loadGame
	 * fills them.
	 */
	boolean hintsPrompt = true;
}
