package hr.briterel.tennis;

import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.wearable.MessageApi;

public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener  {
    /**
     * This is the display time for MP_MESSAGE texts.
     */
    private long mTimeForMultiplayerMessages = 1000;    // ms
    private CurrentGameData mCurrentGameData;    // Data for current game - whether it is multiplayer, tournament etc.
    private MainActivity ack;           // instance of this class is used to refer to context, strings etc.

    // Variables for multiplayer - only used if multiplayer is enabled.
    private boolean mCalibrated;
    private Communicator mCommunicator;
    private boolean mIsMultiplayer;     // true if multiplayer game, otherwise false
    private boolean mIsTournament;      // true if this is a tournament game, otherwise false
    /**
     * Set by READY or READY_CONFIRMED; cleared when a game finishes.
     */
    boolean mPlayerTwoReady;            // true when the other player has signalled that he/she is ready

    private TennisThread tennisThread;  // thread in which game is implemented

    public GameActivity ga;         // instance of this class is used to refer to context, strings etc.
    boolean mPlayByTouch;
    SoundPool mSoundPool;
    private float mVolume;
    /**
     * Index 0 is the hit sound; index 7 plays when the opponent throws the racket on the floor.
     */
    int[] mSoundIds;





    /**
     * Per-player arrays use index 0 for the local player and 1 for the opponent. Opponent
     * coordinates arrive negated in x and y and are converted on receipt.
     */
    class TennisThread extends Thread {

        private double[][] mPlayerCurrPosition;                                 // current position
        private double[][] mPlayerPrevPosition;                                 // previous position

        private double[] mLastBallPosition;

        private double[] mLastRacketPosition;

        private double[] mHitEffectPosition;

        private Ball mBall;                                                     // instance of Ball class which defines ball behavior
        private Ball mRacket;                                                   // instance of racket class - used only to simulate racket thrown
        private Sprite[] mPlayerSprite;                                         // array of current player sprites, index 0 is local player,
        // index 1 is opponent
        private Sprite[] mPlayerIdleSprite;
        private Sprite[] mPlayerIdleBallSprite;
        private Sprite[] mPlayerRunBackSprite;
        private Sprite[] mPlayerRunFrontSprite;
        private Sprite[] mPlayerRunLSprite;
        private Sprite[] mPlayerRunLBackSprite;
        private Sprite[] mPlayerRunLFrontSprite;
        private Sprite[] mPlayerRunRSprite;
        private Sprite[] mPlayerRunRBackSprite;
        private Sprite[] mPlayerRunRFrontSprite;
        private Sprite[] mPlayerSwingRightSprite;
        private Sprite[] mPlayerSwingLeftSprite;
        private Sprite[] mPlayerServe1Sprite;
        private Sprite[] mPlayerServe2Sprite;
        private Sprite[] mPlayerRacketFloorSprite;
        private Sprite[] mPlayerRacketRefereeSprite;
        private Sprite mLeftAudience;
        private Sprite mRightAudience;
        private Sprite mHitEffectSprite;

        private Sprite mRefereeSprite;

        private int mGameType;
        private double[] mMinBallVelocity;
        private double[] mMaxBallVelocity;
        private int mGameMode;                      // 0 standby, 1 serve, 2 ball in game, 3 game finished
        private boolean mOtherPlayerPaused;
        private long mTime;                                                     // game time
        /**
         * A value of -1 disables expiry, because every check requires it to differ from -1.
         */
        private long mStandByTillTime;                                          // if mTime is less than this time game waits for some action to occur (e.g., serve.)
        private long mRestUntil;                                                // wait until this time - used to show roaring audience, holding signs etc.
        private int mCursingPlayer;
        private int mWinner;
        private boolean mRefereeHitByRacket;
        private long mDelayTime;
        private Projector mProjector;
        /**
         * This is -1 when the ball has not been hit since serve mode began.
         */
        private int mWhoHitBall;                                                // who hit the ball last? 0 local player, 1 opponent
        private int mWhoIsServing;                                              // who is serving?
        private boolean mServeHit;                                              // serve hit
        private boolean mLoosingActionPerformed;                                // used when loser stands, holds racket etc.
        private boolean mBallThrown;
        private long mTimeToHitTheBall;
        private long mTimeToThrowRacket;
        /**
         * Reset to 0 on every received hit; more than 3 while in standby re-initializes the ball.
         */
        private int mNumBallGroundHits;                                          // holds number of times ball hits the ground/floor; used to decide when ball is at rest


        // Handles messages received from the other player in a multiplayer game.
        private void runMultiplayerAction() {
            String[] splitCommand;

            if (mIsMultiplayer) {
                // An interrupted communicator is handled the same way as a LEFT_GAME message.
                if (mCommunicator.isInterrupted()) {

                    showPlayerLeft();

                    if (tennisThread != null)
                        tennisThread.setRunning(false);

                } else {

                    // Keep showing the pause message while the other player has the game paused.
                    if (mOtherPlayerPaused)
                        setGameMessage("Other player paused the game...", mDelayTime * 2);


                    // Get next message from the Communicator, if any.
                    String command = mCommunicator.getMessage();
                    if (command != null) {

                        // Java's split drops trailing empty fields, so a message made only of
                        // commas gives length 0. A numeric field that does not parse throws
                        // NumberFormatException from the valueOf calls below, and nothing in this
                        // method catches it.
                        splitCommand = command.split(",");

                        if (splitCommand.length == 0)
                            Log.d(Common.TAG, "Empty Multiplayer message!");


                        // Other player left the game
                        else if (splitCommand[0].equals("LEFT_GAME")) {

                            showPlayerLeft();

                            if (tennisThread != null)
                                tennisThread.setRunning(false);

                        } else if (splitCommand[0].equals("READY")) {
                            // A device that is neither touch-controlled nor calibrated does not
                            // answer. The serving side then keeps resending READY every 1000 ms
                            // until it can.
                            if (mPlayByTouch || mCalibrated) {
                                mPlayerTwoReady = true;
                                mCommunicator.sendMessage("READY_CONFIRMED");         // return message of readiness
                            }

                        } else if (splitCommand[0].equals("READY_CONFIRMED")) {

                            // Other player confirmed readiness.
                            mPlayerTwoReady = true;

                        } else if (splitCommand[0].equals("WHAT_GAME_TYPE")) {

                            // Other player asked what game type we have.
                            mCommunicator.sendMessage("GAME_TYPE," + Integer.toString(mGameType));

                        } else if (splitCommand[0].equals("GAME_TYPE")) {

                            // We have received what type of game we play.
                            if (splitCommand.length >= 2)
                                mGameType = Integer.valueOf(splitCommand[1]);

                        } else if (splitCommand[0].equals("PAUSE")) {

                            mOtherPlayerPaused = true;

                        } else if (splitCommand[0].equals("UNPAUSE")) {

                            mOtherPlayerPaused = false;


                        } else if (splitCommand[0].equals("MP_MESSAGE")) {

                            // Received simple text message to show on display.
                            if (splitCommand.length >= 2) {
                                String message = "";

                                // The fields are joined without separators, so commas in the sent
                                // text are lost: "MP_MESSAGE,Hi, there" is shown as "Hi there".
                                for (int i = 1; i < splitCommand.length; ++i)
                                    message += splitCommand[i];

                                setGameMessage(message, mTimeForMultiplayerMessages);
                            }

                        } else if (splitCommand[0].equals("BALL_THROWN")) {

                            // Other player - server - has thrown the ball in the air to serve it.
                            initializeBallPosition(1);
                            mPlayerSprite[1] = mPlayerServe1Sprite[1];
                            mPlayerSprite[1].resetAnimation();


                        } else if (splitCommand[0].equals("SERVE_MISSED")) {

                            // Other player missed a serve.
                            mPlayerSprite[1] = mPlayerServe2Sprite[1];
                            mPlayerSprite[1].resetAnimation();


                        } else if (splitCommand[0].equals("HIT_MISSED")) {

                            // Other player missed the ball (not served, hit in the game).
                            if (splitCommand.length != 2) {
                                Log.d(Common.TAG, "Multiplayer message error!");

                            } else {
                                float hitStrength = Float.valueOf(splitCommand[1]);
                                if (hitStrength < 0)
                                    mPlayerSprite[1] = mPlayerSwingRightSprite[1];
                                else
                                    mPlayerSprite[1] = mPlayerSwingLeftSprite[1];

                                mPlayerSprite[1].resetAnimation();
                            }

                        } else if ((splitCommand[0].equals("BALL_SERVED")) ||
                                (splitCommand[0].equals("BALL_HIT"))) {

                            // Other player has hit the ball.
                            // Parse the message containing new ball position and velocity.
                            if (splitCommand.length < 7) {
                                Log.d(Common.TAG, "Multiplayer message error!");               // error, too few arguments in the message
                            } else {

                                // correct message received; set values in mBall variable
                                mGameMode = 2;
                                // Ground hits restart from 0, so bounce counting begins at the
                                // received hit.
                                mNumBallGroundHits = 0;
                                double[] currPosition = new double[3];
                                double[] currVelocity = new double[3];
                                // Note here we negate x and y - those are coordinates in other player view and must be
                                // translated to our view (we look from other side of net).
                                currPosition[0] = -Double.valueOf(splitCommand[1]);
                                currPosition[1] = -Double.valueOf(splitCommand[2]);
                                currPosition[2] = Double.valueOf(splitCommand[3]);
                                // The stored last ball position is already mirrored into this
                                // player's view.
                                System.arraycopy(currPosition, 0, mLastBallPosition, 0, 3);
                                currVelocity[0] = -Double.valueOf(splitCommand[4]);
                                currVelocity[1] = -Double.valueOf(splitCommand[5]);
                                currVelocity[2] = Double.valueOf(splitCommand[6]);

                                mBall.setPosition(currPosition);
                                mBall.setVelocity(currVelocity);

                                // play hit sound; left and right volume depend on the ball position
                                float[] soundVolume = mProjector.calculateSoundVolume(currPosition, 1.0);
                                // Both channel volumes are scaled by mVolume.
                                mSoundPool.play(mSoundIds[0], soundVolume[0] * mVolume, soundVolume[1] * mVolume,
                                        1, 0, 1.0F);

                                // The other player hit the ball last.
                                mWhoHitBall = 1;
                                mNumBallGroundHits = 0;

                                if (splitCommand[0].equals("BALL_SERVED")) {

                                    // Ball was hit with a serve (large swing, serve sprite).
                                    mServeHit = true;
                                    mPlayerSprite[1] = mPlayerServe2Sprite[1];
                                } else {

                                    // regular hit; swing sprite depends on the hit strength
                                    mServeHit = false;
                                    // A BALL_HIT without the eighth field returns here after the
                                    // ball position, velocity, sound and last hitter have already
                                    // been applied. The sprite, move positions and hit effect are
                                    // then left unchanged.
                                    if (splitCommand.length < 8) {
                                        Log.d(Common.TAG, "Multiplayer message error!");               // error, too few arguments in the message
                                        return;
                                    }
                                    float hitStrength = Float.valueOf(splitCommand[7]);
                                    if (hitStrength < 0) {
                                        mPlayerSprite[1] = mPlayerSwingRightSprite[1];
                                    } else
                                        mPlayerSprite[1] = mPlayerSwingLeftSprite[1];
                                }

                                mPlayerSprite[1].resetAnimation();

                                calculateMovePositions();

                                mHitEffectSprite.resetAnimation();
                                System.arraycopy(currPosition, 0, mHitEffectPosition, 0, 3);
                            }

                        } else if (splitCommand[0].equals("DOUBLE_FAULT")) {

                            // double fault reported by the other player
                            updateScore(1, ack.getString(R.string.double_fault));

                        } else if (splitCommand[0].equals("FAULT")) {

                            // Other player fault - first serve missed
                            // Show FAULT message and restart game.
                            setGameMessage (ack.getString(R.string.fault), 1000);
                            mGameMode = 0;
                            // Standby lasts 100 ms longer than the 1000 ms FAULT message duration.
                            // For example, at mTime 5000 serving can resume after 6100.
                            mStandByTillTime = mTime + 1100;

                            movePlayersToStartingPositions(false);


                        } else if (splitCommand[0].equals("OUT")) {

                            updateScore(1, ack.getString(R.string.out));


                        } else if (splitCommand[0].equals("NET")) {

                            updateScore(1, ack.getString(R.string.net));


                        } else if (splitCommand[0].equals("MISSED")) {

                            // Other player missed the ball - great shot by me.
                            updateScore(0, ack.getString(R.string.great));

                        } else if (splitCommand[0].equals("LOOSING_ACTION")) {

                            // Other player shows frustration: 0 throws the racket towards the referee,
                            // 1 throws the racket on the floor, otherwise hits the ball towards the referee.
                            if (splitCommand.length >= 2) {
                                // 0 throws the racket at the referee, 1 throws it on the floor,
                                // and any other value hits the ball. All three start from the
                                // opponent's current court position. A non-numeric value throws
                                // NumberFormatException.
                                int action = Integer.valueOf(splitCommand[1]);
                                if (action == 0) {
                                    double[] currPosition = new double[3];
                                    mLastRacketPosition[0] = currPosition[0] = mPlayerCurrPosition[1][0];
                                    mLastRacketPosition[1] = currPosition[1] = mPlayerCurrPosition[1][1];
                                    currPosition[2] = 0.7;
                                    mLastRacketPosition[2] = 0.7;

                                    mRacket.setPosition(currPosition);
                                    // The racket here and the ball in the last branch aim at the
                                    // same end point.
                                    double[] racketEndPos = {2.6, 0.0, 0.84};
                                    mRacket.calculateInitialVelocity(-mMinBallVelocity[0], racketEndPos);

                                    mPlayerSprite[1] = mPlayerRacketRefereeSprite[1];
                                    mPlayerSprite[1].resetAnimation();
                                    // The throw time is set 210 ms after now, while the animation
                                    // restarts immediately.
                                    mTimeToThrowRacket = mTime + 210;


                                } else if (action == 1) {

                                    mPlayerSprite[1] = mPlayerRacketFloorSprite[1];
                                    mPlayerSprite[1].resetAnimation();
                                    mCursingPlayer = 1;
                                    // processGameLogic does nothing until mTime reaches
                                    // mRestUntil, so the game holds for 1900 ms while the opponent
                                    // curses.
                                    mRestUntil = mTime + 1900;
                                    double[] currPosition = new double[3];
                                    currPosition[0] = mPlayerCurrPosition[1][0];
                                    currPosition[1] = mPlayerCurrPosition[1][1];
                                    // The sound is panned from the racket's floor position, at
                                    // height 0.
                                    currPosition[2] = 0.0;

                                    float[] soundVolume = mProjector.calculateSoundVolume(currPosition, 1.0);
                                    mSoundPool.play(mSoundIds[7], soundVolume[0] * mVolume, soundVolume[1] * mVolume,
                                            1, 0, 1.0F);

                                } else {
                                    double[] currPosition = new double[3];
                                    currPosition[0] = mPlayerCurrPosition[1][0];
                                    currPosition[1] = mPlayerCurrPosition[1][1];
                                    currPosition[2] = 0.7;

                                    mBall.setPosition(currPosition);
                                    double[] racketEndPos = {2.6, 0.0, 0.84};
                                    mBall.calculateInitialVelocity(-mMaxBallVelocity[1], racketEndPos);

                                    // swing according to player location (side)
                                    if (mPlayerCurrPosition[1][0] < 0)
                                        mPlayerSprite[1] = mPlayerSwingRightSprite[1];
                                    else
                                        mPlayerSprite[1] = mPlayerSwingLeftSprite[1];

                                    mPlayerSprite[1].resetAnimation();

                                }
                            }
                        }
                    }

                }

            }
        }





        // Called once in each game cycle.
        private void processGameLogic() {

            // All game logic, including the multiplayer handshake, is skipped while a rest period
            // is running.
            if (mRestUntil <= mTime) {

                if ((!mPlayByTouch) &&
                        (!mCalibrated)){
                    // no calibration yet - show message
                    setGameMessage(ack.getString(R.string.waiting_for_calibration), 2000);
                    // Pushing standby 1000 ms ahead every cycle keeps the game in standby until
                    // calibration completes.
                    mStandByTillTime = mTime + 1000;

                } else if (mIsMultiplayer) {

                    // In a multiplayer game wait until the other player is ready.
                    if (mWhoIsServing == 0) {    // we serve; keep asking the other player whether he/she is ready
                        // READY is resent at most once per 1000 ms while the opponent has not
                        // answered and a deadline is set.
                        if ((!mPlayerTwoReady) && ((mStandByTillTime != -1) && (mTime > mStandByTillTime))) {

                            if (!mOtherPlayerPaused) {      // do not show message if other player paused game

                                setGameMessage(ack.getString(R.string.waiting_for_opponent), 2000);
                            }

                            mCommunicator.sendMessage("READY");
                            mStandByTillTime = mTime + 1000;

                        }

                    } else {                                    // other player serves; wait for him/her to be ready

                        // The non-serving side never sends READY itself; it only answers one and
                        // then asks for the game type.
                        if (!mPlayerTwoReady) {

                            if (!mOtherPlayerPaused) {

                                // Other player not yet ready, show message and wait for him/her.
                                setGameMessage(ack.getString(R.string.waiting_for_opponent), 2000);
                            }

                            mStandByTillTime = mTime + 1000;

                        } else if (mGameType == 0) {

                            // Game type not known yet, ask the other player and wait for the answer.
                            mCommunicator.sendMessage("WHAT_GAME_TYPE");
                            if (!mOtherPlayerPaused) {

                                // Other player not yet ready, show message and wait for him/her.
                                setGameMessage(ack.getString(R.string.waiting_for_opponent), 2000);
                            }

                            // Standby keeps moving ahead while the game type is 0. Because the
                            // request above is not time-gated, WHAT_GAME_TYPE goes out every cycle
                            // until a GAME_TYPE reply sets the type.
                            mStandByTillTime = mTime + 1000;

                        }
                    }
                }

                setServingPlayerScoreboard(mWhoIsServing);

                double[] currPosition = mBall.getPosition();
                // The referee frame follows the ball's y: below -2.0 gives frame 1, above 2.0
                // gives frame 2, and anything else gives frame 0.
                if (currPosition[1] < -2.0) {

                    // The ball is on the left side; set referee sprite to turn left.
                     mRefereeSprite.setFrame(1);

                } else if (currPosition[1] > 2.0){

                    // The ball is on the right side; set referee sprite to turn right.
                    mRefereeSprite.setFrame(2);

                } else {

                    // Ball near the middle; turn referee sprite front.
                    mRefereeSprite.setFrame(0);
                }


                // If game mode is standby verify whether standby delay has been reached. If standby is over set
                // mode to serve.
                if (mGameMode == 0) {

                    // If ball has bounced too many times move it to player again.
                    if (mGameMode == 0 && mNumBallGroundHits > 3)
                        mBall.initialize();

                    // While players move extend the standby, otherwise set idle sprites.
                    for (int i = 0; i < 2; ++i) {
                        // checkMovement also switches to a running sprite as a side effect. A
                        // moving player pushes the deadline to 110 ms ahead, so the serve never
                        // starts while someone is still walking.
                        if (checkMovement(i)) {

                            if  ((mStandByTillTime != -1) && (mTime > mStandByTillTime)) {

                                mStandByTillTime = mTime + 110;
                            }

                        } else {

                            // Idle sprite depends on whether player is serving (holds the ball) or not.
                            if (mWhoIsServing == i) {
                                mPlayerSprite[i] = mPlayerIdleBallSprite[i];

                            } else {
                                mPlayerSprite[i] = mPlayerIdleSprite[i];
                            }
                        }
                    }

                    // Leaving standby sets serve mode and clears the last hitter and cursing
                    // player to -1.
                    if (((mStandByTillTime != -1) && (mTime > mStandByTillTime))) {

                        ga.hideAdd();
                        mGameMode = 1;
                        mCursingPlayer = -1;
                        mWhoHitBall = -1;            // ball was not hit yet

                        mLeftAudience.setPaused(true);
                        mRightAudience.setPaused(true);

                        mBallThrown = false;
                        // If computer is serving throw the ball automatically.
                        if ((mWhoIsServing == 1) && (!mIsMultiplayer)) {

                            initializeBallPosition(1);
                            mPlayerSprite[1] = mPlayerServe1Sprite[1];
                            mPlayerSprite[1].resetAnimation();

                        } else {

                            // -1 marks that no computer serve is scheduled; mode 1 relies on it to
                            // rethrow a ball that has come to rest.
                            mTimeToHitTheBall = -1;
                        }
                    }

                } else if (mGameMode == 1) {

                    // Players who are not serving run or stand idle.
                    for (int i = 0; i < 2; ++i) {
                        // Because of short-circuit evaluation, checkMovement runs only for the
                        // non-serving player and only after any one-shot animation has finished.
                        // The serving player's sprite is never changed here.
                        if (mWhoIsServing != i
                                && (!mPlayerSprite[i].isPlayOnceType() || mPlayerSprite[i].isAnimationFinished())
                                && (!checkMovement(i))) {

                            mPlayerSprite[i] = mPlayerIdleSprite[i];
                        }
                    }

                    // Computer throws the ball again if the ball came to rest before it was served.
                    if (mBall.isAtRest() && mTimeToHitTheBall == -1 && mWhoIsServing == 1
                            && !mIsMultiplayer) {

                        initializeBallPosition(1);
                        mPlayerSprite[1] = mPlayerServe1Sprite[1];
                        mPlayerSprite[1].resetAnimation();
                    }

                } else if (mGameMode == 2) {

                    double[] ballPos = mBall.getPosition();

                    // Move targets are recalculated only after the ball has touched the ground at
                    // least once since the last hit.
                    if (mNumBallGroundHits > 0 &&
                            (mWhoHitBall == 0 ||
                                    mPlayerCurrPosition[1][1] < ballPos[1] ||
                                    mWhoHitBall == 1 ||
                                    mPlayerCurrPosition[0][1] > ballPos[1] )) {

                        calculateMovePositions();
                    }

                    for (int i = 0; i < 2; ++i) {
                        // The same short-circuit applies here: a one-shot swing plays to its end
                        // before a running or idle sprite replaces it.
                        if ((!mPlayerSprite[i].isPlayOnceType() || mPlayerSprite[i].isAnimationFinished()) && (!checkMovement(i))) {

                            mPlayerSprite[i] = mPlayerIdleSprite[i];

                        }
                    }

                } else if (mGameMode == 3 && (mStandByTillTime != -1) && (mTime > mStandByTillTime)) {

                    // Wait for animations to finish.
                    for (int j = 0; j < 2; ++j) {

                        // Returning leaves the mode at 3, so this check repeats every cycle until
                        // both one-shot animations end.
                        if ((mPlayerSprite[j].isPlayOnceType()) && !mPlayerSprite[j].isAnimationFinished())
                            return;
                    }

                    pauseGameThread(true);

                    if (mIsTournament) {
                        // In a tournament a win is reported only when the local player, index 0,
                        // won.
                        if (mWinner == 0)
                            ga.gameFinished(true);
                        else
                            ga.gameFinished(false);

                    } else {
                        // The interstitial is shown only for unpaid single-player games.
                        if ((!ack.mPayedFor) && (!mCurrentGameData.isMultiplayer()))
                            ga.showInterstitialAdd();

                        // show end of game message;
                        FinishDialog finishDialog = new FinishDialog();
                        finishDialog.show(ack.getFragmentManager(), "finishdialog");
                    }

                    // This gives 1100 ms of standby before the next game can start.
                    mStandByTillTime = mTime + 1100;

                    // reset values for next game
                    mWinner = -1;

                    // Clearing readiness forces a new READY exchange before the next multiplayer
                    // game.
                    mPlayerTwoReady = false;     // used only for multiplayer games

                    mRefereeHitByRacket = false;
                    mLoosingActionPerformed = false;
                    mPlayerSprite[0] = mPlayerIdleSprite[0];
                    mPlayerSprite[1] = mPlayerIdleSprite[1];
                }
            }
        }


        // Sets running sprite according to movement direction; returns false if player did not move.
        private boolean checkMovement(int player) {
            boolean moved;
            // Only x and y are compared, and with exact equality, so any change at all counts as
            // movement.
            if (mPlayerPrevPosition[player][0] == mPlayerCurrPosition[player][0]
                    && mPlayerPrevPosition[player][1] == mPlayerCurrPosition[player][1]) {
                moved = false;
            } else {
                // atan2 takes the x change first, so 0 means moving straight along +y and the
                // angle grows towards +x. For example, player 0 moving dx = 1, dy = 0 gives PI/2,
                // which is above 3 segments, so the right running sprite is chosen.
                double angle = Math.atan2(mPlayerCurrPosition[player][0] - mPlayerPrevPosition[player][0],
                        mPlayerCurrPosition[player][1] - mPlayerPrevPosition[player][1]);
                // opponent looks from the other side of the net
                if (player == 1) {
                    // The opponent's movement is turned by half a circle to match the view from
                    // the other side of the net. For example, the same dx = 1, dy = 0 for player 1
                    // gives 3PI/2, which wraps to -PI/2 and picks the left running sprite.
                    angle += Math.PI;
                }
                // Only player 1 can exceed PI here. The wrap keeps every angle within (-PI, PI],
                // so the two mirrored threshold chains below cover the full circle.
                if (angle > Math.PI) {
                    angle -= 2 * Math.PI;
                }
                // There are eight directions of two segments each, with a segment of PI/8 (22.5
                // degrees). Beyond 7 segments on either side counts as running back.
                double segment = Math.PI / 8;
                if (angle < -7.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunBackSprite[player];
                } else if (angle < -5.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunLBackSprite[player];
                } else if (angle < -3.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunLSprite[player];
                } else if (angle < -1.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunLFrontSprite[player];
                } else if (angle < 0.0) {
                    mPlayerSprite[player] = mPlayerRunFrontSprite[player];
                } else if (angle > 7.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunBackSprite[player];
                } else if (angle > 5.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunRBackSprite[player];
                } else if (angle > 3.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunRSprite[player];
                } else if (angle > 1.0 * segment) {
                    mPlayerSprite[player] = mPlayerRunRFrontSprite[player];
                } else if (angle > 0.0) {
                    mPlayerSprite[player] = mPlayerRunFrontSprite[player];
                }
                moved = true;
            }
            return moved;
        }
    }

}
