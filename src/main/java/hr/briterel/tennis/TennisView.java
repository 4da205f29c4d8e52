/*
 * Runs a tennis match on a SurfaceView. Racket input comes from touch, from this phone's own
 * motion sensors, from a Bluetooth device or from a paired wearable, and each is turned into a
 * short text command handed to the inner TennisThread. TennisThread owns the match state and runs
 * a loop of about 30 frames per second: it applies multiplayer messages, game rules, collisions,
 * input and player movement, draws the court, then advances the ball and racket physics. Scores,
 * names and messages go back to activity views through runOnUiThread, and dialog fragments start,
 * pause, resume and end play by pausing or unpausing that thread. In multiplayer, hits and rule
 * decisions travel as comma separated Communicator messages, and each device judges where the
 * opponent's shots land.
 */
package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Listens to the surface lifecycle, wearable messages and sensor events. All three input paths end
 * in the same saveInteractionRequest call on tennisThread, which stays null until the starter
 * thread in surfaceCreated builds it, so each path checks for null first.
 */
public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener {

	/* Police font. */
	private Typeface tf;

	/**
	 * Surface size in pixels, zero until surfaceChanged runs; setSurfaceSize sizes every sprite
	 * from it and processTouchUp divides by the height, so both rely on surfaceChanged having come
	 * first.
	 */
	private int mScreenHeight;
	private int mScreenWidth;

	/* Current game data for multiplayer and tournaments. */
	private CurrentGameData mCurrentGameData;
	/**
	 * Client taken from the activity and used only by updateLeaderboards.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Latest accelerometer and magnetometer readings; the compass heading is computed only after
	 * both flags below are set, because getRotationMatrix needs one vector of each kind.
	 */
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;
	/**
	 * Output arrays for getRotationMatrix and getOrientation, reused on every compass reading
	 * rather than allocated per event.
	 */
	private float[] mInRotationMatrix = new float[9];
	private float[] mOrientation = new float[3];
	/**
	 * Heading in degrees that saveInteractionRequest subtracts from every incoming RACKET and
	 * AZIMUTH reading, so racket angles become relative to the court; set by the compass in
	 * onSensorChanged or by a CALIBRATION command.
	 */
	private double mTennisFieldDirection;
	/**
	 * Compass heading before wrapping; copied into mTennisFieldDirectionStart when a CALIBRATION
	 * command arrives.
	 */
	private double mCurrentPhoneHeading;
	private double mTennisFieldDirectionStart;
	/**
	 * Set to 1 by the left-handed button and to 2 by the right-handed one in ReadyDialogNoCal; the
	 * value 1 turns the compass-based court direction by 180 degrees.
	 */
	private int mHandOrientation;

    /**
     * Read from preferences only after the game thread exists; while false the racket orientation
     * dial is drawn and processGameLogic holds play until calibration.
     */
    boolean mPlayByTouch;
	/**
	 * -1 until surfaceCreated picks an input: 0 when a Bluetooth device is used, 1 when a wearable
	 * is connected; ReadyDialog uses it to choose the tutorial images.
	 */
	private int mTouchDevice;
	/**
	 * Azimuth of this phone from the rotation vector, in degrees within -180..180; mAzimuthToSend
	 * freezes it when a swing starts so the RACKET message reports the direction the swing began
	 * in.
	 */
	private double mAzimuth = 0.0;
	private double mAzimuthToSend = 0.0;

	/** Frame whith loading message. */
	private FrameLayout loadingFrame;
	private TextView loadingInfo;
	/** Player one name. */
	private TextView playerOneName;
	/** Player one gems. */
	private TextView playerOneGems;
	/** Player one points. */
	private TextView playerOnePoints;
	/** Player two name. */
	private TextView playerTwoName;
	/** Player two gems. */
	private TextView playerTwoGems;
	/** Player two points. */
	private TextView playerTwoPoints;
	/** Icon with ball for player that is serving. */
	private ImageView playerOneServes;
	/** Icon with ball for player that is serving. */
	private ImageView playerTwoServes;

	/**
	 * Context passed to the constructor; the same object is cast to MainActivity as ack.
	 */
	private Context ctx;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	/**
	 * Result of registering the magnetometer; when true and neither touch play nor manual
	 * calibration is chosen, startReadyDialog shows the hand choice dialog instead of the
	 * calibration tutorial.
	 */
	private boolean mCompassFound;

	/**
	 * Preference: draw the coloured power line while a finger drags on the screen.
	 */
	private boolean mShowTouchPlayLines;
	/**
	 * Preference: when true the compass path in onSensorChanged is skipped and the court direction
	 * comes only from CALIBRATION commands; an AZIMUTH command with motion 0 also switches it on.
	 */
	private boolean mUseManualCalibration;

	/** Pool for sounds. */
	SoundPool mSoundPool;
	/** Ids for sounds. */
	int[] mSoundIds;
	/** Current sound volume. */
	private float mVolume;

	/**
	 * This is the game is multiplayer. If it is, user can send his fave
	 * messages to other user.
	 */
	private boolean mIsMultiplayer;
	/** This is the game is a part of tournament. */
	private boolean mIsTournament;
	/**
	 * Hides the game message box after a delay; setGameMessage replaces it with a new Timer each
	 * time.
	 */
	private Timer mHideGameMessageTimer;
	/**
	 * True while play waits for the first message from a Bluetooth device or wearable; it lets
	 * saveInteractionRequest accept input although the game thread starts paused, and the first
	 * AZIMUTH command clears it and opens the ready dialog.
	 */
	private boolean mWaitingForFirstMessage = false;
	/**
	 * Background thread carrying multiplayer messages; started in the constructor and joined in
	 * surfaceDestroyed.
	 */
	private Communicator mCommunicator;
	/**
	 * Whether the quick-message panel is showing; written only by the slide animation listeners.
	 */
	private boolean mMpMessagesVisible;
	/**
	 * Preference: this phone is the racket, so onSensorChanged turns its own motion into RACKET
	 * and AZIMUTH commands instead of computing the court direction.
	 */
	boolean mPlayUsingThisDeviceAsRacket = false;
	/**
	 * Filtered acceleration magnitude of the previous accelerometer event; both the filter and the
	 * peak test compare against it.
	 */
	private float mLastAcceleration = 0;
	/**
	 * Wall-clock time before which no new swing may start; set 600 ms after each reported hit.
	 */
	private long mWakeTime = 0;
	/**
	 * Accelerometer events counted since the current swing started.
	 */
	private int mCount = 0;
	private boolean mHitInProgress = false;
	/**
	 * Weight of the new sample in the low-pass filter: with a previous value of 10 and a raw
	 * magnitude of 30 the filtered value becomes 10 + 0.15 * 20 = 13.
	 */
	private static final float mLowPassConstant = 0.15f;
	/**
	 * A filtered magnitude above 20 starts a swing; 27 and above maps to full strength.
	 */
	private static final float mMinAcceleration = 5.0f * 4;
	private static final float mMaxAcceleration = 9.0f * 3;
	/**
	 * 600 ms of dead time after a reported hit, so the follow-through of one swing is not read as
	 * a second swing.
	 */
	private static final long mPauseTime = 2 * 300;
	private static final long mBackTime = 2 * 200;
	/**
	 * Top of the reported strength scale, matching the game thread's mMaxHitStrength of 100.
	 */
	private static final float mOutputStrength = 100.0f;
	/**
	 * A swing is reported once more than two events have been counted or the filtered magnitude
	 * starts to fall, whichever comes first.
	 */
	private static final int mAccNumLimit = 2;
	/**
	 * Host activity; the constructor casts the view's context to it, so the view can only be
	 * inflated inside MainActivity.
	 */
	private MainActivity ack;

    /**
     * How long a quick multiplayer message stays on screen, both on the sender's device and, via
     * MP_MESSAGE, on the receiver's.
     */
    private long mTimeForMultiplayerMessages = 1000;    // ms

    // Variables for multiplayer - only used if multiplayer is enabled.
    private boolean mCalibrated;
    /**
     * Set by READY or READY_CONFIRMED in runMultiplayerAction and cleared again when a match ends
     * in processGameLogic.
     */
    boolean mPlayerTwoReady;            // true when the other player has signalled that he/she is ready

    /**
     * Null until the starter thread in surfaceCreated assigns it; the other uses in this class
     * check for null before calling it.
     */
    private TennisThread tennisThread;  // thread in which game is implemented

    /**
     * Not assigned in this class; ads, the device picker dialogs and tournament results go through
     * it, so it must be set before play starts.
     */
    public GameActivity ga;         // instance of this class is used to refer to context, strings etc.


	/**
	 * Reads display preferences, looks up the sensors, starts the Communicator thread and captures
	 * the current volume; the layout's views are looked up later, in surfaceCreated.
	 */
	public TennisView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ctx = context;
		mScreenHeight = 0;
		mScreenWidth = 0;

		// The cast fails with a ClassCastException if the view is placed in any other activity.
		ack = (MainActivity) getContext();
		mGoogleApiClient = ack.mGoogleApiClient;

		// Both display flags are read once here; only mUseManualCalibration can change afterwards,
		// through an AZIMUTH command.
		SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0);
		mShowTouchPlayLines = settings.getBoolean("showTouchPlayLines", true);
		mUseManualCalibration = settings.getBoolean("useManualCalibration",
				false);

		/*
		 * Registering this view to SurfaceHolder.Callback to be notified of changes.
		 */
		SurfaceHolder surfaceHolder = getHolder();
		// Registers for surfaceCreated, surfaceChanged and surfaceDestroyed, which start, size and
		// stop the game.
		surfaceHolder.addCallback(this);

		mPlayByTouch = false;

		mTouchDevice = -1;
		mTennisFieldDirection = 0;

		// getDefaultSensor returns null on devices without that sensor; surfaceCreated records in
		// mCompassFound whether the magnetometer could be registered.
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// For sensor play processGameLogic holds the serve until this turns true; touch play skips
		// that check.
		mCalibrated = false;
		mCompassFound = false;

		/* Starting the communicator. */
		mCommunicator = new Communicator(context);
		// The Communicator runs from construction on, in single player games too, and is stopped
		// and joined in surfaceDestroyed.
		mCommunicator.setRunning(true);
		mCommunicator.start();

		mPlayerTwoReady = false;

		// Sound volume is the music stream's current level over its maximum, e.g. 9 of 15 gives
		// 0.6; every play call multiplies its left and right levels by it, and it is not refreshed
		// if the user changes the volume later.
		AudioManager audioManager = (AudioManager) ack.getSystemService(Context.AUDIO_SERVICE);
		float actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mVolume = actVolume / maxVolume;

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		ack.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Game data held by the activity; the multiplayer and tournament flags copied here stay
		// for the view's lifetime, although loadGameState can overwrite mIsTournament.
		mCurrentGameData = ack.getCurrentGameData();
		mIsMultiplayer = mCurrentGameData.isMultiplayer();
		mIsTournament = mCurrentGameData.isTournament();

		tennisThread = null;
		// A first timer exists so setGameMessage can cancel the previous one on its first call.
		mHideGameMessageTimer = new Timer();

		setFocusable(true);
	}

	/**
	 * Connects to the saved Bluetooth device, or opens the device picker when none is saved. It
	 * must run on the UI thread because the Handler created inside binds to the calling thread's
	 * looper; surfaceCreated calls it from runOnUiThread.
	 */
	protected void connectToBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Address stored under selectedDevice in the shared preferences, null when none is stored.
		String address =  ack.getSharedPreferences(Common.PREFS_NAME, 0).getString("selectedDevice", null);

		// With no address only the picker dialog is shown and no connection is attempted.
		if (address == null) {
			FragmentTransaction ft = ack.getFragmentManager().beginTransaction();
			new DeviceListActivity(Common.CALLED_FROM_GAME, ga).show(ft, "dialog");
		} else {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

			// Handler:
			Handler handler = new Handler() {
				// Receives BluetoothChatService events on the thread that created this handler,
				// here the UI thread.
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						// Each received text chunk is passed on as one interaction command, such
						// as a RACKET or AZIMUTH line.
						case BluetoothChatService.MESSAGE_READ: {
							byte[] readBuf = (byte[]) msg.obj;
							String gestureStr = new String(readBuf, 0, msg.arg1);

							// construct a string from the valid bytes in the buffer
							if (tennisThread != null)
								tennisThread.saveInteractionRequest(gestureStr);
							break;
						}

						// A failed connection reopens the picker so another device can be chosen.
						case BluetoothChatService.MESSAGE_CONNECTION_FAILED: {
							FragmentTransaction ft = ack.getFragmentManager().beginTransaction();
							new DeviceListActivity(Common.CALLED_FROM_GAME, ga).show(ft, "dialog");
							break;
						}

						// Once connected the loading frame goes away and the game waits for the
						// device's first message, which opens the ready dialog through
						// saveInteractionRequest.
						case BluetoothChatService.MESSAGE_CONNECTED: {
							loadingFrame.setVisibility(View.GONE);
							mWaitingForFirstMessage = true;
							break;
						}
					}
				}
			};

			// The service object is kept on the activity, then started and asked to connect to the
			// chosen device.
			ack.chatService = new BluetoothChatService(ctx, handler);
			ack.chatService.start();
			ack.chatService.connect(device, false);
		}
	}

	/**
	 * Wearable messages carry the command text in their path, for example a RACKET or AZIMUTH
	 * line, so the path alone is forwarded.
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		if (tennisThread != null) {
			tennisThread.saveInteractionRequest(messageEvent.getPath());
		}
	}

	/**
	 * Sensor events serve two roles: with mPlayUsingThisDeviceAsRacket the phone is the racket and
	 * events become RACKET and AZIMUTH commands; otherwise accelerometer and magnetometer readings
	 * set the court direction unless manual calibration is on.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mPlayUsingThisDeviceAsRacket) {

			/** Trying hit detection and send Racket message. */
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

					/* Static low pass filter. */
					float acceleration = Common.magnitude(event.values);
					// Smooths the magnitude of the acceleration vector so a single spike does not
					// start a swing.
					acceleration = mLastAcceleration + mLowPassConstant * (acceleration - mLastAcceleration);

					// A swing starts when none is running, the filtered value exceeds 20 and the
					// 600 ms dead time has passed; the azimuth at that moment is kept for the
					// report.
					if (!mHitInProgress && acceleration > mMinAcceleration && mWakeTime < System.currentTimeMillis()) {
						mAzimuthToSend = mAzimuth;
						mHitInProgress = true;
					}

					if (mHitInProgress) {
						++mCount;

						// The swing is reported at its peak, when the filtered value drops below
						// the previous one, or at the third counted event at the latest.
						if (mCount > mAccNumLimit || acceleration < mLastAcceleration) {
							// Maps 20..27 linearly onto 0..100: a filtered value of 23.5 gives
							// (23.5 - 20) * 100 / 7 = 50.
							double hitStrength = (acceleration - mMinAcceleration) * mOutputStrength / (mMaxAcceleration - mMinAcceleration);

							// Values above 27 are capped at 100; a value below 20, possible when
							// the peak test fires after a drop, gives 0.
							if (acceleration > mMaxAcceleration) {
								hitStrength = mOutputStrength;
							} else if (acceleration < mMinAcceleration){
								hitStrength = 0;
							}

							// Three space separated tokens, the count saveInteractionRequest
							// requires for a RACKET command.
							String message = "RACKET " + Double.toString(hitStrength) + " " + Double.toString(mAzimuthToSend);

							if (tennisThread != null) {
								tennisThread.saveInteractionRequest(message);
							}

							// Starts the dead time and clears the swing state for the next hit.
							mWakeTime = System.currentTimeMillis() + mPauseTime;
							mHitInProgress = false;
							mCount = 0;
						}

					}

					// Kept after both branches so the next event filters and compares against this
					// one.
					mLastAcceleration = acceleration;

				} else {
					/** Trying to detect azimuth to send Azimuth message. */
					float[] rotationMatrix = new float[16];
					// Rotation vector branch: the 16 element array receives a 4 by 4 matrix; if
					// the vector is rejected with IllegalArgumentException and has more than three
					// values, the call is repeated with only the first three.
					try {
						SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
					} catch (IllegalArgumentException e) {
						if (event.values.length > 3) {
							float[] newVector = {event.values[0], event.values[1], event.values[2]};
							SensorManager.getRotationMatrixFromVector(rotationMatrix, newVector);
						}
					}

					// Remap the coordinate system
					float[] outRotationMatrix = new float[16];
					// Swaps the Y and Z axes before angles are extracted, so the azimuth is read
					// with the phone held upright rather than lying flat.
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
						SensorManager.AXIS_Z, outRotationMatrix);

					// Convert to azimuth/pitch/roll
					float[] orientationValues = new float[3];
					SensorManager.getOrientation(outRotationMatrix, orientationValues);

					// Shifts the azimuth by 180 degrees into -180..180: an orientation of -30
					// degrees gives 150, and 30 degrees gives 210 and then -150.
					mAzimuth = Math.toDegrees(orientationValues[0]) + 180;
					if (mAzimuth > 180)
						mAzimuth -= 360;
					// The trailing 0 fills the third token; saveInteractionRequest reads it as the
					// motion value and, since it is 0, switches manual calibration on.
					String message = "AZIMUTH " + Double.toString(mAzimuth);
					message += " " + 0;

					if (tennisThread != null) {
						tennisThread.saveInteractionRequest(message);
					}
				}
			}
		} else {
			/**
			 * Registering sensor output, calculating mTennisFieldDirection (which is
			 * the direction from bottom player player to top player).
			 */
			if (!mUseManualCalibration) {
				// The latest value of each sensor is copied so getRotationMatrix can later combine
				// one reading of each kind.
				if (event.sensor == mAccelerometer) {
					System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
					mLastAccelerometerSet = true;
				} else if (event.sensor == mMagnetometer) {
					System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
					mLastMagnetometerSet = true;
				}

				if (mLastAccelerometerSet && mLastMagnetometerSet) {
					// Combines gravity and magnetic field into a rotation matrix and then an
					// orientation; element 0 is the azimuth in radians.
					SensorManager.getRotationMatrix(mInRotationMatrix, null, mLastAccelerometer, mLastMagnetometer);
					SensorManager.getOrientation(mInRotationMatrix, mOrientation);
					Display display = ((WindowManager) ack.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					double tempTennisFieldDirection = (float) Math.toDegrees(mOrientation[0]);

					// In the ROTATION_90 display orientation the heading is turned by 90 degrees.
					if (display.getRotation() == Surface.ROTATION_90) {
						tempTennisFieldDirection += 90.0f;
					}

					// Left-handed play, hand orientation 1, uses the opposite direction.
					if (mHandOrientation == 1) {
						tempTennisFieldDirection += 180f;
					}
					mCurrentPhoneHeading = tempTennisFieldDirection;
					mTennisFieldDirection = tempTennisFieldDirection;

					// One wrap brings the heading back into range, e.g. 170 + 90 = 260 becomes
					// -100.
					if (mTennisFieldDirection > 180)
						mTennisFieldDirection -= 360;

					// Lets processGameLogic leave the waiting-for-calibration state.
					mCalibrated = true;
				}

			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not interested in this
	}

	/* Method for input. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Forwards pixel coordinates to the game thread; returns true for down, move and up so the
		// view keeps receiving the gesture, and false while no game thread exists.
		boolean retval = false;

		if (tennisThread == null) {
			return retval;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Down and move are ignored while paused, so no drag line starts behind a dialog.
				if (!tennisThread.isGamePaused()) {
					tennisThread.processTouchDown(x, y);
				}

				retval = true;
				break;

			case MotionEvent.ACTION_MOVE:

				if (!tennisThread.isGamePaused()) {
					tennisThread.processTouchMove(x, y);
				}

				retval = true;
				break;

			case MotionEvent.ACTION_UP:

				// Up is forwarded even while paused; it sets a request flag that
				// processInteraction reads once the loop runs unpaused.
				tennisThread.processTouchUp(x, y);

				retval = true;
				break;
		}
		return retval;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

	}

	/**
	 * Only records the size; setSurfaceSize reads it after the game thread is started.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mScreenHeight = height;
		mScreenWidth = width;
	}

	/**
	 * Registers sensors, styles and binds the scoreboard views, builds the game thread off the UI
	 * thread and then, back on the UI thread, picks the input source and starts the ready flow.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder myHolder) {

		// Game-rate delivery for all three sensors; they are unregistered together in
		// surfaceDestroyed.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		mCompassFound = mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
		// The rotation vector feeds the phone-as-racket mode in onSensorChanged.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);

		/* Define the font used in the project. */
		tf = Typeface.createFromAsset(ack.getAssets(), "fonts/GROBOLD.ttf");

		/* Initializing frame with loading message. */
		loadingFrame = (FrameLayout) ack.findViewById(R.id.loadingscreen);

		/* Setting title for loading layout. */
		TextView loadingMsg = (TextView) ack.findViewById(R.id.loading_layout_msg);
		loadingMsg.setTypeface(tf);

		/* Setting title for loading layout. */
		loadingInfo = (TextView) ack.findViewById(R.id.loadinginfo);
		loadingInfo.setTypeface(tf);

		/* Setting message for game. */
		final TextView gamemessagetext = (TextView) ack.findViewById(R.id.gamemessagetext);
		gamemessagetext.setTypeface(tf);
		// Tapping the message box sends the phone's current azimuth as a CALIBRATION command,
		// which makes it the court direction.
		gamemessagetext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tennisThread != null)
					tennisThread.saveInteractionRequest("CALIBRATION " + Double.toString(mAzimuth));
			}
		});

		playerOneName = (TextView) ack.findViewById(R.id.playerOneName);
		playerOneName.setTypeface(tf);
		// Names come from the current game data; loadGameState may replace them with saved names
		// later.
		this.setPlayerOneName(ack.getCurrentGameData().getPlayerOneName());

		playerOneGems = (TextView) ack.findViewById(R.id.playerOneGems);
		playerOneGems.setTypeface(tf);
		playerOnePoints = (TextView) ack.findViewById(R.id.playerOnePoints);
		playerOnePoints.setTypeface(tf);

		playerTwoName = (TextView) ack.findViewById(R.id.playerTwoName);
		playerTwoName.setTypeface(tf);
		this.setPlayerTwoName(ack.getCurrentGameData().getPlayerTwoName());

		playerTwoGems = (TextView) ack.findViewById(R.id.playerTwoGems);
		playerTwoGems.setTypeface(tf);
		playerTwoPoints = (TextView) ack.findViewById(R.id.playerTwoPoints);
		playerTwoPoints.setTypeface(tf);

		playerOneServes = (ImageView) ack.findViewById(R.id.playerOneServes);
		playerTwoServes = (ImageView) ack.findViewById(R.id.playerTwoServes);

		/** Setting up multiplayer message view only if it is a multiplayer game. */
		setupMultiplayerMessages();

		// Constructing TennisThread builds every sprite and loads all sounds, so it runs on a
		// separate thread instead of the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				tennisThread = new TennisView.TennisThread(myHolder, ack.getApplicationContext());
				// Maximum priority for the frame loop.
				tennisThread.setPriority(Thread.MAX_PRIORITY);
				tennisThread.setRunning(true);
				// The loop starts before setSurfaceSize runs; until the projector is set up and
				// mSurfaceCreated is true, frames draw nothing.
				tennisThread.start();
				tennisThread.setSurfaceSize();

				// View lookups and dialogs from here on must run on the UI thread.
				ack.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						/* Removing loading layout when rest is loaded to screen. */
						RelativeLayout loadingLyt = (RelativeLayout) ack.findViewById(R.id.loading_layout);
						if (loadingLyt != null) {
							loadingLyt.setVisibility(View.GONE);
						}

						SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0);
						// Input preferences are read only now, after the thread exists, so
						// onSensorChanged treats the phone as a racket only from this point.
						mPlayByTouch =  settings.getBoolean("playByTouch", false);
						mPlayUsingThisDeviceAsRacket = settings.getBoolean("playUsingThisDeviceAsRacket", false);

						// Sensor play uses a wearable when one is connected and Bluetooth
						// otherwise, and the ready dialog then waits for the device's first
						// message; touch play shows the dialog at once.
						if (!mPlayByTouch) {
							/*
                             * Connecting to the Bluetooth device if no wear device is connected,
                             * otherwise listening to messages from the wear device.
                             */
							if (ack.mWl.connectedWearDevices.isEmpty()) {
								mTouchDevice = 0;
								connectToBluetooth();
							} else {
								mTouchDevice = 1;
								// Wearable API registering
								Wearable.MessageApi.addListener(ack.mGoogleWearApiClient, TennisView.this);
								mWaitingForFirstMessage = true;
							}
						} else {
							startReadyDialog();
						}


					}
				});

			}
		}).start();

	}

	/**
	 * In single player hides the quick-message panel and its button; in multiplayer wires the
	 * slide animations, the toggle button and one click handler per message view.
	 */
	private void setupMultiplayerMessages() {

		/* Setting up multiplayer message view. */
		final View multiplayerMessagesView = ack.findViewById(R.id.mp_message_view);
		final ImageButton showHideButton = (ImageButton) ack.findViewById(R.id.show_hide_messages);

		if (!mIsMultiplayer) {// ako ovo nije multiplaer igra, ne treba ti MPMessage view!
			multiplayerMessagesView.setVisibility(View.GONE);
			showHideButton.setVisibility(View.GONE);
		} else {// setting up multiplayer messages and animations for it
			// slideIn and slideOut drive both the panel's visibility and mMpMessagesVisible, which
			// the toggle button reads.
			final Animation slideIn = AnimationUtils.loadAnimation(ack.getApplicationContext(), R.anim.slide_in);
			final Animation slideOut = AnimationUtils.loadAnimation(ack.getApplicationContext(), R.anim.slide_out);

			// Visibility changes only when the slide-out finishes, so the panel stays visible
			// during the animation.
			slideOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// empty
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// empty
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					multiplayerMessagesView.setVisibility(View.GONE);
					mMpMessagesVisible = false;
				}
			});

			slideIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mMpMessagesVisible = true;
					multiplayerMessagesView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// empty
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// empty
				}
			});

			// odmah sakri ove pogruzice
			multiplayerMessagesView.startAnimation(slideOut);

			final Resources resources = ack.getResources();
			showHideButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The flag set by the animation listeners decides whether this click slides
					// the panel in or out.
					if (mMpMessagesVisible) {
						multiplayerMessagesView.startAnimation(slideOut);
						showHideButton.setImageDrawable(resources.getDrawable(R.drawable.arrow_right));
					} else {
						multiplayerMessagesView.startAnimation(slideIn);
						showHideButton.setImageDrawable(resources.getDrawable(R.drawable.arrow_left));
					}
				}
			});

			// loading multiplayer messages
			SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0);
			// Maps each preference key to a message view id; a view shows the user's saved text
			// for its key or, when none is saved, the string resource named like the key.
			Map<String, Integer> messages = Common.getMPMessages();

			for (Map.Entry<String, Integer> message : messages.entrySet()) {
				String key = message.getKey();
				Integer id = message.getValue();

				TextView tw = (TextView) ack.findViewById(id);
				tw.setTypeface(tf);
				String text = settings.getString(key, ack.getString(resources.getIdentifier(key, "string", ack.getPackageName())));
				tw.setText(text);
				tw.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						String message = textView.getText().toString();
						// The message is shown locally and sent as MP_MESSAGE followed by a comma
						// and the text; commas inside the text are joined again by the receiver.
						setGameMessage(message, mTimeForMultiplayerMessages);

						// Send the message to the other player
						if (mIsMultiplayer) {
							mCommunicator.sendMessage("MP_MESSAGE," + message);
						}

						// Choosing a message closes the panel.
						multiplayerMessagesView.startAnimation(slideOut);
						showHideButton.setImageDrawable(resources.getDrawable(R.drawable.arrow_right));
					}

				});
			}
		}

	}

	/**
	 * Runs the same teardown as surfaceDestroyed before the view is detached.
	 */
	@Override
	public void onDetachedFromWindow() {
		this.surfaceDestroyed(this.getHolder());
		super.onDetachedFromWindow();
	}

	/**
	 * Stops sensors, the wearable listener, the message timer, the Communicator, the sound pool
	 * and finally the game thread.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSensorManager.unregisterListener(this);
		Wearable.MessageApi.removeListener(ack.mGoogleWearApiClient, this);
		mHideGameMessageTimer.cancel();
		// The opponent is sent LEFT_GAME before the Communicator is told to stop.
		if (mIsMultiplayer) {
			mCommunicator.sendMessage("LEFT_GAME");
		}
		mCommunicator.setRunning(false);
		try {
			// Waits for the Communicator thread to end; if the wait is interrupted it is logged
			// and teardown continues.
			mCommunicator.join();
		} catch (InterruptedException e) {
			Log.d(Common.TAG, "Problem stopping Communicator");
		}
		mSoundPool.autoPause();
		mSoundPool.release();
		if (tennisThread != null) {
			tennisThread.setRunning(false);
			// setRunning(false) ends the loop after its current frame; join is retried until it
			// returns, so mThreadRunning is false when recycleBitmaps checks it.
			boolean retry = true;
			while (retry) {
				try {
					tennisThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// we will try it again and again...
					Log.d(Common.TAG, "Problem closing game thread");
				}
			}
			// only once the loop has ended, so it never draws a recycled bitmap
			tennisThread.recycleBitmaps();
		}	
	}

	/**
	 * True only while the game thread exists and its loop flag is set; surfaceDestroyed or a
	 * player-left event clears the flag.
	 */
	public boolean isThreadRunning() {
		// return true if thread exists and if it's actually running
		return !(tennisThread == null) && tennisThread.mThreadRunning;
	}

	/**
	 * Queues an incoming multiplayer message; runMultiplayerAction takes at most one per frame, so
	 * a burst is handled over several frames of 33 ms.
	 */
	public void onMultiplayerMessage(String message) {
		Log.d(Common.TAG, "Multiplayer message received: " + message);
		mCommunicator.storeMessage(message);	
	}

	/**
	 * Hides the loading frame and the ad; reached through unPauseGame from dialog buttons on the
	 * UI thread.
	 */
	public void hideLoadingOverlay() {
		loadingFrame.setVisibility(View.GONE);	
		ga.hideAd();
	}

	/**
	 * These setters are also called from the game thread, so each posts its change to the UI
	 * thread; the argument goes into a final local for the Runnable.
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
	 * Shows the ball icon beside the serving player; values other than 0 and 1 leave both icons as
	 * they are.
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

	/**
	 * Shows a message in the game message box and hides it after the given milliseconds.
	 */
	private void setGameMessage(String message, long milliseconds) {
		// Cancelling drops any pending hide from an earlier message so the new one stays its full
		// time; a cancelled Timer cannot schedule again, hence the new Timer.
		mHideGameMessageTimer.cancel();
		mHideGameMessageTimer = new Timer();
		class HideMessageBox extends TimerTask 
		{
		      public void run() 
		      {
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
		// The hide runs on the timer thread and posts back to the UI thread; with mMessageTime the
		// box disappears after one second.
		mHideGameMessageTimer.schedule(new HideMessageBox(),milliseconds);
		final String text = message;	 
		// The box is shown on the UI thread; if the layout has no gamemessage view nothing
		// happens.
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
	 * Does nothing before the game thread exists; otherwise tells the opponent, freezes the loop
	 * and shows the pause dialog.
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

	/**
	 * Every dialog that starts or resumes play calls this; besides resuming the loop it tells the
	 * opponent and removes the loading overlay and the ad.
	 */
	public void unPauseGame() {
		if (tennisThread != null) {
			if (mIsMultiplayer)
				mCommunicator.sendMessage("UNPAUSE");
			tennisThread.pauseGameThread(false);
			hideLoadingOverlay();
		}
	}

	/**
	 * Null when no thread exists; saveGameState itself also returns null for a finished match or a
	 * multiplayer game.
	 */
	public String getResumeData() {
		return (tennisThread == null) ? null : tennisThread.saveGameState();
	}

	/**
	 * Shows an interstitial ad for unpaid single player games, then the ready dialog: the hand
	 * choice dialog when the compass can orient the court automatically, otherwise the calibration
	 * or touch tutorial.
	 */
	public void startReadyDialog() {
		if (!ack.mPayedFor && !mCurrentGameData.isMultiplayer()) {
			ack.runOnUiThread(new Runnable() {
			    public void run() {
			    	ga.showInterstitialAd();
			    }
			 });
		}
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

	/**
	 * Asks for the playing hand; either button stores mHandOrientation, unpauses and closes the
	 * dialog, so play starts without a calibration step.
	 */
	@SuppressLint("ValidFragment")
	public class ReadyDialogNoCal extends DialogFragment {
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
					
			// A plain Dialog with the app's style carries the inflated view; it cannot be
			// dismissed by touching outside or by back, so one of the buttons has to be used.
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

	/**
	 * Tutorial dialog for touch play or for sensor play that must be calibrated by hand: an
	 * ImageSwitcher cycles hint images and the begin button unpauses the game.
	 */
	@SuppressLint("ValidFragment")
	public class ReadyDialog extends DialogFragment implements ViewSwitcher.ViewFactory {
		
		/**
		 * Index of the image on show: touch play alternates 0 and 1, sensor play goes 0, 1, 2 and
		 * back to 0.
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
			
			// Half-second fades between images.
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
			// Handler on the UI thread; the Runnable below reposts itself on it every 1.5 s.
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
					// The runnable reposts itself, so the cycle keeps going until the begin button.
					handler.postDelayed(this, 1500);
				}
			};
			// The first image change comes 1.5 s after the dialog is built.
			handler.postDelayed(runnable, 1500);

			Button resumeBtn = (Button) view.findViewById(R.id.begin_game);
			resumeBtn.setTypeface(tf);
			if (!mPlayByTouch)
				resumeBtn.setText(R.string.begin_calibration);
			resumeBtn.setOnClickListener(new View.OnClickListener() {	 
				@Override
				public void onClick(View v) {
						// Removes the reposting Runnable before the dialog closes, which ends the
						// image cycle.
						handler.removeCallbacks(runnable);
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
		
		/**
		 * Factory for the two ImageViews the ImageSwitcher alternates between; each fills the
		 * switcher and scales its image to fit.
		 */
		@Override
		public View makeView() {
			ImageView imageView = new ImageView(ack);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return imageView;
		}		
	}

	/**
	 * Called from runMultiplayerAction on the game thread when the opponent leaves or the
	 * Communicator is interrupted.
	 */
	public void showPlayerLeft() {
		PlayerLeftDialog nd = new PlayerLeftDialog();
		nd.show(ack.getFragmentManager(), "playerleftdialog");
	}

	/**
	 * The quit button is the only way out: it shows an interstitial and switches to the
	 * multiplayer screen.
	 */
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
					ga.showInterstitialAd();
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

	/**
	 * Shown at the end of a non-tournament match; resume starts a new match on the same screen,
	 * quit returns to the single player screen.
	 */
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
				// Mode, points, games, racket and player targets are reset before unpausing, so
				// the new match starts in standby at 0 to 0.
				if (tennisThread != null) {
					// reset all before unpause
					tennisThread.mGameMode = 0;
					tennisThread.resetPointScore();
					tennisThread.resetGameScore();
					tennisThread.mRacket.initialize();
					// false keeps the current left-right sides.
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
	 * Adds one to the current player's all-time public score on the given Play Games leaderboard:
	 * the stored score is loaded, and the callback submits it plus one.
	 */
	void updateLeaderboards(String scoreLb) {
		  PendingResult<Leaderboards.LoadPlayerScoreResult> pr =
		        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, scoreLb,
		            LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
		    pr.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
		      @Override
		      public void onResult(Leaderboards.LoadPlayerScoreResult res) {
		        // A player with no stored score starts from 0, so the first submission is 1.
		        LeaderboardScore c = res.getScore();
		        // Have a potentially null leaderboard score
		        long score = 0;
		        if (c != null) {
		          score = c.getRawScore();
		        }

		        // submit the stored score plus one
		        score += 1;
	          Games.Leaderboards.submitScore(mGoogleApiClient, scoreLb, score); 
		      }
		    });
	}

    /**
     * Pause dialog: resume unpauses, quit leaves for the single player screen, save-and-quit first
     * stores the game through the activity.
     */
    @SuppressLint("ValidFragment")
    public class PauseDialog extends DialogFragment {

    	PauseDialog() {
    		setCancelable(false);
    	}
    	
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		
    		View dialogView = getActivity().getLayoutInflater().inflate(
    				R.layout.dialog_paused, null);

    		Button resumeBtn = (Button) dialogView.findViewById(R.id.resume_game);
    		resumeBtn.setTypeface(tf);
    		resumeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					unPauseGame();
					getDialog().cancel();					
				}
			});
    		
    		Button quitBtn = (Button) dialogView.findViewById(R.id.quit_game);
    		quitBtn.setTypeface(tf);
    		quitBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	
					getDialog().cancel();
	    			ack.changeToFragment(new SinglePlayerFragment(), false, "single");
	    			
				}
			});
    		
    		// Saving is only offered for single player games
    		Button saveQuitBtn = (Button) dialogView.findViewById(R.id.save_and_quit);
    		if (mCurrentGameData.isMultiplayer()) {
    			saveQuitBtn.setVisibility(View.GONE);
    		} else {
	    		saveQuitBtn.setTypeface(tf);
	    		saveQuitBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
			        	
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
    		TextView titleTv = (TextView) dialog.findViewById(android.R.id.title);
    		titleTv.setText(R.string.paused);
    		titleTv.setTypeface(tf);
    		
    	    return dialog;
        }
    	
    }

    /**
     * Owns the whole match: state, physics objects, sprites and sounds. Its run loop drives play
     * frame by frame, while UI thread callers reach it through saveInteractionRequest, the touch
     * methods and pauseGameThread.
     */
    class TennisThread extends Thread {

        /**
         * Caps both touch strength and direction at 100; swingTheRacket divides by it to get
         * fractions.
         */
        private final double mMaxHitStrength = 100;
        /**
         * Player height in court units; projected into the player sprite size, and times 1.1 it
         * places the curse balloon at 0.99.
         */
        private final double mPlayerHeight = 0.9;
        private final double mPlayerCurseSize = 0.5;
        private final double mPlayerCursePosition = 1.1;

        /**
         * Chances for the loser's reactions in updateScore after a lost point or game.
         */
        private final double mCurseChanceOnePoint = 0.25;
        private final double mCurseChanceTwoPoints = 0.75;
        private final double mSadChanceTwoPoints = 0.5;
        private final double mCurseChanceThreePoints = 0.5;
        private final double mSadChanceThreePoints = 0.25;
        private final double mSadChanceGamePointsTwo = 0.25;
        private final double mSadChanceGamePointsOne = 0.5;

        /**
         * Chance that the computer, losing a match, throws its racket at the referee rather than
         * on the floor.
         */
        private final double mRacketRefereeMatch = 0.5;
        /**
         * Rest periods in ms: 1 s after a sad reaction, 1.9 s for a racket thrown on the floor,
         * 210 ms before a thrown racket starts flying.
         */
        private final long mPauseForRestTime = 1000;
        private final long mPauseForRacketFloor = 1900;
        private final long mPauseForRacketThrow = 210;
        private final long mRacketThrowDuration = 180;

        /**
         * Referee box 1.2 high and 0.6 wide, centred at x = 0.65 * 4 = 2.6, the same x used for
         * the referee sprite and as the throw target.
         */
        private final double mRefereeHeight = 1.2;
        private final double mRefereeWidth = 0.6;
        private final double mRefereePosition = 0.65;
        /**
         * The referee turns when the ball is beyond -2.0 or 2.0 on the y axis.
         */
        private final double mRefereeLookBound = 2.0;

        /**
         * Racket height 0.7; a tossed serve ball starts at 0.7 * 1.7 = 1.19.
         */
        private final double mRacketHeight = 0.7;
        private final double mRacketHeightCoeff = 1.7;
        private final double mRacketWidth = 0.5;
        private final double mPlayerWidth = 0.4;
        /**
         * Start position as court fractions: x = 0.23 * 4 = 0.92 and y = 0.55 * 8 = 4.4, the same
         * values movePlayersToStartingPositions uses.
         */
        private final double mPlayerStartPositionX = 0.23;
        private final double mPlayerStartPositionY = 0.55;

        /**
         * 30 frames per second gives an integer frame time of 1000 / 30 = 33 ms.
         */
        private final long mFrameRate = 30;
        /**
         * Sideways swipes count 1 / 0.4 = 2.5 times as much toward direction as upward swipes
         * count toward strength.
         */
        private final double mTouchRatio = 0.4;
        /**
         * Court 4 across and 8 along; the local player stands at negative y, the opponent at
         * positive y and the net at y = 0.
         */
        private final double mFieldWidth = 4;
        private final double mFieldLength = 2 * mFieldWidth;
        /**
         * Side limit of 1.4 either way, used for aiming and for out decisions.
         */
        private final double mOutLineDuel = 1.4;
        /**
         * Serve box depth: a serve landing more than 1.8 from the net is a fault.
         */
        private final double mServeLine = 1.8;
        /**
         * Standby before each serve is 1.1 s, or 5 s when an ad is shown between games; a decided
         * match waits 4 s.
         */
        private final long mStandByTime = 1100;
        private final long mStandByTimeAdds = 5000;
        private final long mGameOverTime = 4000;
        /**
         * Default display time for game messages.
         */
        private final long mMessageTime = 1000;
        private final double mBallMass = 0.5;
        private final double mBallDiameter = 0.15;
        /**
         * Ball drawn at 2.5% of screen height, hit effect at 10%, orientation dial at 30%, thrown
         * racket at 10%.
         */
        private final double mBallSizeRelative = 0.025;
        private final double mHitEffectSizeRelative = 0.1;
        private final double mRacketOrientRelative = 0.3;
        /**
         * Orientation dial centre as court fractions: x = 0.63 * 4 = 2.52 and y = -0.63 * 8 =
         * -5.04.
         */
        private final double mRacketOrientSizeX = 0.63;
        private final double mRacketOrientSizeY = -mRacketOrientSizeX;
        private final double mRacketSizeRelative = 0.1;
        /**
         * The shadow is 0.4444 times the ball's size.
         */
        private final double mBallShadowRatio = 0.4444;
        /**
         * Upward speed given to a tossed serve ball.
         */
        private final double mBallThrowVelocity = 4.0;

        /**
         * The computer swings 30 ms before the predicted intercept time.
         */
        private final long mBallTimingCorrection = 30;
        /**
         * A landing marker stays visible for 0.5 s.
         */
        private final long mHitPointTime = 500;
        /**
         * In standby the ball is reset after more than three bounces.
         */
        private final int mNumGroundHitsToStop = 3;
        /**
         * Damping pairs handed to the Obstacles for ground, net, walls and referee.
         */
        private final double mGroundNormalDamping = 0.7;
        private final double mGroundTangentDamping = 0.8;
        private final double mNetAspectRatio = 0.122;
        private final double mNetNormalDamping = 0.1;
        private final double mNetTangentDamping = 0.2;
        private final double mWallNormalDamping = 0.1;
        private final double mWallTangentDamping = 0.4;
        private final double mRefereeNormalDamping = 0.1;
        private final double mRefereeTangentDamping = 0.1;

        /**
         * Walls at x = 0.8425 * 4 = 3.37 and y = 0.6763 * 8 ≈ 5.41 on both sides;
         * calculateMovePositions keeps players 0.2 inside them.
         */
        private final double mWallPositionRelativeX = 0.8425;
        private final double mWallPositionRelativeY = 0.6763;
        /**
         * Scale for obstacle limits: the ground limits reach 400 across and 800 along, each wall
         * 100, far beyond the court.
         */
        private final double mObstacleSize = 100;

        /**
         * Tournament logo at 19.25% of screen height.
         */
        private final double mTournamentLogoSize = 0.1925;
        /**
         * Audience sprites at x = ±0.85 * 4 = ±3.4 and y = -0.60 * 8 = -4.8.
         */
        private final double mAudiencePositionX = 0.85;
        private final double mAudiencePositionY = 0.60;
        /**
         * Two reference points as fractions of the background image; setSurfaceSize converts them
         * to screen pixels after cropping and passes them to the Projector.
         */
        private final double mCalibrationPointAX = 0.6754;
        private final double mCalibrationPointAY = 0.4955;
        private final double mCalibrationPointBX = 0.6427;
        private final double mCalibrationPointBY = 0.2597;

        /**
         * Raw points in the current game, shown as 00, 15, 30, 40 or AD, and games won, both
         * indexed by player.
         */
        private int[] mPointScore = new int[2];
        private int[] mGameScore = new int[2];

        /**
         * mHitPoint is the last rally landing point, drawn as a marker; mHitEffectPosition is
         * where the hit flash is drawn.
         */
        private double[] mHitPoint = new double[3], mHitEffectPosition = new double[3];
        /**
         * Court positions indexed by player and then x or y; previous positions let checkMovement
         * detect motion, targets are where movePlayers walks each player.
         */
        private double[][] mPlayerCurrPosition = new double[2][2], mPlayerPrevPosition = new double[2][2], mMoveToPosition = new double[2][2];
        /**
         * Index 0 is strength and 1 is direction, each kept within ±100 for touch input; the sign
         * of the strength chooses the swing side.
         */
        private double[] mHitStrength = new double[2];

        /**
         * Positions at the end of the previous frame; collisions are tested on the segment from
         * these to the current positions.
         */
        private double[] mLastBallPosition = new double[3];
        private double[] mLastRacketPosition = new double[3];

        private Ball mBall = new Ball(mBallMass, mBallDiameter);
        /**
         * A thrown racket is simulated as a second ball with the same mass and diameter.
         */
        private Ball mRacket = new Ball(mBallMass, mBallDiameter);

        private final SurfaceHolder mSurfaceHolder;
        private Context mContext;
        private boolean mSurfaceCreated;
        /**
         * Volatile because surfaceDestroyed clears it from the UI thread while run reads it every
         * frame.
         */
        private volatile boolean mThreadRunning;

        private Paint mPaint;

        private Sprite mBackground, mTournamentLogo;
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
		private Sprite mRefereeSprite;
		private Sprite mRefereeChairSprite;
		private Sprite mRefereeFallBehindSprite;
		private Sprite mRefereeFallFrontSprite;

		// Game settings
		private int mGameType;
		/**
		 * mGameType is the number of games in the match, types 1, 3 and 5 ending at 1, 2 and 3
		 * games won, and 0 when a receiving multiplayer player still has to ask; mGameLevel is the
		 * difficulty, 0 choosing the beginner settings.
		 */
		private int mGameLevel;

		/**
		 * Per-player tuning, index 0 the local player and 1 the opponent; the opponent's values
		 * depend on difficulty.
		 */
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
		/**
		 * Largest racket-to-ball distance on x, y and z that still counts as a hit, indexed by
		 * player.
		 */
		private double[][] mHitProximity;
		/**
		 * Fraction of 1.4 the computer's aim keeps away from the centre line: 0 lets it aim
		 * anywhere on the chosen side, 0.9 keeps it near the sideline.
		 */
		private double mOutLineCoefficient;
		private double mServeLineCoefficient;

		// Game time control variables
		private int mGameMode;
		/**
		 * Set by the opponent's PAUSE message; keeps the pause notice on screen and suppresses the
		 * waiting messages.
		 */
		private boolean mOtherPlayerPaused;
		/**
		 * False until run has applied resume data once.
		 */
		private boolean mGameLoaded;

		/**
		 * -1 until the match is decided, then 0 or 1.
		 */
		private int mWinner;
		private boolean mRefereeHitByRacket;
		/**
		 * Frame length in ms, used for sleeping, for advancing game time and for each physics
		 * step.
		 */
		private long mDelayTime;

		/**
		 * Distance a player may cover in one frame, e.g. 33 * 0.0015 = 0.0495 court units.
		 */
		private double[] mDistanceIncrement;

		/**
		 * Maps court coordinates to screen pixels; unusable until setSurfaceSize calls setUp.
		 */
		private Projector mProjector;
		private int mPlayerSize;
		/**
		 * True after a faulted first serve; a second fault in a row gives a double fault.
		 */
		private boolean mFaultOnce;
		/**
		 * Whether the local server has tossed the ball; the first interaction tosses, the next one
		 * swings.
		 */
		private boolean mBallThrown;
		/**
		 * Game time after which a thrown racket starts moving and is drawn.
		 */
		private long mTimeToThrowRacket;
		/**
		 * Flipped by movePlayersToStartingPositions(true); mirrors the starting x, the local serve
		 * aim and the serve fault test.
		 */
		private boolean mPositionsSwitched;

		/**
		 * Pixel coordinates of the current drag, zero when no drag is active.
		 */
		private int[] mTouchDownPosition;
		private int[] mTouchMovePosition;

		/**
		 * Set by a touch release or a RACKET command and consumed by the next processInteraction.
		 */
		private boolean mInteractionRequested;
		/**
		 * Game time until which the landing marker is drawn.
		 */
		private long mHitPointUpToTime;
		/**
		 * Game time of the next flying-racket sound.
		 */
		private long mTimeForRacketSound;

		// Calculated variables
		private int mBallSize;
		/**
		 * Sprite sizes in pixels, computed in setSurfaceSize.
		 */
		private int mBallShadowSize;
		private int mHitEffectSize;
		private int mRacketOrientSize;
		private int mRacketThrowSize;

		/**
		 * Collision planes for the ground, the net, four walls and five faces of the referee box.
		 */
		private Obstacle mGroundObstacle;
		private Obstacle mNetObstacle;
		private double mWallPositionX;
		private double mWallPositionY;
		private ArrayList<Obstacle> mWallObstacles;
		private ArrayList<Obstacle> mRefereeObstacles;

        //flag to hold game state
        private boolean mGamePaused;
        private Sprite[] mPlayerSprite;                                         // array of current player sprites, index 0 is local player,
        // index 1 is opponent
        private Sprite[] mPlayerIdleSprite;
        private long mTime;                                                     // game time
        private long mStandByTillTime;                                          // if mTime is less than this time game waits for some action to occur (e.g., serve.)
        private long mRestUntil;                                                // wait until this time - used to show roaring audience, holding signs etc.
        private int mWhoHitBall;                                                // who hit the ball last? 0 local player, 1 opponent
        private int mWhoIsServing;                                              // who is serving?
        private boolean mServeHit;                                              // serve hit
        private boolean mLoosingActionPerformed;                                // used when loser stands, holds racket etc.
        private int mNumBallGroundHits;                                          // holds number of times ball hits the ground/floor; used to decide when ball is at rest

        /**
         * Game time at which the computer swings; -1 means no swing is scheduled.
         */
        private long mTimeToHitTheBall;

        /**
         * -1 for nobody, 0 or 1 for a player, 2 for the referee; doDraw places the curse balloon
         * above whoever it names.
         */
        private int mCursingPlayer;
		/**
		 * Racket azimuth relative to the court, set by AZIMUTH commands; it shadows the view's
		 * mAzimuth, which holds the phone's raw reading.
		 */
		private double mAzimuth;


        /**
         * Builds sprites, difficulty settings, start positions, obstacles and sounds, and leaves
         * the thread paused in standby.
         */
        public TennisThread(SurfaceHolder surfaceHolder, Context context) {

            // Load the game data if the game was interrupted
            String gameData = mCurrentGameData.getResumeData();
            // Resume data is applied here already, but much of what it sets is reset further down,
            // which is why run applies it again on its first frame.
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
            String prefix = "player";
            // Tournament opponents use assets named player followed by their number; other games
            // use the player2 assets.
            if (mCurrentGameData.isTournament()) {
                prefix = prefix + Integer.toString(mCurrentGameData.getPlayerTwoNum());
            } else {
                 prefix = prefix + "2";
            }
            mPlayerIdleSprite[1] = new Sprite(33, prefix + "_idle_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleBallSprite[1] = new Sprite(33, prefix + "_idle_ball_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleHappySprite[1] = new Sprite(33, prefix + "_idle_happy_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerIdleSadSprite[1] = new Sprite(33, prefix + "_idle_sad_00000", mContext, 0.0425, 0.5925, false, true);
            mPlayerRunBackSprite[1] = new Sprite(6, prefix + "_run_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunFrontSprite[1] = new Sprite(6, prefix + "_run_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLSprite[1] = new Sprite(6, prefix + "_run_l_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLBackSprite[1] = new Sprite(6, prefix + "_run_l_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunLFrontSprite[1] = new Sprite(6, prefix + "_run_l_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRSprite[1] = new Sprite(6, prefix + "_run_r_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRBackSprite[1] = new Sprite(6, prefix + "_run_r_back_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerRunRFrontSprite[1] = new Sprite(6, prefix + "_run_r_front_00000", mContext, 0.0486, 0.6771, false, true);
            mPlayerSwingRightSprite[1] = new Sprite(11, prefix + "_hit1_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerSwingLeftSprite[1] = new Sprite(11, prefix + "_hit2_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerServe1Sprite[1] = new Sprite(10, prefix + "_serve1_00000", mContext, 0.0425, 0.5925, true, true);
            mPlayerServe2Sprite[1] = new Sprite(11, prefix + "_serve2_00000", mContext, 0.0425, 0.5925, true, true);
            mPlayerRacketFloorSprite[1] = new Sprite(45, prefix + "_racquet_throw_floor_00000", mContext, 0.0486, 0.6771, true, true);
            mPlayerRacketRefereeSprite[1] = new Sprite(19, prefix + "_racquet_throw_referee_player_00000", mContext, 0.0486, 0.6771, true, true);

            mPlayerSprite[0] = mPlayerIdleSprite[0];
            mPlayerSprite[1] = mPlayerIdleSprite[1];

            // Setup various parameters based if it is a tournament or single game
            mGameType = mCurrentGameData.getNumGems();
            // a resumed game keeps the level loaded from its resume data
            if (gameData == null)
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

            // The local player's precision, reach and speed do not depend on difficulty.
            mHitMinLength[0] = 2.8;
            mHitMaxLength[0] = 3.8;
            mServeMinLength[0] = 1.62;
            mServeMaxLength[0] = 1.63;
            // 0.0015 court units per ms, i.e. 0.0495 per 33 ms frame.
            mPlayerMaxSpeed[0] = 0.0015;
            mHitProximity[1][0] = 0.3;
            mHitProximity[1][1] = 0.9;
            mHitProximity[1][2] = 0.7;

            int tournamentGameLevel = -1;
            if (mCurrentGameData.isTournament()) {
                int tournamentLevel = mCurrentGameData.getTournamentLevel();
                int tournamentId = mCurrentGameData.getTournamentId();

                // Three entries per tournament, read at (id - 1) * 3 + level - 1: tournament 3 at
                // level 2 reads entry 7, which holds 2.
                int[] gameLevels = {1, 1, 2, 1, 2, 2, 2, 2, 3, 2, 3, 3, 3, 3, 4};
                tournamentGameLevel = gameLevels[((tournamentId - 1) * 3 + tournamentLevel - 1)];
            }

            // Setup player two parameters, based if it is a tournament or single game
            if ((mGameLevel != 0 && tournamentGameLevel != 1) && (mGameLevel == 1 || tournamentGameLevel == 2 || mIsMultiplayer)) {
                // Branches are tried in order, and a level of 0 or a tournament entry of 1 skips
                // all three to the beginner settings; this first set covers level 1, tournament
                // entry 2 and any multiplayer game with a non-zero level.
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
                // Level 2 or tournament entry 3, when the first branch did not match.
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
                // Any other non-zero level, such as tournament entry 4.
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
                // Beginner: coefficients of 0 let the computer aim anywhere on a side, and the
                // local player's reach is widest.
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
            // Play starts in standby with no deadline; run sets the standby deadline on the first
            // drawn frame after a dialog unpauses.
            pauseGameThread(true);
            mOtherPlayerPaused = false;
            mGameLoaded = false;

            mTime = 0;
            mStandByTillTime = -1;
            mRestUntil = -1;

            mCursingPlayer = -1;
            mWinner = -1;

            mRefereeHitByRacket = false;

            // Integer division makes each frame 33 ms of game time rather than exactly 1/30 s.
            mDelayTime = 1000 / mFrameRate;
            mDistanceIncrement = new double[2];
            mDistanceIncrement[0] = mDelayTime * mPlayerMaxSpeed[0];
            mDistanceIncrement[1] = mDelayTime * mPlayerMaxSpeed[1];

            mProjector = new Projector();

            mPlayerSize = 0;
            mWhoHitBall = -1;

            // Both devices see themselves as player one, so comparing ids gives opposite answers:
            // with ids b and a, device b gets a positive result and serves, device a gets a
            // negative one and waits for the opponent's serve.
            if (mIsMultiplayer) {
                String p1Id = mCurrentGameData.getPlayerOneId();
                String p2Id = mCurrentGameData.getPlayerTwoId();

                int value = p1Id.compareTo(p2Id);

                if (value > 0) {
                    mWhoIsServing = 0;
                } else {
                    mWhoIsServing = 1;
                }
            } else {
                // Single player picks the first server at random.
                mWhoIsServing = new Random().nextInt(2);
            }

            // The first server is shown holding the ball.
            if (mWhoIsServing == 0) {  // The serving player holds the ball
                mPlayerSprite[0] = mPlayerIdleBallSprite[0];
            } else {  // The serving player holds the ball
                mPlayerSprite[1] = mPlayerIdleBallSprite[1];
            }

            mServeHit = false;
            mFaultOnce = false;
            mLoosingActionPerformed = false;
            mBallThrown = false;

            // The local player starts at (0.92, -4.4), the opponent mirrored at (-0.92, 4.4).
            mPlayerPrevPosition[0][0] = mPlayerCurrPosition[0][0] = mPlayerStartPositionX * mFieldWidth;
            mPlayerPrevPosition[0][1] = mPlayerCurrPosition[0][1] = -1 * mPlayerStartPositionY * mFieldLength;
            mPlayerPrevPosition[1][0] = mPlayerCurrPosition[1][0] = -1 * mPlayerStartPositionX * mFieldWidth;
            mPlayerPrevPosition[1][1] = mPlayerCurrPosition[1][1] = mPlayerStartPositionY * mFieldLength;

            mTimeToHitTheBall = mTimeToThrowRacket = 0;
            for (int i = 0; i < 2; ++i) {
                // Targets start equal to positions, so nobody walks before the first point.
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

            // The ground plane's limits reach far past the walls, so every landing is caught.
            limits = new double[]{-mObstacleSize * mFieldWidth, mObstacleSize * mFieldWidth, -mObstacleSize * mFieldLength, mObstacleSize * mFieldLength};
            mGroundObstacle = new Obstacle(2, 0, limits, mGroundNormalDamping, mGroundTangentDamping);

            // The net's first limit pair runs 0..0.122 * 4 = 0.488, the same 0.488 the net sprite
            // is scaled to in setSurfaceSize; the second spans -2..2, half the court width either
            // side.
            limits = new double[]{0, mNetAspectRatio * mFieldWidth, -0.5 * mFieldWidth, 0.5 * mFieldWidth};
            mNetObstacle = new Obstacle(1, 0, limits, mNetNormalDamping, mNetTangentDamping);

            // Walls at ±3.37 across and ±5.41 along, two of each.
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

            // Referee box faces at x = 2.6 ± 0.3 and y = ±0.3, from 0 up to a top at 1.2.
            limits = new double[4];
            limits[0] = 0;
            limits[1] = mRefereeHeight;
            limits[2] = mRefereePosition * mFieldWidth - 0.5 * mRefereeWidth;
            limits[3] = mRefereePosition * mFieldWidth + 0.5 * mRefereeWidth;
            mRefereeObstacles.add(new Obstacle(1, -0.5 * mRefereeWidth, limits, mRefereeNormalDamping, mRefereeTangentDamping));
            mRefereeObstacles.add(new Obstacle(1, 0.5 * mRefereeWidth, limits, mRefereeNormalDamping, mRefereeTangentDamping));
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
            mRefereeObstacles.add(new Obstacle(2, mRefereeHeight, limits, mRefereeNormalDamping, mRefereeTangentDamping));

            // Initialize sound pool, whose old constructor is deprecated in API >= 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                createNewSoundPool();
            } else {
                createOldSoundPool();
            }

            // Load sounds and save their ids
            mSoundIds = new int[12];
            // Indexes used by the play calls: 0 racket hits ball, 1 ball on floor, 2 racket swoosh
            // for a miss, 3 applause, 4 crowd sigh, 5 net, 6 flying racket, 7 racket to ground, 8
            // to 10 referee calls, 11 referee hit and falling.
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

        /**
         * Also passes the flag to Sprite through its static setGamePaused.
         */
        public void pauseGameThread(boolean pause) {
            mGamePaused = pause;
            Sprite.setGamePaused(mGamePaused);
        }

        public boolean isGamePaused() {
            return mGamePaused;
        }

        /**
         * Does nothing while the loop flag is still set; surfaceDestroyed calls it after join.
         */
        public void recycleBitmaps() {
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

        /**
         * Parses one space separated command from the sensor, Bluetooth, wearable or UI paths;
         * synchronized because those callbacks can arrive on different threads.
         */
        public synchronized void saveInteractionRequest(String interaction) {
            // Commands are dropped while paused, except while waiting for a device's first
            // message, so the first AZIMUTH can still open the ready dialog.
            if (!isGamePaused() || mWaitingForFirstMessage) {

                String[] values = interaction.split(" ");

                // CALIBRATION followed by an azimuth makes that azimuth the court direction and
                // marks play as calibrated.
                if (values.length == 2 && values[0].equals("CALIBRATION")) {
                    mTennisFieldDirection = Double.parseDouble(values[1]);
                    mTennisFieldDirectionStart = mCurrentPhoneHeading;
                    mCalibrated = true;
                } else if (values.length == 3 && values[0].equals("RACKET")) {
                    // RACKET followed by strength and azimuth requests a swing; the azimuth is
                    // made relative to the court and scaled into the direction value.
                    mInteractionRequested = true;

                    mHitStrength[0] = Double.parseDouble(values[1]);
                    String azimuthStr = values[2];

                    double azimuth = 0;

                    try {
                        // An azimuth that cannot be parsed leaves 0, straight ahead.
                        azimuth = Double.parseDouble(azimuthStr) - mTennisFieldDirection;
                    } catch (Exception e) {
                        Log.d(Common.TAG, "Bluetooth message error!");
                    }

                    // One wrap brings the difference back into -180..180, e.g. 170 - (-100) = 270
                    // becomes -90.
                    if (azimuth < -180) {
                        azimuth = azimuth + 360;
                    } else if (azimuth > 180) {
                        azimuth = azimuth - 360;
                    }

                    mHitStrength[1] = azimuth;

                    // Racket points away from the field: mirror the hit direction and strength
                    if (mHitStrength[1] < -90 || mHitStrength[1] > 90) {
                        // An azimuth of 120 negates the strength and becomes 120 - 180 = -60; one
                        // of -150 becomes -330 and then 30.
                        mHitStrength[0] = -mHitStrength[0];
                        mHitStrength[1] = mHitStrength[1] - 180;
                        if (mHitStrength[1] < -180) {
                            mHitStrength[1] += 360;
                        }
                    }

                    // Maps ±90 degrees onto ±100, so -60 gives about -66.7.
                    mHitStrength[1] = mHitStrength[1] * (100.0 / 90.0);

                } else if (values.length == 3 && values[0].equals("AZIMUTH")) {

                    // AZIMUTH followed by azimuth and motion updates the racket direction shown on
                    // the dial, relative to the court.
                    try {
                        mAzimuth = Double.parseDouble(values[1]) - mTennisFieldDirection;
                    } catch (Exception e) {
                        Log.d(Common.TAG, "Bluetooth message error!");
                    }
                    if (mAzimuth < -180) {
                        mAzimuth = mAzimuth + 360;
                    } else if (mAzimuth > 180) {
                        mAzimuth = mAzimuth - 360;
                    }

                    // A motion value of 0 switches to manual calibration, so the compass in
                    // onSensorChanged no longer overwrites a CALIBRATION direction.
                    int motion = Integer.parseInt(values[2]);
                    if (motion == 0) {
                        mUseManualCalibration = true;
                    }

                    // The first AZIMUTH from a device opens the ready dialog.
                    if (mWaitingForFirstMessage) {
                        mWaitingForFirstMessage = false;
                        startReadyDialog();
                    }

                    Log.d(Common.TAG, "AZIMUTH: " + values[1]);

                }

            }
        }

        /**
         * Starts a drag; both points start at the finger, so the power line begins with zero
         * length.
         */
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

        /**
         * Turns a swipe into a hit request: upward distance over screen height gives strength,
         * sideways distance gives direction. On a 1000 px tall screen, 300 px up and 100 px right
         * give strength 30 and direction 100 * 100 / 1000 / 0.4 = 25.
         */
        public void processTouchUp(int touchX, int touchY) {
            mInteractionRequested = true;
            double moveLeftRight = (touchX - mTouchDownPosition[0]);
            double moveForwardBack = -touchY + mTouchDownPosition[1];
            mHitStrength[0] = 100.0 * moveForwardBack / mScreenHeight;
            // A downward swipe gives zero strength.
            if (mHitStrength[0] < 0) {
                mHitStrength[0] = 0;
            }
            // A touch that began left of the local player's projected x negates the strength,
            // which processInteraction and swingTheRacket turn into a swing to the left side.
            if (mProjector.project(mPlayerCurrPosition[0])[0] > mTouchDownPosition[0]) {
                mHitStrength[0] *= -1;
            }
            mHitStrength[1] = 100.0 * moveLeftRight / mScreenHeight / mTouchRatio;

            // Both values are clamped to ±100.
            if (mHitStrength[0] > mMaxHitStrength) {
                mHitStrength[0] = mMaxHitStrength;
            }
            if (mHitStrength[0] < -mMaxHitStrength) {
                mHitStrength[0] = -mMaxHitStrength;
            }
            if (mHitStrength[1] > mMaxHitStrength) {
                mHitStrength[1] = mMaxHitStrength;
            }
            if (mHitStrength[1] < -mMaxHitStrength) {
                mHitStrength[1] = -mMaxHitStrength;
            }

            // Zeroing makes the drag line zero length until the next touch.
            mTouchDownPosition[0] = 0;
            mTouchDownPosition[1] = 0;
            mTouchMovePosition[0] = 0;
            mTouchMovePosition[1] = 0;
        }

        /**
         * Clears both players' points and shows 00 for each.
         */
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

        /**
         * Sets walking targets for the next serve; with true it first flips sides, so successive
         * calls with true alternate the local player between x = 0.92 and -0.92 while y stays at
         * -4.4.
         */
        private void movePlayersToStartingPositions(boolean movePlayers) {
            if (movePlayers) {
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
         * SoundPool.Builder needs API 21; either pool plays up to six sounds at once.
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

        /**
         * Each frame applies resume data once, then while unpaused handles multiplayer messages,
         * game rules, collisions, input and movement; it then draws, advances physics, sleeps for
         * the rest of the 33 ms and advances game time.
         */
        @Override
        public void run() {
            while (mThreadRunning) {
                Canvas c = null;

                try {
                    long initialTime = System.currentTimeMillis();
                    // Resume data is applied again here because the constructor reset mode, time
                    // and positions after first loading it.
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

                        // Positions are copied before movePlayers runs, so the next frame's
                        // checkMovement sees this frame's step.
                        for (int i = 0; i < 2; i++) {
                            System.arraycopy(mPlayerCurrPosition[i], 0, mPlayerPrevPosition[i], 0, 2);
                        }

                        double[] ballPosition = mBall.getPosition();
                        double[] ballVelocity = mBall.getVelocity();

                        // Collisions are tested on the segment from last frame's ball position to
                        // the current one; each check can change the ball's position and velocity.
                        checkForGroundImpact(mLastBallPosition, ballPosition, ballVelocity);
                        checkForNetImpact(mLastBallPosition, ballPosition, ballVelocity);
                        checkForWallImpacts(mLastBallPosition, ballPosition, ballVelocity);
                        checkRefereeHit(mLastBallPosition, ballPosition, ballVelocity);

                        // This frame's end point becomes the next frame's start.
                        System.arraycopy(ballPosition, 0, mLastBallPosition, 0, 3);

                        // The racket is simulated only once it is moving and its throw delay has
                        // passed.
                        if (!mRacket.isAtRest() && mTimeToThrowRacket < mTime) {

                            double[] racketPosition = mRacket.getPosition();
                            double[] racketVelocity = mRacket.getVelocity();

                            checkRacketForGroundImpact(mLastRacketPosition, racketPosition, racketVelocity);
                            checkRacketForWallImpacts(mLastRacketPosition, racketPosition, racketVelocity);
                            checkRacketRefereeHit(mLastRacketPosition, racketPosition, racketVelocity);

                            System.arraycopy(racketPosition, 0, mLastRacketPosition, 0, 3);

                        }

                        // Input is applied after collisions and before the computer's swing and
                        // player movement.
                        processInteraction();

                        playerTwoHitTheBall();
                        movePlayers();

                    }
                    // lockCanvas can return null while the surface is unavailable; the frame then
                    // draws nothing.
                    c = mSurfaceHolder.lockCanvas(null);
                    if (c != null && mSurfaceCreated) {
                        if (!isGamePaused() && mGameMode == 0) {
                            // The first drawn frame of a standby period starts the standby
                            // countdown.
                            if (mStandByTillTime == -1) {
                                mStandByTillTime = mTime + mStandByTime;
                            }
                        }
                        try {
                            doDraw(c);
                        } catch (RuntimeException e) {
                            // A failing draw skips the rest of the frame, including physics, sleep
                            // and the time step; the finally block still posts the canvas.
                            continue;
                        }
                    }

                    // Physics advances by the nominal frame time however long the frame really
                    // took.
                    if (!isGamePaused() && !mBall.isAtRest()) {
                        mBall.updatePhysics(mDelayTime);
                    }
                    if (!isGamePaused() && !mRacket.isAtRest() && mTimeToThrowRacket < mTime) {

                        mRacket.updatePhysics(mDelayTime);
                    }
                    long nextTime = System.currentTimeMillis();
                    // A frame that took 10 ms sleeps 23 ms; a frame longer than 33 ms does not
                    // sleep.
                    long sleepTime = mDelayTime - (nextTime - initialTime);
                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ignored) {
                            Log.d(Common.TAG, "Interrupted sleep");
                        }
                    }

                    // Game time stops while paused, so deadlines based on mTime do not run out
                    // during a pause.
                    if (!isGamePaused()) {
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

        // Handles messages received from the other player in a multiplayer game.
        private void runMultiplayerAction() {
            // Only acts in multiplayer games; a message updates flags, the ball, sprites or the
            // score as the opponent reports it.
            String[] splitCommand;

            if (mIsMultiplayer) {
                // An interrupted Communicator thread is treated like the opponent leaving: the
                // dialog is shown and the loop ends.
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
                    // getMessage is called once, so at most one message is handled per frame.
                    if (command != null) {

                        // Messages are comma separated with the command first.
                        splitCommand = command.split(",");

                        if (splitCommand.length == 0)
                            Log.d(Common.TAG, "Empty Multiplayer message!");


                        // Other player left the game
                        else if (splitCommand[0].equals("LEFT_GAME")) {

                            showPlayerLeft();

                            if (tennisThread != null)
                                tennisThread.setRunning(false);

                        } else if (splitCommand[0].equals("READY")) {
                            // READY is confirmed only once this side can play, by touch or after
                            // calibration; otherwise the sender keeps asking every second.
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

                                // The fields are joined again with the commas that split them, so
                                // "MP_MESSAGE,Hi, there" is shown as "Hi, there".
                                for (int i = 1; i < splitCommand.length; ++i)
                                    message += (i > 1 ? "," : "") + splitCommand[i];

                                setGameMessage(message, mTimeForMultiplayerMessages);
                            }

                        } else if (splitCommand[0].equals("BALL_THROWN")) {

                            // Other player - server - has thrown the ball in the air to serve it.
                            initializeBallPosition(1);
                            // The serving opponent tossed the ball; the toss is replayed locally
                            // at the opponent's position.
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
                                // A negative strength picks the right-swing sprite, the reverse of
                                // the sender's own choice, where a positive strength picks it.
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
                                // The opponent's hit makes this a rally, and the ball state in the
                                // message replaces the local one.
                                mNumBallGroundHits = 0;
                                double[] currPosition = new double[3];
                                double[] currVelocity = new double[3];
                                // Note here we negate x and y - those are coordinates in other player view and must be
                                // translated to our view (we look from other side of net).
                                currPosition[0] = -Double.valueOf(splitCommand[1]);
                                currPosition[1] = -Double.valueOf(splitCommand[2]);
                                currPosition[2] = Double.valueOf(splitCommand[3]);
                                System.arraycopy(currPosition, 0, mLastBallPosition, 0, 3);
                                currVelocity[0] = -Double.valueOf(splitCommand[4]);
                                currVelocity[1] = -Double.valueOf(splitCommand[5]);
                                currVelocity[2] = Double.valueOf(splitCommand[6]);

                                mBall.setPosition(currPosition);
                                mBall.setVelocity(currVelocity);

                                // play hit sound; left and right volume depend on the ball position
                                float[] soundVolume = mProjector.calculateSoundVolume(currPosition, 1.0);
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
                                    // BALL_HIT also needs the strength in field 7; without it the
                                    // ball is already set but the sprite, targets and hit effect
                                    // stay as they were.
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

                                // Player targets are recomputed from the new trajectory.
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
                            setGameMessage (ack.getString(R.string.fault), mMessageTime);
                            // FAULT, and DOUBLE_FAULT above, mean the opponent judged our serve
                            // out: after a first fault play returns to standby for a second serve,
                            // after a double fault the opponent gets the point.
                            mGameMode = 0;
                            mStandByTillTime = mTime + mStandByTime;

                            movePlayersToStartingPositions(false);


                        } else if (splitCommand[0].equals("OUT")) {

                            // The opponent judged our rally shot out, so the point goes to them.
                            updateScore(1, ack.getString(R.string.out));


                        } else if (splitCommand[0].equals("NET")) {

                            // The opponent judged our rally shot a net ball, so the point goes to
                            // them.
                            updateScore(1, ack.getString(R.string.net));


                        } else if (splitCommand[0].equals("MISSED")) {

                            // Other player missed the ball - great shot by me.
                            updateScore(0, ack.getString(R.string.great));

                        } else if (splitCommand[0].equals("LOOSING_ACTION")) {

                            // Other player shows frustration: 0 throws the racket towards the referee,
                            // 1 throws the racket on the floor, otherwise hits the ball towards the referee.
                            if (splitCommand.length >= 2) {
                                // The action code matches what the loser's own processInteraction
                                // chose and sent.
                                int action = Integer.valueOf(splitCommand[1]);
                                if (action == 0) {
                                    double[] currPosition = new double[3];
                                    mLastRacketPosition[0] = currPosition[0] = mPlayerCurrPosition[1][0];
                                    mLastRacketPosition[1] = currPosition[1] = mPlayerCurrPosition[1][1];
                                    currPosition[2] = mRacketHeight;
                                    mLastRacketPosition[2] = mRacketHeight;

                                    mRacket.setPosition(currPosition);
                                    double[] racketEndPos = {2.6, 0.0, 0.84};
                                    // The racket flies from the opponent's position toward the
                                    // referee at (2.6, 0, 0.84), with player one's minimum ball
                                    // speed negated.
                                    mRacket.calculateInitialVelocity(-mMinBallVelocity[0], racketEndPos);

                                    mPlayerSprite[1] = mPlayerRacketRefereeSprite[1];
                                    mPlayerSprite[1].resetAnimation();
                                    // The throw animation plays for 210 ms before the racket
                                    // starts moving.
                                    mTimeToThrowRacket = mTime + mPauseForRacketThrow;


                                } else if (action == 1) {

                                    mPlayerSprite[1] = mPlayerRacketFloorSprite[1];
                                    mPlayerSprite[1].resetAnimation();
                                    mCursingPlayer = 1;
                                    mRestUntil = mTime + mPauseForRacketFloor;
                                    double[] currPosition = new double[3];
                                    currPosition[0] = mPlayerCurrPosition[1][0];
                                    currPosition[1] = mPlayerCurrPosition[1][1];
                                    currPosition[2] = 0.0;

                                    float[] soundVolume = mProjector.calculateSoundVolume(currPosition, 1.0);
                                    mSoundPool.play(mSoundIds[7], soundVolume[0] * mVolume, soundVolume[1] * mVolume,
                                            1, 0, 1.0F);

                                } else {
                                    double[] currPosition = new double[3];
                                    currPosition[0] = mPlayerCurrPosition[1][0];
                                    currPosition[1] = mPlayerCurrPosition[1][1];
                                    currPosition[2] = mRacketHeight;

                                    mBall.setPosition(currPosition);
                                    double[] ballTarget = {2.6, 0.0, 0.84};
                                    // The opponent hits the ball at the referee at its top ball
                                    // speed.
                                    mBall.calculateInitialVelocity(-mMaxBallVelocity[1], ballTarget);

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

            // Applies the rules of the current mode once per frame: 0 standby before a serve, 1
            // serve in progress, 2 rally, 3 match over. The whole step is skipped while a rest
            // period set in mRestUntil runs.
            if (mRestUntil <= mTime) {

                // Sensor play waits for calibration: a message is shown and the standby deadline
                // is pushed 1 s ahead each frame, so the serve cannot start.
                if ((!mPlayByTouch) &&
                        (!mCalibrated)){
                    // no calibration yet - show message
                    setGameMessage(ack.getString(R.string.waiting_for_calibration), 2000);
                    // Keeping the deadline ahead also stops the standby-to-serve switch below.
                    mStandByTillTime = mTime + 1000;

                } else if (mIsMultiplayer) {

                    // In a multiplayer game wait until the other player is ready.
                    if (mWhoIsServing == 0) {    // we serve; keep asking the other player whether he/she is ready
                        // Sends READY at most once a second after standby has run out, until the
                        // opponent confirms.
                        if ((!mPlayerTwoReady) && ((mStandByTillTime != -1) && (mTime > mStandByTillTime))) {

                            if (!mOtherPlayerPaused) {      // do not show message if other player paused game

                                setGameMessage(ack.getString(R.string.waiting_for_opponent), 2000);
                            }

                            mCommunicator.sendMessage("READY");
                            mStandByTillTime = mTime + 1000;

                        }

                    } else {                                    // other player serves; wait for him/her to be ready

                        // The receiving side waits for the opponent's READY and then asks for the
                        // game type if it is still 0.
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

                            mStandByTillTime = mTime + 1000;

                        }
                    }
                }

                // Posted each frame, since the server changes after every game.
                setServingPlayerScoreboard(mWhoIsServing);

                double[] currPosition = mBall.getPosition();
                // Referee frame follows the ball's y: below -2 frame 1, above 2 frame 2, otherwise
                // 0; updateScore uses frames 3 and 4 for points.
                if (currPosition[1] < -mRefereeLookBound) {

                    // The ball is on the left side; set referee sprite to turn left.
                     mRefereeSprite.setFrame(1);

                } else if (currPosition[1] > mRefereeLookBound){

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
                    if (mGameMode == 0 && mNumBallGroundHits > mNumGroundHitsToStop)
                        mBall.initialize();

                    // While players move extend the standby, otherwise set idle sprites.
                    for (int i = 0; i < 2; ++i) {
                        // A player still walking pushes standby to 110 ms ahead, so the serve
                        // waits until both have stopped.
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

                    // Standby over: serve mode begins; a computer server tosses at once, a local
                    // server waits for input and a remote one for BALL_THROWN.
                    if (((mStandByTillTime != -1) && (mTime > mStandByTillTime))) {

                        ga.hideAd();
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

                            // No computer swing is scheduled while a human serves.
                            mTimeToHitTheBall = -1;
                        }
                    }

                } else if (mGameMode == 1) {

                    // Players who are not serving run or stand idle.
                    for (int i = 0; i < 2; ++i) {
                        // Non-servers go idle once any play-once animation has finished and they
                        // are not walking.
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

                    // Once the ball has bounced, targets are recomputed every frame.
                    if (mNumBallGroundHits > 0 &&
                            (mWhoHitBall == 0 ||
                                    mPlayerCurrPosition[1][1] < ballPos[1] ||
                                    mWhoHitBall == 1 ||
                                    mPlayerCurrPosition[0][1] > ballPos[1] )) {

                        calculateMovePositions();
                    }

                    for (int i = 0; i < 2; ++i) {
                        if ((!mPlayerSprite[i].isPlayOnceType() || mPlayerSprite[i].isAnimationFinished()) && (!checkMovement(i))) {

                            mPlayerSprite[i] = mPlayerIdleSprite[i];

                        }
                    }

                } else if (mGameMode == 3 && (mStandByTillTime != -1) && (mTime > mStandByTillTime)) {

                    // Wait for animations to finish.
                    for (int j = 0; j < 2; ++j) {

                        // Returns and tries again next frame while a throw or swing animation
                        // still plays.
                        if ((mPlayerSprite[j].isPlayOnceType()) && !mPlayerSprite[j].isAnimationFinished())
                            return;
                    }

                    // The match has ended and its 4 s wait has run out: the game pauses and either
                    // reports the tournament result or shows the finish dialog.
                    pauseGameThread(true);

                    if (mIsTournament) {
                        if (mWinner == 0)
                            ga.gameFinished(true);
                        else
                            ga.gameFinished(false);

                    } else {
                        if ((!ack.mPayedFor) && (!mCurrentGameData.isMultiplayer()))
                            ga.showInterstitialAd();

                        // show end of game message;
                        FinishDialog finishDialog = new FinishDialog();
                        finishDialog.show(ack.getFragmentManager(), "finishdialog");
                    }

                    // Match state is cleared for a possible next match; scores are reset by the
                    // finish dialog's resume button.
                    mStandByTillTime = mTime + mStandByTime;

                    // reset values for next game
                    mWinner = -1;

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
            // Returns whether the player moved since the previous frame and, if so, picks the
            // running sprite that fits the direction.
            boolean moved;
            if (mPlayerPrevPosition[player][0] == mPlayerCurrPosition[player][0]
                    && mPlayerPrevPosition[player][1] == mPlayerCurrPosition[player][1]) {
                moved = false;
            } else {
                // The angle is measured from the +y axis toward +x, so 0 means moving along +y.
                // Sectors of π/8 pick the sprite: a step with dx = dy > 0 gives π/4, between π/8
                // and 3π/8, the right-front run.
                double angle = Math.atan2(mPlayerCurrPosition[player][0] - mPlayerPrevPosition[player][0],
                        mPlayerCurrPosition[player][1] - mPlayerPrevPosition[player][1]);
                // opponent looks from the other side of the net
                if (player == 1) {
                    angle += Math.PI;
                }
                // After adding π the angle can exceed π, so it is wrapped into -π..π.
                if (angle > Math.PI) {
                    angle -= 2 * Math.PI;
                }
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
                } else if (angle >= 0.0) {
                    mPlayerSprite[player] = mPlayerRunFrontSprite[player];
                }
                moved = true;
            }
            return moved;
        }

        /**
         * Scales every sprite and sets up the projector for the current surface size; it runs
         * under the holder's lock and finishes by setting mSurfaceCreated, which run checks before
         * drawing.
         */
        public void setSurfaceSize()
        {
            synchronized(mSurfaceHolder)
            {
                // The background is scaled to the screen height and placed at (width / 2, height).
                mBackground.resizeBitmaps(mScreenHeight);
                int[] pos = {mScreenWidth/2, mScreenHeight};
                mBackground.setPosition(pos);

                if (mIsTournament)
                {
                    String nameStart = "tournament_logo_game_" + Integer.toString(mCurrentGameData.getTournamentId()) + "_" + "0";
                    mTournamentLogo = new Sprite(1, nameStart, mContext, -1.0, -1.0, false, false);
                    int size = (int)(mScreenHeight*mTournamentLogoSize);
                    mTournamentLogo.resizeBitmaps(size);
                    int[] pos1 = {mScreenWidth/2, size};
                    mTournamentLogo.setPosition(pos1);
                }

                // The background keeps its height and is cropped equally left and right: a 2400 px
                // wide image on a 1920 by 1080 screen shows 1920 px with 240 px cut on each side,
                // so calibration point A at 0.6754 lands at 0.6754 * 2400 - 240 ≈ 1381 px.
                double screenRatio = (double)mScreenWidth / mScreenHeight;
                int[] backgroundSize = mBackground.getSize();
                double backgroundVisibleHeight = backgroundSize[1];
                double backgroundVisibleWidth = backgroundVisibleHeight * screenRatio;
                double backgroundLeftCut = (backgroundSize[0] - backgroundVisibleWidth) / 2;

                mProjector.setUp((mCalibrationPointAX*backgroundSize[0] - backgroundLeftCut) / backgroundVisibleWidth * mScreenWidth, mCalibrationPointAY*mScreenHeight, (mCalibrationPointBX*backgroundSize[0] - backgroundLeftCut) / backgroundVisibleWidth * mScreenWidth, mCalibrationPointBY*mScreenHeight, mScreenWidth, mScreenHeight, mFieldWidth, mFieldLength);

                // Audience scaled to 1.0843 times the screen height, projected at (-3.4, -4.8, 0)
                // and (3.4, -4.8, 0), and held paused until a game is won.
                mLeftAudience.resizeBitmaps((int)(1.0843*mScreenHeight));
                double audiencePosition3D[] = {-mAudiencePositionX * mFieldWidth, -mAudiencePositionY * mFieldLength, 0};
                mLeftAudience.setPosition(mProjector.project(audiencePosition3D));
                mLeftAudience.setIncrement(2);
                mRightAudience.resizeBitmaps((int)(1.0843*mScreenHeight));
                audiencePosition3D[0] = -audiencePosition3D[0];
                mRightAudience.setPosition(mProjector.project(audiencePosition3D));
                mRightAudience.setIncrement(2);
                mLeftAudience.setFrame(-1);
                mRightAudience.setFrame(-1);
                mLeftAudience.setPaused(true);
                mRightAudience.setPaused(true);

                // On a 1080 px tall screen: ball 27 px, shadow (int) 11.9988 = 11 px, hit effect
                // 108 px, dial 324 px, thrown racket 108 px.
                mBallSize = (int)(mBallSizeRelative*mScreenHeight);
                mBallShadowSize = (int)(mScreenHeight*mBallSizeRelative*mBallShadowRatio);
                mHitEffectSize = (int)(mHitEffectSizeRelative*mScreenHeight);
                mRacketOrientSize = (int)(mRacketOrientRelative*mScreenHeight);
                mRacketThrowSize = (int)(mRacketSizeRelative*mScreenHeight);
                // Player and net sizes come from projected court lengths of 0.9 and 0.488.
                mPlayerSize = mProjector.projectLength(mPlayerHeight);
                int netHeight = mProjector.projectLength(0.488);
                mNetSprite.resizeBitmaps(netHeight);
                double zeroPos[] = new double[3];
                mNetSprite.setPosition(mProjector.project(zeroPos));
                mRacketOrientSprite.resizeBitmaps(mRacketOrientSize);
                double racketOrientCenter[] = {mRacketOrientSizeX * mFieldWidth, mRacketOrientSizeY * mFieldLength, 0};
                mRacketOrientSprite.setPosition(mProjector.project(racketOrientCenter));
                int refereeSize = mProjector.projectLength(mRefereeHeight);
                mRefereeSprite.resizeBitmaps(refereeSize);
                // Referee sprites sit at (2.6, 0, 0), the centre of the referee obstacles; the
                // falling sprites are 1.25 times larger.
                double refereeCenter[] = {2.6, 0, 0};
                mRefereeSprite.setPosition(mProjector.project(refereeCenter));
                mRefereeChairSprite.resizeBitmaps(refereeSize);
                mRefereeFallBehindSprite.resizeBitmaps((int)(1.25*refereeSize));
                mRefereeFallFrontSprite.resizeBitmaps((int)(1.25*refereeSize));
                mRefereeChairSprite.setPosition(mProjector.project(refereeCenter));
                mRefereeFallBehindSprite.setPosition(mProjector.project(refereeCenter));
                mRefereeFallFrontSprite.setPosition(mProjector.project(refereeCenter));

                mSurfaceCreated = true;
            }
        }

        /**
         * Turns the racket azimuth into one of 36 dial frames in 10 degree bands, with a 20 degree
         * band from -5 to 15 for frame 35: 40 gives frame 2, -50 gives 30 and 180 gives 16.
         */
        private int mapOrientationFrame()
        {
            int orientation;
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

        /**
         * Tosses the ball for a serve 0.5 to the server's side, +x for the local player and -x for
         * the opponent, at height 1.19 moving up at 4; for the opponent the swing is scheduled
         * getTimeBack seconds later.
         */
        private void initializeBallPosition(int playerId)
        {
            if (playerId == 0) mLastBallPosition[0] = mPlayerCurrPosition[playerId][0] + 0.5;
            else mLastBallPosition[0] = mPlayerCurrPosition[playerId][0] - 0.5;
            mLastBallPosition[1] = mPlayerCurrPosition[playerId][1];
            mLastBallPosition[2] = mRacketHeight * mRacketHeightCoeff;
            double[] velocity = {0, 0, mBallThrowVelocity};
            mBall.setPosition(mLastBallPosition);
            mBall.setVelocity(velocity);
            if (playerId == 1) mTimeToHitTheBall = mTime + (long)(mBall.getTimeBack()*1000.0);
        }

        /**
         * Consumes one pending interaction: in standby it is dropped, when the local player serves
         * it tosses first and swings next, in a rally it swings, and after a lost match it
         * triggers the loser's reaction once.
         */
        public void processInteraction()
        {
            if (mInteractionRequested)
            {
                mInteractionRequested = false;

                // The flag is already cleared, so an interaction during standby is simply lost.
                if (mGameMode == 0);
                else if (mGameMode == 1)
                {
                    if (mWhoIsServing == 0)
                    {
                        if (!mBallThrown)
                        {
                            initializeBallPosition(0);
                            mPlayerSprite[0] = mPlayerServe1Sprite[0];
                            mPlayerSprite[0].resetAnimation();
                            mBallThrown = true;
                            if (mIsMultiplayer)
                            {
                                mCommunicator.sendMessage("BALL_THROWN");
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
                        // When the opponent serves, an interaction swings at the ball too.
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
                    // After losing, the local player's gesture picks the reaction once: strength
                    // above 50 throws the racket on the floor, below -50 throws it at the referee,
                    // anything else hits the ball at the referee; the opponent is sent the code 1,
                    // 0 or 2.
                    if ((mWinner == 1) && (!mLoosingActionPerformed))
                    {
                        mLoosingActionPerformed = true;
                        if (mHitStrength[0] > 50)
                        {
                            if (mIsMultiplayer)
                            {
                                mCommunicator.sendMessage("LOOSING_ACTION,1");
                            }
                            mPlayerSprite[0] = mPlayerRacketFloorSprite[0];
                            mPlayerSprite[0].resetAnimation();
                            mCursingPlayer = 0;
                            mRestUntil = mTime + mPauseForRacketFloor;
                            double[] soundPos = {mPlayerCurrPosition[0][0], mPlayerCurrPosition[0][1], 0};
                            float[] vol = mProjector.calculateSoundVolume(soundPos, 1.0);
                            mSoundPool.play(mSoundIds[7], vol[0]*mVolume, vol[1]*mVolume, 1 /*priority*/, 0 /*loop*/, 1.0f /*rate*/);
                        }
                        else if (mHitStrength[0] < -50)
                        {
                            if (mIsMultiplayer)
                            {
                                mCommunicator.sendMessage("LOOSING_ACTION,0");
                            }
                            double[] racketPosition = new double[3];
                            racketPosition[0] = mLastRacketPosition[0] = mPlayerCurrPosition[0][0];
                            racketPosition[1] = mLastRacketPosition[1] = mPlayerCurrPosition[0][1];
                            racketPosition[2] = mLastRacketPosition[2] = mRacketHeight;
                            mRacket.setPosition(racketPosition);
                            double racketTarget[] = {2.6, 0, 0.84};
                            mRacket.calculateInitialVelocity(mMinBallVelocity[0], racketTarget);
                            mPlayerSprite[0] = mPlayerRacketRefereeSprite[0];
                            mPlayerSprite[0].resetAnimation();
                            mTimeToThrowRacket = mTime + mPauseForRacketThrow;
                        }
                        else
                        {
                            if (mIsMultiplayer)
                            {
                                mCommunicator.sendMessage("LOOSING_ACTION,2");
                            }
                            double[] ballPosition = {mPlayerCurrPosition[0][0], mPlayerCurrPosition[0][1], mRacketHeight};
                            mBall.setPosition(ballPosition);
                            double ballTarget[] = {2.6, 0, 0.84};
                            mBall.calculateInitialVelocity(mMaxBallVelocity[0], ballTarget);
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
            // Side of the swing: in serve mode forehand when the local player serves; in a rally
            // the local player's side follows the strength sign and the computer's the ball's x.
            // The racket sits 0.5 to that side at height 0.7.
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
            if (forehand) racketPosition[0] = mPlayerCurrPosition[playerId][0] + 0.5;
            else racketPosition[0] = mPlayerCurrPosition[playerId][0] - 0.5;
            racketPosition[1] = mPlayerCurrPosition[playerId][1];
            racketPosition[2] = mRacketHeight;

            // Sound is panned by the ball position and given a loudness factor of |strength| /
            // 100, e.g. 0.5 at strength 50.
            float[] volume = mProjector.calculateSoundVolume(ballPosition, Math.abs(mHitStrength[0])/mMaxHitStrength);
            double[] proximity = new double[3];
            for (int i = 0; i < 3; i++) proximity[i] = Math.abs(racketPosition[i] - ballPosition[i]);

            // A hit needs the ball within reach on every axis, for the local player at beginner
            // level 0.6, 1.8 and 1.4; otherwise the swoosh plays, a multiplayer opponent learns of
            // the miss and false is returned.
            if ((proximity[0] > mHitProximity[playerId][0]) || (proximity[1] > mHitProximity[playerId][1]) || (proximity[2] > mHitProximity[playerId][2]))
            {
                mSoundPool.play(mSoundIds[2], volume[0]*mVolume, volume[1]*mVolume, 1 /*priority*/, 0 /*loop*/, 1.0f /*rate*/);
                if (mIsMultiplayer)
                {
                    if (mGameMode == 1)
                    {
                        mCommunicator.sendMessage("SERVE_MISSED");
                    }
                    else mCommunicator.sendMessage("HIT_MISSED," + Float.toString((float) mHitStrength[0]));
                }
                return false;
            }

            mSoundPool.play(mSoundIds[0], volume[0]*mVolume, volume[1]*mVolume, 1 /*priority*/, 0 /*loop*/, 1.0f /*rate*/);
            mHitEffectSprite.resetAnimation();
            System.arraycopy(racketPosition, 0, mHitEffectPosition, 0, 3);
            double[] hitPoint = new double[3];
            // Strength as a fraction without its sign, direction as a fraction with it.
            double strength = Math.abs(mHitStrength[0])/mMaxHitStrength;
            double direction = mHitStrength[1]/mMaxHitStrength;

            if (mGameMode == 1)
            {
                if (playerId  == 0)
                {
                    // Local serve aim: direction -1..1 maps x onto -1.4..0, e.g. direction 0 gives
                    // -0.7, or 0.7 with swapped sides; depth runs from 1.62 to 1.63 with strength.
                    hitPoint[0] = (mOutLineDuel*(direction - 1)) / 2.0;
                    if (mPositionsSwitched) hitPoint[0] += mOutLineDuel;
                    hitPoint[1] = mServeMinLength[playerId] + (mServeMaxLength[playerId] - mServeMinLength[playerId])*strength;
                }
                else
                {
                    // The computer serves to a random x between 1.4 times the coefficient and 1.4,
                    // mirrored with swapped sides, at a random depth on the negative side within
                    // its serve lengths.
                    hitPoint[0] = Common.randomInRange(mOutLineDuel*mServeLineCoefficient, mOutLineDuel);
                    if (mPositionsSwitched) hitPoint[0] = -hitPoint[0];
                    hitPoint[1] = Common.randomInRange(-mServeMinLength[playerId], -mServeMaxLength[playerId]);
                }
            }
            else
            {
                if (playerId == 0)
                {
                    // Local rally aim: x = 1.4 * direction and depth 2.8 + 1.0 * strength, so
                    // strength 0.5 lands at 3.3 before the random error.
                    hitPoint[0] = mOutLineDuel*direction;
                    hitPoint[1] = mHitMinLength[playerId] + (mHitMaxLength[playerId] - mHitMinLength[playerId])*strength;
                }
                else
                {
                    // The computer aims to the side away from the local player.
                    if (mPlayerCurrPosition[0][0] < 0) hitPoint[0] = Common.randomInRange(mOutLineDuel*mOutLineCoefficient, mOutLineDuel);
                    else hitPoint[0] = Common.randomInRange(-mOutLineDuel, -mOutLineDuel*mOutLineCoefficient);
                    hitPoint[1] = Common.randomInRange(-mHitMinLength[playerId], -mHitMaxLength[playerId]);
                }
            }
            // One random error is added to both x and y, up to ±0.1 for the local player.
            double hitAccuracy = Common.randomInRange(-mHitError[playerId], mHitError[playerId]);
            hitPoint[0] += hitAccuracy;
            hitPoint[1] += hitAccuracy;
            double velocity;
            if (mGameMode == 1)
            {
                // Local speed grows with strength, e.g. 7 + (11.5 - 7) * 0.5 = 9.25 in the first
                // difficulty set; the computer's is random within its range and negative because
                // it plays toward -y.
                if (playerId == 0) velocity = mMinServeVelocity[playerId] + (mMaxServeVelocity[playerId] - mMinServeVelocity[playerId])*strength;
                else velocity = -Common.randomInRange(mMinServeVelocity[playerId], mMaxServeVelocity[playerId]);
            }
            else
            {
                if (playerId == 0) velocity = mMinBallVelocity[playerId] + (mMaxBallVelocity[playerId] - mMinBallVelocity[playerId])*strength;
                else velocity = -Common.randomInRange(mMinBallVelocity[playerId], mMaxBallVelocity[playerId]);
            }

            // The Ball derives its velocity from the speed and the aim point; the hitter and
            // bounce count are reset and targets recomputed.
            mBall.calculateInitialVelocity(velocity, hitPoint);
            mWhoHitBall = playerId;
            mNumBallGroundHits = 0;
            calculateMovePositions();

            // Only the local player's hits are sent, with the full ball state so the other device
            // can replay the shot.
            if (mIsMultiplayer && (playerId == 0))
            {
                if (mGameMode == 1)
                {
                    mCommunicator.sendMessage("BALL_SERVED," + getBallData());
                }
                else mCommunicator.sendMessage("BALL_HIT," + getBallData() + "," + Float.toString((float) mHitStrength[0]));
            }

            // A successful serve turns serve mode into a rally.
            if (mGameMode == 1) mGameMode = 2;

            return true;
        }

        /**
         * Ball position then velocity as six comma separated floats; the receiver negates x and y.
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

        /**
         * Calculates the desired positions of the players, assuming
         * the one of them is serving or will hit the ball back when it comes.
         */
        private void calculateMovePositions() {
            double[] pointOfHit = new double[2];

            // Asks the Ball where it will be at racket height 0.7, between the end walls less 0.2;
            // whether it has bounced yet is passed along. A negative time means no target, and
            // current targets stay.
            double timeForIntercept = mBall.calculateTargetLocation(
                    mNumBallGroundHits != 0,
                    mRacketHeight,
                    -mWallPositionY + 0.2,
                    mWallPositionY - 0.2,
                    pointOfHit);

            if (timeForIntercept < 0)
                return;

            // An intercept 0.8 s ahead schedules the computer's swing 800 - 30 = 770 ms from now.
            mTimeToHitTheBall = mTime + (long)(1000D * timeForIntercept) - mBallTimingCorrection;

            // shift the players away from the ball by a bit (depending on direction)
            if (pointOfHit[0] > 0)
                pointOfHit[0] -= 0.5;
            else
                pointOfHit[0] += 0.5;

            // don't allow the players to go out of bounds for the hitting location
            if (pointOfHit[0] < -(mWallPositionX - 0.2))
                pointOfHit[0] = -(mWallPositionX - 0.2);

            if (pointOfHit[0] > mWallPositionX - 0.2)
                pointOfHit[0] = mWallPositionX - 0.2;

            if (pointOfHit[1] < -(mWallPositionY - 0.2))
                pointOfHit[1] = -(mWallPositionY - 0.2);

            if (pointOfHit[1] > mWallPositionY - 0.2)
                pointOfHit[1] = mWallPositionY - 0.2;

            // The hitter walks back to the centre of its baseline at -4.4 or 4.4, while the other
            // player walks to the hitting point, kept on its own side of the net.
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
            // Drives the computer's swing; multiplayer opponents swing on their own devices.
            if (mIsMultiplayer)
                return;

            // Waits until the scheduled time; -1 means nothing is scheduled.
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
                return;
            }

            // The swing animation restarts and the schedule is cleared, so the computer swings
            // once per scheduled time.
            mPlayerSprite[1].resetAnimation();

            mTimeToHitTheBall = -1;
        }

        /**
         * Moves the players by the increments to gradually reach
         * their desired position (set in mMoveToPosition).
         */
        private void movePlayers() {
            // Steps each player toward its target at the player's speed.
            int i, j;

            // No movement after the match or during a rest period.
            if (mGameMode == 3)
                return;

            if (mRestUntil > mTime) {
                // players take a rest (for a bit of realism)
                return;
            }

            for (i = 0; i < 2; i++) {
                // A player stands still while a play-once animation such as a swing or throw runs.
                if (mPlayerSprite[i].isPlayOnceType()
                        && !mPlayerSprite[i].isAnimationFinished()) {
                    continue;
                }

                double[] distVector = new double[2];
                for (j = 0; j < 2; j++) {
                    distVector[j] = mMoveToPosition[i][j] - mPlayerCurrPosition[i][j];
                }
                double mag = Common.magnitude(distVector);
                // Within one step of the target the player snaps to it; otherwise it moves one
                // step along the line, e.g. 1.0 away with a 0.0495 step moves 4.95% of the vector.
                if (mDistanceIncrement[i] > mag) {
                    System.arraycopy(mMoveToPosition[i], 0, mPlayerCurrPosition[i], 0, 2);
                } else {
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

            // Nothing is drawn before setSurfaceSize has set up the projector.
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
            TreeMap<Double, Sprite> spritesListBottom = new TreeMap<Double, Sprite>();

            ballVector = mBall.getPosition();

            if (!mBall.isAtRest()) {
                // Sprite size shrinks with distance through scaleDimension at the ball's y.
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
                // A ball at height 1.5 casts its shadow 0.5 further along x and 1.0 along y, on
                // the ground.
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

            // The landing marker stays for 0.5 s after a rally bounce.
            if (mHitPointUpToTime > mTime) {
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
                // Keys get tiny offsets because a TreeMap keeps one value per key; a sprite at
                // exactly the same y would otherwise replace another.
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
                    // Referee curses float above the referee at (2.6, 0, 1.32).
                    mPlayerCurseSprite.setSize(mProjector.scaleDimension((int)(mPlayerSize * mPlayerCurseSize), 0D /* at the line */));
                    vector = new double[] { 2.6D, 0D, 1.32D };
                    mPlayerCurseSprite.setPosition(mProjector.project(vector));
                    if (- vector[1] < 0)
                        spritesListTop.put(- vector[1] +0.0000007D, mPlayerCurseSprite);
                    else
                        spritesListBottom.put(- vector[1] +0.0000007D, mPlayerCurseSprite);
                } else {
                    mPlayerCurseSprite.setSize(mProjector.scaleDimension((int)(mPlayerSize * mPlayerCurseSize), mPlayerCurrPosition[mCursingPlayer][1]));
                    vector = new double[3];
                    System.arraycopy(mPlayerCurrPosition[mCursingPlayer], 0, vector, 0, 2);
                    // Player curses float at 0.9 * 1.1 = 0.99 above the player.
                    vector[2] = mPlayerHeight * mPlayerCursePosition;
                    mPlayerCurseSprite.setPosition(mProjector.project(vector));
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

            // A referee hit by the racket falls in front of the chair when the local player won
            // the match and behind it otherwise.
            if (mRefereeHitByRacket) {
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

            // The orientation dial shows the racket azimuth only in sensor play.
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

                // Drag length over screen height, clamped to 0..1, picks the line colour through
                // Common.RGBFilter; with no drag both ends are 0 and the line has zero length.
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
            // A ground hit is handled by mode: it cancels a serve toss, or bounces the ball and
            // applies the rally and serve rules.
            if (mGroundObstacle.checkForHit(pointA, pointB, bouncingVelocity)) {
                // A landing in serve mode means the toss was not struck, so it is cancelled and
                // the server holds the ball again.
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
                    // The damped velocity and the position from the ground check are applied to
                    // the ball.
                    mBall.setPosition(pointB);
                    float[] volume = mProjector.calculateSoundVolume(pointB, 0.5D);
                    mSoundPool.play(mSoundIds[1], volume[0] * mVolume, volume[1] * mVolume, 1, 0, 1f);

                    // Rules apply only in a rally; mNumBallGroundHits counts the bounces before
                    // this one.
                    if (mGameMode == 2) {
                        double[] hitPoint = mGroundObstacle.getPointOfHit();
                        System.arraycopy(hitPoint, 0, mHitPoint, 0, 3);
                        mHitPointUpToTime = mTime + mHitPointTime;

                        // A second bounce ends the point: in single player the last hitter wins;
                        // in multiplayer only the side that failed to return the opponent's ball
                        // scores it and reports MISSED.
                        if (mNumBallGroundHits == 1) {
                            // ball hit the ground for the second time, the other player missed it
                            if (mIsMultiplayer) {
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
                                // First bounce after a serve: the local serve is judged here only
                                // in single player, since in multiplayer the opponent judges it
                                // and reports FAULT or DOUBLE_FAULT.
                                boolean outTest = false;
                                if (! mPositionsSwitched) {
                                    // Without swapped sides a local serve must land at x between
                                    // -1.4 and 0 and y between 0 and 1.8: a ball at (-0.7, 1.62)
                                    // is good, one at (0.1, 1.62) is a fault.
                                    if (hitPoint[0] < -mOutLineDuel ||
                                        hitPoint[0] > 0 ||
                                        hitPoint[1] > mServeLine ||
                                        hitPoint[1] < 0)
                                        outTest = true;
                                } else {
                                    // else it's mirrored, left for other player, and right for current one
                                    if (hitPoint[0] > mOutLineDuel ||
                                        hitPoint[0] < 0 ||
                                        hitPoint[1] > mServeLine ||
                                        hitPoint[1] < 0)
                                        outTest = true;
                                }

                                // A first fault shows a message and returns to standby for a
                                // second serve; a second fault in a row gives the point to the
                                // opponent.
                                if (outTest) {
                                    if (mFaultOnce) {
                                        updateScore(1, ack.getString(R.string.double_fault));
                                        mFaultOnce = false;
                                    } else {
                                        mFaultOnce = true;
                                        setGameMessage(ack.getString(R.string.fault), mMessageTime);
                                        mGameMode = 0;
                                        mStandByTillTime = mTime + mStandByTime;
                                        movePlayersToStartingPositions(false);
                                    }
                                } 
                            } else if (mWhoHitBall == 1) {
                                // The opponent's serve box is the mirror image: x 0..1.4 and y
                                // -1.8..0 without swapped sides.
                                boolean outTest = false;
                                if (! mPositionsSwitched) {
                                    if (hitPoint[0] > mOutLineDuel ||
                                        hitPoint[0] < 0 ||
                                        hitPoint[1] > 0 ||
                                        hitPoint[1] < -mServeLine)
                                        outTest = true;
                                } else {
                                    // else it's mirrored, left for other player, and right for current one
                                    if (hitPoint[0] < -mOutLineDuel ||
                                        hitPoint[0] > 0 ||
                                        hitPoint[1] > 0 ||
                                        hitPoint[1] < -mServeLine)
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
                                        setGameMessage(ack.getString(R.string.fault), mMessageTime);
                                        mGameMode = 0;
                                        mStandByTillTime = mTime + mStandByTime;
                                        movePlayersToStartingPositions(false);
                                    }
                                }
                            }
                        } else {
                            // A rally bounce clears the fault state; the first bounce of a local
                            // shot is out beyond 1.4 either side or 4.0 deep, and counts as net
                            // when it lands on the player's own side.
                            mFaultOnce = false;
                            if (mWhoHitBall == 0 && !mIsMultiplayer) {
                                if (hitPoint[0] > mOutLineDuel ||
                                        hitPoint[0] < -mOutLineDuel ||
                                        hitPoint[1] > 4.0) {
                                    // ball hit the ground out of bounds
                                    updateScore(1, ack.getString(R.string.out));
                                } else if (hitPoint[1] < 0) {
                                    // ball hit the net
                                    updateScore(1, ack.getString(R.string.net));
                                }
                            } else if (mWhoHitBall == 1) {
                                // The same test mirrored for the opponent's shots, reported to the
                                // opponent in multiplayer.
                                if (hitPoint[0] > mOutLineDuel ||
                                        hitPoint[0] < -mOutLineDuel ||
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

                    // Counted after the checks, so the test above sees 1 on the second bounce.
                    mNumBallGroundHits++;

                    if (mGameMode == 2) {
                        calculateMovePositions();
                    }
                }
            }
        }

            /**
             * When checkForHit reports a crossing, the position and velocity arrays it was given
             * are applied to the ball and the net sound plays.
             */
            public void checkForNetImpact(double[] lastPos, double[] newPos, double[] velocity) {
                if (mNetObstacle.checkForHit(lastPos, newPos, velocity)) {
                    float[] volume = this.mProjector.calculateSoundVolume(newPos, 1.0);
                    mSoundPool.play(mSoundIds[5], volume[0]
                        * mVolume, volume[1] * mVolume, 1, 0, 1.0F);
                    mBall.setVelocity(velocity);
                    mBall.setPosition(newPos);
                }
            }

            /**
             * Each wall is tested with the same arrays; a hit applies them to the ball.
             */
            public void checkForWallImpacts(double[] lastPos, double[] newPos, double[] velocity) {
                for (Obstacle o : mWallObstacles) {
                    if (o.checkForHit(lastPos, newPos, velocity)) {
                        mBall.setVelocity(velocity);
                        mBall.setPosition(newPos);
                    }
                }
            }

            /**
             * A ball hitting the referee starts the hit flash above the referee, the referee's
             * curse balloon and two sounds.
             */
            public void checkRefereeHit(double[] lastBallPosition, double[] newBallPosition, double[] ballVelocity) {
                for (Obstacle refereeObstacle : mRefereeObstacles) {
                    if (refereeObstacle.checkForHit(lastBallPosition, newBallPosition, ballVelocity)) {
                        mHitEffectSprite.resetAnimation();
                        mHitEffectPosition[0] = 2.60;
                        mHitEffectPosition[1] = 0.0;
                        mHitEffectPosition[2] = 1.32;
                        mCursingPlayer = 2;
                        mSoundPool.play(mSoundIds[1], mVolume, mVolume, 1,0, 1);
                        mSoundPool.play(mSoundIds[8], mVolume, mVolume, 1,0, 1);
                        mBall.setVelocity(ballVelocity);
                        mBall.setPosition(newBallPosition);
                    }
                }
            }

            /**
             * A thrown racket reaching the ground gets zero position and velocity.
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
             * A racket hitting the referee marks the referee as knocked over, which doDraw shows
             * with the falling sprites.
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
             * Awards a point and applies its consequences: message and referee call, scoreboard,
             * game and match detection, next serve setup and the players' reactions. Winner values
             * other than 0 and 1 do nothing.
             */
            private void updateScore(int winner, String message) {
                int looser;
    
                if ((winner == 0) || (winner == 1)) {
    
                    setGameMessage(message, mMessageTime);
                    // One of three referee calls is chosen by two successive random draws.
                    if (Common.giveMeChance(0.33)) {
                        mSoundPool.play(mSoundIds[8], mVolume, mVolume, 1, 0, 1);
                    } else if (Common.giveMeChance(0.5)) {
                        mSoundPool.play(mSoundIds[9], mVolume, mVolume, 1, 0, 1);
                    } else {
                        mSoundPool.play(mSoundIds[10], mVolume, mVolume, 1, 0, 1);
                    }
                    looser = winner == 0 ? 1 : 0;
                    // The referee shows frame 3 for the local player's point and frame 4 for the
                    // opponent's.
                    mPointScore[winner]++;
                    if (winner == 0) {
                        mRefereeSprite.setFrame(3);
                    } else {
                        mRefereeSprite.setFrame(4);
                    }
                    updateScoreboard();
                    // Taken before a won game resets the points, for the loser's reaction below.
                    int pointLead = mPointScore[winner] - mPointScore[looser];
                    int gameWinPlayer = -1;
                    // A game needs more than three points and a lead of two: 4-2 wins, 4-3 does
                    // not, 5-3 does.
                    if ((mPointScore[0] > 3) && (mPointScore[0] - mPointScore[1] > 1)) {
                        gameWinPlayer = 0;
                    } else {
                        if ((mPointScore[1] > 3) && (mPointScore[1] - mPointScore[0] > 1)) {
                            gameWinPlayer = 1;
                        }
                    }
                    if (gameWinPlayer != -1) {
    
                        ++mGameScore[winner];
                        // A won game starts the audience animation and plays applause and crowd
                        // sounds, louder on the winner's side.
                        mLeftAudience.setPaused(false);
                        mRightAudience.setPaused(false);
                        if (gameWinPlayer == 0) {
                            mSoundPool.play(mSoundIds[3], mVolume * 0.5f, mVolume * 0.75f, 1, 0, 1);
                            mSoundPool.play(mSoundIds[4], mVolume * 0.12f, mVolume * 0.06f, 1, 0, 1);
                        } else {
                            mSoundPool.play(mSoundIds[3], mVolume * 0.06f, mVolume * 0.12f, 1, 0, 1);
                            mSoundPool.play(mSoundIds[4], mVolume * 0.75f, mVolume * 0.5f, 1, 0, 1);
                        }
    
                        // Serve passes to the other player after every game.
                        mWhoIsServing = mWhoIsServing == 0 ? 1 : 0;
    
                        setPlayerOneGems(mGameScore[0]);
                        setPlayerTwoGems(mGameScore[1]);
    
                        // Game types 1, 3 and 5 are played to 1, 2 and 3 won games
                        if ((mGameType == 1) ||
                            ((mGameType == 3) && (mGameScore[winner] == 2)) ||
                            ((mGameType == 5) && (mGameScore[winner] == 3))) {
                            // Match won: the message stays 4 s and mode 3 waits the same time
                            // before the end of match handling in processGameLogic.
                            mWinner = winner;
                            if (winner == 0) {
                                setGameMessage(ack.getString(R.string.you_win), mGameOverTime);
                            } else {
                                setGameMessage(ack.getString(R.string.you_loose), mGameOverTime);
                            }
                            mGameMode = 3;
                            mStandByTillTime = mTime + mGameOverTime;
                        } else {
                            // Game won but not the match: points reset and standby follows, 5 s
                            // with an ad for unpaid single player games, and the starting sides
                            // flip.
                            resetPointScore();
                            mGameMode = 0;
                            if (ack.mPayedFor || mIsMultiplayer) {
                                mStandByTillTime = mTime + mStandByTime;
                            } else {
                                ga.showAd();
                                mStandByTillTime = mTime + mStandByTimeAdds;
                            }
                            movePlayersToStartingPositions(true);
                        }
                    } else {
                        // No game yet: a point that can win the server's game is announced as game
                        // point and one that can win the receiver's as break point; match point
                        // replaces either when that game would also end the match.
                        boolean checkMatchPoint = false;
                        if (((mWhoIsServing == 0) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                            || ((mWhoIsServing == 1) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                            setGameMessage(ack.getString(R.string.game_point), mMessageTime);
                            checkMatchPoint = true;
                        } else {
                            if (((mWhoIsServing == 1) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                                || ((mWhoIsServing == 0) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                                setGameMessage(ack.getString(R.string.break_point), mMessageTime);
                                checkMatchPoint = true;
                            }
                        }
                        if (checkMatchPoint) {
                            if (mGameType == 1) {
                                setGameMessage(ack.getString(R.string.match_point), mMessageTime);
                            } else {
                                if (mGameType == 3) {
                                    if (((mGameScore[0] == 1) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                                        || ((mGameScore[1] == 1) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                                        setGameMessage(ack.getString(R.string.match_point), mMessageTime);
                                    }
                                } else {
                                    if (((mGameScore[0] == 2) && (mPointScore[0] > 2) && (mPointScore[0] > mPointScore[1]))
                                        || ((mGameScore[1] == 2) && (mPointScore[1] > 2) && (mPointScore[1] > mPointScore[0]))) {
                                        setGameMessage(ack.getString(R.string.match_point), mMessageTime);
                                    }
                                }
                            }
                        }
                        // Each ordinary point returns to standby and flips the starting sides.
                        mGameMode = 0;
                        mStandByTillTime = mTime + mStandByTime;
                        movePlayersToStartingPositions(true);
                    }
                    // Once the match is decided the winner looks happy and the loser sad, and a
                    // local win adds one to the leaderboard for the game type and mode.
                    if (mWinner != -1) {
                        mPlayerSprite[winner] = mPlayerIdleHappySprite[winner];
                        mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                        if (winner == 0) {
                            if (!mIsMultiplayer) {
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
                            if (Common.giveMeChance(mRacketRefereeMatch)) {
                                double[] newPos = new double[3];
                                newPos[0] = mPlayerCurrPosition[1][0];
                                newPos[1] = mPlayerCurrPosition[1][1];
                                mLastRacketPosition[0] = newPos[0];
                                mLastRacketPosition[1] = newPos[1];
                                newPos[2] = mRacketHeight;
                                mLastRacketPosition[2] = newPos[2];
                                mRacket.setPosition(newPos);
                                double[] refereeHitPos = new double[3];
                                refereeHitPos[0] = 2.6;
                                refereeHitPos[2] = 0.84;
                                mRacket.calculateInitialVelocity(-mMinBallVelocity[0], refereeHitPos);
                                mPlayerSprite[looser] = mPlayerRacketRefereeSprite[looser];
                                mPlayerSprite[looser].resetAnimation();
                                mTimeToThrowRacket = mTime + mPauseForRacketThrow;
                            } else {
                                mPlayerSprite[looser] = mPlayerRacketFloorSprite[looser];
                                mPlayerSprite[looser].resetAnimation();
                                mCursingPlayer = looser;
                                mRestUntil = mTime + mPauseForRacketFloor;
                            }
                        }
                    } else {
                        // After a lost game the loser looks sad or throws the racket on the floor,
                        // chosen by the final point lead and by chance, then rests 1.9 s.
                        if (gameWinPlayer != -1) {
                            mPlayerSprite[winner] = mPlayerIdleSprite[winner];
                            if (pointLead == 2) {
                                if (Common.giveMeChance(mSadChanceGamePointsTwo)) {
                                    mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                } else {
                                    mPlayerSprite[looser] = mPlayerRacketFloorSprite[looser];
                                    mPlayerSprite[looser].resetAnimation();
                                    mCursingPlayer = looser;
                                }
                                mRestUntil = mTime + mPauseForRacketFloor;
                            } else {
                                if (pointLead == 1) {
                                    if (Common.giveMeChance(mSadChanceGamePointsOne)) {
                                        mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                    } else {
                                        mPlayerSprite[looser] = mPlayerRacketFloorSprite[looser];
                                        mPlayerSprite[looser].resetAnimation();
                                        mCursingPlayer = looser;
                                    }
                                    mRestUntil = mTime + mPauseForRacketFloor;
                                }
                            }
                        } else {
                            // After an ordinary point the loser may curse or look sad depending on
                            // the point lead: a lead of 1 can only make it curse, leads of 2 and 3
                            // split between cursing and a sad pause.
                            if (mPointScore[winner] - mPointScore[looser] == 1) {
                                if (Common.giveMeChance(mCurseChanceOnePoint)) {
                                    mCursingPlayer = looser;
                                }
                            } else if (mPointScore[winner] - mPointScore[looser] == 2) {
                                if (Common.giveMeChance(0.5)) {
                                    if (Common.giveMeChance(mCurseChanceTwoPoints)) {
                                        mCursingPlayer = looser;
                                    }
                                } else if (Common.giveMeChance(mSadChanceTwoPoints)) {
                                    mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                    mRestUntil = mTime + mPauseForRestTime;
                                }
                            } else if (mPointScore[winner] - mPointScore[looser] == 3) {
                                if (Common.giveMeChance(0.5)) {
                                    if (Common.giveMeChance(mCurseChanceThreePoints)) {
                                        mCursingPlayer = looser;
                                    }
                                } else if (Common.giveMeChance(mSadChanceThreePoints)) {
                                    mPlayerSprite[looser] = mPlayerIdleSadSprite[looser];
                                    mRestUntil = mTime + mPauseForRestTime;
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Shows 00, 15 and 30 for 0 to 2 points and 40 for three or more, then AD for a
             * one-point lead above three: 4-3 shows AD and 40, 4-4 shows 40 and 40.
             */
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
                if ((mPointScore[0] > 3) && (mPointScore[0] - mPointScore[1] == 1)) {
                    setPlayerOnePoints("AD");
                } else if ((mPointScore[1] > 3) && (mPointScore[1] - mPointScore[0] == 1)) {
                    setPlayerTwoPoints("AD");
                }
            }

		/**
		 * Writes the match as 70 comma separated fields for resuming a single player game;
		 * loadGameState reads them back by position.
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
		 * Applies saved state only when the field count equals Common.RESUME_DATA_LENGTH, and
		 * leaves everything unchanged otherwise; it also writes names, game type and tournament
		 * data back into the shared game data and refreshes the scoreboard.
		 */
		public void loadGameState(String gameDataString) {
			// reads the values in the order saveGameState writes them
			
			String[] gameData = gameDataString.split(",");
			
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
				mRefereeHitByRacket = Boolean.valueOf(gameData[10]);
				mWhoHitBall = Integer.valueOf(gameData[11]);
				mWhoIsServing = Integer.valueOf(gameData[12]);
				mServeHit = Boolean.valueOf(gameData[13]);
				mFaultOnce = Boolean.valueOf(gameData[14]);
				mLoosingActionPerformed = Boolean.valueOf(gameData[15]);
				mBallThrown = Boolean.valueOf(gameData[16]);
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

				setPlayerOneName(gameData[62]);
				setPlayerTwoName(gameData[63]);
				mCurrentGameData.setPlayerOneName(gameData[62]);
				mCurrentGameData.setPlayerTwoName(gameData[63]);
				mGameType = Integer.valueOf(gameData[64]);
				mGameLevel = Integer.valueOf(gameData[65]);
				mCurrentGameData.setNumGems(mGameType);
				updateScoreboard();
				setPlayerOneGems(mGameScore[0]);
				setPlayerTwoGems(mGameScore[1]);
				
				mIsTournament = Boolean.valueOf(gameData[66]);
				mCurrentGameData.setTournamentId(Integer.valueOf(gameData[67]));
				mCurrentGameData.setTournamentLevel(Integer.valueOf(gameData[68]));
				mCurrentGameData.setPlayerTwoNum(Integer.valueOf(gameData[69]));
			}
		}
    }
}
