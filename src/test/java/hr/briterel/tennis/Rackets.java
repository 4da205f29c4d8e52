package hr.briterel.tennis;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The way to the options and to a game for the racket tests, and the host's part of the racket
 * devices: paired Bluetooth devices, the bytes they send and the phone's sensors.
 */
final class Rackets {

	private Rackets() {
	}

	/** Starts the app and closes the disclaimer and the upgrade offer: the main menu shows. */
	static MainActivity menu() {
		MainActivity activity = Host.start();
		Host.click(Host.find(R.id.disclaimer_ok));
		Host.idleUntil(() -> Host.find(R.id.upgrade_game_cancel) != null, 20000);
		Host.click(Host.find(R.id.upgrade_game_cancel));
		return activity;
	}

	/** From the main menu: a quick game, once it has loaded. */
	static TennisView.TennisThread quickGame(MainActivity activity) {
		Host.click(Host.find(R.id.singleplayer));
		Host.click(Host.find(R.id.single_quick_game));
		return Host.game(activity);
	}

	static TennisView view(MainActivity activity) {
		return activity.findViewById(R.id.tennisView);
	}

	/** Devices paired with the phone, named as given, each with its own address. */
	static BluetoothDevice[] pair(String... names) {
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		BluetoothDevice[] devices = new BluetoothDevice[names.length];
		for (int i = 0; i < names.length; i++) {
			devices[i] = device(names[i], i + 1);
			bonded.add(devices[i]);
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		return devices;
	}

	static BluetoothDevice device(String name, int n) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", n));
		shadowOf(device).setName(name);
		return device;
	}

	/** The socket that the game's Bluetooth service opened, once it is connected. */
	static BluetoothSocket socket(MainActivity activity) {
		Host.idleUntil(() -> activity.chatService != null && socketOrNull(activity) != null
				&& socketOrNull(activity).isConnected(), 20000);
		return socketOrNull(activity);
	}

	private static BluetoothSocket socketOrNull(MainActivity activity) {
		Object thread = ReflectionHelpers.getField(activity.chatService, "mConnectionThread");
		return thread == null ? null : ReflectionHelpers.getField(thread, "mSocket");
	}

	/** The racket device sends a line. */
	static void send(BluetoothSocket socket, String line) throws IOException {
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		out.write(line.getBytes());
		out.flush();
	}

	/** A sensor the phone has; add it before the game starts. */
	static Sensor sensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).addSensor(sensor);
		return sensor;
	}

	/** The sensor reports these values to its listeners. */
	static void report(Sensor sensor, float... values) {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).sendSensorEventToListeners(event(sensor, values), sensor);
	}

	static SensorEvent event(Sensor sensor, float... values) {
		return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build();
	}

	static <T> T get(Object target, String field) {
		return ReflectionHelpers.getField(target, field);
	}

	static void set(Object target, String field, Object value) {
		ReflectionHelpers.setField(target, field, value);
	}
}
