package hr.briterel.tennis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.google.android.gms.common.api.GoogleApiClient;

import example.tennis.TrialServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device gives it: media, the Play Store's billing service, the trial
 * server reached through the proxy settings, a signed-in Play Games account and Bluetooth.
 * Used by the start command and the tests.
 */
public class Host {

	public static final String ACCOUNT = "Robin Example";
	private static TrialServer trialServer;

	/** Sets up the device before the app starts. */
	public static void setUpDevice() throws IOException {
		stopGames();
		GoogleApiClient.resetHostState();
		GoogleApiClient.deviceAccount = ACCOUNT;
		GoogleApiClient.signIn(ACCOUNT);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		bindStore(new StoreStandIn());
		if (trialServer == null)
			trialServer = TrialServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(trialServer.port()));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Stops the game and communicator loops that a finished test left running. */
	private static void stopGames() {
		for (View view : ShadowGameSurface.created) {
			Communicator communicator = ReflectionHelpers.getField(view, "mCommunicator");
			communicator.setRunning(false);
			TennisView.TennisThread game = ReflectionHelpers.getField(view, "tennisThread");
			if (game != null) {
				game.setRunning(false);
				try {
					game.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		ShadowGameSurface.created.clear();
	}

	/** Binds a store as the Play Store app would be bound on a device. */
	public static void bindStore(IBinder store) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
	}

	/** Starts the launcher activity that the manifest names, as the launcher does. */
	public static MainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			MainActivity activity = (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();
			idle(300);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The game's thread, once the game screen has loaded it and laid out the court. */
	public static TennisView.TennisThread game(Activity activity) {
		TennisView view = activity.findViewById(R.id.tennisView);
		idleUntil(() -> view.isThreadRunning()
				&& (boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(view, "tennisThread"), "mSurfaceCreated"), 20000);
		return ReflectionHelpers.getField(view, "tennisThread");
	}

	/** Runs the main looper for a while, as the device's main thread would. */
	public static void idle(long millis) {
		idleUntil(() -> false, millis);
	}

	/** Runs the main looper until the condition holds; false when it timed out. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void click(View view) {
		view.performClick();
		idle(50);
	}

	/** The visible view with this id in any window (activity or dialog), or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(int id) {
		for (View root : windows()) {
			View v = root.findViewById(id);
			if (v != null && v.isShown())
				return (T) v;
		}
		return null;
	}

	/** The text of the view with this id. */
	public static String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	/** The visible text view in any window that shows this text, or null. */
	public static TextView findText(String text) {
		for (View root : windows()) {
			TextView t = findText(root, text);
			if (t != null)
				return t;
		}
		return null;
	}

	private static TextView findText(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Root views of the windows on screen, bottom first. */
	public static List<View> windows() {
		return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
	}

	/** What the screen shows: the texts of each window, one window a line. */
	public static String screen() {
		StringBuilder sb = new StringBuilder();
		for (View root : windows()) {
			if (!root.isShown())
				continue;
			sb.append("[window]");
			texts(root, sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
			if (v instanceof Checkable)
				sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Draws the bitmap, or else the view, where the view is on screen. */
	private static void drawAt(Canvas canvas, Bitmap bitmap, View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
		else
			view.draw(canvas);
		canvas.restore();
	}

	/** Saves what the screen shows as a PNG: the activity, then each dialog centred over it. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		TennisView game = decor.findViewById(R.id.tennisView);
		Bitmap frame = game == null ? null : ((ShadowGameSurface) Shadow.extract(game)).getFrame();
		if (frame != null && game.isShown()) {
			// the surface shows below the window: its frame, then the views above it again
			drawAt(canvas, frame, game);
			ViewGroup parent = (ViewGroup) game.getParent();
			for (int i = parent.indexOfChild(game) + 1; i < parent.getChildCount(); i++)
				if (parent.getChildAt(i).isShown())
					drawAt(canvas, null, parent.getChildAt(i));
		}
		for (View root : windows()) {
			if (root == decor || !root.isShown())
				continue;
			canvas.save();
			canvas.translate((decor.getWidth() - root.getWidth()) / 2, (decor.getHeight() - root.getHeight()) / 2);
			root.draw(canvas);
			canvas.restore();
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
