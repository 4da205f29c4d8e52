package hr.briterel.tennis;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.wearable.MessageApi;

/**
 * A game surface that also receives wearable messages and sensor events. It owns sound, screen
 * size, multiplayer state and the communicator shared with its thread.
 */
public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener
{
    /**
     * Holds the game state and performs layout, input handling and shot computation for the view.
     */
    class TennisThread extends Thread
    {
        public void setSurfaceSize()
        {
            // Layout is rebuilt under the holder lock so that no one sees half-resized sprites.
            synchronized(mSurfaceHolder)
            {
                mBackground.resizeBitmaps(mScreenHeight);
                int[] pos = {mScreenWidth/2, mScreenHeight};
                mBackground.setPosition(pos);

                if (mIsTournament)
                {
                    // The logo resource name is built as "tournament_logo_game_<id>_0".
                    String nameStart = "tournament_logo_game_" + Integer.toString(mCurrentGameData.getTournamentId()) + "_" + "0";
                    mTournamentLogo = new Sprite(1, nameStart, mContext, -1.0, -1.0, false, false);
                    int size = (int)(mScreenHeight*0.1925);
                    mTournamentLogo.resizeBitmaps(size);
                    int[] pos1 = {mScreenWidth/2, size};
                    mTournamentLogo.setPosition(pos1);
                }

                double screenRatio = (double)mScreenWidth / (double)mScreenHeight;
                int[] backgroundSize = mBackground.getSize();
                double backgroundVisibleHeight = (double)backgroundSize[1];
                double backgroundVisibleWidth = backgroundVisibleHeight * screenRatio;
                // The background keeps its full height on screen and is cropped equally on both
                // sides to fit the screen's aspect ratio. For example, a 2000x1000 background on a
                // 1600x900 screen shows 1777.8 units of width, cutting 111.1 from each side.
                double backgroundLeftCut = ((double)backgroundSize[0] - backgroundVisibleWidth) / 2;

                // Court reference points are given as fractions of the full background width and
                // are remapped into screen pixels past the cropped edge. For example, 0.6754 of
                // 2000 is 1350.8, which minus 111.1, divided by 1777.8 and times 1600 gives about
                // x = 1116.
                mProjector.setUp((0.6754*(double)backgroundSize[0] - backgroundLeftCut) / backgroundVisibleWidth * (double)mScreenWidth, 0.4955*(double)mScreenHeight, (0.6427*(double)backgroundSize[0] - backgroundLeftCut) / backgroundVisibleWidth * (double)mScreenWidth, 0.2597*(double)mScreenHeight, mScreenWidth, mScreenHeight, 4.0, 8.0);

                mLeftAudience.resizeBitmaps((int)(1.0843*(double)mScreenHeight));
                double audiencePosition3D[] = {-3.4, -4.8, 0};
                mLeftAudience.setPosition(mProjector.project(audiencePosition3D));
                mLeftAudience.setIncrement(2);
                mRightAudience.resizeBitmaps((int)(1.0843*(double)mScreenHeight));
                // The same array is reused and its x mirrored, so the right audience sits at x =
                // +3.4. The left audience must be projected before this negation.
                audiencePosition3D[0] = -audiencePosition3D[0];
                mRightAudience.setPosition(mProjector.project(audiencePosition3D));
                mRightAudience.setIncrement(2);
                // Both audiences start paused with frame -1 until something else starts them.
                mLeftAudience.setFrame(-1);
                mRightAudience.setFrame(-1);
                mLeftAudience.setPaused(true);
                mRightAudience.setPaused(true);

                mBallSize = (int)(0.025*(double)mScreenHeight);
                // The shadow is 0.4444 of the ball size. At a height of 1080 the ball is 27 pixels
                // and the shadow 11, because of int truncation.
                mBallShadowSize = (int)((double)mScreenHeight*0.025*0.4444);
                mHitEffectSize = (int)(0.1*(double)mScreenHeight);
                mRacketOrientSize = (int)(0.3*(double)mScreenHeight);
                mRacketThrowSize = (int)(0.1*(double)mScreenHeight);
                mPlayerSize = mProjector.projectLength(0.9);
                int netHeight = mProjector.projectLength(0.488);
                mNetSprite.resizeBitmaps(netHeight);
                double zeroPos[] = new double[3];
                mNetSprite.setPosition(mProjector.project(zeroPos));
                mRacketOrientSprite.resizeBitmaps(mRacketOrientSize);
                double racketOrientCenter[] = {2.52, -5.04, 0};
                mRacketOrientSprite.setPosition(mProjector.project(racketOrientCenter));
                int refereeSize = mProjector.projectLength(1.2);
                mRefereeSprite.resizeBitmaps(refereeSize);
                double refereeCenter[] = {2.6, 0, 0};
                mRefereeSprite.setPosition(mProjector.project(refereeCenter));
                mRefereeChairSprite.resizeBitmaps(refereeSize);
                mRefereeFallBehindSprite.resizeBitmaps((int)(1.25*(double)refereeSize));
                mRefereeFallFrontSprite.resizeBitmaps((int)(1.25*(double)refereeSize));
                mRefereeChairSprite.setPosition(mProjector.project(refereeCenter));
                mRefereeFallBehindSprite.setPosition(mProjector.project(refereeCenter));
                mRefereeFallFrontSprite.setPosition(mProjector.project(refereeCenter));

                // This is set only after every sprite and size above has been computed under the
                // lock.
                mSurfaceCreated = true;
            }
        }

        private int mapOrientationFrame()
        {
            int orientation;
            // Each 10-degree azimuth band selects one of 36 frames (0 to 35). For example, -90
            // gives 26 and 20 gives 0. The band -5 to 15 is 20 degrees wide and maps to 35, while
            // 175 and above map to 16 and below -175 to 17.
            if (mAzimuth < -175) orientation = 17;
            else if (mAzimuth < -165) orientation = 18;
            else if (mAzimuth < -155) orientation = 19;
            else if (mAzimuth < -145) orientation = 20;
            else if (mAzimuth < -135) orientation = 21;
            else if (mAzimuth < -125) orientation = 22;
            else if (mAzimuth < -115) orientation = 23;
            else if (mAzimuth < -105) orientation = 24;
            else if (mAzimuth < -95) orientation = 25;
            else if (mAzimuth < -85) orientation = 26;
            else if (mAzimuth < -75) orientation = 27;
            else if (mAzimuth < -65) orientation = 28;
            else if (mAzimuth < -55) orientation = 29;
            else if (mAzimuth < -45) orientation = 30;
            else if (mAzimuth < -35) orientation = 31;
            else if (mAzimuth < -25) orientation = 32;
            else if (mAzimuth < -15) orientation = 33;
            else if (mAzimuth < -5) orientation = 34;
            else if (mAzimuth < 15) orientation = 35;
            else if (mAzimuth < 25) orientation = 0;
            else if (mAzimuth < 35) orientation = 1;
            else if (mAzimuth < 45) orientation = 2;
            else if (mAzimuth < 55) orientation = 3;
            else if (mAzimuth < 65) orientation = 4;
            else if (mAzimuth < 75) orientation = 5;
            else if (mAzimuth < 85) orientation = 6;
            else if (mAzimuth < 95) orientation = 7;
            else if (mAzimuth < 105) orientation = 8;
            else if (mAzimuth < 115) orientation = 9;
            else if (mAzimuth < 125) orientation = 10;
            else if (mAzimuth < 135) orientation = 11;
            else if (mAzimuth < 145) orientation = 12;
            else if (mAzimuth < 155) orientation = 13;
            else if (mAzimuth < 165) orientation = 14;
            else if (mAzimuth < 175) orientation = 15;
            else orientation = 16;

            return orientation;
        }

        private void initializeBallPosition(int playerId)
        {
            // The ball starts 0.5 beside the player, toward +x for player 0 and toward -x for
            // player 1, at height 1.19 with upward velocity 4.
            if (playerId == 0) mLastBallPosition[0] = mPlayerCurrPosition[playerId][0] + 0.5;
            else mLastBallPosition[0] = mPlayerCurrPosition[playerId][0] - 0.5;
            mLastBallPosition[1] = mPlayerCurrPosition[playerId][1];
            mLastBallPosition[2] = 1.19;
            double[] velocity = {0, 0, 4};
            mBall.setPosition(mLastBallPosition);
            mBall.setVelocity(velocity);
            // Only player 1 schedules its own hit, at the ball's return time scaled by 1000 onto
            // the mTime clock.
            if (playerId == 1) mTimeToHitTheBall = mTime + (long)(mBall.getTimeBack()*1000.0);
        }

        public void processInteraction()
        {
            if (mInteractionRequested)
            {
                // The flag is cleared first so that each request is handled at most once, even in
                // modes that ignore it.
                mInteractionRequested = false;

                // Mode 0 consumes the request without acting.
                if (mGameMode == 0);
                else if (mGameMode == 1)
                {
                    if (mWhoIsServing == 0)
                    {
                        // On your own serve, the first interaction throws the ball and the second
                        // swings at it.
                        if (!mBallThrown)
                        {
                            initializeBallPosition(0);
                            mPlayerSprite[0] = mPlayerServe1Sprite[0];
                            mPlayerSprite[0].resetAnimation();
                            mBallThrown = true;
                            if (hr.briterel.tennis.TennisView.this.mIsMultiplayer)
                            {
                                hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("BALL_THROWN");
                            }
                        }
                        else
                        {
                            mPlayerSprite[0] = mPlayerServe2Sprite[0];
                            mPlayerSprite[0].resetAnimation();
                            mServeHit = true;
                            swingTheRacket(0);
                        }
                    }
                    else
                    {
                        if (mHitStrength[0] > 0) mPlayerSprite[0] = mPlayerSwingRightSprite[0];
                        else mPlayerSprite[0] = mPlayerSwingLeftSprite[0];
                        mPlayerSprite[0].resetAnimation();
                        swingTheRacket(0);
                    }
                }
                else if (mGameMode == 2)
                {
                    if (mHitStrength[0] > 0) mPlayerSprite[0] = mPlayerSwingRightSprite[0];
                    else mPlayerSprite[0] = mPlayerSwingLeftSprite[0];
                    mPlayerSprite[0].resetAnimation();
                    mServeHit = false;
                    swingTheRacket(0);
                }
                else if (mGameMode == 3)
                {
                    // The losing reaction runs once per loss, and only when player 1 won. A
                    // strength above 50 drops the racket, below -50 throws it at the referee, and
                    // anything else hits the ball toward the referee.
                    if ((mWinner == 1) && (!mLoosingActionPerformed))
                    {
                        mLoosingActionPerformed = true;
                        if (mHitStrength[0] > 50)
                        {
                            if (hr.briterel.tennis.TennisView.this.mIsMultiplayer)
                            {
                                // The numeric suffix tells the peer which reaction was chosen: 1
                                // for floor, 0 for racket throw and 2 for ball.
                                hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("LOOSING_ACTION,1");
                            }
                            mPlayerSprite[0] = mPlayerRacketFloorSprite[0];
                            mPlayerSprite[0].resetAnimation();
                            mCursingPlayer = 0;
                            // Play rests 1900 mTime units after the racket is dropped.
                            mRestUntil = mTime + 1900;
                            double[] soundPos = {mPlayerCurrPosition[0][0], mPlayerCurrPosition[0][1], 0};
                            float[] vol = mProjector.calculateSoundVolume(soundPos, 1.0);
                            mSoundPool.play(mSoundIds[7], vol[0]*mVolume, vol[1]*mVolume, 1 /*priority*/, 0 /*loop*/, 1.0f /*rate*/);
                        }
                        else if (mHitStrength[0] < -50)
                        {
                            if (hr.briterel.tennis.TennisView.this.mIsMultiplayer)
                            {
                                hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("LOOSING_ACTION,0");
                            }
                            double[] racketPosition = new double[3];
                            // The chained assignment keeps mLastRacketPosition equal to the
                            // throw's start point.
                            racketPosition[0] = mLastRacketPosition[0] = mPlayerCurrPosition[0][0];
                            racketPosition[1] = mLastRacketPosition[1] = mPlayerCurrPosition[0][1];
                            racketPosition[2] = mLastRacketPosition[2] = 0.7;
                            mRacket.setPosition(racketPosition);
                            // The target is the referee's court point (2.6, 0) from refereeCenter,
                            // at chair height.
                            double racketTarget[] = {2.6, 0, 0.84};
                            mRacket.calculateInitialVelocity(mMinBallVelocity[0], racketTarget);
                            mPlayerSprite[0] = mPlayerRacketRefereeSprite[0];
                            mPlayerSprite[0].resetAnimation();
                            // The racket leaves 210 mTime units after the throwing animation
                            // starts.
                            mTimeToThrowRacket = mTime + 210;
                        }
                        else
                        {
                            if (hr.briterel.tennis.TennisView.this.mIsMultiplayer)
                            {
                                hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("LOOSING_ACTION,2");
                            }
                            double[] ballPosition = {mPlayerCurrPosition[0][0], mPlayerCurrPosition[0][1], 0.7};
                            mBall.setPosition(ballPosition);
                            double ballTarget[] = {2.6, 0, 0.84};
                            double ballSpeed = mMaxBallVelocity[0];
                            mBall.calculateInitialVelocity(ballSpeed, ballTarget);
                            if (mPlayerCurrPosition[0][0] > 0) mPlayerSprite[0] = mPlayerSwingRightSprite[0];
                            else mPlayerSprite[0] = mPlayerSwingLeftSprite[0];
                            mPlayerSprite[0].resetAnimation();
                        }
                    }
                }
            }
        }

        //returns if he/she stroke the ball
        private boolean swingTheRacket(int playerId)
        {
            // On a serve the swing side is fixed by who serves. Otherwise player 0 picks the side
            // from the sign of its strength, and player 1 from which half the ball is in.
            boolean forehand = true;
            double[] ballPosition = mBall.getPosition();
            if (mGameMode == 1)
            {
                if (mWhoIsServing == 0) forehand = true;
                else forehand = false;
            }
            else
            {
                if (playerId == 0)
                {
                    if (mHitStrength[0] > 0) forehand = true;
                    else forehand = false;
                }
                else
                {
                    if (ballPosition[0] > 0) forehand = true;
                    else forehand = false;
                }
            }
            double[] racketPosition = new double[3];
            // The racket is modeled 0.5 to the swing side of the player at height 0.7.
            if (forehand) racketPosition[0] = mPlayerCurrPosition[playerId][0] + 0.5;
            else racketPosition[0] = mPlayerCurrPosition[playerId][0] - 0.5;
            racketPosition[1] = mPlayerCurrPosition[playerId][1];
            racketPosition[2] = 0.7;

            float[] volume = mProjector.calculateSoundVolume(ballPosition, Math.abs(mHitStrength[0])/100.0);
            double[] proximity = new double[3];
            for (int i = 0; i < 3; i++) proximity[i] = Math.abs(racketPosition[i] - ballPosition[i]);

            // It counts as a miss when the ball is farther than the player's tolerance on any
            // single axis. A miss plays only the miss sound and leaves the ball, mWhoHitBall and
            // mGameMode untouched.
            if ((proximity[0] > mHitProximity[playerId][0]) || (proximity[1] > mHitProximity[playerId][1]) || (proximity[2] > mHitProximity[playerId][2]))
            {
                mSoundPool.play(mSoundIds[2], volume[0]*mVolume, volume[1]*mVolume, 1 /*priority*/, 0 /*loop*/, 1.0f /*rate*/);
                if (hr.briterel.tennis.TennisView.this.mIsMultiplayer)
                {
                    if (mGameMode == 1)
                    {
                        hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("SERVE_MISSED");
                    }
                    else hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("HIT_MISSED," + Float.toString((float) mHitStrength[0]));
                }
                return false;
            }

            mSoundPool.play(mSoundIds[0], volume[0]*mVolume, volume[1]*mVolume, 1 /*priority*/, 0 /*loop*/, 1.0f /*rate*/);
            mHitEffectSprite.resetAnimation();
            // The hit effect is placed at the racket, not at the ball.
            System.arraycopy(racketPosition, 0, mHitEffectPosition, 0, 3);
            double[] hitPoint = new double[3];
            double strength = Math.abs(mHitStrength[0])/100.0;
            double direction = mHitStrength[1]/100.0;

            if (mGameMode == 1)
            {
                if (playerId  == 0)
                {
                    // The serve's lateral target depends only on direction. Direction 1 gives 0
                    // and -1 gives -1.4, and switched positions shift this range by +1.4.
                    hitPoint[0] = (1.4*(direction - 1)) / 2.0;
                    if (mPositionsSwitched) hitPoint[0] += 1.4;
                    // Strength linearly blends minimum and maximum length. For example, strength
                    // 0.5 lands exactly halfway.
                    hitPoint[1] = mServeMinLength[playerId] + (mServeMaxLength[playerId] - mServeMinLength[playerId])*strength;
                }
                else
                {
                    hitPoint[0] = Common.randomInRange(1.4*mServeLineCoefficient, 1.4);
                    if (mPositionsSwitched) hitPoint[0] = -hitPoint[0];
                    hitPoint[1] = Common.randomInRange(-mServeMinLength[playerId], -mServeMaxLength[playerId]);
                }
            }
            else
            {
                if (playerId == 0)
                {
                    hitPoint[0] = 1.4*direction;
                    hitPoint[1] = mHitMinLength[playerId] + (mHitMaxLength[playerId] - mHitMinLength[playerId])*strength;
                }
                else
                {
                    // Player 1 aims at the half of the court opposite player 0's current x.
                    if (mPlayerCurrPosition[0][0] < 0) hitPoint[0] = Common.randomInRange(1.4*mOutLineCoefficient, 1.4);
                    else hitPoint[0] = Common.randomInRange(-1.4, -1.4*mOutLineCoefficient);
                    hitPoint[1] = Common.randomInRange(-mHitMinLength[playerId], -mHitMaxLength[playerId]);
                }
            }
            // The same random offset moves the target on both x and y, so an error pushes the ball
            // diagonally.
            double hitAccuracy = Common.randomInRange(-mHitError[playerId], mHitError[playerId]);
            hitPoint[0] += hitAccuracy;
            hitPoint[1] += hitAccuracy;
            double velocity;
            if (mGameMode == 1)
            {
                // Player 1's velocity is negated, so its shot travels in the opposite direction
                // from player 0's.
                if (playerId == 0) velocity = mMinServeVelocity[playerId] + (mMaxServeVelocity[playerId] - mMinServeVelocity[playerId])*strength;
                else velocity = -Common.randomInRange(mMinServeVelocity[playerId], mMaxServeVelocity[playerId]);
            }
            else
            {
                if (playerId == 0) velocity = mMinBallVelocity[playerId] + (mMaxBallVelocity[playerId] - mMinBallVelocity[playerId])*strength;
                else velocity = -Common.randomInRange(mMinBallVelocity[playerId], mMaxBallVelocity[playerId]);
            }

            mBall.calculateInitialVelocity(velocity, hitPoint);
            mWhoHitBall = playerId;
            // A new shot resets the bounce count before move positions are recomputed.
            mNumBallGroundHits = 0;
            calculateMovePositions();

            // Only player 0's successful shots are sent. The hit message carries the ball data
            // plus the strength as a seventh value.
            if (hr.briterel.tennis.TennisView.this.mIsMultiplayer && (playerId == 0))
            {
                if (mGameMode == 1)
                {
                    hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("BALL_SERVED," + getBallData());
                }
                else hr.briterel.tennis.TennisView.this.mCommunicator.sendMessage("BALL_HIT," + getBallData() + "," + Float.toString((float) mHitStrength[0]));
            }

            // The mode advances from serve to rally only after a serve actually connects. A missed
            // serve returns before this line and stays in mode 1.
            if (mGameMode == 1) mGameMode = 2;

            return true;
        }

        /**
         * Returns six comma-separated floats: position x, y, z, then velocity x, y, z.
         */
        private String getBallData()
        {
            double[] ballPos = mBall.getPosition();
            double[] ballVel = mBall.getVelocity();
            String ret = Float.toString((float)ballPos[0]);
            for (int i = 1; i < 3; i++) ret += "," + (float)ballPos[i];
            for (int i = 0; i < 3; i++) ret += "," + (float)ballVel[i];
            return ret;
        }

        private Projector mProjector;
        private double[][] mPlayerCurrPosition;
        private double[] mHitStrength;
        private double[] mLastBallPosition;
        private double[] mLastRacketPosition;
        private double[] mHitEffectPosition;

        private Ball mBall;
        private Ball mRacket;

        private double[] mMinBallVelocity;
        private double[] mMaxBallVelocity;
        private double[] mMinServeVelocity;
        private double[] mMaxServeVelocity;
        private double[] mHitError;
        private double[] mHitMinLength;
        private double[] mHitMaxLength;
        private double[] mServeMinLength;
        private double[] mServeMaxLength;
        private double[][] mHitProximity;

        private double mOutLineCoefficient;
        private double mServeLineCoefficient;

        private int mGameMode;
        private long mTime;
        private long mRestUntil;
        private int mCursingPlayer;
        private int mWinner;

        private Sprite mBackground;
        private Sprite mTournamentLogo;
        private Sprite[] mPlayerSprite;
        private Sprite[] mPlayerSwingRightSprite;
        private Sprite[] mPlayerSwingLeftSprite;
        private Sprite[] mPlayerServe1Sprite;
        private Sprite[] mPlayerServe2Sprite;
        private Sprite[] mPlayerRacketFloorSprite;
        private Sprite[] mPlayerRacketRefereeSprite;
        private Sprite mLeftAudience;
        private Sprite mRightAudience;
        private Sprite mHitEffectSprite;
        private Sprite mRacketOrientSprite;
        private Sprite mNetSprite;
        private Sprite mRefereeSprite;
        private Sprite mRefereeChairSprite;
        private Sprite mRefereeFallBehindSprite;
        private Sprite mRefereeFallFrontSprite;

        private final SurfaceHolder mSurfaceHolder;
        private boolean mSurfaceCreated;

        private int mPlayerSize;
        private int mWhoHitBall;
        private int mWhoIsServing;
        private boolean mServeHit;
        private boolean mLoosingActionPerformed;
        private boolean mBallThrown;
        private long mTimeToHitTheBall;
        private long mTimeToThrowRacket;
        private boolean mPositionsSwitched;
        private boolean mInteractionRequested;

        private Context mContext;

        private double mAzimuth;
        private int mNumBallGroundHits;
        private int mBallSize;
        private int mBallShadowSize;
        private int mHitEffectSize;
        private int mRacketOrientSize;
        private int mRacketThrowSize;
    }

    SoundPool mSoundPool;
    int[] mSoundIds;

    private boolean mIsTournament;
    private CurrentGameData mCurrentGameData;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mIsMultiplayer;

    private double mAzimuth = 0;

    private Communicator mCommunicator;
    private float mVolume;
}
