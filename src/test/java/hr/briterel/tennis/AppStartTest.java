/*
 * Robolectric tests that drive MainActivity through the Host helpers. They cover the first start
 * with its disclaimer and the message to a connected watch, the menu music across pause, resume
 * and destroy, quitting from the disclaimer, and Back navigation through the screens. Activities
 * come from Host.start, or from Robolectric directly when the test needs the lifecycle controller.
 */
package hr.briterel.tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 and 17: the start, the disclaimer, the watch and the Back key. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test.
		Host.setUpDevice();
	}

	@Test
	public void firstStartShowsTheDisclaimerOverTheMenuAndOkRemembersIt() {
		// The node is registered before the start, so the launch can message it; the test then
		// waits up to 5000 ms for the first message.
		Wearable.addConnectedNode("watch");
		MainActivity activity = Host.start();
		assertTrue(activity.mMusicHandler.isPlaying());
		assertNotNull(Host.find(R.id.singleplayer));
		assertTrue(Host.idleUntil(() -> !Wearable.sentMessages().isEmpty(), 5000));
		assertEquals("watch", Wearable.sentMessages().get(0).nodeId);
		assertEquals("/start-activity", Wearable.sentMessages().get(0).path);

		Host.click(Host.find(R.id.disclaimer_ok));
		assertNull(Host.find(R.id.disclaimer_message));
		assertFalse(activity.isFinishing());
		// A fresh start without the dialog shows that OK was remembered.
		assertNull(Host.start().getFragmentManager().findFragmentByTag("disclaimerdialog"));
	}

	@Test
	public void theMenuMusicKeepsPlayingOnAQuickReturnPausesAtOnceWithoutAFadeAndIsReleasedAtTheEnd() {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		MusicHandler music = app.get().mMusicHandler;
		// Pausing and resuming at once, then idling 1500 ms, must leave the music playing.
		app.pause().resume(); // back before the fade-out has ended
		Host.idle(1500);
		assertTrue(music.isPlaying());
		// With no idling in between, pause(0) must stop playback at once.
		music.pause(0);
		assertFalse(music.isPlaying());

		music.play(0);
		app.pause().stop().destroy();
		// The private player is read by reflection; after destroy it must reach the END state
		// within 3000 ms.
		MediaPlayer player = ReflectionHelpers.getField(music, "mediaPlayer");
		assertTrue(Host.idleUntil(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.END, 3000));
	}

	@Test
	public void quitOnTheDisclaimerClosesTheApp() {
		MainActivity activity = Host.start();
		Host.click(Host.find(R.id.disclaimer_quit));
		assertTrue(activity.isFinishing());
		// After Quit the choice is not remembered, so the next start shows the dialog again.
		assertNotNull(Host.start().getFragmentManager().findFragmentByTag("disclaimerdialog"));
	}

	@Test
	public void backGoesUpOneScreenAndClosesTheAppFromTheMenu() {
		MainActivity activity = Host.start();
		Host.click(Host.find(R.id.disclaimer_ok));
		// Each of the three menu screens is opened and left with Back.
		for (int id : new int[] { R.id.singleplayer, R.id.multiplayer, R.id.options }) {
			Host.click(Host.find(id));
			back(activity, MenuFragment.class);
		}
		Host.click(Host.find(R.id.singleplayer));
		Host.click(Host.find(R.id.tournaments));
		Host.click(Host.find(R.id.tournament_1));
		assertTrue(activity.currentFragment instanceof TournamentViewFragment);
		back(activity, TournamentFragment.class);
		back(activity, SinglePlayerFragment.class);
		back(activity, MenuFragment.class);
		// Back from the menu itself finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private static void back(MainActivity activity, Class<?> expected) {
		activity.onBackPressed();
		// A 50 ms idle lets the screen change finish before the fragment is checked.
		Host.idle(50);
		assertEquals(expected, activity.currentFragment.getClass());
	}
}
