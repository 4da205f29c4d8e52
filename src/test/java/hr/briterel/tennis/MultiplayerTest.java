/*
 * Plays multiplayer with two or three MainActivity instances in one process, each signed in to its
 * own account through GoogleApiClient. Each player is reached through its own activity or through
 * the tagged dialog fragments of that activity, not through Host.find, which searches every window
 * and would return the first shown match. The first test pairs two players in a quick game, brings
 * both through the device picker and ready dialog, plays one served point, sends a quick message
 * and has one player leave. The second checks that a signed out player gets a sign in prompt and
 * that players only meet when they chose the same match length.
 */
package hr.briterel.tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: two players on one device pair, play, message each other and leave. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

	@Before
	public void setUp() throws Exception {
		// Only the device is set up here; each test starts its own activities.
		Host.setUpDevice();
	}

	@Test
	public void twoPlayersMeetInAQuickGameSeeEachOthersServeAndMessagesAndTheOtherLeave() {
		// The first activity comes up as the account Host.setUpDevice signs in.
		MainActivity robin = Host.start();
		Host.click(Host.find(R.id.disclaimer_ok));
		MainActivity sam = startSecondPlayer("Sam Other");

		quickGame(robin);
		// The first player to ask for a quick game waits until the second asks too.
		assertEquals(robin.getString(R.string.mp_waiting), text(robin, R.id.mp_status));
		quickGame(sam);
		TennisView.TennisThread robinGame = Host.game(robin);
		TennisView.TennisThread samGame = Host.game(sam);
		// Each side shows the other player's first name as player two.
		assertEquals("Sam", text(robin, R.id.playerTwoName));
		assertEquals("Robin", text(sam, R.id.playerTwoName));

		TennisView robinView = robin.findViewById(R.id.tennisView);
		TennisView samView = sam.findViewById(R.id.tennisView);
		for (MainActivity m : new MainActivity[] { robin, sam }) {
			// no racket yet: both choose to play by touch in the device picker
			assertTrue(Host.idleUntil(() -> inDialog(m, "dialog", R.id.button_play_touch) != null, 5000));
			Host.click(inDialog(m, "dialog", R.id.button_play_touch));
			assertTrue(Host.idleUntil(() -> inDialog(m, "readydialog", R.id.begin_game) != null, 5000));
			Host.click(inDialog(m, "readydialog", R.id.begin_game));
		}
		// Sam's id sorts after Robin's, so Sam serves and asks Robin whether he is ready
		assertEquals(0, (int) ReflectionHelpers.getField(samGame, "mWhoIsServing"));
		// mPlayerTwoReady on each view becomes true once the other side is ready.
		assertTrue(Host.idleUntil(() -> robinView.mPlayerTwoReady && samView.mPlayerTwoReady, 10000));

		// the length both chose is the game type on both sides
		assertEquals(1, (int) ReflectionHelpers.getField(robinGame, "mGameType"));
		assertEquals(1, (int) ReflectionHelpers.getField(samGame, "mGameType"));

		// Sam throws the ball up at his end of Robin's court and serves it towards Robin, who lets
		// it pass: both count the point for Sam
		assertTrue(Host.idleUntil(() -> (int) ReflectionHelpers.getField(samGame, "mGameMode") == 1, 5000));
		swipe(samView);
		Ball robinBall = ReflectionHelpers.getField(robinGame, "mBall");
		// Waiting on Robin's copy of the ball shows the throw reached the other device before Sam
		// hits.
		assertTrue(Host.idleUntil(() -> robinBall.getPosition()[1] > 4 && robinBall.getPosition()[2] > 1, 10000));
		swipe(samView);
		Ball samBall = ReflectionHelpers.getField(samGame, "mBall");
		// On Robin's side 1 is the other player, so this confirms Sam's hit arrived there.
		assertTrue(Host.idleUntil(() -> (int) ReflectionHelpers.getField(robinGame, "mWhoHitBall") == 1, 10000));
		// The y velocities have opposite signs on the two copies, so each side sees the ball come
		// from the other end of its own court.
		assertTrue(samBall.getVelocity()[1] > 0 && robinBall.getVelocity()[1] < 0);
		// The same point is player two's on Robin's scoreboard and player one's on Sam's.
		assertTrue(Host.idleUntil(() -> "15".equals(text(robin, R.id.playerTwoPoints))
				&& "15".equals(text(sam, R.id.playerOnePoints)), 8000));
		assertEquals("00", text(robin, R.id.playerOnePoints));
		assertEquals("00", text(sam, R.id.playerTwoPoints));

		Host.click(robin.findViewById(R.id.show_hide_messages));
		TextView quick = robin.findViewById(R.id.mp_message1);
		Host.click(quick);
		// The tapped quick message shows its text on Sam's screen as a game message.
		assertTrue(Host.idleUntil(() -> quick.getText().toString().equals(text(sam, R.id.gamemessagetext))
				&& sam.findViewById(R.id.gamemessage).isShown(), 3000));

		robin.onBackPressed();
		// Pausing on one device tells the other player in its game message.
		assertTrue(Host.idleUntil(() -> "Other player paused the game...".equals(text(sam, R.id.gamemessagetext)), 10000));
		Host.click(inDialog(robin, "pausedialog", R.id.quit_game));
		assertTrue(Host.idleUntil(() -> inDialog(sam, "playerleftdialog", R.id.quit_game) != null, 10000));
		Host.click(inDialog(sam, "playerleftdialog", R.id.quit_game));
		Host.idle(100);
		// After quitting the player left dialog Sam is back on the multiplayer screen with no
		// active room.
		assertTrue(sam.currentFragment instanceof MultiplayerView);
		assertNull(sam.currentlyActiveRoom);
	}

	@Test
	public void signedOutPlayersAreAskedToSignInAndOnlySameLengthsMeetWhileWaitingLastsUntilBack() {
		MainActivity robin = Host.start();
		Host.click(Host.find(R.id.disclaimer_ok));
		MainActivity sam = startSecondPlayer("Sam Other");
		// Pat's account is set but signIn is not called, unlike startSecondPlayer, so Pat starts
		// signed out.
		GoogleApiClient.deviceAccount = "Pat Nobody";
		MainActivity pat = Host.start();

		Host.click(pat.findViewById(R.id.multiplayer));
		assertEquals(pat.getString(R.string.mp_sign_in), text(pat, R.id.mp_status));
		// A signed out player gets the sign in status and no quick game button.
		assertFalse(pat.findViewById(R.id.mp_quick_game).isShown());

		Host.click(robin.findViewById(R.id.multiplayer));
		Host.click(robin.findViewById(R.id.mp_best_of_three));
		Host.click(sam.findViewById(R.id.multiplayer));
		Host.click(sam.findViewById(R.id.mp_quick_game));
		// Different lengths do not meet: Sam keeps waiting for a quick game while Robin waits for
		// best of three.
		assertEquals(sam.getString(R.string.mp_waiting), text(sam, R.id.mp_status));

		robin.onBackPressed();
		Host.idle(50);
		assertTrue(robin.currentFragment instanceof MenuFragment);
		Host.click(sam.findViewById(R.id.mp_best_of_three));
		// Robin has left by now, so Sam's best of three finds nobody and stays waiting on the
		// multiplayer screen.
		Host.idle(200);
		assertTrue(sam.currentFragment instanceof MultiplayerView);
		assertEquals(sam.getString(R.string.mp_waiting), text(sam, R.id.mp_status));
	}

	/**
	 * Sets both the device account and the signed in account before the activity starts, so it
	 * comes up signed in as that account.
	 */
	private static MainActivity startSecondPlayer(String account) {
		GoogleApiClient.deviceAccount = account;
		GoogleApiClient.signIn(account);
		return Host.start();
	}

	private static void quickGame(MainActivity player) {
		Host.click(player.findViewById(R.id.multiplayer));
		Host.click(player.findViewById(R.id.mp_quick_game));
	}

	/**
	 * Unlike Host.text this does not require the view to be shown, and gives null when the
	 * activity has no such view.
	 */
	private static String text(MainActivity player, int id) {
		TextView t = player.findViewById(id);
		return t == null ? null : t.getText().toString();
	}

	/**
	 * Null until the fragment with this tag exists and has made its dialog, so it can be polled in
	 * idleUntil.
	 */
	private static View inDialog(MainActivity player, String tag, int id) {
		DialogFragment d = (DialogFragment) player.getFragmentManager().findFragmentByTag(tag);
		return d == null || d.getDialog() == null ? null : d.getDialog().findViewById(id);
	}

	/** An upward swipe on the court, as a touch player swings. */
	private static void swipe(TennisView view) {
		long t = SystemClock.uptimeMillis();
		// From three quarters down the court a third of its height upward: for an 800 pixel view,
		// 600 to 334, with the down and up 50 ms apart and no move between.
		int x = view.getWidth() / 2, y = view.getHeight() * 3 / 4;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y - view.getHeight() / 3, 0));
		Host.idle(50);
	}
}
