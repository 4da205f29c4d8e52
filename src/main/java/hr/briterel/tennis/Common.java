package hr.briterel.tennis;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Constants and small helpers shared by the whole game.
 */
public class Common {

	public static final String PREFS_NAME = "TennisPrefs";
	public static final String TAG = "Tennis";

	/** Number of comma separated fields written by TennisThread.saveGameState. */
	public static final int RESUME_DATA_LENGTH = 70;

	// results of the device list dialog
	public static final int DEVICE_LIST_ACT_FIN = 1;
	public static final int PLAY_BY_TOUCH = 2;
	public static final int PLAY_ON_SCREEN = 3;

	// who opened the device list dialog
	public static final int CALLED_FROM_OPTIONS = 1;
	public static final int CALLED_FROM_GAME = 2;

	// Play Games achievements and leaderboards
	public static final String achievement_league1 = "achievement_league1";
	public static final String achievement_league2 = "achievement_league2";
	public static final String achievement_league3 = "achievement_league3";
	public static final String achievement_league4 = "achievement_league4";
	public static final String achievement_league5 = "achievement_league5";
	public static final String sp1_lb = "sp1_lb";
	public static final String sp3_lb = "sp3_lb";
	public static final String sp5_lb = "sp5_lb";
	public static final String mp1_lb = "mp1_lb";
	public static final String mp3_lb = "mp3_lb";
	public static final String mp5_lb = "mp5_lb";

	private static final Random random = new Random();

	/**
	 * Entry cost in coins of tournaments 1 to 5. Coins are only won in tournaments, so the first
	 * one is free.
	 */
	public static Map<Integer, Integer> getTournamentPrices() {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(1, 0);
		map.put(2, 100);
		map.put(3, 200);
		map.put(4, 300);
		map.put(5, 500);
		return map;
	}

	/** Coins paid out for winning tournaments 1 to 5. */
	public static Map<Integer, Integer> getTournamentRewards() {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(1, 100);
		map.put(2, 200);
		map.put(3, 300);
		map.put(4, 500);
		map.put(5, 1000);
		return map;
	}

	/**
	 * Multiplayer quick messages: preference key (also the name of its default string) to the
	 * id of the TextView that shows it in the game's message panel.
	 */
	public static Map<String, Integer> getMPMessages() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("mp_message1", R.id.mp_message1);
		map.put("mp_message2", R.id.mp_message2);
		map.put("mp_message3", R.id.mp_message3);
		map.put("mp_message4", R.id.mp_message4);
		return map;
	}

	/** Random integer from min to max, both included. */
	public static int randIntInRange(int min, int max) {
		return random.nextInt(max - min + 1) + min;
	}

	/** Random number between min and max. */
	public static double randomInRange(double min, double max) {
		return min + (max - min) * random.nextDouble();
	}

	/** True with the given probability (0 to 1). */
	public static boolean giveMeChance(double probability) {
		return random.nextDouble() < probability;
	}

	public static float magnitude(float[] vector) {
		float sum = 0;
		for (float v : vector)
			sum += v * v;
		return (float) Math.sqrt(sum);
	}

	public static double magnitude(double[] vector) {
		double sum = 0;
		for (double v : vector)
			sum += v * v;
		return Math.sqrt(sum);
	}

	/**
	 * Colour of the touch-play power line: green at 0, yellow at 0.5, red at 1. Returns red,
	 * green and blue from 0 to 1.
	 */
	public static double[] RGBFilter(double value) {
		return new double[] { Math.min(1, 2 * value), Math.min(1, 2 * (1 - value)), 0 };
	}
}
