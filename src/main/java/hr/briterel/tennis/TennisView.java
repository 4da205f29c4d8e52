package hr.briterel.tennis;

import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import java.util.Map;
import java.util.Timer;

/**
 * Game surface that turns touch, sensor, Bluetooth and wearable input into text commands for
 * TennisThread. It also wires up the score views and the multiplayer message panel around it.
 */
public class TennisView extends SurfaceView implements SurfaceHolder.Callback, MessageApi.MessageListener, SensorEventListener {

	/* Police font. */
	private Typeface tf;

	private TennisThread tennisThread;

	private int mScreenHeight;
	private int mScreenWidth;

	/* Current game data for multiplayer and tournaments. */
	private CurrentGameData mCurrentGameData;

	private MainActivity ack;
	private GoogleApiClient mGoogleApiClient;

	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;
	private float[] mInRotationMatrix = new float[9];
	private float[] mOrientation = new float[3];
	private double mTennisFieldDirection;
	private double mCurrentPhoneHeading;
	private double mTennisFieldDirectionStart;
	private int mHandOrientation;
	private boolean mCalibrated;

    boolean mPlayByTouch;
	private int mTouchDevice;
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

	private Context ctx;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;
	private boolean mCompassFound;

	private boolean mShowTouchPlayLines;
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
	private Timer mHideGameMessageTimer;
	public GameActivity ga;
	private boolean mWaitingForFirstMessage = false;
	private Communicator mCommunicator;
	boolean mPlayerTwoReady;
	private boolean mMpMessagesVisible;
	private long mTimeForMultiplayerMessages = 1000;
	boolean mPlayUsingThisDeviceAsRacket = false;
	private float mLastAcceleration = 0;
	private long mWakeTime = 0;
	private int mCount = 0;
	private boolean mHitInProgress = false;
	private static final float mLowPassConstant = 0.15f;
	/**
	 * Hit thresholds apply to the low-pass-filtered acceleration magnitude: 20 starts a hit and 27
	 * or more gives full strength.
	 */
	private static final float mMinAcceleration = 5.0f * 4;
	private static final float mMaxAcceleration = 9.0f * 3;
	/**
	 * After each reported hit, new hits are ignored for 600 ms.
	 */
	private static final long mPauseTime = 2 * 300;
	private static final long mBackTime = 2 * 200;
	private static final float mOutputStrength = 100.0f;
	private static final int mAccNumLimit = 2;

	/**
	 * The context must be a MainActivity, otherwise the cast below throws ClassCastException.
	 */
	public TennisView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ctx = context;
		mScreenHeight = 0;
		mScreenWidth = 0;

		ack = (MainActivity) getContext();
		mGoogleApiClient = ack.mGoogleApiClient;

		SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0);
		mShowTouchPlayLines = settings.getBoolean("showTouchPlayLines", true);
		mUseManualCalibration = settings.getBoolean("useManualCalibration",
				false);

		/*
		 * Registering this view to SurfaceHolder.Callback to be notified of changes.
		 */
		SurfaceHolder surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		mPlayByTouch = false;

		mTouchDevice = -1;
		mTennisFieldDirection = 0;

		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		mCalibrated = false;
		mCompassFound = false;

		/* Starting the communicator. */
		mCommunicator = new Communicator(context);
		mCommunicator.start();
		mCommunicator.setRunning(true);

		mPlayerTwoReady = false;

		AudioManager audioManager = (AudioManager) ack.getSystemService(Context.AUDIO_SERVICE);
		float actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Stored as a fraction from 0 to 1; for example, stream volume 5 of 15 gives 0.333.
		mVolume = actVolume / maxVolume;

		ack.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mCurrentGameData = ack.getCurrentGameData();
		mIsMultiplayer = mCurrentGameData.isMultiplayer();
		mIsTournament = mCurrentGameData.isTournament();

		tennisThread = null;
		mHideGameMessageTimer = new Timer();

		setFocusable(true);
	}

	/**
	 * With no saved device address, the device picker is shown. Otherwise the saved device is
	 * connected and its messages reach the game thread through the handler below.
	 */
	protected void connectToBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String address =  ack.getSharedPreferences(Common.PREFS_NAME, 0).getString("selectedDevice", null);

		if (address == null) {
			FragmentTransaction ft = ack.getFragmentManager().beginTransaction();
			new DeviceListActivity(Common.CALLED_FROM_GAME, ga).show(ft, "dialog");
		} else {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

			// Handler:
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 2: {
							byte[] readBuf = (byte[]) msg.obj;
							// Only the first arg1 bytes of the buffer are valid, and they are
							// decoded with the platform default charset.
							String gestureStr = new String(readBuf, 0, msg.arg1);

							// construct a string from the valid bytes in the buffer
							if (tennisThread != null)
								tennisThread.saveInteractionRequest(gestureStr);
							break;
						}

						// This case reopens the device picker, the same dialog shown when no
						// address is saved.
						case 5: {
							FragmentTransaction ft = ack.getFragmentManager().beginTransaction();
							new DeviceListActivity(Common.CALLED_FROM_GAME, ga).show(ft, "dialog");
							break;
						}

						// This case hides the loading frame and starts waiting for the first
						// message.
						case 6: {
							loadingFrame.setVisibility(View.GONE);
							mWaitingForFirstMessage = true;
							break;
						}
					}
				}
			};

			ack.chatService = new BluetoothChatService(ctx, handler);
			ack.chatService.start();
			ack.chatService.connect(device, false);
		}
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		if (tennisThread != null) {
			tennisThread.saveInteractionRequest(messageEvent.getPath());
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mPlayUsingThisDeviceAsRacket) {

			/** Trying hit detection and send Racket message. */
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

					/* Static low pass filter. */
					float acceleration = Common.magnitude(event.values);
					// Exponential smoothing with factor 0.15. For example, a previous value of 10
					// and a raw value of 30 give 10 + 0.15 * 20 = 13.
					acceleration = mLastAcceleration + mLowPassConstant * (acceleration - mLastAcceleration);

					// The azimuth is captured when the hit starts, so the RACKET message carries
					// the swing's starting direction, not its ending one.
					if (!mHitInProgress && acceleration > mMinAcceleration && mWakeTime < System.currentTimeMillis()) {
						mAzimuthToSend = mAzimuth;
						mHitInProgress = true;
					}

					if (mHitInProgress) {
						++mCount;

						// A hit ends after more than two samples, or earlier once the filtered
						// value starts falling.
						if (mCount > mAccNumLimit || acceleration < mLastAcceleration) {
							// Linear scale from 20 to 27 onto 0 to 100. For example, 23.5 gives
							// 3.5 * 100 / 7 = 50, and the value is then clamped to that range.
							double hitStrength = (acceleration - mMinAcceleration) * mOutputStrength / (mMaxAcceleration - mMinAcceleration);

							if (acceleration > mMaxAcceleration) {
								hitStrength = mOutputStrength;
							} else if (acceleration < mMinAcceleration){
								hitStrength = 0;
							}

							String message = "RACKET " + Double.toString(hitStrength) + " " + Double.toString(mAzimuthToSend);

							if (tennisThread != null) {
								tennisThread.saveInteractionRequest(message);
							}

							mWakeTime = System.currentTimeMillis() + mPauseTime;
							mHitInProgress = false;
							mCount = 0;
						}

					}

					// This must stay after the hit check, because the end-of-hit test compares
					// against the previous filtered value.
					mLastAcceleration = acceleration;

				} else {
					/** Trying to detect azimuth to send Azimuth message. */
					float[] rotationMatrix = new float[16];
					// If the vector call throws IllegalArgumentException, it is retried with only
					// the first three components. When there are three or fewer values, the matrix
					// stays all zeros.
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
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X,
						SensorManager.AXIS_Z, outRotationMatrix);

					// Convert to azimuth/pitch/roll
					float[] orientationValues = new float[3];
					SensorManager.getOrientation(outRotationMatrix, orientationValues);

					// Degrees are shifted by 180 and wrapped into (-180, 180]. For example, -90
					// becomes 90, and 10 becomes 190 and then -170.
					mAzimuth = Math.toDegrees(orientationValues[0]) + 180;
					if (mAzimuth > 180)
						mAzimuth -= 360;
					String message = "AZIMUTH " + Double.toString(mAzimuth);
					// The second field is always 0 for AZIMUTH messages.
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
				// Matched by identity against the default sensors registered in surfaceCreated.
				if (event.sensor == mAccelerometer) {
					System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
					mLastAccelerometerSet = true;
				} else if (event.sensor == mMagnetometer) {
					System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
					mLastMagnetometerSet = true;
				}

				// Nothing is computed until both sensors have reported at least once.
				if (mLastAccelerometerSet && mLastMagnetometerSet) {
					SensorManager.getRotationMatrix(mInRotationMatrix, null, mLastAccelerometer, mLastMagnetometer);
					SensorManager.getOrientation(mInRotationMatrix, mOrientation);
					Display display = ((WindowManager) ack.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					double tempTennisFieldDirection = (float) Math.toDegrees(mOrientation[0]);

					// The 90-degree and 180-degree offsets add up before a single wrap. For
					// example, 120 in ROTATION_90 with mHandOrientation 1 gives 390, which wraps
					// to 30. The highest possible sum is 450, so one subtraction always lands in
					// [-180, 180].
					if (display.getRotation() == Surface.ROTATION_90) {
						tempTennisFieldDirection += 90.0f;
					}

					if (mHandOrientation == 1) {
						tempTennisFieldDirection += 180f;
					}
					// mCurrentPhoneHeading keeps the unwrapped value, and only
					// mTennisFieldDirection is wrapped.
					mCurrentPhoneHeading = tempTennisFieldDirection;
					mTennisFieldDirection = tempTennisFieldDirection;

					if (mTennisFieldDirection > 180)
						mTennisFieldDirection -= 360;

					// mCalibrated is only set here, so with manual calibration this method never
					// sets it.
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
		boolean retval = false;

		// Touches are not consumed until the game thread exists.
		if (tennisThread == null) {
			return retval;
		}

		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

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

				// Unlike down and move, a release is forwarded even while the game is paused.
				tennisThread.processTouchUp(x, y);

				retval = true;
				break;
		}
		return retval;
	}


	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mScreenHeight = height;
		mScreenWidth = width;
	}

	@Override
	public void surfaceCreated(final SurfaceHolder myHolder) {

		// Listeners are registered here rather than in the constructor. mCompassFound is true only
		// if the magnetometer registration succeeded.
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		mCompassFound = mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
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
		gamemessagetext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tennisThread != null)
					tennisThread.saveInteractionRequest("CALIBRATION " + Double.toString(mAzimuth));
			}
		});

		playerOneName = (TextView) ack.findViewById(R.id.playerOneName);
		playerOneName.setTypeface(tf);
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

		// The game thread is built off the UI thread, so tennisThread stays null until then and
		// every input path checks it. View changes are posted back with runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				tennisThread = new TennisView.TennisThread(myHolder, ack.getApplicationContext());
				tennisThread.setPriority(Thread.MAX_PRIORITY);
				tennisThread.start();
				tennisThread.setRunning(true);
				tennisThread.setSurfaceSize();

				ack.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						/* Removing loading layout when rest is loaded to screen. */
						RelativeLayout loadingLyt = (RelativeLayout) ack.findViewById(R.id.loading_layout);
						if (loadingLyt != null) {
							loadingLyt.setVisibility(View.GONE);
						}

						SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0);
						// Input preferences are read only after the game thread has started, so
						// earlier sensor events still use the constructor defaults.
						mPlayByTouch =  settings.getBoolean("playByTouch", false);
						mPlayUsingThisDeviceAsRacket = settings.getBoolean("playUsingThisDeviceAsRacket", false);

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
								Wearable.MessageApi.addListener(ack.mGoogleWearApiClient, (MessageApi.MessageListener) TennisView.this);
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
	 * Non-multiplayer games hide the panel and its button. Multiplayer games get slide animations,
	 * a toggle, and one clickable view per message in Common.getMPMessages().
	 */
	private void setupMultiplayerMessages() {

		/* Setting up multiplayer message view. */
		final View multiplayerMessagesView = ack.findViewById(R.id.mp_message_view);
		final ImageButton showHideButton = (ImageButton) ack.findViewById(R.id.show_hide_messages);

		if (!mIsMultiplayer) {// ako ovo nije multiplaer igra, ne treba ti MPMessage view!
			multiplayerMessagesView.setVisibility(View.GONE);
			showHideButton.setVisibility(View.GONE);
		} else {// setting up multiplayer messages and animations for it
			final Animation slideIn = AnimationUtils.loadAnimation(ack.getApplicationContext(), R.anim.slide_in);
			final Animation slideOut = AnimationUtils.loadAnimation(ack.getApplicationContext(), R.anim.slide_out);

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
					// mMpMessagesVisible turns true when slide-in starts and false only when
					// slide-out ends, so the toggle reads it during animations.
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
			Map<String, Integer> messages = Common.getMPMessages();

			for (Map.Entry<String, Integer> message : messages.entrySet()) {
				String key = message.getKey();
				Integer id = message.getValue();

				TextView tw = (TextView) ack.findViewById(id);
				tw.setTypeface(tf);
				// The fallback text is the string resource whose name equals the preference key.
				String text = settings.getString(key, ack.getString(resources.getIdentifier(key, "string", ack.getPackageName())));
				tw.setText(text);
				tw.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						String message = textView.getText().toString();
						setGameMessage(message, mTimeForMultiplayerMessages);

						// Send the message to the other player
						if (mIsMultiplayer) {
							// Messages go out as "MP_MESSAGE," followed by the message text.
							mCommunicator.sendMessage("MP_MESSAGE," + message);
						}

						multiplayerMessagesView.startAnimation(slideOut);
						showHideButton.setImageDrawable(resources.getDrawable(R.drawable.arrow_right));
					}

				});
			}
		}

	}

	@Override
	public void onDetachedFromWindow() {
		// surfaceDestroyed is called on detach, before the superclass handling.
		this.surfaceDestroyed(this.getHolder());
		super.onDetachedFromWindow();
	}

}
