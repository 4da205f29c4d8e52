package hr.briterel.tennis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see README): starts the game under the host as a user would, prints what
 * the screen shows at each step and saves screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.setUpDevice();
		MainActivity activity = Host.start();
		Host.idleUntil(() -> Host.find(R.id.upgrade_game_price) != null, 10000);
		show(activity, "start");

		Host.click(Host.find(R.id.disclaimer_ok));
		if (Host.find(R.id.upgrade_game_cancel) != null)
			Host.click(Host.find(R.id.upgrade_game_cancel));
		show(activity, "menu");

		Host.click(Host.find(R.id.singleplayer));
		Host.click(Host.find(R.id.single_quick_game));
		Host.idleUntil(() -> Host.find(R.id.button_play_touch) != null, 20000);
		show(activity, "game-input");
		Host.click(Host.find(R.id.button_play_touch));
		Host.click(Host.find(R.id.begin_game));
		Host.idle(3000);
		show(activity, "game");
	}

	private static void show(MainActivity activity, String name) throws Exception {
		File file = new File("target/screen-" + name + ".png");
		Host.screenshot(activity, file);
		System.out.println("== " + name + " (" + file + ")\n" + Host.screen());
	}
}
