/*
 * Holds the settings for the game about to start: player names and ids, gem count, difficulty or
 * tournament level, and whether it is single-player, multiplayer or a tournament. The
 * setSinglePlayerGame overloads and setMultiPlayerGame fill the related fields in one call and set
 * the single-player flag, while other code reads the values back through the getters. The
 * MainActivity reference is used only to read the saved nickname preference and the localized
 * opponent names.
 */
package hr.briterel.tennis;

public class CurrentGameData {
	private int tournamentId;
    private int playerTwoNum;
    private int tournamentLevel;
	/**
	 * Difficulty codes that the first setSinglePlayerGame matches against gameLevel to choose the
	 * opponent's display name.
	 */
	public static final int EASY = 0;
	public static final int MEDIUM = 1;
	public static final int HARD = 2;

	private String playerOneName = "";
	private String playerTwoName = "";
	private String playerOneId = "";
	private String playerTwoId = "";
	private String resumeData = null;
	private int numGems = 1;
	private int gameLevel = 0;
	private boolean singlePlayer = true;
    private boolean isTournament = false;
	private MainActivity ack;

	public CurrentGameData(MainActivity ack) {
		this.ack = ack;	
	}
	
	public void setSinglePlayerGame(String playerOneName, int numGems, int level) {
		// A null or empty name falls back to the saved "nickname" preference, or to a built-in
		// default if none is saved; setPlayerOneName then trims the result to its first word.
		setPlayerOneName( playerOneName == null || playerOneName.equals("") ? ack.getSharedPreferences(Common.PREFS_NAME, 0).getString("nickname", "Mirko") : playerOneName );
		setNumGems(numGems);
		gameLevel = level;
		singlePlayer = true;

		// A level other than EASY, MEDIUM or HARD matches no case, so the second player's name
		// keeps whatever value it had before.
		switch (gameLevel) {
		case EASY:
			setPlayerTwoName(ack.getString(R.string.player_name_easy));
			break;
		case MEDIUM:
			setPlayerTwoName(ack.getString(R.string.player_name_medium));
			break;
		case HARD:
			setPlayerTwoName(ack.getString(R.string.player_name_hard));
			break;
		};
	}
	
	public void setSinglePlayerGame(String playerOneName, String playerTwoName, int numGems, int level) {
		setPlayerOneName( playerOneName == null || playerOneName.equals("") ? ack.getSharedPreferences(Common.PREFS_NAME, 0).getString("nickname", "Mirko") : playerOneName );
		setNumGems(numGems);
		gameLevel = level;
		singlePlayer = true;

		setPlayerTwoName(playerTwoName);
	}

    /**
     * This tournament variant stores the level in tournamentLevel rather than gameLevel, so
     * getGameLevel still returns the value from an earlier setup.
     */
    public void setSinglePlayerGame(String playerOneName, String playerTwoName, int numGems, int level, int tournamentId) {
        setPlayerOneName(playerOneName == null || playerOneName.equals("") ? ack.getSharedPreferences(Common.PREFS_NAME, 0).getString("nickname", "Mirko") : playerOneName);
        this.setNumGems(numGems);
        this.setTournamentLevel(level);
        this.setTournamentId(tournamentId);
        singlePlayer = true;

        this.setPlayerTwoName(playerTwoName);
    }

	/**
	 * Names go through the setters, so null becomes a placeholder and longer names are cut to
	 * their first word; ids are stored exactly as given.
	 */
	public void setMultiPlayerGame(String playerOneName, String playerTwoName, int numGems, String playerOneId, String playerTwoId) {
		setPlayerOneName(playerOneName);
		setPlayerTwoName(playerTwoName);
		setPlayerOneId(playerOneId);
		setPlayerTwoId(playerTwoId);
		setNumGems(numGems);

		singlePlayer = false;  
	}

	public String getPlayerOneName() {
		return playerOneName;
	}

	public void setPlayerOneName(String playerOneName) {
		// Null becomes "You". Otherwise commas turn into spaces and only the text before the first
		// space is kept, so "Ana,Lee" gives "Ana". A name starting with a space gives an empty
		// string, because split puts "" first.
		if(playerOneName == null) this.playerOneName = "You";
		else this.playerOneName = playerOneName.replace(",", " ").split(" ")[0];
	}

	public String getPlayerTwoName() {
		return playerTwoName;
	}

	public void setPlayerTwoName(String playerTwoName) {
		if(playerTwoName == null) this.playerTwoName = "Opponent";
		else this.playerTwoName = playerTwoName.replace(",", " ").split(" ")[0];
	}

	public int getNumGems() {
		return numGems;
	}

	public int getGameLevel() {
		return gameLevel;
	}

	public boolean isMultiplayer() {
		return !singlePlayer;
	}

	public void setNumGems(int numGems) {
		this.numGems = numGems;
	}

	public String getPlayerOneId() {
		return playerOneId;
	}

	public void setPlayerOneId(String playerOneId) {
		this.playerOneId = playerOneId;
	} 

	public String getPlayerTwoId() {
		return playerTwoId;
	}

	public void setPlayerTwoId(String playerTwoId) {
		this.playerTwoId = playerTwoId;
	}

	public String getResumeData() {
		return resumeData;
	}

	public void setResumeData(String resumeData) {
		this.resumeData = resumeData;
	}

	public boolean isTournament() {
		return this.isTournament;
	}

	/**
	 * Nothing in this class sets the flag back to false, so it stays set for the rest of this
	 * object's life.
	 */
	public void setIsTournament() {
		this.isTournament = true;
	}

    public int getPlayerTwoNum() {
        return playerTwoNum;
    }

    public void setPlayerTwoNum(int playerTwoNum) {
        this.playerTwoNum = playerTwoNum;
    }

    public int getTournamentLevel() {
        return tournamentLevel;
    }

    public void setTournamentLevel(int tournamentLevel) {
        this.tournamentLevel = tournamentLevel;
    }

    public int getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(int tournamentId) {
        this.tournamentId = tournamentId;
    }
}
