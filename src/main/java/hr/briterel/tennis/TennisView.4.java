package hr.briterel.tennis;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.wearable.MessageApi;

import java.util.ArrayList;
import java.util.Random;

/**
 * This view draws the tennis game on a surface and also receives messages from the wearable
 * MessageApi and sensor events.
 */
public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener {
    int[] mSoundIds;
    SoundPool mSoundPool;

    private CurrentGameData mCurrentGameData;
    private boolean mIsMultiplayer;
    private double mAzimuth = 0;

    /**
     * This thread holds the court geometry, physics, timing and difficulty constants together with
     * the match state. Its constructor loads every sprite and sound and sets the difficulty for
     * both players.
     */
    class TennisThread extends Thread {

        private final double mMaxHitStrength = 100;
        private final double mPlayerHeight = 0.9;
        private final double mPlayerCurseSize = 0.5;
        private final double mPlayerCursePosition = 1.1;

        private final double mCurseChanceOnePoint = 0.25;
        private final double mCurseChanceTwoPoints = 0.75;
        private final double mSadChanceTwoPoints = 0.5;
        private final double mCurseChanceThreePoints = 0.5;
        private final double mSadChanceThreePoints = 0.25;
        private final double mSadChanceGamePointsTwo = 0.25;
        private final double mSadChanceGamePointsOne = 0.5;

        private final double mRocketRefereeMatch = 0.5;
        /**
         * Time values named as pauses, durations or times are in milliseconds, consistent with
         * mDelayTime being 1000 / mFrameRate.
         */
        private final long mPauseForRestTime = 1000;
        private final long mPauseForRacketFloor = 1900;
        private final long mPauseForRacketThrow = 210;
        private final long mRacketThrowDuration = 180;

        private final double mRefereeHeight = 1.2;
        private final double mRefereeWidth = 0.6;
        private final double mRefereePosition = 0.65;
        private final double mRefereeLookBound = 2.0;

        private final double mRacketHeight = 0.7;
        private final double mRacketHeightCoeff = 1.7;
        private final double mRacketWidth = 0.5;
        private final double mPlayerWidth = 0.4;
        private final double mPlayerStartPositionX = 0.23;
        private final double mPlayerStartPositionY = 0.55;

        /**
         * This is frames per second. The per-frame delay is derived from it, so player step sizes
         * scale with it.
         */
        private final long mFrameRate = 30;
        private final double mTouchRatio = 0.4;
        private final double mFieldWidth = 4;
        /**
         * The court is twice as long as it is wide: 2 * 4 = 8.
         */
        private final double mFieldLength = 2 * mFieldWidth;
        private final double mOutLineDuel = 1.4;
        private final double mServeLine = 1.8;
        private final long mStandByTime = 1100;
        private final long mStandByTimeAdds = 5000;
        private final long mGameOverTime = 4000;
        private final long mMessageTime = 1000;
        private final double mBallMass = 0.5;
        private final double mBallDiameter = 0.15;
        private final double mBallSizeRelative = 0.025;
        private final double mHitEffectSizeRelative = 0.1;
        private final double mRacketOrientRelative = 0.3;
        private final double mRacketOrientSizeX = 0.63;
        /**
         * The vertical size is the horizontal size negated, -0.63. Changing mRacketOrientSizeX
         * changes both.
         */
        private final double mRacketOrientSizeY = -mRacketOrientSizeX;
        private final double mRacketSizeRelative = 0.1;
        private final double mBallShadowRatio = 0.4444;
        private final double mBallThrowVelocity = 4.0;

        private final long mBallTimingCorrection = 30;
        private final long mHitPointTime = 500;
        private final int mNumGroundHitsToStop = 3;
        private final double mGroundNormalDamping = 0.7;
        private final double mGroundTangentDamping = 0.8;
        private final double mNetAspectRatio = 0.122;
        private final double mNetNormalDamping = 0.1;
        private final double mNetTangentDamping = 0.2;
        private final double mWallNormalDamping = 0.1;
        private final double mWallTangentDamping = 0.4;
        private final double mRefereeNormalDamping = 0.1;
        private final double mRefereeTangentDamping = 0.1;

        private final double mWallPositionRelativeX = 0.8425;
        private final double mWallPositionRelativeY = 0.6763;
        private final double mObstacleSize = 100;

        private final double mTournamentLogoSize = 0.1925;
        private final double mAudiencePositionX = 0.85;
        private final double mAudiencePositionY = 0.60;
        private final double mCalibrationPointAX = 0.6754;
        private final double mCalibrationPointAY = 0.4955;
        private final double mCalibrationPointBX = 0.6427;
        private final double mCalibrationPointBY = 0.2597;

        /**
         * Per-player arrays are indexed 0 and 1, for player one and player two.
         */
        private int[] mPointScore = new int[2];
        private int[] mGameScore = new int[2];

        private double[] mHitPoint = new double[3], mHitEffectPosition = new double[3];
        private double[][] mPlayerCurrPosition = new double[2][2], mPlayerPrevPosition = new double[2][2], mMoveToPosition = new double[2][2];
        private double[] mHitStrength = new double[2];

        private double[] mLastBallPosition = new double[3];
        private double[] mLastRacketPosition = new double[3];

        /**
         * The racket is modelled with the same mass and diameter as the ball.
         */
        private Ball mBall = new Ball(mBallMass, mBallDiameter);
        private Ball mRacket = new Ball(mBallMass, mBallDiameter);

        private final SurfaceHolder mSurfaceHolder;
        private Context mContext;
        private boolean mSurfaceCreated;
        private boolean mThreadRunning;

        private Paint mPaint;

        private Sprite mBackground, mTournamentLogo;
        private Sprite[] mPlayerSprite;
        private Sprite[] mPlayerIdleSprite;
        private Sprite[] mPlayerIdleBallSprite;
        private Sprite[] mPlayerIdleHappySprite;
        private Sprite[] mPlayerIdleSadSprite;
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
        private Sprite mPlayerCurseSprite;
        private Sprite mLeftAudience, mRightAudience;
        private Sprite mBallSprite, mBallShadowSprite, mBallHitSprite;
        private Sprite mHitEffectSprite;
        private Sprite mRacketOrientSprite, mRacketThrowSprite;
        private Sprite mNetSprite;

        public TennisThread(SurfaceHolder surfaceHolder, Context context) {

            // Load the game data if the game was interrupted
            String gameData = mCurrentGameData.getResumeData();
            if (gameData != null) {
                loadGameState(gameData);
            }

            // Initialize various graphic groups
            mSurfaceHolder = surfaceHolder;

            mContext = context;
            mSurfaceCreated = false;
            mThreadRunning = false;

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(20);

            mBackground = new Sprite(1, "tennis_field_00", mContext, -1, -1, false, false);
            mTournamentLogo = null;

            mPlayerSprite = new Sprite[2];
            mPlayerIdleSprite = new Sprite[2];
            mPlayerIdleBallSprite = new Sprite[2];
            mPlayerIdleHappySprite = new Sprite[2];
            mPlayerIdleSadSprite = new Sprite[2];
            mPlayerIdleSprite[0] = new Sprite(33, "player1_idle_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleBallSprite[0] = new Sprite(33, "player1_idle_ball_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleHappySprite[0] = new Sprite(33, "player1_idle_happy_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleSadSprite[0] = new Sprite(33, "player1_idle_sad_00000", mContext, 0.0425, 0.5925, false, true);

            mPlayerRunBackSprite = new Sprite[2];
            mPlayerRunFrontSprite = new Sprite[2];
            mPlayerRunLSprite = new Sprite[2];
            mPlayerRunLBackSprite = new Sprite[2];
            mPlayerRunLFrontSprite = new Sprite[2];
            mPlayerRunRSprite = new Sprite[2];
            mPlayerRunRBackSprite = new Sprite[2];
            mPlayerRunRFrontSprite = new Sprite[2];
            mPlayerRunBackSprite[0] = new Sprite(6, "player1_run_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunFrontSprite[0] = new Sprite(6, "player1_run_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLSprite[0] = new Sprite(6, "player1_run_l_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLBackSprite[0] = new Sprite(6, "player1_run_l_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLFrontSprite[0] = new Sprite(6, "player1_run_l_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRSprite[0] = new Sprite(6, "player1_run_r_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRBackSprite[0] = new Sprite(6, "player1_run_r_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRFrontSprite[0] = new Sprite(6, "player1_run_r_front_00000", mContext, 0.0486, 0.6771, false, true);

            mPlayerSwingRightSprite = new Sprite[2];
            mPlayerSwingLeftSprite = new Sprite[2];
            mPlayerServe1Sprite = new Sprite[2];
            mPlayerServe2Sprite = new Sprite[2];
            mPlayerSwingRightSprite[0] = new Sprite(11, "player1_hit1_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerSwingLeftSprite[0] = new Sprite(11, "player1_hit2_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerServe1Sprite[0] = new Sprite(10, "player1_serve1_00000", mContext, 0.0425, 0.5925, true, true);
            mPlayerServe2Sprite[0] = new Sprite(11, "player1_serve2_00000", mContext, 0.0425, 0.5925, true, true);

            mPlayerRacketFloorSprite = new Sprite[2];
            mPlayerRacketRefereeSprite = new Sprite[2];
            mPlayerRacketFloorSprite[0] = new Sprite(45, "player1_racquet_throw_floor_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerRacketRefereeSprite[0] = new Sprite(19, "player1_racquet_throw_referee_player_00000", mContext, 0.0486, 0.6771, true, true);

            mPlayerCurseSprite = new Sprite(6, "curses_00000", mContext, -1, -1, false, true);
            mLeftAudience = new Sprite(4, "audience_left_00000", mContext, 0, -1, false, false);
            mRightAudience = new Sprite(4, "audience_right_00000", mContext, 0, -1, false, false);

            mBallSprite = new Sprite(25, "ball_00000", mContext, -1, -1, false, true);
            mBallShadowSprite = new Sprite(1, "ball_shadow_000", mContext, -1, -1, false, true);
            mBallHitSprite = new Sprite(1, "ball_shadow_000", mContext, -1, -1, false, true);
            mHitEffectSprite = new Sprite(4, "effect_hit_00000", mContext, 0.5, -1, true, true);
            mHitEffectSprite.setAnimationFinished(true);
            mRacketOrientSprite = new Sprite(36, "racket_orientation_360_00000", mContext, -1, -1, false, false);
            mRacketOrientSprite.setPaused(true);
            mRacketThrowSprite = new Sprite(5, "racket_throw_00000", mContext, -1, -1, false, true);
            mNetSprite = new Sprite(1, "tennis_field_net_00", mContext, -1, -1, false, false);
            mRefereeSprite = new Sprite(5, "referee_00", mContext, 0.119, 0.841, false, false);
            mRefereeChairSprite = new Sprite(1, "referee_chair_00", mContext, 0.119, 0.841, false, false);
            mRefereeFallBehindSprite = new Sprite(14, "referee_fall_behind_00000", mContext, 0.2, 0.841, true, false);
            mRefereeFallFrontSprite = new Sprite(14, "referee_fall_front_00000", mContext, 0.2, 0.841, true, false);
            mRefereeSprite.setPaused(true);

            // Player 2's sprites
            String _suffix = "player";
            // A tournament opponent's sprites come from the numbered asset set for
            // getPlayerTwoNum(). Any other game uses the "player2" set, so a matching asset group
            // must exist for every possible opponent number.
            if (mCurrentGameData.isTournament()) {
                _suffix = _suffix + Integer.toString(mCurrentGameData.getPlayerTwoNum());
            } else {
                 _suffix = _suffix + "2";
            }
            mPlayerIdleSprite[1] = new Sprite(33, _suffix + "_idle_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleBallSprite[1] = new Sprite(33, _suffix + "_idle_ball_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleHappySprite[1] = new Sprite(33, _suffix + "_idle_happy_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleSadSprite[1] = new Sprite(33, _suffix + "_idle_sad_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerRunBackSprite[1] = new Sprite(6, _suffix + "_run_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunFrontSprite[1] = new Sprite(6, _suffix + "_run_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLSprite[1] = new Sprite(6, _suffix + "_run_l_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLBackSprite[1] = new Sprite(6, _suffix + "_run_l_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLFrontSprite[1] = new Sprite(6, _suffix + "_run_l_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRSprite[1] = new Sprite(6, _suffix + "_run_r_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRBackSprite[1] = new Sprite(6, _suffix + "_run_r_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRFrontSprite[1] = new Sprite(6, _suffix + "_run_r_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerSwingRightSprite[1] = new Sprite(11, _suffix + "_hit1_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerSwingLeftSprite[1] = new Sprite(11, _suffix + "_hit2_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerServe1Sprite[1] = new Sprite(10, _suffix + "_serve1_00000", mContext, 0.0425, 0.5925, true, true);
            mPlayerServe2Sprite[1] = new Sprite(11, _suffix + "_serve2_00000", mContext, 0.0425, 0.5925, true, true);
            mPlayerRacketFloorSprite[1] = new Sprite(45, _suffix + "_racquet_throw_floor_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerRacketRefereeSprite[1] = new Sprite(19, _suffix + "_racquet_throw_referee_player_00000", mContext, 0.0486, 0.6771, true, true);

            // Both players start in the plain idle animation before the server is known.
            mPlayerSprite[0] = mPlayerIdleSprite[0];
            mPlayerSprite[1] = mPlayerIdleSprite[1];

            // Setup various parameters based if it is a tournament or single game
            mGameType = mCurrentGameData.getNumGems();
            mGameLevel = mCurrentGameData.getGameLevel();

            mMinBallVelocity = new double[2];
            mMaxBallVelocity = new double[2];
            mMinServeVelocity = new double[2];
            mMaxServeVelocity = new double[2];
            mHitError = new double[2];
            mHitMinLength = new double[2];
            mHitMaxLength = new double[2];
            mServeMinLength = new double[2];
            mServeMaxLength = new double[2];
            mPlayerMaxSpeed = new double[2];
            mHitProximity = new double[2][3];

            // Setup player one values (these are always the same)
            mHitError[0] = 0.1;

            mHitMinLength[0] = 2.8;
            mHitMaxLength[0] = 3.8;
            mServeMinLength[0] = 1.62;
            mServeMaxLength[0] = 1.63;
            mPlayerMaxSpeed[0] = 0.0015;
            // Player one's fixed proximity values fill row 1 of mHitProximity, while each
            // difficulty branch below fills row 0. Keep this split if the rows are reordered.
            mHitProximity[1][0] = 0.3;
            mHitProximity[1][1] = 0.9;
            mHitProximity[1][2] = 0.7;

            int tournamentGameLevel = -1;
            if (mCurrentGameData.isTournament()) {
                int tournamentLevel = mCurrentGameData.getTournamentLevel();
                int tournamentId = mCurrentGameData.getTournamentId();

                int[] gameLevels = {1, 1, 2, 1, 2, 2, 2, 2, 3, 2, 3, 3, 3, 3, 4};
                // Each tournament has three levels, so the table holds three entries per
                // tournament. Fifteen entries cover tournament ids 1 to 5 and levels 1 to 3. For
                // example, id 2 and level 3 give index (1 * 3 + 2) = 5, which is game level 2.
                // Values outside those ranges throw ArrayIndexOutOfBoundsException.
                tournamentGameLevel = gameLevels[((tournamentId - 1) * 3 + tournamentLevel - 1)];
            }

            // Setup player two parameters, based if it is a tournament or single game
            if ((mGameLevel != 0 && tournamentGameLevel != 1) && (mGameLevel == 1 || tournamentGameLevel == 2 || mIsMultiplayer)) {
                mMinBallVelocity[0] = 7.0;
                mMaxBallVelocity[0] = 11.5;
                mMinBallVelocity[1] = 8.5;
                mMaxBallVelocity[1] = 11.5;
                mMinServeVelocity[0] = 11.0;
                mMaxServeVelocity[0] = 13.0;
                mMinServeVelocity[1] = 12.0;
                mMaxServeVelocity[1] = 13.0;
                mHitError[1] = 0.3;
                mOutLineCoefficient = 0.35;
                mServeLineCoefficient = 0.35;
                mHitMinLength[1] = 1.5;
                mHitMaxLength[1] = 4.1;
                mServeMinLength[1] = 1.4;
                mServeMaxLength[1] = 1.65;
                mPlayerMaxSpeed[1] = 0.0014;
                mHitProximity[0][0] = 0.45;
                mHitProximity[0][1] = 1.3;
                mHitProximity[0][2] = 1.0;

            } else if ((mGameLevel != 0 && tournamentGameLevel != 1) && (mGameLevel == 2 || tournamentGameLevel == 3)) { // TOUGH
                mMinBallVelocity[0] = 7.0;
                mMaxBallVelocity[0] = 13.0;
                mMinBallVelocity[1] = 10.0;
                mMaxBallVelocity[1] = 13.0;
                mMinServeVelocity[0] = 12.0;
                mMaxServeVelocity[0] = 14.0;
                mMinServeVelocity[1] = 13.0;
                mMaxServeVelocity[1] = 14.0;
                mHitError[1] = 0.2;
                mOutLineCoefficient = 0.7;
                mServeLineCoefficient = 0.7;
                mHitMinLength[1] = 2.0;
                mHitMaxLength[1] = 3.9;
                mServeMinLength[1] = 1.5;
                mServeMaxLength[1] = 1.6;
                mPlayerMaxSpeed[1] = 0.0015;
                mHitProximity[0][0] = 0.3;
                mHitProximity[0][1] = 0.9;
                mHitProximity[0][2] = 0.7;

            } else if (mGameLevel != 0 && tournamentGameLevel != 1) { // HARDEST
                mMinBallVelocity[0] = 7.0;
                mMaxBallVelocity[0] = 13.0;
                mMinBallVelocity[1] = 12.0;
                mMaxBallVelocity[1] = 13.0;
                mMinServeVelocity[0] = 10.0;
                mMaxServeVelocity[0] = 15.8;
                mMinServeVelocity[1] = 15.6;
                mMaxServeVelocity[1] = 15.8;
                mHitError[1] = 0.0;
                mOutLineCoefficient = 0.9;
                mServeLineCoefficient = 0.9;
                mHitMinLength[1] = 2.8;
                mHitMaxLength[1] = 3.7;
                mServeMinLength[1] = 1.62;
                mServeMaxLength[1] = 1.63;
                mPlayerMaxSpeed[1] = 0.0015;
                mHitProximity[0][0] = 0.3;
                mHitProximity[0][1] = 0.9;
                mHitProximity[0][2] = 0.7;

            } else {     // BEGINNER
                mMinBallVelocity[0] = 7.0;
                mMaxBallVelocity[0] = 10.0;
                mMinBallVelocity[1] = 7.0;
                mMaxBallVelocity[1] = 10.0;
                mMinServeVelocity[0] = 10.0;
                mMaxServeVelocity[0] = 12.0;
                mMinServeVelocity[1] = 11.0;
                mMaxServeVelocity[1] = 12.0;
                mHitError[1] = 0.4;
                mOutLineCoefficient = 0;
                mServeLineCoefficient = 0;
                mHitMinLength[1] = 1.0;
                mHitMaxLength[1] = 4.3;
                mServeMinLength[1] = 1.3;
                mServeMaxLength[1] = 1.7;
                mPlayerMaxSpeed[1] = 0.0013;
                mHitProximity[0][0] = 0.6;
                mHitProximity[0][1] = 1.8;
                mHitProximity[0][2] = 1.4;
            }

            // Setup time-related variables with delta time
            mGameMode = 0;
            pauseGameThread(true);
            mOtherPlayerPaused = false;
            mGameLoaded = false;

            mTime = 0;
            // -1 marks that no stand-by or rest deadline is pending.
            mStandByTillTime = -1;
            mRestUntil = -1;

            // -1 is outside the 0/1 player range, so it stands for no player here and for mWinner
            // and mWhoHitBall.
            mCursingPlayer = -1;
            mWinner = -1;

            mRefereeHitByRacket = false;

            // Both operands are integral and mFrameRate is a long, so this is integer division:
            // 1000 / 30 = 33 ms, not 33.33.
            mDelayTime = 1000 / mFrameRate;
            mDistanceIncrement = new double[2];
            // Speeds are in distance per millisecond, so this is the farthest step per frame. For
            // player 0 it is 33 * 0.0015 = 0.0495. The beginner opponent gets 33 * 0.0013 =
            // 0.0429.
            mDistanceIncrement[0] = mDelayTime * mPlayerMaxSpeed[0];
            mDistanceIncrement[1] = mDelayTime * mPlayerMaxSpeed[1];

            mProjector = new Projector();

            mPlayerSize = 0;
            mWhoHitBall = -1;

            if (mIsMultiplayer) {
                String p1Id = mCurrentGameData.getPlayerOneId();
                String p2Id = mCurrentGameData.getPlayerTwoId();

                // The serve goes to player 0 only when player one's id sorts after player two's.
                // Equal ids give the serve to player 1. A null id throws before any serve is
                // chosen.
                int value = p1Id.compareTo(p2Id);

                if (value > 0) {
                    mWhoIsServing = 0;
                } else {
                    mWhoIsServing = 1;
                }
            } else {
                // Outside multiplayer, the first server is a random 0 or 1.
                mWhoIsServing = new Random().nextInt(2);
            }

            // Both players were set to plain idle above. Only the server's sprite is replaced with
            // the ball-holding one, so this must stay after those assignments.
            if (mWhoIsServing == 0) {  // The serving player holds the ball
                mPlayerSprite[0] = mPlayerIdleBallSprite[0];
            } else {  // The serving player holds the ball
                mPlayerSprite[1] = mPlayerIdleBallSprite[1];
            }

            mServeHit = false;
            mFaultOnce = false;
            mLoosingActionPerformed = false;
            mBallThrown = false;

            // Players start mirrored about the court centre. Player 0 is at (0.23 * 4, -0.55 * 8)
            // = (0.92, -4.4) and player 1 at (-0.92, 4.4). Previous and current positions start
            // equal.
            mPlayerPrevPosition[0][0] = mPlayerCurrPosition[0][0] = mPlayerStartPositionX * mFieldWidth;
            mPlayerPrevPosition[0][1] = mPlayerCurrPosition[0][1] = -1 * mPlayerStartPositionY * mFieldLength;
            mPlayerPrevPosition[1][0] = mPlayerCurrPosition[1][0] = -1 * mPlayerStartPositionX * mFieldWidth;
            mPlayerPrevPosition[1][1] = mPlayerCurrPosition[1][1] = mPlayerStartPositionY * mFieldLength;

            mTimeToHitTheBall = mTimeToThrowRacket = 0;
            // Move targets start at the current positions. arraycopy copies the values, so each
            // target row is independent of the position row.
            for (int i = 0; i < 2; ++i) {
                System.arraycopy(mPlayerCurrPosition[i], 0, mMoveToPosition[i], 0, 2);
            }
            mPositionsSwitched = false;
            mTouchDownPosition = new int[2];
            mTouchMovePosition = new int[2];

            mInteractionRequested = false;
            mAzimuth = 0;

            mLastBallPosition = mBall.getPosition();
            mLastRacketPosition = mRacket.getPosition();

            mHitPointUpToTime = 0;
            mTimeForRacketSound = 0;
            mNumBallGroundHits = 0;

            mBallSize = 0;
            mBallShadowSize = 0;
            mHitEffectSize = 0;
            mRacketOrientSize = 0;
            mRacketThrowSize = 0;

            double[] limits;

            // The ground plane is made far larger than the court: x spans ±100 * 4 = ±400 and y
            // spans ±100 * 8 = ±800.
            limits = new double[]{-mObstacleSize * mFieldWidth, mObstacleSize * mFieldWidth, -mObstacleSize * mFieldLength, mObstacleSize * mFieldLength};
            mGroundObstacle = new Obstacle(2, 0, limits, mGroundNormalDamping, mGroundTangentDamping);

            // The net lies on the y = 0 plane. It spans height 0 to 0.122 * 4 = 0.488 and x from
            // -2 to 2, the full court width.
            limits = new double[]{0, mNetAspectRatio * mFieldWidth, -0.5 * mFieldWidth, 0.5 * mFieldWidth};
            mNetObstacle = new Obstacle(1, 0, limits, mNetNormalDamping, mNetTangentDamping);

            // The walls sit at x = ±0.8425 * 4 = ±3.37 and y = ±0.6763 * 8 = ±5.4104. Each wall is
            // bounded by ±100 along its other axes.
            mWallPositionX = mWallPositionRelativeX * mFieldWidth;
            mWallPositionY = mWallPositionRelativeY * mFieldLength;
            mWallObstacles = new ArrayList<>();
            limits = new double[]{-mObstacleSize, mObstacleSize, -mObstacleSize, mObstacleSize};
            mWallObstacles.add(new Obstacle(0, mWallPositionX, limits, mWallNormalDamping, mWallTangentDamping));
            mWallObstacles.add(new Obstacle(0, -mWallPositionX, limits, mWallNormalDamping, mWallTangentDamping));
            mWallObstacles.add(new Obstacle(1, mWallPositionY, limits, mWallNormalDamping, mWallTangentDamping));
            mWallObstacles.add(new Obstacle(1, -mWallPositionY, limits, mWallNormalDamping, mWallTangentDamping));

            // Initialize referee obstacles; the same limits array is refilled for each pair
            mRefereeObstacles = new ArrayList<>();

            // The referee is a box of five faces: two y faces, two x faces and a top, with no
            // bottom. Its x range is 0.65 * 4 ± 0.3 = 2.3 to 2.9, its y range is -0.3 to 0.3, and
            // its height runs from 0 to 1.2.
            limits = new double[4];
            limits[0] = 0;
            limits[1] = mRefereeHeight;
            limits[2] = mRefereePosition * mFieldWidth - 0.5 * mRefereeWidth;
            limits[3] = mRefereePosition * mFieldWidth + 0.5 * mRefereeWidth;
            mRefereeObstacles.add(new Obstacle(1, -0.5 * mRefereeWidth, limits, mRefereeNormalDamping, mRefereeTangentDamping));
            mRefereeObstacles.add(new Obstacle(1, 0.5 * mRefereeWidth, limits, mRefereeNormalDamping, mRefereeTangentDamping));
            // The values set here must stay in step with the box bounds used by the y faces above.
            // A change to mRefereeWidth, mRefereeHeight or mRefereePosition moves all five faces
            // together.
            limits[0] = -0.5 * mRefereeWidth;
            limits[1] = 0.5 * mRefereeWidth;
            limits[2] = 0;
            limits[3] = mRefereeHeight;
            mRefereeObstacles.add(new Obstacle(0, mRefereePosition * mFieldWidth - 0.5 * mRefereeWidth, limits, mRefereeNormalDamping, mRefereeTangentDamping));
            mRefereeObstacles.add(new Obstacle(0, mRefereePosition * mFieldWidth + 0.5 * mRefereeWidth, limits, mRefereeNormalDamping, mRefereeTangentDamping));
            limits[0] = mRefereePosition * mFieldWidth - 0.5 * mRefereeWidth;
            limits[1] = mRefereePosition * mFieldWidth + 0.5 * mRefereeWidth;
            limits[2] = -0.5 * mRefereeWidth;
            limits[3] = 0.5 * mRefereeWidth;
            // The top face sits at z = mRefereeHeight and covers the same x and y ranges as the
            // side faces.
            mRefereeObstacles.add(new Obstacle(2, mRefereeHeight, limits, mRefereeNormalDamping, mRefereeTangentDamping));

            // Initialize sound pool, whose old constructor is deprecated in API >= 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createNewSoundPool();
            } else {
                createOldSoundPool();
            }

            // Load sounds and save their ids
            mSoundIds = new int[12];
            mSoundIds[0] = mSoundPool.load(mContext, R.raw.racket_hit_ball, 1);
            mSoundIds[1] = mSoundPool.load(mContext, R.raw.ball_hit_floor, 1);
            mSoundIds[2] = mSoundPool.load(mContext, R.raw.racket_swoosh, 1);
            mSoundIds[3] = mSoundPool.load(mContext, R.raw.audience_applause, 1);
            mSoundIds[4] = mSoundPool.load(mContext, R.raw.crowd_saying_ahh, 1);
            mSoundIds[5] = mSoundPool.load(mContext, R.raw.ball_hit_net, 1);
            mSoundIds[6] = mSoundPool.load(mContext, R.raw.racket_fly_rotating, 1);
            mSoundIds[7] = mSoundPool.load(mContext, R.raw.racket_to_ground, 1);
            mSoundIds[8] = mSoundPool.load(mContext, R.raw.referee_scream_points, 1);
            mSoundIds[9] = mSoundPool.load(mContext, R.raw.referee_scream_points2, 1);
            mSoundIds[10] = mSoundPool.load(mContext, R.raw.referee_scream_points3, 1);
            mSoundIds[11] = mSoundPool.load(mContext, R.raw.referee_hit_and_fall_back, 1);

        }
    }
}
