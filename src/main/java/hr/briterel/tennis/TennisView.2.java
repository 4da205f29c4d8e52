package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.wearable.MessageApi;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Game surface that hosts the TennisThread, relays multiplayer messages through the Communicator,
 * and shows the ready, pause, player-left and game-over dialogs.
 */
public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener {

	private MainActivity ack; 
	public GameActivity ga;
	private GoogleApiClient mGoogleApiClient;
	private boolean mUseManualCalibration;
	private TennisThread tennisThread;
	private FrameLayout loadingFrame;
	private SensorManager mSensorManager;
	private boolean mCompassFound;
	private int mHandOrientation;
	private Communicator mCommunicator;
	private boolean mIsMultiplayer;
	private TextView playerOneGems;
	private TextView playerTwoGems;
	private TextView playerOneName;
	private TextView playerTwoName;
	private TextView playerOnePoints;
	private TextView playerTwoPoints;
	private ImageView playerOneServes;
	private ImageView playerTwoServes;
	private CurrentGameData mCurrentGameData;
	boolean mPlayByTouch;
	private int mTouchDevice;
	private Timer mHideGameMessageTimer;
	private Typeface tf;
	SoundPool mSoundPool;
		
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Teardown runs in this order: stop sensor input, tell the opponent, stop networking, free
		// sound, then stop the game thread.
		mSensorManager.unregisterListener(this);
		// LEFT_GAME must be sent before the communicator is stopped, or it would never go out.
		if (mIsMultiplayer) {
			mCommunicator.sendMessage("LEFT_GAME");
		}
		mCommunicator.setRunning(false);
		try {
			mCommunicator.join();
		} catch (InterruptedException e) {
			Log.d(Common.TAG, "Problem stopping Communicator");
		}
		// The pool is released here, so no sound can be played after the surface is gone.
		mSoundPool.autoPause();
		mSoundPool.release();
		if (tennisThread != null) {
			tennisThread.setRunning(false);
			tennisThread.recycleBitmaps();
			boolean retry = true;
			// Interrupts are ignored and the join is retried, so this method only returns once the
			// game thread has ended.
			while (retry) {
				try {
					tennisThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// we will try it again and again...
					Log.d(Common.TAG, "Problem closing game thread");
				}
			}
		}	
	}
	
	public boolean isThreadRunning() {
		// return true if thread exists and if it's actually running
		return !(tennisThread == null) && tennisThread.mThreadRunning;
	}
	
	/**
	 * The message is handed to the communicator rather than acted on here.
	 */
	public void onMultiplayerMessage(String message) {
		Log.d(Common.TAG, "Multiplayer message received: " + message);
		mCommunicator.storeMessage(message);	
	}
	
	/**
	 * This touches views directly, unlike the setters below, so it must be called on the UI
	 * thread.
	 */
	public void hideLoadingOverlay() {
		loadingFrame.setVisibility(View.GONE);	
		ga.hideAdd();
	}
	
	/**
	 * Callable from any thread; the text change is posted to the UI thread. The argument is copied
	 * to a final local so the anonymous Runnable can capture it.
	 */
	private void setPlayerOneGems(int gems) {
		final int g = gems;
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	playerOneGems.setText(String.valueOf(g));
		    }
		 });
	}	
	
	private void setPlayerTwoGems(int gems) {
		final int g = gems;
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	playerTwoGems.setText(String.valueOf(g));
		    }
		 });
	}
	
	private void setPlayerOneName(String name) {
		final String s = name;
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	playerOneName.setText(s);
		    }	    
		 });
	}
	
	private void setPlayerTwoName(String name) {
		final String s = name;
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	playerTwoName.setText(s);
		    }
		 });
	}
	
	private void setPlayerOnePoints(String points) {
		final String s = points;
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	playerOnePoints.setText(s);
		    }
		 });
	}
	
	private void setPlayerTwoPoints(String points) {
		final String s = points;
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	playerTwoPoints.setText(s);
		    }
		 });
	}
	
	/**
	 * Player 0 marks player one as serving and 1 marks player two. Any other value leaves both
	 * indicators as they are.
	 */
	private void setServingPlayerScoreboard(int player) {
		final int p = player;
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	if(p==0) {
			    	playerOneServes.setVisibility(VISIBLE);
			    	playerTwoServes.setVisibility(INVISIBLE);
			    }
			    else if(p==1) {
			    	playerOneServes.setVisibility(INVISIBLE);
			    	playerTwoServes.setVisibility(VISIBLE);
			    }
		    }
		 });	
	}
	
	private void setGameMessage(String message, long milliseconds) {
		// Cancelling stops an earlier hide task from closing this new message too soon. A
		// cancelled Timer cannot schedule again, so a fresh one is made.
		mHideGameMessageTimer.cancel();
		mHideGameMessageTimer = new Timer();
		class HideMessageBox extends TimerTask 
		{
		      public void run() 
		      {
		    	  // The Timer runs on its own thread, so the hide is posted back to the UI thread.
		    	  ack.runOnUiThread(new Runnable() {
					    public void run() {
					    	 FrameLayout fl = (FrameLayout) ack.findViewById(R.id.gamemessage);
					 		 if (fl != null) {
					 			fl.setVisibility(View.GONE);
					 		 }	    
					    }
					 });
		    	 
		      }
		}
		mHideGameMessageTimer.schedule(new HideMessageBox(),milliseconds);
		final String text = message;	 
		ack.runOnUiThread(new Runnable() {
		    public void run() {
		    	FrameLayout fl = (FrameLayout) ack.findViewById(R.id.gamemessage);
		 		if (fl != null) {
		 			fl.setVisibility(View.VISIBLE);
		 			TextView tw = (TextView) fl.findViewById(R.id.gamemessagetext);
		 			tw.setText(text);
		 		}
		    }
		 });   
	}
	 
	/**
	 * Nothing happens if there is no thread. In multiplayer the opponent is told to pause before
	 * the local game pauses.
	 */
	public void pauseGame() {
		// only pause if thread exists
		if (tennisThread != null) {
			if(mIsMultiplayer)
				mCommunicator.sendMessage("PAUSE");
			tennisThread.pauseGameThread(true);
			PauseDialog nd = new PauseDialog();
			nd.show(ack.getFragmentManager(), "pausedialog");
		}
	}	
	
	public void unPauseGame() {
		if (tennisThread != null) {
			if (mIsMultiplayer)
				mCommunicator.sendMessage("UNPAUSE");
			tennisThread.pauseGameThread(false);
			hideLoadingOverlay();
		}
	}
	
	/**
	 * Returns null when no game thread exists.
	 */
	public String getResumeData() {
		return (tennisThread == null) ? null : tennisThread.saveGameState();
	}
	
	public void startReadyDialog() {
		// The interstitial is shown only in unpaid single-player games.
		if (!ack.mPayedFor && !mCurrentGameData.isMultiplayer()) {
			ack.runOnUiThread(new Runnable() {
			    public void run() {
			    	ga.showInterstitialAdd();
			    }
			 });
		}
		// The dialog without calibration is used only for motion control with a compass and manual
		// calibration off. Touch play, no compass or manual calibration all go to the calibration
		// dialog.
		if (!mPlayByTouch && mCompassFound && !mUseManualCalibration) {
			Log.d(Common.TAG, "Going to no cal");
			ReadyDialogNoCal nd = new ReadyDialogNoCal();
			nd.show(ack.getFragmentManager(), "readydialog");
		}
		else {
			Log.d(Common.TAG, "Going to cal");
			ReadyDialog nd = new ReadyDialog();
			nd.show(ack.getFragmentManager(), "readydialog");			
		}
	}
	
	@SuppressLint("ValidFragment")
	public class ReadyDialogNoCal extends DialogFragment {
		/**
		 * Not cancelable: only the hand buttons close it, and they also unpause the game.
		 */
		ReadyDialogNoCal() {
			setCancelable(false);
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ready_nocal, null);
			TextView tw = (TextView) view.findViewById(R.id.ready_message);
			tw.setTypeface(tf);
			Button leftBtn = (Button) view.findViewById(R.id.left_handed);
			leftBtn.setTypeface(tf);
			leftBtn.setOnClickListener(new View.OnClickListener() {		 
			@Override
			 public void onClick(View v) {
				// left handed
				mHandOrientation = 1;
				unPauseGame();
				getDialog().cancel();
			 }
			});
			
			Button rightBtn = (Button) view.findViewById(R.id.right_handed);
			rightBtn.setTypeface(tf);
			rightBtn.setOnClickListener(new View.OnClickListener() {			 
			@Override
			public void onClick(View v) {
					// right handed
					mHandOrientation = 2;
					unPauseGame();
					getDialog().cancel();
			 }
			});				
					
			Dialog dialog =  new Dialog(getActivity(), R.style.alertDialogCustom);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
			titleTv.setText(R.string.choose_hand_orientation);
			titleTv.setTypeface(tf);
			return dialog;		 
	    }	
	}
		
	@SuppressLint("ValidFragment")
	public class ReadyDialog extends DialogFragment implements ViewSwitcher.ViewFactory {
		
		/**
		 * Tutorial step. Touch play alternates 0 and 1; motion play cycles 0, 1, 2 and back to 0.
		 */
		private int currentImage = 0;
		
		ReadyDialog() {
			setCancelable(false);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ready, null);
			TextView clbMsg = (TextView) view.findViewById(R.id.calibration_message);
			if (mPlayByTouch)
			{
				clbMsg.setText(R.string.touch_message);
			}
			else {
				clbMsg.setText(R.string.calibration_message);
			}
			clbMsg.setTypeface(tf);
			
			Animation aniIn = AnimationUtils.loadAnimation(ack, android.R.anim.fade_in);
			aniIn.setDuration(500);
			Animation aniOut = AnimationUtils.loadAnimation(ack, android.R.anim.fade_out);
			aniOut.setDuration(500);
			
			final ImageSwitcher imageSwitcher = (ImageSwitcher) view.findViewById(R.id.imageSwitcher1);
			imageSwitcher.setInAnimation(aniIn);
			imageSwitcher.setOutAnimation(aniOut);
			imageSwitcher.setFactory(this); 
			// mTouchDevice 0 is the phone, anything else the wearable
			if (mPlayByTouch) {
				imageSwitcher.setImageResource(R.drawable.tutorial_touch_forehand);
			} else {
				if (mTouchDevice == 0) {
					imageSwitcher.setImageResource(R.drawable.tutorial_phone_1);
				} else {
					imageSwitcher.setImageResource(R.drawable.tutorial_wear_1);
				}				
			}
			final Handler handler = new Handler();
			// cycles the tutorial images every 1.5 seconds
			final Runnable runnable = new Runnable() {
				public void run() {
					if (currentImage == 0) {
						if (mPlayByTouch) {
							imageSwitcher.setImageResource(R.drawable.tutorial_touch_backhand);
						} else {
							if (mTouchDevice == 0) {
								imageSwitcher.setImageResource(R.drawable.tutorial_phone_2);
							} else {
								imageSwitcher.setImageResource(R.drawable.tutorial_wear_2);
							}	
						}
						currentImage = 1;   
					} else {
						if (currentImage == 1) {
							if (mPlayByTouch) {
								imageSwitcher.setImageResource(R.drawable.tutorial_touch_forehand);
								currentImage = 0;
							} else {
								if (mTouchDevice == 0) {
									imageSwitcher.setImageResource(R.drawable.tutorial_phone_3);
									currentImage = 2;
								} else {
									imageSwitcher.setImageResource(R.drawable.tutorial_wear_3);
									currentImage = 2;
								}	
							}
						} else {
							// Step 2 is reached only in motion play, so this branch needs no touch
							// check.
							if (currentImage == 2) {
								if (mTouchDevice == 0) {
									imageSwitcher.setImageResource(R.drawable.tutorial_phone_1);
									currentImage = 0;
								} else {
									imageSwitcher.setImageResource(R.drawable.tutorial_wear_1);
									currentImage = 0;
								}	
							}
						}
					}		
					// The runnable reposts itself, so the cycle keeps going.
					handler.postDelayed(this, 1500);
				}
			};
			handler.postDelayed(runnable, 1500);

			Button resumeBtn = (Button) view.findViewById(R.id.begin_game);
			resumeBtn.setTypeface(tf);
			// Touch play keeps the button's layout text; motion play shows the calibration label.
			if (!mPlayByTouch)
				resumeBtn.setText(R.string.begin_calibration);
			resumeBtn.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View v) {
						unPauseGame();
						getDialog().cancel();
				 }
			});					
					
			Dialog dialog =  new Dialog(getActivity(), R.style.alertDialogCustom);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
			titleTv.setText(R.string.ready_question);
			titleTv.setTypeface(tf);
			return dialog;		 
		}
		
		@Override
		public View makeView() {
			ImageView imageView = new ImageView(ack);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return imageView;
		}		
	}
	
	public void showPlayerLeft() {
		PlayerLeftDialog nd = new PlayerLeftDialog();
		nd.show(ack.getFragmentManager(), "playerleftdialog");
	}
	
	@SuppressLint("ValidFragment")
	public class PlayerLeftDialog extends DialogFragment {
		
		PlayerLeftDialog() {
			setCancelable(false);
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_left, null);
			Button quitBtn = (Button) view.findViewById(R.id.quit_game);
			quitBtn.setTypeface(tf);
			quitBtn.setOnClickListener(new View.OnClickListener() 
			{				 
				@Override
				public void onClick(View v) {
					// Leaving a game the opponent has left shows an ad and goes back to the
					// multiplayer screen.
					ga.showInterstitialAdd();
					ack.changeToFragment(new MultiplayerView(), true, "multi");
					getDialog().cancel();
				 }
			});
			Dialog dialog =  new Dialog(getActivity(), R.style.alertDialogCustom);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			 
			TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
			titleTv.setText(R.string.player_left);
			titleTv.setTypeface(tf);
			return dialog;		 
		}
	}
	
	@SuppressLint("ValidFragment")
	public class FinishDialog extends DialogFragment {
		
		FinishDialog() {
			setCancelable(false);
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_finished, null);
			
			Button resumeBtn = (Button) view.findViewById(R.id.resume_game);
			resumeBtn.setTypeface(tf);
			resumeBtn.setOnClickListener(new View.OnClickListener() {		 
			@Override
			 public void onClick(View v) {
				// Mode, point and game scores, racket and player positions are reset before the
				// unpause, so play restarts from a fresh match. With no thread the dialog just
				// closes.
				if (tennisThread != null) {
					// reset all before unpause
					tennisThread.mGameMode = 0;
					tennisThread.resetPointScore();
					tennisThread.resetGameScore();
					tennisThread.mRacket.initialize();
					tennisThread.movePlayersToStartingPositions(false);
					unPauseGame();
				}
				getDialog().cancel();
			 }
			});
			
			Button quitBtn = (Button) view.findViewById(R.id.quit_game);
			quitBtn.setTypeface(tf);
			quitBtn.setOnClickListener(new View.OnClickListener() {			 
			@Override
			public void onClick(View v) {
					// The dialog is closed before the fragment is replaced.
					getDialog().cancel();
					ack.changeToFragment(new SinglePlayerFragment(), false, "single");
			 }
			});				
					
			Dialog dialog =  new Dialog(getActivity(), R.style.alertDialogCustom);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
			titleTv.setText(R.string.game_over);
			titleTv.setTypeface(tf);
			return dialog;		 
	    }		
	}

	/**
	 * Adds one to the player's stored all-time public score. For example, a stored 41 leads to a
	 * submit of 42. The load runs asynchronously and the submit happens in the callback.
	 */
	void updateLeaderboards(String scoreLb) {
		  PendingResult<Leaderboards.LoadPlayerScoreResult> pr =
		        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, scoreLb,
		            LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
		    pr.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
		      @Override
		      public void onResult(Leaderboards.LoadPlayerScoreResult res) {
		        LeaderboardScore c = res.getScore();
		        // Have a potentially null leaderboard score
		        long score = 0;
		        // A player with no entry yet counts as 0, so the first submit is 1.
		        if (c != null) {
		          score = c.getRawScore();
		        }

		        // submit the stored score plus one
		        score += 1;
	          Games.Leaderboards.submitScore(mGoogleApiClient, scoreLb, score); 
		      }
		    });
	}
}
