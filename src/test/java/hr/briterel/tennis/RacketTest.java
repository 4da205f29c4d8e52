package hr.briterel.tennis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/**
 * Jobs 11 to 14: a match played with a Bluetooth racket, the phone, a watch, and the court
 * direction they are measured against.
 */
@RunWith(RobolectricTestRunner.class)
public class RacketTest {

	/** Longest wait for the game, which runs in real time on a shared machine. */
	private static final long WAIT = 20000;

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice();
	}

	@Test
	public void aBluetoothRacketChosenInTheOptionsHitsTheBall() throws Exception {
		BluetoothDevice[] devices = Rackets.pair("Racket A", "Racket B");
		activity = Rackets.menu();
		Host.click(Host.find(R.id.options));
		Host.click(Host.find(R.id.btdevices));
		Host.click(((ListView) Host.find(R.id.paired_devices)).getChildAt(1));
		Host.click(Host.find(R.id.button_ok));
		Host.click(Host.find(R.id.back_button));
		TennisView.TennisThread game = Rackets.quickGame(activity);
		BluetoothSocket racket = Rackets.socket(activity);
		assertEquals(devices[1], racket.getRemoteDevice());
		Rackets.set(game, "mWhoIsServing", 0);

		Rackets.send(racket, "AZIMUTH 10 1");
		assertTrue(Host.idleUntil(() -> Host.find(R.id.right_handed) != null, WAIT));
		Host.click(Host.find(R.id.right_handed));
		Rackets.send(racket, "CALIBRATION 10");
		assertTrue(Host.idleUntil(() -> (int) Rackets.get(game, "mGameMode") == 1, WAIT));
		serve(game, () -> Rackets.send(racket, "RACKET 80 10"));
	}

	/** The player's serve: the first swing throws the ball up, the second hits it over the net. */
	private static void serve(TennisView.TennisThread game, Swing swing) throws Exception {
		swing.swing();
		assertTrue(Host.idleUntil(() -> Rackets.get(game, "mBallThrown"), WAIT));
		Host.idle(700);
		swing.swing();
		assertTrue(Host.idleUntil(() -> (int) Rackets.get(game, "mWhoHitBall") == 0, WAIT));
		assertEquals(2, (int) Rackets.get(game, "mGameMode"));
	}

	private interface Swing {
		void swing() throws Exception;
	}

	@Test
	public void withoutARacketTheGameOpensThePickerWhoseChoicesLeadOn() {
		BluetoothDevice[] devices = Rackets.pair("Racket A", "Racket B");
		activity = Rackets.menu();
		Rackets.quickGame(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.button_play_touch) != null, WAIT));
		assertNotNull(Host.find(R.id.button_play_on_screen));

		// OK with no racket chosen: the picker again
		Host.click(Host.find(R.id.button_ok));
		assertNotNull(Host.find(R.id.button_play_touch));
		assertNull(activity.chatService);

		// a tap on a paired device chooses it and connects
		Host.click(((ListView) Host.find(R.id.paired_devices)).getChildAt(0));
		assertNull(Host.find(R.id.button_play_touch));
		assertEquals(devices[0], Rackets.socket(activity).getRemoteDevice());
	}

	@Test
	public void aLostOrFailedConnectionReopensThePicker() throws Exception {
		BluetoothDevice[] devices = Rackets.pair("Racket A");
		activity = Rackets.menu();
		activity.getSharedPreferences(Common.PREFS_NAME, 0).edit().putString("selectedDevice", devices[0].getAddress()).commit();
		Rackets.quickGame(activity);
		shadowOf(Rackets.socket(activity)).getInputStreamFeeder().close();
		assertTrue(Host.idleUntil(() -> Host.find(R.id.button_play_touch) != null, WAIT));

		// with Bluetooth off the connection fails
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Host.click(((ListView) Host.find(R.id.paired_devices)).getChildAt(0));
		assertTrue(Host.idleUntil(() -> Host.find(R.id.button_play_touch) != null, WAIT));

		Host.click(Host.find(R.id.button_play_touch));
		assertTrue(Rackets.view(activity).mPlayByTouch);
		assertEquals(activity.getString(R.string.touch_message), ((TextView) Host.find(R.id.calibration_message)).getText().toString());
	}

	@Test
	public void thePhoneAsRacketTurnsSwingsIntoHits() throws Exception {
		Sensor rotation = Rackets.sensor(Sensor.TYPE_ROTATION_VECTOR);
		Sensor accelerometer = Rackets.sensor(Sensor.TYPE_ACCELEROMETER);
		activity = Rackets.menu();
		TennisView.TennisThread game = Rackets.quickGame(activity);
		Rackets.set(game, "mWhoIsServing", 0);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.button_play_on_screen) != null, WAIT));
		Host.click(Host.find(R.id.button_play_on_screen));
		Host.click(Host.find(R.id.right_handed));

		// held upright, pointing at the court, then turned 90 degrees to the right
		Rackets.report(rotation, facing(0));
		assertTrue(Host.idleUntil(() -> Host.find(R.id.gamemessagetext) != null, WAIT));
		Host.click(Host.find(R.id.gamemessagetext));
		Rackets.report(rotation, facing(90));
		assertEquals(-90, (double) Rackets.get(game, "mAzimuth"), 0.01);
		Rackets.report(rotation, facing(0));

		assertTrue(Host.idleUntil(() -> (int) Rackets.get(game, "mGameMode") == 1, WAIT));
		serve(game, () -> {
			for (int i = 0; i < 10; i++)
				Rackets.report(accelerometer, 0, 40, 0);
		});
	}

	/** A rotation vector of the phone held upright and turned by this angle about the vertical. */
	private static float[] facing(double degrees) {
		double half = Math.toRadians(degrees) / 2;
		float c = (float) (Math.cos(half) * Math.sqrt(0.5)), s = (float) (Math.sin(half) * Math.sqrt(0.5));
		return new float[] { c, s, s, c };
	}

	/** A quick game that listens to the connected watch, which sends its first line. */
	private static TennisView.TennisThread watchGame(MainActivity activity) {
		TennisView.TennisThread game = Rackets.quickGame(activity);
		assertTrue(Host.idleUntil(() -> (int) Rackets.get(Rackets.view(activity), "mTouchDevice") == 1, WAIT));
		Wearable.sendFromNode("watch", "AZIMUTH 30 1", null);
		return game;
	}

	private Sensor accelerometer;
	private Sensor magnetometer;

	/** The phone has a compass and a watch is connected; the app starts. */
	private MainActivity compassAndWatch() {
		accelerometer = Rackets.sensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = Rackets.sensor(Sensor.TYPE_MAGNETIC_FIELD);
		Wearable.addConnectedNode("watch");
		return Rackets.menu();
	}

	/** The compass reads the phone lying flat, its top to the north. */
	private void lyingNorth() {
		Rackets.report(accelerometer, 0, 0, 9.81f);
		Rackets.report(magnetometer, 0, 30, -40);
	}

	@Test
	public void aWatchMessageReachesTheGameInsteadOfBluetooth() {
		Wearable.addConnectedNode("watch");
		activity = Rackets.menu();
		TennisView.TennisThread game = watchGame(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.right_handed) != null, WAIT));
		assertEquals(30, (double) Rackets.get(game, "mAzimuth"), 0);
		assertNull(activity.chatService);
	}

	@Test
	public void theCompassSetsTheCourtDirectionForTheChosenHand() {
		activity = compassAndWatch();
		shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		TennisView.TennisThread game = watchGame(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.left_handed) != null, WAIT));
		Host.click(Host.find(R.id.left_handed));

		// north is 0, +90 for landscape, +180 for the left hand
		lyingNorth();
		TennisView view = Rackets.view(activity);
		assertEquals(-90, (double) Rackets.get(view, "mTennisFieldDirection"), 0.5);
		assertTrue(Host.idleUntil(() -> (int) Rackets.get(game, "mGameMode") == 1, WAIT));
	}

	@Test
	public void manualCalibrationShowsTheCalibrationDialogAndWaitsForTheRacket() {
		activity = compassAndWatch();
		Host.click(Host.find(R.id.options));
		Host.click(Host.find(R.id.generaloptions));
		Host.click(Host.find(R.id.use_manual_calibration));
		Host.click(Host.find(R.id.goptions_ok));
		Host.click(Host.find(R.id.back_button));
		TennisView.TennisThread game = watchGame(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.begin_game) != null, WAIT));
		assertNull(Host.find(R.id.left_handed));
		assertEquals(activity.getString(R.string.begin_calibration), ((TextView) Host.find(R.id.begin_game)).getText().toString());
		Host.click(Host.find(R.id.begin_game));

		// the compass is not used
		lyingNorth();
		TennisView view = Rackets.view(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.gamemessagetext) != null, WAIT));
		assertEquals(activity.getString(R.string.waiting_for_calibration), ((TextView) Host.find(R.id.gamemessagetext)).getText().toString());
		assertFalse(Rackets.get(view, "mCalibrated"));

		Wearable.sendFromNode("watch", "CALIBRATION 25", null);
		assertTrue(Host.idleUntil(() -> (int) Rackets.get(game, "mGameMode") == 1, WAIT));
		assertEquals(25, (double) Rackets.get(view, "mTennisFieldDirection"), 0);
	}

	/** A touch game past its ready dialog: racket lines are taken. */
	private static TennisView.TennisThread touchGame(MainActivity activity) {
		TennisView.TennisThread game = Rackets.quickGame(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.button_play_touch) != null, WAIT));
		Host.click(Host.find(R.id.button_play_touch));
		Host.click(Host.find(R.id.begin_game));
		return game;
	}

	@Test
	public void theRacketDirectionIsWrappedAndMirroredWhenItPointsAway() {
		activity = Rackets.menu();
		TennisView.TennisThread game = touchGame(activity);
		TennisView view = Rackets.view(activity);
		double[][] cases = {
				// court direction, racket strength, racket azimuth, hit strength, hit direction
				{ -170, 80, 170, 80, -20 * 100 / 90.0 },
				{ 170, 80, -170, 80, 20 * 100 / 90.0 },
				{ 0, 60, 90, 60, 100 },
				{ 0, 60, 135, -60, -50 },
				{ 0, 60, -135, -60, 50 },
				{ 100, 60, -100, -60, -20 * 100 / 90.0 },
		};
		for (double[] c : cases) {
			Rackets.set(view, "mTennisFieldDirection", c[0]);
			game.saveInteractionRequest("RACKET " + c[1] + " " + c[2]);
			assertArrayEquals("racket at " + c[2] + " on a court at " + c[0], new double[] { c[3], c[4] },
					Rackets.get(game, "mHitStrength"), 1e-9);
		}
		Rackets.set(view, "mTennisFieldDirection", -170.0);
		game.saveInteractionRequest("AZIMUTH 170 1");
		assertEquals(-20, (double) Rackets.get(game, "mAzimuth"), 1e-9);
	}

	@Test
	public void aSwingsStrengthScalesFrom20To27AndIsClampedAndAPauseFollows() {
		activity = Rackets.menu();
		TennisView.TennisThread game = touchGame(activity);
		TennisView view = Rackets.view(activity);
		view.mPlayUsingThisDeviceAsRacket = true;
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

		// the filtered acceleration holds at 23.5 for three readings: half strength; the swing
		// going on harder right after the hit is no second hit
		assertEquals(50, swing(view, game, accelerometer, 23.5f, 23.5f, 23.5f, 23.5f, 40, 40, 40, 40), 1e-4);
		Host.idle(650);
		assertEquals(100, swing(view, game, accelerometer, 40, 40, 40, 40), 0);
		Host.idle(650);
		// a swing starting at 20.65 that falls at once ends below 20: no strength
		assertEquals(0, swing(view, game, accelerometer, 19, 30, 0), 0);
	}

	/** Readings after the filter was at the first value; the RACKET strength, or -1 for none. */
	private static double swing(TennisView view, TennisView.TennisThread game, Sensor accelerometer, float start, float... readings) {
		Rackets.set(view, "mLastAcceleration", start);
		((double[]) Rackets.get(game, "mHitStrength"))[0] = -1;
		for (float reading : readings)
			view.onSensorChanged(Rackets.event(accelerometer, 0, 0, reading));
		return ((double[]) Rackets.get(game, "mHitStrength"))[0];
	}
}
