/*
 * Drives the tournament feature under Robolectric, either by clicking through the app with Host or
 * by building brackets directly and writing them to the files the app reads. setUp leaves each
 * test on the main menu, signed in, with the upgrade offer dismissed. UI tests go openTournaments,
 * then awaitBracket, then awaitMatch, then playTheDecidingPoint, and must keep that order because
 * the match helpers need a loaded, paused game. Direct tests build a bracket with tournament(),
 * store it with save() under "tournament_<id>", and check coins in the "availableCoins"
 * preference.
 */
package hr.briterel.tennis;

import static hr.briterel.tennis.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.achievement.Achievements;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;

/** Job 8: tournaments, from the tournament screen through the bracket, its matches and its file. */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice();
		activity = Host.start();
		Host.click(Host.find(R.id.disclaimer_ok));
		// The wait needs both the upgrade offer and a signed-in session, so every test starts from
		// the same menu with the account connected.
		Host.idleUntil(() -> Host.find(R.id.upgrade_game_cancel) != null && activity.isSignedIn(), 10000);
		Host.click(Host.find(R.id.upgrade_game_cancel));
	}

	@Test
	public void theFirstTournamentStartsFreeAndAWonMatchAdvancesTheBracket() {
		openTournaments();
		// The balance is 0, yet the first tournament offers "Start", so its entry costs nothing.
		assertEquals("0", text(R.id.coin_amount));
		String[] names = { "Club Cup", "City Open", "National Open", "Masters", "Grand Slam" };
		for (int i = 0; i < 5; i++)
			assertNotNull(names[i], Host.findText(names[i]));
		assertNotNull(Host.findText("Entry: 500 coins"));
		assertNotNull(Host.findText("Reward: 1000 coins"));
		assertEquals("Start", text(R.id.tournament_1));
		assertEquals("Win more coins", text(R.id.tournament_2));

		Host.click(Host.find(R.id.tournament_1));
		CurrentTournamentData ctd = awaitBracket();
		assertEquals(1, ctd.tournamentId);
		assertEquals(Host.ACCOUNT, ctd.player1.getName());
		for (Player p : new Player[] { ctd.player1, ctd.player2, ctd.player3, ctd.player4, ctd.player5, ctd.player6,
				ctd.player7, ctd.player8 })
			assertNotNull(p.getName(), Host.findText(p.getName()));
		// A fresh bracket leaves six slots unknown: the four semi-final and the two final places.
		assertEquals(6, count("?"));
		View start = Host.find(R.id.start_tournament_match);
		// Before a result the start button sits above the back button; compare the "Play again"
		// layout checked in the restart test.
		assertTrue(start.getY() > 0 && Host.find(R.id.back_button).getY() > start.getY());

		Player opponent = ctd.player2;
		Host.click(start);
		TennisView.TennisThread game = awaitMatch();
		assertEquals(opponent.getImgNum(), spriteSet(game));
		assertEquals(3, (int) ReflectionHelpers.getField(game, "mGameType"));
		// Winner 0 is the player, so this match is won.
		playTheDecidingPoint(game, 0);

		ctd = awaitBracket();
		assertEquals(2, ctd.level);
		assertEquals(Host.ACCOUNT, ctd.player11.getName());
		// The account now shows twice, in its first-round slot and in player11. The two final
		// slots remain "?".
		assertEquals(2, count(Host.ACCOUNT));
		assertEquals(2, count("?"));
		CurrentTournamentData saved = read(1);
		assertEquals(2, saved.level);
		assertEquals(Host.ACCOUNT, saved.player11.getName());
		assertEquals(opponent.getName(), saved.player2.getName());
		assertEquals(2, saved.player2.getWon());
	}

	@Test
	public void aTournamentMatchSavedFromThePauseResumesAgainstItsOpponentAndEndsThatTournament() {
		// Winner 1 is the opponent, so losing the resumed match finishes the tournament at once.
		Player opponent = saveTheFirstMatchFromThePause();

		Host.click(Host.find(R.id.resume_game));
		TennisView.TennisThread game = awaitMatch();
		assertEquals(opponent.getImgNum(), spriteSet(game));
		playTheDecidingPoint(game, 1);

		CurrentTournamentData ctd = awaitBracket();
		assertTrue(ctd.finished);
		assertFalse(ctd.won);
		assertEquals("Play again", text(R.id.start_tournament_match));
		assertTrue(read(1).finished);
	}

	@Test
	public void aSavedTournamentMatchWhoseTournamentFileIsGoneEndsOnTheTournamentsScreen() {
		saveTheFirstMatchFromThePause();
		// deleteFile returning true proves the saved tournament file existed before it was
		// removed.
		assertTrue(activity.deleteFile("tournament_1"));

		Host.click(Host.find(R.id.resume_game));
		playTheDecidingPoint(awaitMatch(), 0);
		// With no tournament file to update, ending the match leads to the tournaments screen
		// instead of a bracket.
		assertTrue(Host.idleUntil(() -> activity.currentFragment instanceof TournamentFragment, 10000));
	}

	/** Starts the first tournament's first match, saves it from the pause and goes back to the menu. */
	private Player saveTheFirstMatchFromThePause() {
		openTournaments();
		Host.click(Host.find(R.id.tournament_1));
		Player opponent = awaitBracket().player2;
		Host.click(Host.find(R.id.start_tournament_match));
		awaitMatch();
		Host.click(Host.find(R.id.begin_game));
		Host.click(Host.find(R.id.pause_game));
		Host.click(Host.find(R.id.save_and_quit));
		// After "save and quit", back returns to the menu, and the short idle lets that transition
		// finish.
		activity.onBackPressed();
		Host.idle(100);
		return opponent;
	}

	@Test
	public void entryNeedsTheCoinsAndEachButtonShowsItsTournamentsState() {
		// A balance of 150 does not cover the entry shown for paid tournaments. Tournaments 2 to 4
		// get saved files, and 5 has none.
		activity.getSharedPreferences(Common.PREFS_NAME, 0).edit().putInt("availableCoins", 150).commit();
		save(tournament(2, 0));
		save(tournament(3, 3));
		CurrentTournamentData lost = tournament(4, 0);
		lost.upgradeTournament(false);
		save(lost);

		openTournaments();
		assertEquals("150", text(R.id.coin_amount));
		String[] expected = { "Start", "Continue", "Won", "Lost, try again", "Win more coins" };
		int[] buttons = { R.id.tournament_1, R.id.tournament_2, R.id.tournament_3, R.id.tournament_4, R.id.tournament_5 };
		for (int i = 0; i < 5; i++)
			assertEquals(expected[i], text(buttons[i]));
		// Tournament 5 has no file and too few coins, so its button neither starts nor does
		// anything.
		assertFalse(Host.find(R.id.tournament_5).hasOnClickListeners());
		assertEquals(R.drawable.btn_tour_disabled, background(R.id.tournament_3));
		assertEquals(R.drawable.btn_tour_disabled, background(R.id.tournament_5));
		// A won or unaffordable tournament gets the disabled background. A lost one keeps the
		// normal background, since it can be retried.
		assertFalse(R.drawable.btn_tour_disabled == background(R.id.tournament_4));

		Host.click(Host.find(R.id.tournament_2));
		// Continuing loads the saved bracket rather than drawing a new one; player5 matches the
		// file's.
		assertEquals(read(2).player5.getName(), awaitBracket().player5.getName());
	}

	@Test
	public void aLossChainsThroughTheRemainingRoundsAndRestartGivesAFreshBracket() {
		// For 0, 1 and 2 prior wins, one loss plays out every remaining round: level 3, both
		// finalists set, and player22 always wins.
		for (int wins = 0; wins < 3; wins++) {
			CurrentTournamentData ctd = tournament(1, wins);
			ctd.upgradeTournament(false);
			assertTrue(ctd.finished);
			assertFalse(ctd.won);
			assertEquals(3, ctd.level);
			assertNotNull(ctd.player21);
			assertNotNull(ctd.player22);
			assertEquals(ctd.player22.getName(), ctd.playerWin.getName());
			assertFalse(Host.ACCOUNT.equals(ctd.playerWin.getName()));
		}
		save(tournament(3, 1));
		CurrentTournamentData lost = read(3);
		lost.upgradeTournament(false);
		save(lost);

		openTournaments();
		assertEquals("Lost, try again", text(R.id.tournament_3));
		Host.click(Host.find(R.id.tournament_3));
		awaitBracket();
		assertEquals("Play again", text(R.id.start_tournament_match));
		View restart = Host.find(R.id.start_tournament_match), back = Host.find(R.id.back_button);
		// Once finished, "Play again" moves onto the back button's row (within 1 px) and sits to
		// its left.
		assertTrue(Host.idleUntil(() -> restart.getY() > 0 && Math.abs(restart.getY() - back.getY()) < 1, 10000));
		assertTrue(restart.getX() + restart.getWidth() < back.getX());
		Host.click(restart);
		CurrentTournamentData fresh = awaitBracket();
		assertEquals(3, fresh.tournamentId);
		assertEquals(1, fresh.level);
		assertFalse(fresh.finished);
		assertNull(fresh.player11);
		assertEquals("Play match", text(R.id.start_tournament_match));
		Set<String> opponents = new HashSet<>();
		for (Player p : new Player[] { fresh.player2, fresh.player3, fresh.player4, fresh.player5, fresh.player6,
				fresh.player7, fresh.player8 })
			opponents.add(p.getName());
		// A restart draws its seven opponents from exactly tournament 3's name list.
		assertEquals(new HashSet<>(CurrentTournamentData.getPlayerNames(3).values()), opponents);
		assertEquals(1, read(3).level);
		assertFalse(read(3).finished);
		assertEquals(0, coins());
	}

	@Test
	public void aWonTournamentPaysItsRewardOnceUnlocksItsAchievementAndShowsTheTrophyOnce() {
		// tournament(2, 3) has won all three matches. Saving twice must still pay the reward only
		// once, leaving 200 coins.
		activity.ctd = tournament(2, 3);
		assertTrue(activity.ctd.won);
		activity.saveTournamentData();
		activity.saveTournamentData();
		assertEquals(200, coins());
		assertTrue(Achievements.isUnlocked(Host.ACCOUNT, Common.achievement_league2));
		assertFalse(Achievements.isUnlocked(Host.ACCOUNT, Common.achievement_league1));

		openTournaments();
		assertEquals("200", text(R.id.coin_amount));
		assertEquals("Won", text(R.id.tournament_2));
		Host.click(Host.find(R.id.tournament_2));
		awaitBracket();
		assertTrue(Host.idleUntil(() -> Host.find(R.id.tournament_win) != null, 5000));
		assertEquals(R.drawable.tournament2_win,
				Shadows.shadowOf(((ImageView) Host.find(R.id.tournament_win)).getDrawable()).getCreatedFromResId());
		// After the trophy is shown, the file records that it was shown and that the reward was
		// paid. These are the two flags the second visit relies on.
		assertFalse(read(2).showTournamentWonAnimation);
		assertTrue(read(2).paidOut);

		activity.onBackPressed();
		Host.idle(100);
		Host.click(Host.find(R.id.tournament_2));
		awaitBracket();
		// The idle gives the trophy time to appear if it were going to, so the null check means
		// something.
		Host.idle(300);
		assertNull(Host.find(R.id.tournament_win));
		assertEquals(200, coins());
	}

	@Test
	public void aSavedBracketReadsBackAsWritten() {
		// Two wins leave the tournament at level 3 and unfinished, with some later slots still
		// null. Those must read back as null.
		activity.ctd = tournament(5, 2);
		activity.saveTournamentData();
		CurrentTournamentData back = read(5);
		assertEquals(3, back.level);
		assertFalse(back.finished);
		Player[] written = players(activity.ctd), read = players(back);
		for (int i = 0; i < written.length; i++) {
			if (written[i] == null) {
				assertNull(read[i]);
				continue;
			}
			assertEquals(written[i].getName(), read[i].getName());
			assertEquals(written[i].getImgNum(), read[i].getImgNum());
			assertEquals(written[i].getDrawable(), read[i].getDrawable());
			assertEquals(written[i].getWon(), read[i].getWon());
		}
		// Pins both classes' serialization ids. A change in either would stop previously written
		// tournament files from deserializing.
		assertEquals(7434253911130815427L,
				java.io.ObjectStreamClass.lookup(CurrentTournamentData.class).getSerialVersionUID());
		assertEquals(82592624870501180L, java.io.ObjectStreamClass.lookup(Player.class).getSerialVersionUID());
	}

	// --- helpers

	private void openTournaments() {
		Host.click(Host.find(R.id.singleplayer));
		Host.click(Host.find(R.id.tournaments));
		assertTrue(activity.currentFragment instanceof TournamentFragment);
	}

	/** Waits for the bracket view to be laid out and returns the tournament it shows. */
	private CurrentTournamentData awaitBracket() {
		// The fragment is resumed and at least one "?" or account name is shown, so the bracket
		// texts are laid out. Only then is activity.ctd the one displayed.
		assertTrue(Host.idleUntil(() -> activity.currentFragment instanceof TournamentViewFragment
				&& activity.currentFragment.isResumed() && count("?") + count(Host.ACCOUNT) > 0, 20000));
		return activity.ctd;
	}

	/** Plays by touch once the game asks how, and returns the loaded game, still paused before its start. */
	private TennisView.TennisThread awaitMatch() {
		assertTrue(Host.idleUntil(() -> Host.find(R.id.button_play_touch) != null, 20000));
		Host.click(Host.find(R.id.button_play_touch));
		TennisView.TennisThread game = Host.game(activity);
		// Touch input is chosen first. The game then counts as ready only when its assets are
		// loaded and the begin button is present.
		assertTrue(Host.idleUntil(() -> (boolean) ReflectionHelpers.getField(game, "mGameLoaded")
				&& Host.find(R.id.begin_game) != null, 20000));
		return game;
	}

	/**
	 * Puts the winner one point from the match (best of three), lets the game score that point and
	 * starts play, so that the game ends the match itself. The host's canvas cannot draw the game's
	 * RGB_565 frames, so the game clock and the sprites stand still: the test ends the match-end
	 * pause and the losers' one-shot animations.
	 */
	private void playTheDecidingPoint(TennisView.TennisThread game, int winner) {
		int[] games = ReflectionHelpers.getField(game, "mGameScore");
		int[] points = ReflectionHelpers.getField(game, "mPointScore");
		// Games 1–0 and points 3–0 for the winner, so the single point that updateScore adds takes
		// the second game and, in best of three, the match.
		games[winner] = 1;
		games[1 - winner] = 0;
		points[winner] = 3;
		points[1 - winner] = 0;
		ReflectionHelpers.callInstanceMethod(game, "updateScore", ClassParameter.from(int.class, winner),
				ClassParameter.from(String.class, "point"));
		// mWinner being set confirms that updateScore itself decided the match.
		assertEquals(winner, (int) ReflectionHelpers.getField(game, "mWinner"));
		// mRestUntil and mStandByTillTime are set just behind the frozen clock, so the match-end
		// pause counts as already over.
		ReflectionHelpers.setField(game, "mRestUntil", -1L);
		ReflectionHelpers.setField(game, "mStandByTillTime", (long) ReflectionHelpers.getField(game, "mTime") - 2);
		for (Sprite sprite : (Sprite[]) ReflectionHelpers.getField(game, "mPlayerSprite"))
			if (sprite.isPlayOnceType())
				sprite.setAnimationFinished(true);
		// Starting play lets the game loop run its own match end and hand the result back to the
		// bracket.
		Host.click(Host.find(R.id.begin_game));
	}

	/** The player number whose sprites the opponent's idle animation shows (by its colour). */
	private static int spriteSet(TennisView.TennisThread game) {
		Sprite[] idle = ReflectionHelpers.getField(game, "mPlayerIdleSprite");
		// Reads the centre pixel of the opponent's (index 1) first idle frame as that sprite set's
		// colour.
		Bitmap frame = ((Bitmap[]) ReflectionHelpers.getField(idle[1], "mBitmaps"))[0];
		int shown = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
		int best = -1, bestDistance = Integer.MAX_VALUE;
		// Each player n's first idle drawable is compared by RGB Manhattan distance. For example,
		// (200,40,40) against (198,42,40) is 4. Ties keep the lower n, and the maximum distance of
		// 765 means n = 1 always sets best.
		for (int n = 1; n <= 8; n++) {
			Resources res = RuntimeEnvironment.getApplication().getResources();
			Bitmap b = BitmapFactory.decodeResource(res, res.getIdentifier("player" + n + "_idle_00000", "drawable",
					"hr.briterel.tennis"));
			int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			int d = Math.abs(Color.red(c) - Color.red(shown)) + Math.abs(Color.green(c) - Color.green(shown))
					+ Math.abs(Color.blue(c) - Color.blue(shown));
			if (d < bestDistance) {
				best = n;
				bestDistance = d;
			}
		}
		return best;
	}

	/** A new tournament in which the player has won the given number of matches (3: the title). */
	private static CurrentTournamentData tournament(int id, int wins) {
		CurrentTournamentData ctd = new CurrentTournamentData();
		// Each upgradeTournament(true) records one won match for the player, so three wins give
		// the title.
		ctd.createNewTournament(id, Host.ACCOUNT);
		for (int i = 0; i < wins; i++)
			ctd.upgradeTournament(true);
		return ctd;
	}

	private void save(CurrentTournamentData ctd) {
		// Same file name as read() and the activity's deleteFile use, so the app picks these up as
		// its own saves.
		LocalPersistance.witeObjectToFile(activity, ctd, "tournament_" + ctd.tournamentId);
	}

	private CurrentTournamentData read(int id) {
		return (CurrentTournamentData) LocalPersistance.readObjectFromFile(activity, "tournament_" + id);
	}

	private static Player[] players(CurrentTournamentData c) {
		// All 15 bracket slots in order: 8 first-round, 4 semi-final, 2 final, then the winner.
		return new Player[] { c.player1, c.player2, c.player3, c.player4, c.player5, c.player6, c.player7, c.player8,
				c.player11, c.player12, c.player13, c.player14, c.player21, c.player22, c.playerWin };
	}

	private int coins() {
		SharedPreferences settings = activity.getSharedPreferences(Common.PREFS_NAME, 0);
		return settings.getInt("availableCoins", 0);
	}

	/** The resource a button's background was made from. */
	private static int background(int id) {
		return Shadows.shadowOf(Host.find(id).getBackground()).getCreatedFromResId();
	}

	/** How many visible text views on the screen show this text. */
	private static int count(String text) {
		int n = 0;
		// Walks every window root, so text in dialogs and popups is counted as well.
		for (View root : Host.windows())
			n += count(root, text);
		return n;
	}

	private static int count(View v, String text) {
		// A hidden view, or one under a hidden parent, counts nothing, and neither do its
		// children.
		if (!v.isShown())
			return 0;
		// Only an exact, whole-text match counts.
		int n = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += count(((ViewGroup) v).getChildAt(i), text);
		return n;
	}
}
