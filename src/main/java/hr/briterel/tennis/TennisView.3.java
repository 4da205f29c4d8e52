package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.wearable.MessageApi;
import java.util.ArrayList;

/**
 * Game surface view that also listens for Wearable messages and sensor events. It hosts the game
 * thread and the pause dialog.
 */
public class TennisView extends SurfaceView
		implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener {


	/**
	 * Typeface applied to every pause dialog button and to its title.
	 */
	private Typeface tf;
	/**
	 * Used by the pause dialog to save the game and to switch back to the single player fragment.
	 */
	private MainActivity ack;
	/**
	 * Decides whether the pause dialog offers save-and-quit.
	 */
	private CurrentGameData mCurrentGameData;


    /**
     * Game loop thread holding the tuning constants, scores, positions, sprites and collision
     * obstacles of a match.
     */
    class TennisThread extends Thread {

		private boolean mGamePaused;

		// Constants
		private final double mMaxHitStrength;
		private final double mPlayerHeight;
		private final double mPlayerCurseSize;
		private final double mPlayerCursePosition;
		private final double mCurseChanceOnePoint;
		private final double mCurseChanceTwoPoints;
		private final double mSadChanceTwoPoints;
		private final double mCurseChanceThreePoints;
		private final double mSadChanceThreePoints;
		private final double mSadChanceGamePointsTwo;
		private final double mSadChanceGamePointsOne;
		private final double mRocketRefereeMatch;
		private final long mPauseForRestTime;
		private final long mPauseForRacketFloor;
		private final long mPauseForRacketThrow;
		private final long mRacketThrowDuration;
		private final double mRefereeHeight;
		private final double mRefereeWidth;
		private final double mRefereePosition;
		private final double mRefereeLookBound;
		private final double mRacketHeight;
		private final double mRacketHeightCoeff;
		private final double mRacketWidth;
		private final double mPlayerWidth;
		private final double mPlayerStartPositionX;
		private final double mPlayerStartPositionY;
		private final double mCalibrationPointAX;
		private final double mCalibrationPointAY;
		private final double mCalibrationPointBX;
		private final double mCalibrationPointBY;
		private final long mFrameRate;
		private final double mTouchRatio;
		private final double mFieldWidth;
		private final double mFieldLength;
		private final double mOutLineDuel;
		private final double mServeLine;
		private final long mStandByTime;
		private final long mStandByTimeAdds;
		private final long mGameOverTime;
		private final long mMessageTime;
		
		// Game object constants
		private final double mBallMass;
		private final double mBallDiameter;
		private final double mBallSizeRelative;
		private final double mHitEffectSizeRelative;
		private final double mRacketOrientRelative;
		private final double mRacketOrientSizeX;
		private final double mRacketOrientSizeY;
		private final double mRacketSizeRelative;
		private final double mBallShadowRatio;
		private final double mBallThrowVelocity;
		private final long mBallTimingCorrection;
		private final long mHitPointTime;
		private final int mNumGroundHitsToStop;
		private final double mGroundNormalDamping;
		private final double mGroundTangentDamping;
		private final double mNetAspectRatio;
		private final double mNetNormalDamping;
		private final double mNetTangentDamping;
		private final double mWallNormalDamping;
		private final double mWallTangentDamping;
		private final double mRefereeNormalDamping;
		private final double mRefereeTangentDamping;
		private final double mWallPositionRelativeX;
		private final double mWallPositionRelativeY;
		private final double mObstacleSize;
		private final double mTournamentLogoSize;
		private final double mAudiencePositionX;
		private final double mAudiencePositionY;


		// General variables
		private int[] mPointScore;
		private int[] mGameScore;
		private double[][] mPlayerCurrPosition;
		private double[][] mPlayerPrevPosition;
		private double[][] mMoveToPosition;
		private double[] mHitStrength;
		private double[] mLastBallPosition;
		private double[] mLastRacketPosition;
		private double[] mHitPoint;
		private double[] mHitEffectPosition;

		private Ball mBall;
		private Ball mRacket;
		private final SurfaceHolder mSurfaceHolder;
		private Context mContext;
		private boolean mSurfaceCreated;
		private boolean mThreadRunning;
		private Paint mPaint;

		private Sprite mBackground;
		private Sprite mTournamentLogo;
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
		private Sprite mLeftAudience;
		private Sprite mRightAudience;
		private Sprite mBallSprite;
		private Sprite mBallShadowSprite;
		private Sprite mBallHitSprite;
		private Sprite mHitEffectSprite;
		private Sprite mRacketOrientSprite;
		private Sprite mRacketThrowSprite;
		private Sprite mNetSprite;
		private Sprite mRefereeSprite;
		private Sprite mRefereeChairSprite;
		private Sprite mRefereeFallBehindSprite;
		private Sprite mRefereeFallFrontSprite;

		// Game settings
		private int mGameType;
		private int mGameLevel;

		private double[] mMinBallVelocity;
		private double[] mMaxBallVelocity;
		private double[] mMinServeVelocity;
		private double[] mMaxServeVelocity;
		private double[] mHitError;
		private double[] mHitMinLength;
		private double[] mHitMaxLength;
		private double[] mServeMinLength;
		private double[] mServeMaxLength;
		private double[] mPlayerMaxSpeed;
		private double[][] mHitProximity;
		private double mOutLineCoefficient;
		private double mServeLineCoefficient;

		// Game time control variables
		private int mGameMode;
		private boolean mOtherPlayerPaused;
		private boolean mGameLoaded;
		private long mTime;
		private long mStandByTillTime;
		private long mRestUntil;
		private int mCursingPlayer;

		private int mWinner; 
		private boolean mRefereeHitByRacket;
		private long mDelayTime;

		private double[] mDistanceIncrement;

		private Projector mProjector;
		private int mPlayerSize;
		private int mWhoHitBall;
		private int mWhoIsServing;
		private boolean mServeHit;
		private boolean mFaultOnce;
		private boolean mLoosingActionPerformed;
		private boolean mBallThrown;
		private long mTimeToHitTheBall;
		private long mTimeToThrowRacket;
		private boolean mPositionsSwitched;

		private int[] mTouchDownPosition;
		private int[] mTouchMovePosition;

		private boolean mInteractionRequested;
		private double mAzimuth;
		private long mHitPointUpToTime;
		private long mTimeForRacketSound;

		private int mNumBallGroundHits;

		// Calculated variables
		private int mBallSize;
		private int mBallShadowSize;
		private int mHitEffectSize;
		private int mRacketOrientSize;
		private int mRacketThrowSize;

		private Obstacle mGroundObstacle;
		private Obstacle mNetObstacle;
		private double mWallPositionX;
		private double mWallPositionY;
		private ArrayList<Obstacle> mWallObstacles;
		private ArrayList<Obstacle> mRefereeObstacles;


    }

    /**
     * Lint's fragment check is suppressed because PauseDialog is an inner class with a
     * package-private constructor. It reads tf, ack and mCurrentGameData from the enclosing view,
     * so it cannot be rebuilt from a no-argument constructor alone.
     */
    @SuppressLint("ValidFragment")
    public class PauseDialog extends DialogFragment {

    	/**
    	 * The fragment itself is made non-cancelable, not just its dialog. DialogFragment applies
    	 * its own cancelable flag to the dialog, so the setting further down would not hold on its
    	 * own. As a result, back presses never dismiss the pause.
    	 */
    	PauseDialog() {
    		setCancelable(false);
    	}
    	
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		
    		// The view is inflated without a parent, so the layout params on the root of
    		// dialog_paused are ignored.
    		View dialogView = getActivity().getLayoutInflater().inflate(
    				R.layout.dialog_paused, null);

    		Button resumeBtn = (Button) dialogView.findViewById(R.id.resume_game);
    		resumeBtn.setTypeface(tf);
    		// This OnClickListener is View.OnClickListener, usable without qualification because
    		// the enclosing TennisView is a View.
    		resumeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The game resumes before the dialog closes. This button, quit and
					// save-and-quit are the only ways out of the pause.
					unPauseGame();
					getDialog().cancel();					
				}
			});
    		
    		Button quitBtn = (Button) dialogView.findViewById(R.id.quit_game);
    		quitBtn.setTypeface(tf);
    		quitBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	
					// The dialog closes first, then the game fragment is replaced. This path never
					// calls saveGameInstance, so quitting here drops the game.
					getDialog().cancel();
	    			ack.changeToFragment(new SinglePlayerFragment(), false, "single");
	    			
				}
			});
    		
    		// Saving is only offered for single player games
    		Button saveQuitBtn = (Button) dialogView.findViewById(R.id.save_and_quit);
    		if (mCurrentGameData.isMultiplayer()) {
    			// GONE removes the button from the layout so it takes no space. No listener is
    			// attached in this branch.
    			saveQuitBtn.setVisibility(View.GONE);
    		} else {
	    		saveQuitBtn.setTypeface(tf);
	    		saveQuitBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
			        	
						// The game is saved before the game screen is replaced by the single
						// player fragment.
						ack.saveGameInstance();
						getDialog().cancel();
		    			ack.changeToFragment(new SinglePlayerFragment(), false, "single");			
						
					}
				});
    		}

    		Dialog dialog = new Dialog(getActivity(), R.style.alertDialogCustom);
    		dialog.setContentView(dialogView);
    		dialog.setCanceledOnTouchOutside(false);
    		dialog.setCancelable(false);
    		// The title is the platform title view of the dialog window, not part of
    		// dialog_paused. It gets the same typeface as the buttons.
    		TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
    		titleTv.setText(R.string.paused);
    		titleTv.setTypeface(tf);
    		
    	    return dialog;
        }
    	
    }
    
}
