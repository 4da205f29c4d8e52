package hr.briterel.tennis;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.wearable.MessageApi;

public class TennisView extends SurfaceView implements
		SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener {

	private boolean mIsMultiplayer;
	private boolean mIsTournament;
	private double mAzimuth = 0.0;
	private CurrentGameData mCurrentGameData;



	/**
	 * Holds the match state that saveGameState and loadGameState convert to and from one
	 * comma-separated string.
	 */
	class TennisThread extends Thread {

		// game variables
		private int mPointScore[]; // points that player scored in current
									// game
		private int mGameScore[]; // how many games players won

		// player's current and previous position
		private double[][] mPlayerCurrPosition;
		private double[][] mPlayerPrevPosition;
		private double[][] mMoveToPosition;
		private double[] mHitStrength;

		// last ball and racket position
		private double[] mLastBallPosition;
		private double[] mLastRacketPosition;
		private double[] mHitPoint;

		// position where hit effect is drawn
		private double[] mHitEffectPosition;

		// ball and racket
		private Ball mBall;
		private Ball mRacket;
		private int mGameType;
		private int mGameLevel;
		// current game state
		private int mGameMode;
		private long mTime;
		// you should stand by until mStandByTillTime
		private long mStandByTillTime;
		private long mRestUntil;
		private int mCursingPlayer;
		private int mWinner;
		private boolean mRefereeHitByRacket;
		private int mWhoHitBall;
		private int mWhoIsServing;
		private boolean mServeHit;
		private boolean mFaultOnce;
		private boolean mLoosingActionPerformed;
		private boolean mBallThrown;
		private long mTimeToHitTheBall;
		private long mTimeToThrowRacket;
		private boolean mPositionsSwitched;
		/**
		 * This shadows TennisView.mAzimuth, so both save and load read and write this copy, not
		 * the outer field.
		 */
		private double mAzimuth;
		private long mHitPointUpToTime;
		private long mTimeForRacketSound;

		private int mNumBallGroundHits;

		/**
		 * Returns null when no state is kept, so callers must check for null before storing or
		 * passing the result on. Every field is appended after a comma except the first, which
		 * gives 70 fields numbered 0 to 69.
		 */
		public String saveGameState() {
			// nothing is saved in game mode 3 or in multiplayer
			if (mGameMode == 3 || mIsMultiplayer) {
				return null;
			}
			
			// state is saved as a comma separated list in the order
			// loadGameState reads it
			
			String gameData = "";
			gameData += Integer.toString(mGameMode);
			gameData += "," + Integer.toString(mCursingPlayer);
			gameData += "," + Long.toString(mTime);
			gameData += "," + Long.toString(mStandByTillTime);
			gameData += "," + Long.toString(mRestUntil);
			gameData += "," + Integer.toString(mPointScore[0]);
			gameData += "," + Integer.toString(mPointScore[1]);
			gameData += "," + Integer.toString(mGameScore[0]);
			gameData += "," + Integer.toString(mGameScore[1]);
			gameData += "," + Integer.toString(mWinner);
			gameData += "," + Boolean.toString(mRefereeHitByRacket);
			gameData += "," + Integer.toString(mWhoHitBall);
			gameData += "," + Integer.toString(mWhoIsServing);
			gameData += "," + Boolean.toString(mServeHit);
			gameData += "," + Boolean.toString(mFaultOnce);
			gameData += "," + Boolean.toString(mLoosingActionPerformed);
			gameData += "," + Boolean.toString(mBallThrown);
			gameData += "," + Double.toString(mPlayerCurrPosition[0][0]);
			gameData += "," + Double.toString(mPlayerCurrPosition[0][1]);
			gameData += "," + Double.toString(mPlayerCurrPosition[1][0]);
			gameData += "," + Double.toString(mPlayerCurrPosition[1][1]);
			gameData += "," + Double.toString(mPlayerPrevPosition[0][0]);
			gameData += "," + Double.toString(mPlayerPrevPosition[0][1]);
			gameData += "," + Double.toString(mPlayerPrevPosition[1][0]);
			gameData += "," + Double.toString(mPlayerPrevPosition[1][1]);
			gameData += "," + Long.toString(mTimeToHitTheBall);
			gameData += "," + Long.toString(mTimeToThrowRacket);
			gameData += "," + Double.toString(mMoveToPosition[0][0]);
			gameData += "," + Double.toString(mMoveToPosition[0][1]);
			gameData += "," + Double.toString(mMoveToPosition[1][0]);
			gameData += "," + Double.toString(mMoveToPosition[1][1]);
			gameData += "," + Boolean.toString(mPositionsSwitched);
			gameData += "," + Double.toString(mHitStrength[0]);
			gameData += "," + Double.toString(mHitStrength[1]);
			gameData += "," + Double.toString(mAzimuth);
			
			// Ball position, ball velocity, racket position and racket velocity follow as x, y, z
			// triples at indices 35 to 46.
			double[] arrayVar;
			arrayVar = mBall.getPosition();
			gameData += "," + Double.toString(arrayVar[0]);
			gameData += "," + Double.toString(arrayVar[1]);
			gameData += "," + Double.toString(arrayVar[2]);
			arrayVar = mBall.getVelocity();
			gameData += "," + Double.toString(arrayVar[0]);
			gameData += "," + Double.toString(arrayVar[1]);
			gameData += "," + Double.toString(arrayVar[2]);
			arrayVar = mRacket.getPosition();
			gameData += "," + Double.toString(arrayVar[0]);
			gameData += "," + Double.toString(arrayVar[1]);
			gameData += "," + Double.toString(arrayVar[2]);
			arrayVar = mRacket.getVelocity();
			gameData += "," + Double.toString(arrayVar[0]);
			gameData += "," + Double.toString(arrayVar[1]);
			gameData += "," + Double.toString(arrayVar[2]);

			// The last ball position, last racket position, hit point and hit effect position
			// follow as triples at indices 47 to 58.
			gameData += "," + Double.toString(mLastBallPosition[0]);
			gameData += "," + Double.toString(mLastBallPosition[1]);
			gameData += "," + Double.toString(mLastBallPosition[2]);
			gameData += "," + Double.toString(mLastRacketPosition[0]);
			gameData += "," + Double.toString(mLastRacketPosition[1]);
			gameData += "," + Double.toString(mLastRacketPosition[2]);
			gameData += "," + Double.toString(mHitPoint[0]);
			gameData += "," + Double.toString(mHitPoint[1]);
			gameData += "," + Double.toString(mHitPoint[2]);
			gameData += "," + Double.toString(mHitEffectPosition[0]);
			gameData += "," + Double.toString(mHitEffectPosition[1]);
			gameData += "," + Double.toString(mHitEffectPosition[2]);
			gameData += "," + Long.toString(mHitPointUpToTime);
			gameData += "," + Long.toString(mTimeForRacketSound);
			
			gameData += "," + Integer.toString(mNumBallGroundHits);

			// Names are written as they are. A comma inside a name splits it into extra fields, so
			// loadGameState's count check then rejects the whole string.
			gameData += "," + mCurrentGameData.getPlayerOneName();
			gameData += "," + mCurrentGameData.getPlayerTwoName();
			gameData += "," + Integer.toString(mGameType);
			gameData += "," + Integer.toString(mGameLevel);
			gameData += "," + Boolean.toString(mIsTournament);
			gameData += "," + Integer.toString(mCurrentGameData.getTournamentId());
			gameData += "," + Integer.toString(mCurrentGameData.getTournamentLevel());
			gameData += "," + Integer.toString(mCurrentGameData.getPlayerTwoNum());
			
			return gameData;
		}

		/**
		 * Restores the fields from a string made by saveGameState, by fixed position. The string
		 * must not be null, because split is called on it directly. A non-numeric field makes
		 * valueOf throw partway through, and fields assigned before it keep their new values.
		 */
		public void loadGameState(String gameDataString) {
			// reads the values in the order saveGameState writes them
			
			String[] gameData = gameDataString.split(",");
			
			// Anything whose field count differs from Common.RESUME_DATA_LENGTH is ignored without
			// error and leaves the current state untouched. saveGameState writes 70 values, so the
			// two must agree.
			if (gameData.length == Common.RESUME_DATA_LENGTH) {
				mGameMode = Integer.valueOf(gameData[0]);
				mCursingPlayer = Integer.valueOf(gameData[1]);
				mTime = Long.valueOf(gameData[2]);
				mStandByTillTime = Long.valueOf(gameData[3]);
				mRestUntil = Long.valueOf(gameData[4]);
				mPointScore[0] = Integer.valueOf(gameData[5]);
				mPointScore[1] = Integer.valueOf(gameData[6]);
				mGameScore[0] = Integer.valueOf(gameData[7]);
				mGameScore[1] = Integer.valueOf(gameData[8]);
				mWinner = Integer.valueOf(gameData[9]);
				// Boolean.valueOf yields true only for "true", ignoring case. Any other text
				// restores as false.
				mRefereeHitByRacket = Boolean.valueOf(gameData[10]);
				mWhoHitBall = Integer.valueOf(gameData[11]);
				mWhoIsServing = Integer.valueOf(gameData[12]);
				mServeHit = Boolean.valueOf(gameData[13]);
				mFaultOnce = Boolean.valueOf(gameData[14]);
				mLoosingActionPerformed = Boolean.valueOf(gameData[15]);
				mBallThrown = Boolean.valueOf(gameData[16]);
				// Each 2x2 position array is stored row by row: index = base + 2 * player +
				// coordinate. For example, mPlayerCurrPosition[1][0] is 17 + 2 + 0 = 19.
				mPlayerCurrPosition[0][0] = Double.valueOf(gameData[17]);
				mPlayerCurrPosition[0][1] = Double.valueOf(gameData[18]);
				mPlayerCurrPosition[1][0] = Double.valueOf(gameData[19]);
				mPlayerCurrPosition[1][1] = Double.valueOf(gameData[20]);
				mPlayerPrevPosition[0][0] = Double.valueOf(gameData[21]);
				mPlayerPrevPosition[0][1] = Double.valueOf(gameData[22]);
				mPlayerPrevPosition[1][0] = Double.valueOf(gameData[23]);
				mPlayerPrevPosition[1][1] = Double.valueOf(gameData[24]);
				mTimeToHitTheBall = Long.valueOf(gameData[25]);
				mTimeToThrowRacket = Long.valueOf(gameData[26]);
				mMoveToPosition[0][0] = Double.valueOf(gameData[27]);
				mMoveToPosition[0][1] = Double.valueOf(gameData[28]);
				mMoveToPosition[1][0] = Double.valueOf(gameData[29]);
				mMoveToPosition[1][1] = Double.valueOf(gameData[30]);
				mPositionsSwitched = Boolean.valueOf(gameData[31]);
				mHitStrength[0] = Double.valueOf(gameData[32]);
				mHitStrength[1] = Double.valueOf(gameData[33]);
				mAzimuth = Double.valueOf(gameData[34]);
				
				double[] position = { Double.valueOf(gameData[35]),
						Double.valueOf(gameData[36]), Double.valueOf(gameData[37]) };
				mBall.setPosition(position);
				double[] velocity = { Double.valueOf(gameData[38]),
						Double.valueOf(gameData[39]), Double.valueOf(gameData[40]) };
				mBall.setVelocity(velocity);
				// The racket's triples at 41 to 46 are read into the same arrays that were filled
				// for the ball.
				position[0] = Double.valueOf(gameData[41]);
				position[1] = Double.valueOf(gameData[42]);
				position[2] = Double.valueOf(gameData[43]);
				mRacket.setPosition(position);
				velocity[0] = Double.valueOf(gameData[44]);
				velocity[1] = Double.valueOf(gameData[45]);
				velocity[2] = Double.valueOf(gameData[46]);
				mRacket.setVelocity(velocity);

				mLastBallPosition[0] = Double.valueOf(gameData[47]);
				mLastBallPosition[1] = Double.valueOf(gameData[48]);
				mLastBallPosition[2] = Double.valueOf(gameData[49]);
				mLastRacketPosition[0] = Double.valueOf(gameData[50]);
				mLastRacketPosition[1] = Double.valueOf(gameData[51]);
				mLastRacketPosition[2] = Double.valueOf(gameData[52]);
				mHitPoint[0] = Double.valueOf(gameData[53]);
				mHitPoint[1] = Double.valueOf(gameData[54]);
				mHitPoint[2] = Double.valueOf(gameData[55]);
				mHitEffectPosition[0] = Double.valueOf(gameData[56]);
				mHitEffectPosition[1] = Double.valueOf(gameData[57]);
				mHitEffectPosition[2] = Double.valueOf(gameData[58]);
				mHitPointUpToTime = Long.valueOf(gameData[59]);
				mTimeForRacketSound = Long.valueOf(gameData[60]);

				mNumBallGroundHits = Integer.valueOf(gameData[61]);

				// Names go both to the scoreboard setters and to mCurrentGameData, so the two stay
				// in agreement after loading.
				setPlayerOneName(gameData[62]);
				setPlayerTwoName(gameData[63]);
				mCurrentGameData.setPlayerOneName(gameData[62]);
				mCurrentGameData.setPlayerTwoName(gameData[63]);
				mGameType = Integer.valueOf(gameData[64]);
				mGameLevel = Integer.valueOf(gameData[65]);
				mCurrentGameData.setNumGems(mGameType);
				// This runs after the scores and game type are restored, so the scoreboard shows
				// the loaded values.
				updateScoreboard();
				setPlayerOneGems(mGameScore[0]);
				setPlayerTwoGems(mGameScore[1]);
				
				// The tournament fields at 66 to 69 are read last, matching the order in which
				// saveGameState appends them.
				mIsTournament = Boolean.valueOf(gameData[66]);
				mCurrentGameData.setTournamentId(Integer.valueOf(gameData[67]));
				mCurrentGameData.setTournamentLevel(Integer.valueOf(gameData[68]));
				mCurrentGameData.setPlayerTwoNum(Integer.valueOf(gameData[69]));
			}
		}
	}
}
