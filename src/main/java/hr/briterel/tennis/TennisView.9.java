package hr.briterel.tennis;

import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.wearable.MessageApi;
import java.util.ArrayList;

    public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener {
    
        private MainActivity ack;
        public GameActivity ga;
    
        private boolean mIsMultiplayer;
        
        private float mVolume;
        SoundPool mSoundPool;
        int[] mSoundIds;
    
        /**
         * Holds all game state: scores, sprites, physics bodies, obstacles and timers measured
         * against mTime.
         */
        class TennisThread extends Thread {
            private int mGameMode;
    
            private int[] mPointScore;
            private int[] mGameScore;
            private int mWhoIsServing;
    
            private Sprite mLeftAudience;
            private Sprite mRightAudience;
            private Sprite mRefereeSprite;
            private Sprite mHitEffectSprite;
            private Sprite[] mPlayerSprite;
            private Sprite[] mPlayerIdleSprite;
            private Sprite[] mPlayerIdleHappySprite;
            private Sprite[] mPlayerIdleSadSprite;
            private Sprite[] mPlayerRacketRefereeSprite;
            private Sprite[] mPlayerRacketFloorSprite;
    
            private double[] mHitEffectPosition;
            private double[] mLastBallPosition;
            private double[] mLastRacketPosition;
            private double[] mMinBallVelocity;
            private double[][] mPlayerCurrPosition;
    
            private boolean mRefereeHitByRacket;
            private Projector mProjector;
            private int mGameType;
    
            private int mCursingPlayer;
            private Ball mBall;
            private Ball mRacket;
            private long mRestUntil;
            private long mStandByTillTime;
            private long mTimeToThrowRacket;
            private long mTime;
            private int mWinner;
    
            private Obstacle mNetObstacle;
            private ArrayList<Obstacle> mWallObstacles;
            private ArrayList<Obstacle> mRefereeObstacles;
            private Obstacle mGroundObstacle;
    
            public void checkForNetImpact(double[] lastPos, double[] newPos, double[] velocity) {
                if (mNetObstacle.checkForHit(lastPos, newPos, velocity)) {
                    // The projector gives per-channel levels for the impact point, scaled by the
                    // master volume mVolume.
                    float[] playerVolume = this.mProjector.calculateSoundVolume(newPos, 1.0);
                    mSoundPool.play(mSoundIds[5], playerVolume[0]
                        * mVolume, playerVolume[1] * mVolume, 1, 0, 1.0F);
                    // After a hit, the velocity and position arrays passed to checkForHit are
                    // written back to the ball. Later obstacles in the same call see the same
                    // arrays.
                    mBall.setVelocity(velocity);
                    mBall.setPosition(newPos);
                }
            }
    
            public void checkForWallImpacts(double[] lastPos, double[] newPos, double[] velocity) {
                // Every wall obstacle is tested in turn, so one step may register more than one
                // wall hit.
                for (Obstacle o : mWallObstacles) {
                    if (o.checkForHit(lastPos, newPos, velocity)) {
                        mBall.setVelocity(velocity);
                        mBall.setPosition(newPos);
                    }
                }
            }
    
            public void checkRefereeHit(double[] mLastBallPosition, double[] newBallPosition, double[] ballVelocity) {
                for (Obstacle refereeObstacle : mRefereeObstacles) {
                    if (refereeObstacle.checkForHit(mLastBallPosition, newBallPosition, ballVelocity)) {
                        mHitEffectSprite.resetAnimation();
                        // The ball hit effect is placed at a fixed point, unlike the racket hit,
                        // which uses the actual point of impact.
                        mHitEffectPosition[0] = 2.60;
                        mHitEffectPosition[1] = 0.0;
                        mHitEffectPosition[2] = 1.32;
                        // Index 2 is neither player slot 0 nor 1.
                        mCursingPlayer = 2;
                        mSoundPool.play(mSoundIds[1], mVolume, mVolume, 1,0, 1);
                        mSoundPool.play(mSoundIds[8], mVolume, mVolume, 1,0, 1);
                        mBall.setVelocity(ballVelocity);
                        mBall.setPosition(newBallPosition);
                    }
                }
            }
    
            /**
             * A racket that reaches the ground is reset to the origin with zero velocity, which
             * ends its flight.
             */
            public void checkRacketForGroundImpact(double[] lastRacketPosition, double[] newRacketPosition, double[] velocity) {
                if (mGroundObstacle.checkForHit(lastRacketPosition, newRacketPosition, velocity)) {
                    mRacket.setPosition(new double[3]);
                    mRacket.setVelocity(new double[3]);
                }
            }
    
            public void checkRacketForWallImpacts(double[] lastRacketPosition, double[] newRacketPosition, double[] velocity) {
                for (Obstacle o : mWallObstacles) {
                    if (o.checkForHit(lastRacketPosition, newRacketPosition, velocity)) {
                        mRacket.setVelocity(velocity);
                        mRacket.setPosition(newRacketPosition);
                    }
                }
            }
    
            /**
             * A racket hit marks the referee as struck and copies the three coordinates of the
             * impact point for the hit effect.
             */
            public void checkRacketRefereeHit(double[] lastRacketPosition, double[] newRacketPosition, double[] velocity) {
                for (Obstacle o : mRefereeObstacles) {
                    if (o.checkForHit(lastRacketPosition, newRacketPosition, velocity)) {
                        mRacket.setVelocity(velocity);
                        mRacket.setPosition(newRacketPosition);
                        double[] pointOfHit = o.getPointOfHit();
                        mRefereeHitByRacket = true;
                        mSoundPool.play(mSoundIds[11], mVolume, mVolume, 1, 0, 1);
                        mSoundPool.play(mSoundIds[8], mVolume, mVolume, 1, 0, 1);
                        mHitEffectSprite.resetAnimation();
                        System.arraycopy(pointOfHit, 0, mHitEffectPosition, 0, 3);
                    }
                }
            }
    
            /**
             * Only winner 0 or 1 changes anything; any other value leaves the score, sounds and
             * sprites untouched. The loser is the other index.
             */
            private void updateScore(int winner, String game_over_message) {
                int looser;
    
                if ((winner == 0) || (winner == 1)) {
    
                    setGameMessage(game_over_message, 1000);
                    if (Common.giveMeChance(0.33)) {
                        mSoundPool.play(mSoundIds[8], mVolume, mVolume, 1, 0, 1);
                    } else if (Common.giveMeChance(0.5)) {
                        mSoundPool.play(mSoundIds[9], mVolume, mVolume, 1, 0, 1);
                    } else {
                        mSoundPool.play(mSoundIds[10], mVolume, mVolume, 1, 0, 1);
                    }
                    looser = winner == 0 ? 1 : 0;
                    // mPointScore holds raw point counts per player, not tennis values;
                    // updateScoreboard turns them into 00/15/30/40/AD.
                    mPointScore[winner]++;
                    if (winner == 0) {
                        // The referee frame shows which player took the point.
                        mRefereeSprite.setFrame(3);
                    } else {
                        mRefereeSprite.setFrame(4);
                    }
                    updateScoreboard();
                    int gameWinPlayer = -1;
                    // A game is won at four or more points with a lead of at least two. For
                    // example, 4-2 and 6-4 win, while 4-3 does not, and play continues from deuce.
                    if ((mPointScore[0] > 3) && (mPointScore[0] - mPointScore[1] > 1)) {
                        gameWinPlayer = 0;
                    } else {
                        if ((mPointScore[1] > 3) && (mPointScore[1] - mPointScore[0] > 1)) {
                            gameWinPlayer = 1;
                        }
                    }
                    if (gameWinPlayer != -1) {
    
                        ++mGameScore[winner];
                        mLeftAudience.setPaused(false);
                        mRightAudience.setPaused(false);
                        if (gameWinPlayer == 0) {
                            // Both crowd sounds are panned with unequal left and right levels,
                            // mirrored between the two players.
                            mSoundPool.play(mSoundIds[3], mVolume * 0.5f, mVolume * 0.75f, 1, 0, 1);
                            mSoundPool.play(mSoundIds[4], mVolume * 0.12f, mVolume * 0.06f, 1, 0, 1);
                        } else {
                            mSoundPool.play(mSoundIds[3], mVolume * 0.06f, mVolume * 0.12f, 1, 0, 1);
                            mSoundPool.play(mSoundIds[4], mVolume * 0.75f, mVolume * 0.5f, 1, 0, 1);
                        }
    
                        // The serve passes to the other player after every won game.
                        mWhoIsServing = mWhoIsServing == 0 ? 1 : 0;
    
                        setPlayerOneGems(mGameScore[0]);
                        setPlayerTwoGems(mGameScore[1]);
    
                        // Game types 1, 3 and 5 are played to 1, 2 and 3 won games
                        if ((mGameType == 1) ||
                            ((mGameType == 3) && (mGameScore[winner] == 2)) ||
                            ((mGameType == 5) && (mGameScore[winner] == 3))) {
                            mWinner = winner;
                            if (winner == 0) {
                                setGameMessage(ack.getString(R.string.you_win), 4000);
                            } else {
                                setGameMessage(ack.getString(R.string.you_loose), 4000);
                            }
                            // Mode 3 ends the match. The stand-by period lasts the same 4000 ms as
                            // the win or lose message.
                            mGameMode = 3;
                            mStandByTillTime = mTime + 4000;
                        } else {
                            resetPointScore();
                            mGameMode = 0;
                            // Only an unpaid single-player game shows an ad between games, with a
                            // 5000 ms pause instead of 1100 ms.
                            if (ack.mPayedFor || mIsMultiplayer) {
                                mStandByTillTime = mTime + 1100;
                            } else {
                                ga.showAdd();
                                mStandByTillTime = mTime + 5000;
                            }
                            movePlayersToStartingPositions(true);
                        }
                    } else {
                        boolean checkMatchPoint = false;
                        // The leader holds at least three points, i.e. is at "40" or ahead. The
                        // message depends on who serves: the server leading gets game point, the
                        // receiver leading gets break point.
                        if (((mWhoIsServing == 0) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                            || ((mWhoIsServing == 1) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                            setGameMessage(ack.getString(R.string.game_point), 1000);
                            checkMatchPoint = true;
                        } else {
                            if (((mWhoIsServing == 1) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                                || ((mWhoIsServing == 0) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                                setGameMessage(ack.getString(R.string.break_point), 1000);
                                checkMatchPoint = true;
                            }
                        }
                        // Match point is checked only when game or break point was found. The
                        // message is issued after that one and requires the leader to already hold
                        // one game fewer than the match target.
                        if (checkMatchPoint) {
                            if (mGameType == 1) {
                                setGameMessage(ack.getString(R.string.match_point), 1000);
                            } else {
                                if (mGameType == 3) {
                                    if (((mGameScore[0] == 1) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                                        || ((mGameScore[1] == 1) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                                        setGameMessage(ack.getString(R.string.match_point), 1000);
                                    }
                                } else {
                                    if (((mGameScore[0] == 2) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                                        || ((mGameScore[1] == 2) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                                        setGameMessage(ack.getString(R.string.match_point), 1000);
                                    }
                                }
                            }
                        }
                        // A point that does not end the game always waits 1100 ms before play
                        // resumes, with players moved back to their start positions.
                        mGameMode = 0;
                        mStandByTillTime = mTime + 1100;
                        movePlayersToStartingPositions(true);
                    }
                    // mWinner stays -1 while the match continues, so this branch picks the
                    // match-end reactions and leaderboard updates.
                    if (mWinner != -1) {
                        mPlayerSprite[winner] = mPlayerIdleHappySprite[winner];
                        mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                        if (winner == 0) {
                            if (!mIsMultiplayer) {
                                // Leaderboards are updated only when player 0 wins. The board is
                                // chosen by mode and game type; any type other than 1 or 3 uses
                                // the five-game board.
                                if (mGameType == 1) {
                                    updateLeaderboards(Common.sp1_lb);
                                } else if (mGameType == 3) {
                                    updateLeaderboards(Common.sp3_lb);
                                } else {
                                    updateLeaderboards(Common.sp5_lb);
                                }
                            } else {
                                if (mGameType == 1) {
                                    updateLeaderboards(Common.mp1_lb);
                                } else if (mGameType == 3) {
                                    updateLeaderboards(Common.mp3_lb);
                                } else {
                                    updateLeaderboards(Common.mp5_lb);
                                }
                            }
                        }
                        // The computer player, on losing the match, either throws the racket at the referee or to the floor
                        if ((looser == 1) && (!mIsMultiplayer)) {
                            if (Common.giveMeChance(0.5)) {
                                // The racket starts at the loser's current court x,y, 0.7 up. The
                                // last position is seeded with the same point so the first
                                // collision segment starts at the throw point rather than a stale
                                // position.
                                double[] newPos = new double[3];
                                newPos[0] = mPlayerCurrPosition[1][0];
                                newPos[1] = mPlayerCurrPosition[1][1];
                                mLastRacketPosition[0] = newPos[0];
                                mLastRacketPosition[1] = newPos[1];
                                newPos[2] = 0.7;
                                mLastRacketPosition[2] = newPos[2];
                                mRacket.setPosition(newPos);
                                double[] refereeHitPos = new double[3];
                                refereeHitPos[0] = 2.6;
                                refereeHitPos[2] = 0.84;
                                // The racket aims at (2.6, 0, 0.84) using the negated x component
                                // of mMinBallVelocity.
                                mRacket.calculateInitialVelocity(-mMinBallVelocity[0], refereeHitPos);
                                mPlayerSprite[looser] = mPlayerRacketRefereeSprite[looser];
                                mPlayerSprite[looser].resetAnimation();
                                // The throw is scheduled 210 ms after the current time, not made
                                // here.
                                mTimeToThrowRacket = mTime + 210;
                            } else {
                                mPlayerSprite[looser] = mPlayerRacketFloorSprite[looser];
                                mPlayerSprite[looser].resetAnimation();
                                mCursingPlayer = looser;
                                mRestUntil = mTime + 1900;
                            }
                        }
                    } else {
                        if (gameWinPlayer != -1) {
                            mPlayerSprite[winner] = mPlayerIdleSprite[winner];
                            // A game won by exactly two points, e.g. 4-2 or 5-3, makes the loser
                            // sulk or throw the racket down. Either way the loser rests for 1900
                            // ms.
                            if (mPointScore[winner] - mPointScore[looser] == 2) {
                                if (Common.giveMeChance(0.25)) {
                                    mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                } else {
                                    mPlayerSprite[looser] = mPlayerRacketFloorSprite[looser];
                                    mPlayerSprite[looser].resetAnimation();
                                    mCursingPlayer = looser;
                                }
                                mRestUntil = mTime + 1900;
                            } else {
                                if (mPointScore[winner] - mPointScore[looser] == 1) {
                                    if (Common.giveMeChance(0.5)) {
                                        mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                    } else {
                                        mPlayerSprite[looser] = mPlayerRacketFloorSprite[looser];
                                        mPlayerSprite[looser].resetAnimation();
                                        mCursingPlayer = looser;
                                    }
                                    mRestUntil = mTime + 1900;
                                }
                            }
                        } else {
                            // Within a game, the loser's reaction depends on how far behind the
                            // loser now is, by one, two or three points.
                            if (mPointScore[winner] - mPointScore[looser] == 1) {
                                if (Common.giveMeChance(0.25)) {
                                    mCursingPlayer = looser;
                                }
                            } else if (mPointScore[winner] - mPointScore[looser] == 2) {
                                if (Common.giveMeChance(0.5)) {
                                    if (Common.giveMeChance(0.75)) {
                                        mCursingPlayer = looser;
                                    }
                                } else if (Common.giveMeChance(0.5)) {
                                    mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                    mRestUntil = mTime + 1000;
                                }
                            } else if (mPointScore[winner] - mPointScore[looser] == 3) {
                                if (Common.giveMeChance(0.5)) {
                                    if (Common.giveMeChance(0.5)) {
                                        mCursingPlayer = looser;
                                    }
                                } else if (Common.giveMeChance(0.25)) {
                                    mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                    mRestUntil = mTime + 1000;
                                }
                            }
                        }
                    }
                }
            }
    
            private void updateScoreboard() {
                if (mPointScore[0] == 0) {
                    setPlayerOnePoints("00");
                } else if (mPointScore[0] == 1) {
                    setPlayerOnePoints("15");
                } else if (mPointScore[0] == 2) {
                    setPlayerOnePoints("30");
                } else {
                    setPlayerOnePoints("40");
                }
                if (mPointScore[1] == 0) {
                    setPlayerTwoPoints("00");
                } else if (mPointScore[1] == 1) {
                    setPlayerTwoPoints("15");
                } else if (mPointScore[1] == 2) {
                    setPlayerTwoPoints("30");
                } else {
                    setPlayerTwoPoints("40");
                }
                // Any count of three or more shows as "40", so 4-4 reads 40-40. Here a one-point
                // lead past three overrides the leader's display, so 5-4 shows "AD" against "40".
                if ((mPointScore[0] > 3) && (mPointScore[0] - mPointScore[1] == 1)) {
                    setPlayerOnePoints("AD");
                } else if ((mPointScore[1] > 3) && (mPointScore[1] - mPointScore[0] == 1)) {
                    setPlayerTwoPoints("AD");
                }
            }
        }
    }
