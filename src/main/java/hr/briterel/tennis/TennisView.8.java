package hr.briterel.tennis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.wearable.MessageApi;
import java.util.TreeMap;

/**
 * View doing all the magic in this game.
 */
public class TennisView extends SurfaceView
                        implements SurfaceHolder.Callback,
                                   MessageApi.MessageListener,
                                   SensorEventListener {
    /**
     * Supplies the localized score and fault strings passed to updateScore and setGameMessage.
     */
    private MainActivity ack;

    private boolean mShowTouchPlayLines;
    boolean mPlayByTouch;
    private int mScreenHeight;

    private float mVolume;

    SoundPool mSoundPool;
    int[] mSoundIds;

    private Communicator mCommunicator;

    private boolean mIsTournament;
    private boolean mIsMultiplayer;

    /**
     * Game loop thread. Court coordinates are metres-like doubles: index 0 is X across the court,
     * index 1 is Y along it (player 0's baseline at -4.4, player 1's at 4.4, net at 0), index 2 is
     * height.
     */
    class TennisThread extends Thread {
        private Sprite mTournamentLogo;
        private Sprite mBackground;
        private Sprite mRefereeSprite;
        private Sprite mRefereeChairSprite;
        private Sprite mRefereeFallBehindSprite;
        private Sprite mRefereeFallFrontSprite;
        private Sprite mNetSprite;
        private Sprite mLeftAudience;
        private Sprite mRightAudience;
        private Sprite mPlayerSprite[];
        private Sprite mPlayerCurseSprite;
        private Sprite mBallSprite;
        private Sprite mBallShadowSprite;
        private Sprite mBallHitSprite;
        private Sprite mHitEffectSprite;
        private Sprite mRacketThrowSprite;
        private Sprite mRacketOrientSprite;
        private Sprite mPlayerIdleBallSprite[];
        private Sprite mPlayerSwingRightSprite[];
        private Sprite mPlayerSwingLeftSprite[];
        private Sprite mPlayerServe2Sprite[];
        private Paint mPaint;

        private double mPlayerCurrPosition[][];     // first number - player, second X or Y
        private double mMoveToPosition[][];

        private double mLastBallPosition[];
        private double mHitPoint[];
        private double[] mHitEffectPosition;
        private Ball mBall;
        private Ball mRacket;

        private int mPlayerSize;
        private int mBallSize;
        private int mBallShadowSize;
        private int mHitEffectSize;
        private int mRacketThrowSize;
        private double[] mDistanceIncrement;

        private Obstacle mGroundObstacle;

        private Projector mProjector;

        private int mGameMode;
        private int mWhoHitBall;
        // 0 or 1 - serving player, -1 - neither
        private int mWhoIsServing;
        private int mWinner;
        private boolean mServeHit;
        private boolean mFaultOnce;
        private boolean mBallThrown;
        private boolean mRefereeHitByRacket;

        /**
         * Moment at which player 1 should swing; -1 means no swing is pending.
         */
        private long mTimeToHitTheBall;
        private long mTimeToThrowRacket;
        private long mTimeForRacketSound;
        private long mHitPointUpToTime;
        private long mTime;
        private long mStandByTillTime;
        private long mRestUntil;

        private boolean mPositionsSwitched;

        /**
         * -1 means nobody curses; 0 or 1 puts the balloon over that player; 2 draws it at a fixed
         * point on the net line.
         */
        private int mCursingPlayer;

        private int[] mTouchDownPosition;
        private int[] mTouchMovePosition;

        private int mNumBallGroundHits;

        private double mWallPositionX;
        private double mWallPositionY;

        /**
         * Calculates the desired positions of the players, assuming
         * the one of them is serving or will hit the ball back when it comes.
         */
        private void calculateMovePositions() {
            double[] pointOfHit = new double[2];

            // A negative result means no reachable interception, so the previous move targets are
            // kept as they are.
            double timeForIntercept = mBall.calculateTargetLocation(
                    mNumBallGroundHits != 0,
                    0.7,
                    -mWallPositionY + 0.2,
                    mWallPositionY - 0.2,
                    pointOfHit);

            if (timeForIntercept < 0)
                return;

            // The swing is timed 30 ms before the computed interception, e.g. an intercept 0.5 s
            // away gives mTime + 470.
            mTimeToHitTheBall = mTime + (long)(1000D * timeForIntercept) - 30L;

            // shift the players away from the ball by a bit (depending on direction)
            if (pointOfHit[0] > 0)
                pointOfHit[0] -= 0.5;
            else
                pointOfHit[0] += 0.5;

            // don't allow the players to go out of bounds for the hitting location
            if (pointOfHit[0] < -(mWallPositionX - 0.2))
                pointOfHit[0] = -(mWallPositionX - 0.2);

            // The 0.2 margin keeps the target inside the walls on both axes.
            if (pointOfHit[0] > mWallPositionX - 0.2)
                pointOfHit[0] = mWallPositionX - 0.2;

            if (pointOfHit[1] < -(mWallPositionY - 0.2))
                pointOfHit[1] = -(mWallPositionY - 0.2);

            if (pointOfHit[1] > mWallPositionY - 0.2)
                pointOfHit[1] = mWallPositionY - 0.2;

            // The hitter goes back to the centre of its own baseline and the other player runs to
            // the interception point, clamped to its own half.
            if (mWhoHitBall == 0) {
                // prevent the player from hitting the ball beyond the net
                if (pointOfHit[1] < 0)
                    pointOfHit[1] = 0;

                mMoveToPosition[0][0] = 0;
                mMoveToPosition[0][1] = -4.4;

                mMoveToPosition[1][0] = pointOfHit[0];
                mMoveToPosition[1][1] = pointOfHit[1];
            } else if (mWhoHitBall == 1) {
                // prevent the player from hitting the ball beyond the net
                if (pointOfHit[1] > 0)
                    pointOfHit[1] = 0;

                mMoveToPosition[1][0] = 0;
                mMoveToPosition[1][1] = 4.4;

                mMoveToPosition[0][0] = pointOfHit[0];
                mMoveToPosition[0][1] = pointOfHit[1];
            }
        }

        /**
         * Second player will swing the racket at an approriate time and thus return the ball.
         */
        private void playerTwoHitTheBall() {
            // In multiplayer the second player is controlled remotely, so no automatic swing
            // happens here.
            if (mIsMultiplayer)
                return;

            // Swings only once the scheduled time is reached; resetting it to -1 below makes each
            // scheduled hit fire once.
            if (mTimeToHitTheBall == -1 || mTime < mTimeToHitTheBall)
                return;

            if (mGameMode == 1) {
                // in this mode ball will always be hit, no need to check with swingTheRacket
                // because second player will always hit it
                mServeHit = true;
                mPlayerSprite[1] = mPlayerServe2Sprite[1];
                swingTheRacket(1);
            } else if (mGameMode == 2) {
                // second player returns the ball hit by the first one
                if (mWhoHitBall == 0) {
                    boolean ballHit = swingTheRacket(1);

                    if (ballHit) {
                        // a returned ball is no longer a serve
                        mServeHit = false;
                    }

                    if (mPlayerCurrPosition[1][0] < 0) {
                        // player's on the right, and looks left
                        mPlayerSprite[1] = mPlayerSwingRightSprite[1];
                    } else {
                        // player's on the left, and looks right
                        mPlayerSprite[1] = mPlayerSwingLeftSprite[1];
                    }
                } else {
                    // ignore this because for second player game just follows
                    // the ball, finds a place to hit it, runs there...
                    return;
                }
            } else {
                // In other modes the pending swing time is left untouched.
                return;
            }

            mPlayerSprite[1].resetAnimation();

            mTimeToHitTheBall = -1;
        }

        /**
         * Moves the players by the increments to gradually reach
         * their desired position (set in mMoveToPosition).
         */
        private void movePlayers() {
            int i, j;

            // Players don't move at all in mode 3.
            if (mGameMode == 3)
                return;

            if (mRestUntil > mTime) {
                // players take a rest (for a bit of realism)
                return;
            }

            for (i = 0; i < 2; i++) {
                // A play-once animation (a swing or serve) pins the player in place until it
                // finishes.
                if (mPlayerSprite[i].isPlayOnceType()
                        && !mPlayerSprite[i].isAnimationFinished()) {
                    continue;
                }

                double[] distVector = new double[2];
                for (j = 0; j < 2; j++) {
                    distVector[j] = mMoveToPosition[i][j] - mPlayerCurrPosition[i][j];
                }
                double mag = Common.magnitude(distVector);
                // When the remaining distance is shorter than one step, the player snaps to the
                // target instead of overshooting; with a positive increment this also covers a
                // zero distance.
                if (mDistanceIncrement[i] > mag) {
                    System.arraycopy(mMoveToPosition[i], 0, mPlayerCurrPosition[i], 0, 2);
                } else {
                    // Moves by a fixed distance along the direction to the target, e.g. increment
                    // 0.1 and distance (0.3, 0.4) of magnitude 0.5 give a move of (0.06, 0.08).
                    double increment = mDistanceIncrement[i] / mag;
                    for (j = 0; j < 2; j++) {
                        mPlayerCurrPosition[i][j] += distVector[j] * increment;
                    }
                }
            }
        }

        /**
         * Draws all the objects it has draw handles for, on specified Canvas.
         */
        private void doDraw(Canvas canvas) {
            double[] vector;
            double[] ballVector;

            if (!mProjector.isSetup()) {
                return;
            }

            /* Clear screen. */
            mBackground.draw(canvas);

            if (mIsTournament)
                mTournamentLogo.draw(canvas);

            mLeftAudience.draw(canvas);
            mRightAudience.draw(canvas);

            /* Draw projectiles. */

            TreeMap<Double, Sprite> spritesListTop = new TreeMap();
            // Sprites are keyed by -Y and drawn in ascending key order, so farther sprites are
            // drawn first. Sprites with Y > 0 go into the top list drawn before the net, the rest
            // into the bottom list drawn after it. A sprite at exactly Y = 0 lands in the bottom
            // list. A TreeMap keeps one sprite per key, so equal keys would replace each other;
            // the tiny offsets below keep keys apart and decide which sprite ends up on top.
            TreeMap<Double, Sprite> spritesListBottom = new TreeMap<Double, Sprite>();

            ballVector = mBall.getPosition();

            if (!mBall.isAtRest()) {
                mBallSprite.setSize(mProjector.scaleDimension(mBallSize, ballVector[1]));
                mBallSprite.setPosition(mProjector.project(ballVector));
                if (- ballVector[1] < 0)
                    spritesListTop.put(- ballVector[1], mBallSprite);
                else
                    spritesListBottom.put(- ballVector[1], mBallSprite);

                // drop a shadow

                vector = mBall.getPosition();

                // project the shadow away from the source of the light

                vector[0] += vector[2] / 3;
                // The shadow is pushed away from the ball in proportion to its height, e.g. a ball
                // 0.9 high casts its shadow 0.3 further in X and 0.6 further in Y.
                vector[1] += vector[2] / 1.5;
                vector[2] = 0;

                mBallShadowSprite.setSize(mProjector.scaleDimension(mBallShadowSize, vector[1]));
                mBallShadowSprite.setPosition(mProjector.project(vector));

                if (- vector[1] < 0)
                    spritesListTop.put(- vector[1], mBallShadowSprite);
                else
                    spritesListBottom.put(- vector[1], mBallShadowSprite);
            }

            vector = mRacket.getPosition();

            // The thrown racket appears only after mTimeToThrowRacket has passed.
            if (!mRacket.isAtRest() && mTimeToThrowRacket < mTime) {
                mRacketThrowSprite.setSize(mProjector.scaleDimension(mRacketThrowSize, vector[1]));
                mRacketThrowSprite.setPosition(mProjector.project(vector));
                if (- vector[1] < 0)
                    spritesListTop.put(- vector[1], mRacketThrowSprite);
                else
                    spritesListBottom.put(- vector[1], mRacketThrowSprite);

                if (mTimeForRacketSound < mTime) {
                    // play every 180 ms
                    mTimeForRacketSound = mTime + 180L;

                    float[] volume = mProjector.calculateSoundVolume(vector, 1);
                    mSoundPool.play(mSoundIds[6], volume[0] * mVolume, volume[1] * mVolume, 1, 0, 1f);
                }
            }

            if (mHitPointUpToTime > mTime) {
                // The landing mark uses the shadow size and stays visible until mHitPointUpToTime.
                mBallHitSprite.setSize(mProjector.scaleDimension(mBallShadowSize, mHitPoint[1]));
                mBallHitSprite.setPosition(mProjector.project(mHitPoint));

                if (- mHitPoint[1] < 0)
                    spritesListTop.put(- mHitPoint[1], mBallHitSprite);
                else
                    spritesListBottom.put(- mHitPoint[1], mBallHitSprite);
            }

            if (!mHitEffectSprite.isAnimationFinished()) {
                mHitEffectSprite.setSize(mProjector.scaleDimension(mHitEffectSize, mHitEffectPosition[1]));
                mHitEffectSprite.setPosition(mProjector.project(mHitEffectPosition));
                if (- mHitEffectPosition[1] < 0)
                    spritesListTop.put(- mHitEffectPosition[1] + 0.0000003D, mHitEffectSprite);
                else
                    spritesListBottom.put(- mHitEffectPosition[1] + 0.0000003D, mHitEffectSprite);
            }

            // the small offsets keep the players ordered relative to the serving player
            for (int i = 0; i < 2; i++) {
                mPlayerSprite[i].setSize(mProjector.scaleDimension(mPlayerSize, mPlayerCurrPosition[i][1]));
                mPlayerSprite[i].setPosition(mProjector.project(mPlayerCurrPosition[i]));
                if (- mPlayerCurrPosition[i][1] < 0) {
                    if (mWhoIsServing == 0)
                        spritesListTop.put(- mPlayerCurrPosition[i][1] + 0.0000001D, mPlayerSprite[i]);
                    else
                        spritesListTop.put(- mPlayerCurrPosition[i][1] - 0.0000001D, mPlayerSprite[i]);
                } else {
                    if (mWhoIsServing == 0)
                        spritesListBottom.put(- mPlayerCurrPosition[i][1] + 0.0000001D, mPlayerSprite[i]);
                    else
                        spritesListBottom.put(- mPlayerCurrPosition[i][1] - 0.0000001D, mPlayerSprite[i]);
                }
            }

            if (mCursingPlayer != -1) {
                // curse balloon should always be over stuff she/he's cursing
                if (mCursingPlayer == 2) {
                    // Drawn at half the player size, scaled as if at the net line.
                    mPlayerCurseSprite.setSize(mProjector.scaleDimension((int)(mPlayerSize * 0.5D), 0D /* at the line */));
                    vector = new double[] { 2.6D, 0D, 1.32D };
                    mPlayerCurseSprite.setPosition(mProjector.project(vector));
                    if (- vector[1] < 0)
                        spritesListTop.put(- vector[1] +0.0000007D, mPlayerCurseSprite);
                    else
                        spritesListBottom.put(- vector[1] +0.0000007D, mPlayerCurseSprite);
                } else {
                    mPlayerCurseSprite.setSize(mProjector.scaleDimension((int)(mPlayerSize * 0.5D), mPlayerCurrPosition[mCursingPlayer][1]));
                    vector = new double[3];
                    System.arraycopy(mPlayerCurrPosition[mCursingPlayer], 0, vector, 0, 2);
                    // The balloon is placed just under 1 unit above the player's feet.
                    vector[2] = 0.9900000000000001;
                    mPlayerCurseSprite.setPosition(mProjector.project(vector));
                    // The +0.0000002 offset beats the player's +-0.0000001, so the balloon is
                    // drawn after the player it belongs to.
                    if (- vector[1] < 0)
                        spritesListTop.put(- vector[1] +0.0000002D, mPlayerCurseSprite);
                    else
                        spritesListBottom.put(- vector[1] +0.0000002D, mPlayerCurseSprite);

                }
            }

            for (Sprite sprite : spritesListTop.values()) {
                sprite.draw(canvas);
            }

            mNetSprite.draw(canvas);

            if (mRefereeHitByRacket) {
                // The draw order decides whether the fallen referee appears in front of the chair
                // or hidden behind it.
                if (mWinner == 0) {
                    mRefereeChairSprite.draw(canvas);
                    mRefereeFallFrontSprite.draw(canvas);
                } else {
                    // referee falls behind the chair
                    mRefereeFallBehindSprite.draw(canvas);
                    mRefereeChairSprite.draw(canvas);
                }
            } else {
                mRefereeSprite.draw(canvas);
            }

            for (Sprite sprite : spritesListBottom.values()) {
                sprite.draw(canvas);
            }

            // The orientation indicator is only relevant when playing by sensor rather than touch.
            if (!mPlayByTouch) {
                mRacketOrientSprite.setFrame(mapOrientationFrame());
                mRacketOrientSprite.draw(canvas);
            }

            if (mShowTouchPlayLines) {
                // display power (same as Y) movement line when pushing on screen
                double lineValue = ((double)mTouchDownPosition[1] - mTouchMovePosition[1]) / mScreenHeight;

                if (lineValue < 0)
                    lineValue = 0;
                else if (lineValue > 1)
                    lineValue = 1;

                double[] RGB = Common.RGBFilter(lineValue);

                mPaint.setColor(Color.rgb((int)(RGB[0] * 255), (int)(RGB[1] * 255), (int)(RGB[2] * 255)));

                canvas.drawLine(mTouchDownPosition[0], mTouchDownPosition[1],
                        mTouchMovePosition[0], mTouchMovePosition[1], mPaint);
            }

            canvas.save();
            canvas.restore();
        }

        /*
            This method is called repeatedly to check if ball hit the ground, and thus scored or changed
            game mode ("serve" to "rally").
         */
        public void checkForGroundImpact(double[] pointA, double[] pointB, double[] bouncingVelocity) {
            if (mGroundObstacle.checkForHit(pointA, pointB, bouncingVelocity)) {
                // In mode 1 the ball is removed on its first ground contact, so no bounce or
                // scoring happens.
                if (mGameMode == 1) {
                    // get rid of the ball, only serves matter
                    mBallThrown = false;
                    mBall.initialize();

                    if (mWhoIsServing != -1) {
                        // return the player to idle animation
                        mPlayerSprite[mWhoIsServing] = mPlayerIdleBallSprite[mWhoIsServing];
                    }
                } else {
                    // ball bounces off the ground
                    mBall.setVelocity(bouncingVelocity);
                    mBall.setPosition(pointB);
                    float[] volume = mProjector.calculateSoundVolume(pointB, 0.5D);
                    mSoundPool.play(mSoundIds[1], volume[0] * mVolume, volume[1] * mVolume, 1, 0, 1f);

                    if (mGameMode == 2) {
                        double[] hitPoint = mGroundObstacle.getPointOfHit();
                        System.arraycopy(hitPoint, 0, mHitPoint, 0, 3);
                        // Shows the landing mark for 500 ms.
                        mHitPointUpToTime = mTime + 500L;

                        // The counter is incremented only after this check, so a value of 1 here
                        // means this is the second bounce.
                        if (mNumBallGroundHits == 1) {
                            // ball hit the ground for the second time, the other player missed it
                            if (mIsMultiplayer) {
                                // In multiplayer a second bounce is scored here only when player 1
                                // hit the ball, and only that case is sent as MISSED.
                                if (mWhoHitBall == 1) {
                                    mCommunicator.sendMessage("MISSED");
                                    updateScore(1, ack.getString(R.string.missed));
                                }
                            } else {
                                if (mWhoHitBall == 0)
                                    updateScore(mWhoHitBall, ack.getString(R.string.great));
                                else
                                    updateScore(mWhoHitBall, ack.getString(R.string.missed));
                            }

                            mFaultOnce = false;
                        } else if (mServeHit) {
                            // serve landed, check whether it's out (fault or double fault)
                            if (mWhoHitBall == 0 && !mIsMultiplayer) {
                                boolean outTest = false;
                                if (! mPositionsSwitched) {
                                    // Player 0's serve must land in the box X -1.4..0, Y 0..1.8;
                                    // the box is mirrored in X once positions are switched.
                                    if (hitPoint[0] < -1.4 ||
                                        hitPoint[0] > 0 ||
                                        hitPoint[1] > 1.8 ||
                                        hitPoint[1] < 0)
                                        outTest = true;
                                } else {
                                    // else it's mirrored, left for other player, and right for current one
                                    if (hitPoint[0] > 1.4 ||
                                        hitPoint[0] < 0 ||
                                        hitPoint[1] > 1.8 ||
                                        hitPoint[1] < 0)
                                        outTest = true;
                                }

                                if (outTest) {
                                    // The first fault only warns, restarts the serve after 1100 ms
                                    // (the message lasts 1000 ms) and sets mFaultOnce; a second
                                    // fault in a row gives the point to the receiver.
                                    if (mFaultOnce) {
                                        updateScore(1, ack.getString(R.string.double_fault));
                                        mFaultOnce = false;
                                    } else {
                                        mFaultOnce = true;
                                        setGameMessage(ack.getString(R.string.fault), 1000);
                                        mGameMode = 0;
                                        mStandByTillTime = mTime + 1100;
                                        movePlayersToStartingPositions(false);
                                    }
                                } 
                            } else if (mWhoHitBall == 1) {
                                boolean outTest = false;
                                if (! mPositionsSwitched) {
                                    // Player 1's serve must land in the box X 0..1.4, Y -1.8..0,
                                    // mirrored in X once positions are switched.
                                    if (hitPoint[0] > 1.4 ||
                                        hitPoint[0] < 0 ||
                                        hitPoint[1] > 0 ||
                                        hitPoint[1] < -1.8)
                                        outTest = true;
                                } else {
                                    // else it's mirrored, left for other player, and right for current one
                                    if (hitPoint[0] < -1.4 ||
                                        hitPoint[0] > 0 ||
                                        hitPoint[1] > 0 ||
                                        hitPoint[1] < -1.8)
                                        outTest = true;
                                }

                                if (outTest) {
                                    if (mFaultOnce) {
                                        if (mIsMultiplayer)
                                            mCommunicator.sendMessage("DOUBLE_FAULT");
                                        updateScore(0, ack.getString(R.string.double_fault));
                                        mFaultOnce = false;
                                    } else {
                                        if (mIsMultiplayer)
                                            mCommunicator.sendMessage("FAULT");

                                        mFaultOnce = true;
                                        setGameMessage(ack.getString(R.string.fault), 1000);
                                        mGameMode = 0;
                                        mStandByTillTime = mTime + 1100;
                                        movePlayersToStartingPositions(false);
                                    }
                                }
                            }
                        } else {
                            // A rally shot clears any pending first fault.
                            mFaultOnce = false;
                            if (mWhoHitBall == 0 && !mIsMultiplayer) {
                                // Out means beyond the sideline (|X| > 1.4) or the far baseline;
                                // landing on the hitter's own side counts as a net ball. An
                                // in-bounds landing scores nothing and play continues.
                                if (hitPoint[0] > 1.4 ||
                                        hitPoint[0] < -1.4 ||
                                        hitPoint[1] > 4.0) {
                                    // ball hit the ground out of bounds
                                    updateScore(1, ack.getString(R.string.out));
                                } else if (hitPoint[1] < 0) {
                                    // ball hit the net
                                    updateScore(1, ack.getString(R.string.net));
                                }
                            } else if (mWhoHitBall == 1) {
                                if (hitPoint[0] > 1.4 ||
                                        hitPoint[0] < -1.4 ||
                                        hitPoint[1] < -4.0) {
                                    // ball hit the ground out of bounds
                                    if (mIsMultiplayer)
                                        mCommunicator.sendMessage("OUT");
                                    updateScore(0, ack.getString(R.string.great));
                                } else if (hitPoint[1] > 0) {
                                    // ball hit the net
                                    if (mIsMultiplayer)
                                        mCommunicator.sendMessage("NET");

                                    updateScore(0, ack.getString(R.string.net));
                                }
                            }
                        }
                    }

                    // Counted after scoring, so the second-bounce check above sees the count from
                    // before this bounce.
                    mNumBallGroundHits++;

                    // A bounce changes the trajectory, so targets are recomputed; this is skipped
                    // if a fault just switched the mode to 0.
                    if (mGameMode == 2) {
                        calculateMovePositions();
                    }
                }
            }
        }

    }
}
