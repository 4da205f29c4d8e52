/*
 * Checks the options screen's dialogs both by what they show through Host.find and by what they
 * write to the app's shared preferences under named keys. Each test sets up the device, pairs any
 * rackets through Rackets, then calls openOptions to reach the menu and tap options. Scanning and
 * bonding are driven by sending the adapter's and the device's broadcasts through the application
 * with broadcast, which idles afterwards so receivers on the main looper run. The phone layout
 * test also measures dialog views to check none is squeezed below the height it asks for.
 */
package hr.briterel.tennis;

import static hr.briterel.tennis.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashSet;
import java.util.Set;

/** Job 10: the options screen and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Both set by openOptions, so each test calls it before using them.
	 */
	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice();
	}

	private void openOptions() {
		activity = Rackets.menu();
		prefs = activity.getSharedPreferences(Common.PREFS_NAME, 0);
		Host.click(Host.find(R.id.options));
	}

	@Test
	public void bluetoothDevicesSelectTheRacketAndKeepTheCheckboxesAtOnce() {
		BluetoothDevice[] devices = Rackets.pair("Racket A", "Racket B");
		openOptions();
		Host.click(Host.find(R.id.btdevices));
		ListView paired = Host.find(R.id.paired_devices);
		assertEquals(2, paired.getChildCount());
		assertEquals("Racket A", name(paired, 0));
		// The paired list starts with no racket checked.
		assertFalse(checked(paired, 0) || checked(paired, 1));

		// Tapping a row stores that device's address under selectedDevice; tapping row 0's
		// checkbox then moves the choice, unchecking row 1, so only one racket is checked at a
		// time.
		Host.click(paired.getChildAt(1));
		assertEquals(devices[1].getAddress(), prefs.getString("selectedDevice", null));
		assertTrue(checked(paired, 1));
		Host.click(paired.getChildAt(0).findViewById(R.id.checkeddevice));
		assertEquals(devices[0].getAddress(), prefs.getString("selectedDevice", null));
		assertTrue(checked(paired, 0));
		assertFalse(checked(paired, 1));

		Host.click(Host.find(R.id.options_play_by_touch));
		Host.click(Host.find(R.id.options_this_device_racket));
		// Both checkboxes are written to the preferences as they are clicked, before OK.
		assertTrue(prefs.getBoolean("playByTouch", false));
		assertTrue(prefs.getBoolean("playUsingThisDeviceAsRacket", false));

		// OK closes the dialog; reopening it shows the saved checkbox and racket again.
		Host.click(Host.find(R.id.button_ok));
		assertNull(Host.find(R.id.paired_devices));
		Host.click(Host.find(R.id.btdevices));
		assertTrue(((CheckBox) Host.find(R.id.options_play_by_touch)).isChecked());
		assertTrue(checked(Host.find(R.id.paired_devices), 0));
	}

	@Test
	public void scanListsNewDevicesAndATapPairsThem() {
		// Scanning and bonding in these tests run with this permission granted.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Rackets.pair("Racket A");
		BluetoothDevice found = Rackets.device("Racket C", 3);
		// This lets the bond attempt made by a tap on the found row succeed.
		shadowOf(found).setCreatedBond(true);
		openOptions();
		Host.click(Host.find(R.id.btdevices));

		Host.click(Host.find(R.id.button_scan));
		// Scan starts discovery, hides its own button and shows the new devices title.
		assertTrue(adapter.isDiscovering());
		assertNull(Host.find(R.id.button_scan));
		assertNotNull(Host.find(R.id.title_new_devices));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		ListView newDevices = Host.find(R.id.new_devices);
		assertEquals(1, newDevices.getChildCount());
		assertEquals("Racket C", name(newDevices, 0));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The discovery finished broadcast brings the scan button back.
		assertNotNull(Host.find(R.id.button_scan));

		Host.click(newDevices.getChildAt(0));
		assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
		// the system tells of the new bond
		Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
		bonded.add(found);
		shadowOf(adapter).setBondedDevices(bonded);
		// After this broadcast the paired list shows the new bond as its second row; the new
		// racket is not selected.
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		ListView pairedList = Host.find(R.id.paired_devices);
		assertEquals(2, pairedList.getChildCount());
		assertEquals("Racket C", name(pairedList, 1));
		assertNull(prefs.getString("selectedDevice", null));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
	public void onAPhoneTheButtonsKeepTheirHeightAndAFoundRacketsRowCanBeTapped() {
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		// Three paired rackets fill more of the dialog before the found one is added.
		Rackets.pair("Racket A", "Racket B", "Racket C");
		BluetoothDevice found = Rackets.device("Racket D", 4);
		shadowOf(found).setCreatedBond(true);
		openOptions();
		Host.click(Host.find(R.id.btdevices));
		assertFullHeightOnScreen(Host.find(R.id.button_ok));

		Host.click(Host.find(R.id.button_scan));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertFullHeightOnScreen(Host.find(R.id.button_ok));
		ListView newDevices = Host.find(R.id.new_devices);
		assertEquals(1, newDevices.getChildCount());
		assertFullHeightOnScreen(newDevices.getChildAt(0));
		Host.click(newDevices.getChildAt(0));
		assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
	}

	/** The view is laid out at least at the height it asks for, and all of it shows. */
	private static void assertFullHeightOnScreen(View view) {
		int height = view.getHeight();
		Rect shown = new Rect();
		// getGlobalVisibleRect returns false when none of the view shows; a visible height equal
		// to the laid out height means none of it is cut off.
		assertTrue(view.getGlobalVisibleRect(shown));
		assertEquals(height, shown.height());
		// Exact width and unspecified height measure the height the view asks for; the laid out
		// height must be at least that, so a button laid out at 120 pixels that wants 144 fails
		// with "120 < 144".
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue(height + " < " + view.getMeasuredHeight(), height >= view.getMeasuredHeight());
		// measure replaced the view's measured size, so it is laid out again before the test goes
		// on.
		view.requestLayout();
		Host.idle(50);
	}

	@Test
	public void generalOptionsOkSavesTheThreeValuesAndCancelDropsThem() {
		openOptions();
		Host.click(Host.find(R.id.generaloptions));
		// With no nickname saved the field shows "Mirko".
		assertEquals("Mirko", ((EditText) Host.find(R.id.nickname)).getText().toString());
		editGeneralOptions("Robin");
		Host.click(Host.find(R.id.goptions_cancel));
		assertNull(Host.find(R.id.nickname));
		// Cancel writes none of the three keys.
		assertFalse(prefs.contains("nickname") || prefs.contains("showTouchPlayLines") || prefs.contains("useManualCalibration"));

		Host.click(Host.find(R.id.generaloptions));
		// Touch play lines start checked, so editGeneralOptions turns them off and manual
		// calibration on.
		assertTrue(((CheckBox) Host.find(R.id.show_touch_play_lines)).isChecked());
		editGeneralOptions("Robin");
		Host.click(Host.find(R.id.goptions_ok));
		assertNull(Host.find(R.id.nickname));
		assertEquals("Robin", prefs.getString("nickname", null));
		assertFalse(prefs.getBoolean("showTouchPlayLines", true));
		assertTrue(prefs.getBoolean("useManualCalibration", false));
		Host.click(Host.find(R.id.generaloptions));
		assertEquals("Robin", ((EditText) Host.find(R.id.nickname)).getText().toString());
		assertTrue(((CheckBox) Host.find(R.id.use_manual_calibration)).isChecked());
	}

	private static void editGeneralOptions(String nickname) {
		((EditText) Host.find(R.id.nickname)).setText(nickname);
		// These clicks toggle, so their effect depends on the boxes' state when called.
		Host.click(Host.find(R.id.show_touch_play_lines));
		Host.click(Host.find(R.id.use_manual_calibration));
	}

	@Test
	public void multiplayerMessagesShowTheDefaultsAndOkSavesThemAll() {
		openOptions();
		Host.click(Host.find(R.id.mpmessages));
		assertEquals("Nice shot!", text(R.id.mp_message1_set));
		assertEquals("Hurry up!", text(R.id.mp_message4_set));
		((EditText) Host.find(R.id.mp_message2_set)).setText("Well played");
		// OK writes all four messages, including the three left at their defaults.
		Host.click(Host.find(R.id.nickname_ok));
		assertNull(Host.find(R.id.mp_message1_set));
		assertEquals("Nice shot!", prefs.getString("mp_message1", null));
		assertEquals("Well played", prefs.getString("mp_message2", null));
		assertEquals("Oops!", prefs.getString("mp_message3", null));
		assertEquals("Hurry up!", prefs.getString("mp_message4", null));

		Host.click(Host.find(R.id.mpmessages));
		assertEquals("Well played", text(R.id.mp_message2_set));
	}

	@Test
	public void aboutShowsTheAndroidIdAndVisitWebOpensTheBrowserThenBackReturnsToTheMenu() {
		// The id is set before the about dialog opens, so its text shows it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		openOptions();
		Host.click(Host.find(R.id.about_game));
		assertTrue(text(R.id.about_text).contains("AndroidID: a1b2c3d4"));
		Host.click(Host.find(R.id.about_visit_web));
		// Visit web starts a view intent for the game's page; getNextStartedActivity returns it.
		Intent browser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://www.game-page.example/"), browser.getData());
		Host.click(Host.find(R.id.about_ok));
		assertNull(Host.find(R.id.about_text));

		// back_button leaves options for the menu.
		Host.click(Host.find(R.id.back_button));
		assertTrue(activity.currentFragment instanceof MenuFragment);
	}

	private static void broadcast(Intent intent) {
		// The broadcast is handled on the main looper, so idling delivers it to the receivers.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Host.idle(50);
	}

	private static String name(ListView list, int row) {
		// getChildAt counts only rows the list has laid out, so row is the position among shown
		// rows.
		return ((TextView) list.getChildAt(row).findViewById(R.id.devicename)).getText().toString();
	}

	private static boolean checked(ListView list, int row) {
		return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkeddevice)).isChecked();
	}
}
