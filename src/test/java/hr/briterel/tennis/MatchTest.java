/*
 * Drives single player matches through the app's own screens and checks what the scoreboard,
 * dialogs, preferences and leaderboards end up showing. Each test first has setUp set up the
 * device through Host, start the launcher activity, turn on touch play, accept the disclaimer and
 * open the single player screen. Most tests then start a game with play, pause the game thread and
 * push points straight into it through point, so scores move without real rallies. Fields of the
 * thread such as mGameMode, mWhoIsServing, mGameScore, mPointScore and mWinner are read and
 * written by name through reflection, so renaming them breaks these tests.
 */
package hr.briterel.tennis;

import static hr.briterel.tennis.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** Jobs 5, 6 and 7: a single player match played by touch, its score, pause, resume and end. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

	/**
	 * A new activity for each test, set by setUp; the tests compare strings against it and call
	 * its back handling.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice();
		activity = Host.start();
		// commit writes the preference at once, so it is stored before any game screen is opened
		// below.
		activity.getSharedPreferences(Common.PREFS_NAME, 0).edit().putBoolean("playByTouch", true).commit();
		// Host.find returns null for a view that is not shown, so these two clicks only work in
		// this order: the disclaimer must be gone before the single player button can be found.
		Host.click(Host.find(R.id.disclaimer_ok));
		Host.click(Host.find(R.id.singleplayer));
	}

	/** Starts a game from the single player screen and begins it from the ready dialog. */
	private TennisView.TennisThread play(int gameButton) {
		Host.click(Host.find(gameButton));
		// Host.game waits up to 20 s until the thread runs and its surface is created, so the
		// returned thread is already live.
		TennisView.TennisThread thread = Host.game(activity);
		// The ready dialog comes after the game has loaded, so its begin button is polled for up
		// to 5 s instead of being clicked at once.
		assertTrue(Host.idleUntil(() -> Host.find(R.id.begin_game) != null, 5000));
		Host.click(Host.find(R.id.begin_game));
		return thread;
	}

	/**
	 * Primitive fields come back boxed, which is why callers cast the result to int, boolean or an
	 * array.
	 */
	private static Object get(Object thread, String field) {
		return ReflectionHelpers.getField(thread, field);
	}

	/**
	 * Calls the thread's updateScore with the winner and the reason "point". Winner 0 is player
	 * one, the person at the device, whose win shows you_win; 1 is the other player. Callers pause
	 * the thread first, and the call runs on the test thread.
	 */
	private static void point(TennisView.TennisThread thread, int winner) {
		ReflectionHelpers.callInstanceMethod(thread, "updateScore",
				ClassParameter.from(int.class, winner), ClassParameter.from(String.class, "point"));
	}

	/**
	 * Three touch events at the same x: down, a move halfway, then up, 50 ms apart in event time.
	 * For swipe(500, 400, 300) the finger goes 400, 350, 300, so a smaller toY means a swing up
	 * the screen.
	 */
	private void swipe(float x, float fromY, float toY) {
		View view = activity.findViewById(R.id.tennisView);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void aTouchServeStartsTheRallyAndTheScoreboardCountsThePoint() {
		TennisView.TennisThread thread = play(R.id.single_quick_game);
		assertNull(Host.find(R.id.loading_layout_msg));
		// The serve is handed to player one while the thread is paused, so the swipes below belong
		// to the server.
		thread.pauseGameThread(true);
		ReflectionHelpers.setField(thread, "mWhoIsServing", 0);
		thread.pauseGameThread(false);
		// The swipes are only made once the thread has reached mode 1.
		assertTrue(Host.idleUntil(() -> (int) get(thread, "mGameMode") == 1, 5000));

		swipe(500, 400, 300); // throws the ball up
		assertTrue(Host.idleUntil(() -> (boolean) get(thread, "mBallThrown"), 10000));
		swipe(500, 400, 250); // and hits it
		assertTrue(Host.idleUntil(() -> (int) get(thread, "mGameMode") == 2, 10000));
		// 0 here means the touch player made the hit.
		assertEquals(0, get(thread, "mWhoHitBall"));

		assertTrue(Host.idleUntil(() -> !text(R.id.playerOnePoints).equals("0"), 30000));
		String score = text(R.id.playerOnePoints) + ":" + text(R.id.playerTwoPoints);
		// Either player may win the rally, so both results are accepted; a score of zero shows as
		// "00".
		assertTrue(score, score.equals("15:00") || score.equals("00:15"));
	}

	@Test
	public void theReadyDialogCyclesItsTutorialUntilBeginIsTapped() {
		Host.click(Host.find(R.id.single_quick_game));
		Host.game(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.begin_game) != null, 5000));
		ImageSwitcher tutorial = Host.find(R.id.imageSwitcher1);
		int shown = tutorial.getDisplayedChild();
		// idleFor moves the looper's clock 1600 ms ahead, so a timed tutorial switch fires without
		// real waiting; after begin the same step must leave the image unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertNotEquals(shown, tutorial.getDisplayedChild());

		Host.click(Host.find(R.id.begin_game));
		shown = tutorial.getDisplayedChild();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(shown, tutorial.getDisplayedChild());
	}

	@Test
	public void saveAndQuitThenResumeGameRestoresTheMatch() {
		// Picks the difficulty that the resumed game is later checked to play as medium.
		Host.click(Host.find(R.id.radio1));
		TennisView.TennisThread thread = play(R.id.best_of_three);
		thread.pauseGameThread(true);
		// Points 0, 0, 1 leave 30:15; the game score is then set straight to 1:0 rather than
		// played out.
		point(thread, 0);
		point(thread, 0);
		point(thread, 1);
		ReflectionHelpers.setField(thread, "mGameScore", new int[] { 1, 0 });

		Host.click(Host.find(R.id.pause_game));
		Host.click(Host.find(R.id.save_and_quit));
		// Save and quit returns to the single player screen; back then reaches the screen whose
		// resume button restores the save.
		assertTrue(activity.currentFragment instanceof SinglePlayerFragment);
		activity.onBackPressed();
		Host.idle(100);
		Host.click(Host.find(R.id.resume_game));

		TennisView.TennisThread resumed = Host.game(activity);
		// The restored thread must show 30:15 with one game won, keep game type 3 from best of
		// three and keep the medium hit error 0.3.
		assertTrue(Host.idleUntil(() -> "30".equals(text(R.id.playerOnePoints)), 5000));
		assertEquals("15", text(R.id.playerTwoPoints));
		assertEquals("1", text(R.id.playerOneGems));
		assertEquals(3, get(resumed, "mGameType"));
		assertEquals(0.3, ((double[]) get(resumed, "mHitError"))[1], 0); // medium
		assertEquals(activity.getString(R.string.player_name_medium), text(R.id.playerTwoName));
	}

	@Test
	public void theMatchEndsWithTheFinishDialogWhosePlayAgainStartsANewMatch() {
		// The quick game board already holds 41, so the 42 checked after the win shows that a win
		// adds one to what is stored.
		Games.Leaderboards.submitScore(activity.mGoogleApiClient, Common.sp1_lb, 41);
		TennisView.TennisThread thread = play(R.id.single_quick_game);
		thread.pauseGameThread(true);
		// Three points to none is 40:00, so one more point wins the game and, in a one game match,
		// the match.
		ReflectionHelpers.setField(thread, "mPointScore", new int[] { 3, 0 });
		point(thread, 0);
		assertEquals(activity.getString(R.string.you_win), text(R.id.gamemessagetext));
		// The thread must run again to bring up the finish dialog; its resume_game button is the
		// play again button.
		thread.pauseGameThread(false);

		assertTrue(Host.idleUntil(() -> Host.find(R.id.resume_game) != null, 30000));
		assertEquals(Long.valueOf(42), Leaderboards.getStoredScore(Host.ACCOUNT, Common.sp1_lb));
		Host.click(Host.find(R.id.resume_game));
		// Play again resets the same thread to mode 0, games 0:0, "00" and unpaused rather than
		// starting a new one.
		assertEquals(0, get(thread, "mGameMode"));
		assertArrayEquals(new int[] { 0, 0 }, (int[]) get(thread, "mGameScore"));
		assertEquals("00", text(R.id.playerOnePoints));
		assertTrue(!thread.isGamePaused());
	}

	@Test
	public void gamesGoToFourPointsWithALeadOfTwoAndTheServeChangesAfterEachGame() {
		TennisView.TennisThread thread = play(R.id.best_of_three);
		thread.pauseGameThread(true);
		int server = (int) get(thread, "mWhoIsServing");
		// Three points each gives 40:40.
		for (int winner : new int[] { 0, 0, 0, 1, 1, 1 })
			point(thread, winner);
		Host.idle(50);
		assertEquals("40", text(R.id.playerOnePoints));
		assertEquals("40", text(R.id.playerTwoPoints));
		// From deuce the next point gives advantage, the point after that goes back to deuce and
		// the next gives advantage the other way; the serve stays the same through the whole game.
		point(thread, 1);
		Host.idle(50);
		assertEquals("AD", text(R.id.playerTwoPoints));
		point(thread, 0);
		point(thread, 0);
		Host.idle(50);
		assertEquals("AD", text(R.id.playerOnePoints));
		assertEquals(server, get(thread, "mWhoIsServing"));
		// Winning from advantage takes the game: points go back to "00", the serve passes to the
		// other player as 1 - server, and mWinner stays -1 because one game does not end a best of
		// three.
		point(thread, 0);
		Host.idle(50);
		assertEquals("1", text(R.id.playerOneGems));
		assertEquals("00", text(R.id.playerOnePoints));
		assertEquals(1 - server, get(thread, "mWhoIsServing"));
		assertEquals(-1, get(thread, "mWinner"));
	}

	@Test
	public void theMatchIsWonAtOneTwoOrThreeGamesByItsLengthAndAWinCountsOnItsLeaderboard() {
		int[] buttons = { R.id.single_quick_game, R.id.best_of_three, R.id.best_of_five };
		String[] boards = { Common.sp1_lb, Common.sp3_lb, Common.sp5_lb };
		for (int i = 0; i < 3; i++) {
			// Player two wins the best of three run, so a loss and its empty leaderboard are
			// checked too.
			int winner = i == 1 ? 1 : 0;
			TennisView.TennisThread thread = play(buttons[i]);
			thread.pauseGameThread(true);
			// Round i needs i + 1 games: one for quick, two for best of three, three for best of
			// five; four points in a row from 0:0 win each game.
			for (int game = 0; game <= i; game++) {
				assertEquals(-1, get(thread, "mWinner"));
				for (int p = 0; p < 4; p++)
					point(thread, winner);
			}
			assertEquals(winner, get(thread, "mWinner"));
			// Mode 3 is the mode the thread is in once the match has a winner.
			assertEquals(3, get(thread, "mGameMode"));
			assertEquals(activity.getString(winner == 0 ? R.string.you_win : R.string.you_loose), text(R.id.gamemessagetext));
			Host.idle(50);
			// A win stores 1 on that length's board; a loss leaves no stored score there.
			assertEquals(winner == 0 ? Long.valueOf(1) : null, Leaderboards.getStoredScore(Host.ACCOUNT, boards[i]));
			// Back opens the pause dialog and its quit returns to the single player screen, so the
			// next round's button can be found.
			activity.onBackPressed(); // pause dialog, then quit
			Host.idle(50);
			Host.click(Host.find(R.id.quit_game));
		}
	}

	@Test
	public void theResumeStringRestoresEveryFieldAndOneOfAnotherLengthIsIgnored() {
		TennisView.TennisThread thread = play(R.id.best_of_five);
		thread.pauseGameThread(true);
		point(thread, 1);
		ReflectionHelpers.setField(thread, "mGameScore", new int[] { 2, 1 });
		// saveGameState gives comma separated fields, exactly RESUME_DATA_LENGTH of them.
		String saved = thread.saveGameState();
		assertEquals(Common.RESUME_DATA_LENGTH, saved.split(",").length);

		for (int p = 0; p < 3; p++)
			point(thread, 0);
		String later = thread.saveGameState();
		// One extra field makes the string the wrong length, so the load is ignored and the later
		// state stays.
		thread.loadGameState(saved + ",extra");
		assertEquals(later, thread.saveGameState());
		thread.loadGameState(saved);
		assertEquals(saved, thread.saveGameState());
		// The restored point score is 0:1, from the single point given to player two before
		// saving.
		assertArrayEquals(new int[] { 0, 1 }, (int[]) get(thread, "mPointScore"));
	}

	@Test
	public void theDifficultyChosenOnTheSinglePlayerScreenIsRememberedAndPlayed() {
		// radio2 is the button that the game below checks as HARD.
		Host.click(Host.find(R.id.radio2));
		activity.onBackPressed();
		Host.idle(50);
		Host.click(Host.find(R.id.singleplayer));
		// Leaving and reopening the screen shows the choice still checked, so it is kept across
		// visits.
		assertTrue(((android.widget.RadioButton) Host.find(R.id.radio2)).isChecked());

		TennisView.TennisThread thread = play(R.id.single_quick_game);
		assertEquals(CurrentGameData.HARD, get(thread, "mGameLevel"));
		// Index 1 of mHitError is checked: 0.2 for hard, where the medium test above expects 0.3.
		assertEquals(0.2, ((double[]) get(thread, "mHitError"))[1], 0);
		assertEquals(activity.getString(R.string.player_name_hard), text(R.id.playerTwoName));
		assertNotNull(Host.find(R.id.tennisView));
	}
}
