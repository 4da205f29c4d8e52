package hr.briterel.tennis;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.google.android.gms.wearable.MessageApi;

public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener,
        SensorEventListener {
    private double mCurrentPhoneHeading;
    SoundPool mSoundPool;
    private double mTennisFieldDirectionStart;
    private double mAzimuth = 0.0;
    private boolean mWaitingForFirstMessage = false;
    private int mScreenHeight;
    private boolean mUseManualCalibration;
    private double mTennisFieldDirection;
    private boolean mCalibrated;
    private CurrentGameData mCurrentGameData;
    private boolean mIsTournament;

    class TennisThread extends Thread {

        //flag to hold game state
        private boolean mGamePaused;

        private int mPointScore[];
        private int mGameScore[];
        private double[][] mPlayerCurrPosition;
        private double[][] mPlayerPrevPosition;
        private double[][] mMoveToPosition;

        //level and azimuth
        private double[] mHitStrength;

        private double[] mLastBallPosition;
        private double[] mLastRacketPosition;

        private Ball mBall;
        private Ball mRacket;

        private final SurfaceHolder mSurfaceHolder;

        private boolean mSurfaceCreated;
        private boolean mThreadRunning;

        private Sprite mBackground;
        private Sprite mTournamentLogo;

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

        private Sprite mLeftAudience;
        private Sprite mRightAudience;

        private Sprite mBallSprite;
        private Sprite mBallShadowSprite;
        private Sprite mBallHitSprite;

        private Sprite mHitEffectSprite;

        private Sprite mRacketOrientSprite;
        private Sprite mNetSprite;

        private Sprite mRefereeSprite;
        private Sprite mRefereeChairSprite;

        private Sprite mRefereeFallBehindSprite;
        private Sprite mRefereeFallFrontSprite;

        private int mGameMode;

        private boolean mGameLoaded;

        private long mTime;
        private long mStandByTillTime;
        private long mDelayTime;

        private Projector mProjector;

        private long mTimeToThrowRacket;

        private boolean mPositionsSwitched;

        private int[] mTouchDownPosition;
        private int[] mTouchMovePosition;

        private boolean mInteractionRequested;

        private double mAzimuth;

        public void pauseGameThread(boolean pause) {
            // Sprite also keeps a pause flag, so the two have to change together.
            mGamePaused = pause;
            Sprite.setGamePaused(mGamePaused);
        }

        public boolean isGamePaused() {
            return mGamePaused;
        }

        public void recycleBitmaps() {
            // Bitmaps are recycled only after the loop has stopped, so drawing never touches a
            // recycled bitmap. The tournament logo exists only in tournament mode.
            if (!mThreadRunning) {
                mBackground.recycle();
                if (mIsTournament) {
                    mTournamentLogo.recycle();
                }

                for (int i = 0; i < 2; i++) {
                    mPlayerIdleSprite[i].recycle();
                    mPlayerIdleBallSprite[i].recycle();
                    mPlayerIdleHappySprite[i].recycle();
                    mPlayerIdleSadSprite[i].recycle();
                    mPlayerRunBackSprite[i].recycle();
                    mPlayerRunFrontSprite[i].recycle();
                    mPlayerRunLSprite[i].recycle();
                    mPlayerRunLBackSprite[i].recycle();
                    mPlayerRunLFrontSprite[i].recycle();
                    mPlayerRunRSprite[i].recycle();
                    mPlayerRunRBackSprite[i].recycle();
                    mPlayerRunRFrontSprite[i].recycle();
                    mPlayerSwingRightSprite[i].recycle();
                    mPlayerSwingLeftSprite[i].recycle();
                    mPlayerServe1Sprite[i].recycle();
                    mPlayerServe2Sprite[i].recycle();
                    mPlayerRacketFloorSprite[i].recycle();
                    mPlayerRacketRefereeSprite[i].recycle();
                }

                mPlayerCurseSprite.recycle();

                mLeftAudience.recycle();
                mRightAudience.recycle();

                mBallSprite.recycle();
                mBallShadowSprite.recycle();
                mBallHitSprite.recycle();

                mHitEffectSprite.recycle();

                mRacketOrientSprite.recycle();
                mNetSprite.recycle();

                mRefereeSprite.recycle();
                mRefereeChairSprite.recycle();
                mRefereeFallBehindSprite.recycle();
                mRefereeFallFrontSprite.recycle();

                System.gc();
            }
        }

        public synchronized void saveInteractionRequest(String interaction) {
            // While paused, messages are still accepted until the first AZIMUTH message arrives,
            // because that message is what opens the ready dialog.
            if (!isGamePaused() || mWaitingForFirstMessage) {

                String[] values = interaction.split(" ");

                if (values.length == 2 && values[0].equals("CALIBRATION")) {
                    mTennisFieldDirection = Double.parseDouble(values[1]);
                    // This stores the phone heading at calibration time together with the field
                    // direction reported by the message.
                    mTennisFieldDirectionStart = mCurrentPhoneHeading;
                    mCalibrated = true;
                } else if (values.length == 3 && values[0].equals("RACKET")) {
                    mInteractionRequested = true;

                    mHitStrength[0] = Double.parseDouble(values[1]);
                    String azimuthStr = values[2];

                    double azimuth = 0;

                    try {
                        azimuth = Double.parseDouble(azimuthStr) - mTennisFieldDirection;
                    } catch (Exception e) {
                        Log.d(Common.TAG, "Bluetooth message error!");
                    }

                    // A single wrap brings the difference into [-180, 180] only when it lies
                    // within ±540. If parsing fails, azimuth stays 0, which means straight ahead.
                    if (azimuth < -180) {
                        azimuth = azimuth + 360;
                    } else if (azimuth > 180) {
                        azimuth = azimuth - 360;
                    }

                    mHitStrength[1] = azimuth;

                    // Racket points away from the field: mirror the hit direction and strength
                    if (mHitStrength[1] < -90 || mHitStrength[1] > 90) {
                        mHitStrength[0] = -mHitStrength[0];
                        mHitStrength[1] = mHitStrength[1] - 180;
                        if (mHitStrength[1] < -180) {
                            mHitStrength[1] += 360;
                        }
                    }

                    // This maps ±90 degrees onto the same ±100 range the touch controls use, so 45
                    // degrees becomes 50.
                    mHitStrength[1] = mHitStrength[1] * (100.0 / 90.0);

                } else if (values.length == 3 && values[0].equals("AZIMUTH")) {

                    try {
                        // This writes the thread's own mAzimuth, which shadows the view's field of
                        // the same name.
                        mAzimuth = Double.parseDouble(values[1]) - mTennisFieldDirection;
                    } catch (Exception e) {
                        Log.d(Common.TAG, "Bluetooth message error!");
                    }
                    if (mAzimuth < -180) {
                        mAzimuth = mAzimuth + 360;
                    } else if (mAzimuth > 180) {
                        mAzimuth = mAzimuth - 360;
                    }

                    int motion = Integer.parseInt(values[2]);
                    // Zero sets manual calibration. Nothing in this method ever clears it again.
                    if (motion == 0) {
                        mUseManualCalibration = true;
                    }

                    if (mWaitingForFirstMessage) {
                        mWaitingForFirstMessage = false;
                        startReadyDialog();
                    }

                    Log.d(Common.TAG, "AZIMUTH: " + Double.parseDouble(values[1]));

                }

            }
        }

        public void processTouchDown(int touchX, int touchY) {
            mTouchDownPosition[0] = touchX;
            mTouchMovePosition[0] = touchX;
            mTouchDownPosition[1] = touchY;
            mTouchMovePosition[1] = touchY;
        }

        public void processTouchMove(int touchX, int touchY) {
            mTouchMovePosition[0] = touchX;
            mTouchMovePosition[1] = touchY;
        }

        public void processTouchUp(int touchX, int touchY) {
            mInteractionRequested = true;
            double moveForwardBack = (touchX - mTouchDownPosition[0]);
            // Screen y grows downward, so an upward swipe gives a positive value. For example,
            // with a screen height of 1000, a 300 px upward swipe gives strength 30.
            double moveLeftRight = -touchY + mTouchDownPosition[1];
            mHitStrength[0] = 100.0 * (double) moveLeftRight / (double) mScreenHeight;
            if (mHitStrength[0] < 0) {
                mHitStrength[0] = 0;
            }
            // A swipe that starts to the left of the player's projected x flips the sign of the
            // strength.
            if (mProjector.project(mPlayerCurrPosition[0])[0] > mTouchDownPosition[0]) {
                mHitStrength[0] *= -1;
            }
            // Sideways movement is scaled so that 40% of the screen height gives full direction.
            // With a height of 1000, 200 px gives 50.
            mHitStrength[1] = 100.0 * (double) moveForwardBack / (double) mScreenHeight / 0.4;

            if (mHitStrength[0] > 100.0) {
                mHitStrength[0] = 100.0;
            }
            if (mHitStrength[0] < -100.0) {
                mHitStrength[0] = -100.0;
            }
            if (mHitStrength[1] > 100.0) {
                mHitStrength[1] = 100.0;
            }
            if (mHitStrength[1] < -100.0) {
                mHitStrength[1] = -100.0;
            }

            // The touch positions are cleared so the next gesture starts from a fresh touch down.
            mTouchDownPosition[0] = 0;
            mTouchDownPosition[1] = 0;
            mTouchMovePosition[0] = 0;
            mTouchMovePosition[1] = 0;
        }

        private void resetPointScore() {
            mPointScore[0] = 0;
            mPointScore[1] = 0;
            setPlayerOnePoints("00");
            setPlayerTwoPoints("00");
        }

        private void resetGameScore() {
            mGameScore[0] = 0;
            mGameScore[1] = 0;
            setPlayerOneGems(0);
            setPlayerTwoGems(0);
        }

        private void movePlayersToStartingPositions(boolean movePlayers) {
            if (movePlayers) {
                // Each call with movePlayers set swaps the sides, which mirrors both players' x
                // positions.
                mPositionsSwitched = !mPositionsSwitched;
            }

            mMoveToPosition[0][0] = 0.92;
            mMoveToPosition[0][1] = -4.4;
            mMoveToPosition[1][0] = -0.92;
            mMoveToPosition[1][1] = 4.4;

            if (mPositionsSwitched) {
                mMoveToPosition[0][0] *= -1;
                mMoveToPosition[1][0] *= -1;
            }

        }

        /**
         * SoundPool.Builder requires Lollipop. createOldSoundPool covers earlier versions with the
         * same six streams.
         */
        @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
        protected void createNewSoundPool() {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(6)
                    .build();
        }

        protected void createOldSoundPool() {
            mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }

        public void setRunning(boolean run) {
            mThreadRunning = run;
        }

        @Override
        public void run() {
            while (mThreadRunning) {
                Canvas c = null;

                try {
                    long initialTime = System.currentTimeMillis();
                    // Resume data is applied once, on the first pass of the loop.
                    if (!mGameLoaded) {
                        String gameData = mCurrentGameData.getResumeData();
                        if (gameData != null) {
                            loadGameState(gameData);
                        }
                        mGameLoaded = true;
                    }

                    if (!isGamePaused()) {

                        runMultiplayerAction();

                        processGameLogic();

                        for (int i = 0; i < 2; i++) {
                            // The previous positions are taken after the game logic runs and
                            // before movePlayers changes the current ones.
                            System.arraycopy(mPlayerCurrPosition[i], 0, mPlayerPrevPosition[i], 0, 2);
                        }

                        double[] ballPosition = mBall.getPosition();
                        double[] ballVelocity = mBall.getVelocity();

                        checkForGroundImpact(mLastBallPosition, ballPosition, ballVelocity);
                        checkForNetImpact(mLastBallPosition, ballPosition, ballVelocity);
                        checkForWallImpacts(mLastBallPosition, ballPosition, ballVelocity);
                        checkRefereeHit(mLastBallPosition, ballPosition, ballVelocity);

                        // The impact checks compare this stored position with the current one, so
                        // it must be updated only after all of the checks have run.
                        System.arraycopy(ballPosition, 0, mLastBallPosition, 0, 3);

                        // The racket is simulated only after its throw time has passed on the game
                        // clock.
                        if (!mRacket.isAtRest() && mTimeToThrowRacket < mTime) {

                            double[] racketPosition = mRacket.getPosition();
                            double[] racketVelocity = mRacket.getVelocity();

                            checkRacketForGroundImpact(mLastRacketPosition, racketPosition, racketVelocity);
                            checkRacketForWallImpacts(mLastRacketPosition, racketPosition, racketVelocity);
                            checkRacketRefereeHit(mLastRacketPosition, racketPosition, racketVelocity);

                            System.arraycopy(racketPosition, 0, mLastRacketPosition, 0, 3);

                        }

                        processInteraction();

                        playerTwoHitTheBall();
                        movePlayers();

                    }
                    c = mSurfaceHolder.lockCanvas(null);
                    if (c != null && mSurfaceCreated) {
                        if (!isGamePaused() && mGameMode == 0) {
                            // -1 means unset. The stand-by deadline is armed once, 1100 ms of game
                            // time ahead.
                            if (mStandByTillTime == -1) {
                                mStandByTillTime = mTime + 1100;
                            }
                        }
                        try {
                            doDraw(c);
                        } catch (RuntimeException e) {
                            // This skips the physics step, the sleep and the time advance for this
                            // frame. The finally block still posts the canvas.
                            continue;
                        }
                    }

                    if (!isGamePaused() && !mBall.isAtRest()) {
                        // Physics always steps by the fixed mDelayTime, not by the wall time
                        // actually spent on the frame.
                        mBall.updatePhysics(mDelayTime);
                    }
                    if (!isGamePaused() && !mRacket.isAtRest() && mTimeToThrowRacket < mTime) {

                        mRacket.updatePhysics(mDelayTime);
                    }
                    long nextTime = System.currentTimeMillis();
                    // This sleeps only for what remains of the frame budget. A frame that runs
                    // longer than mDelayTime does not sleep at all.
                    long sleepTime = mDelayTime - (nextTime - initialTime);
                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ignored) {
                            Log.d(Common.TAG, "Interrupted sleep");
                        }
                    }

                    if (!isGamePaused()) {
                        // The game clock stops while paused, so timers based on mTime do not
                        // expire during a pause.
                        mTime += mDelayTime;
                    }

                } finally {
                    if (c != null) {
                        // Don't leave the Surface in an inconsistent state
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

    }
}
