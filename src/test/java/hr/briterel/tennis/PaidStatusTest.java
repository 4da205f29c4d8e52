/*
 * Robolectric tests that drive the app's unpaid state through the Host helpers: a failed upgrade
 * purchase, a refused coin purchase, and the ad banner and interstitial around a quick game. setUp
 * starts MainActivity, closes the disclaimer and waits for the upgrade offer, so each test begins
 * with that dialog open. The activity and its preferences are kept in fields for the tests to
 * read. Most assertions read stored preference flags or the text of views found by id.
 */
package hr.briterel.tennis;

import static hr.briterel.tennis.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 2, 9 and 16: the trial and store checks, the upgrade, buying coins and the ads of an unpaid game. */
@RunWith(RobolectricTestRunner.class)
public class PaidStatusTest {

	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice();
		activity = Host.start();
		prefs = activity.getSharedPreferences(Common.PREFS_NAME, 0);
		Host.click(Host.find(R.id.disclaimer_ok));
		// Waits up to 10000 ms for the upgrade dialog; every test relies on it being open when it
		// starts.
		assertTrue(Host.idleUntil(() -> Host.find(R.id.upgrade_game_price) != null, 10000));
	}

	@Test
	public void anUnrefusedTrialAndAnUnpaidStoreOfferTheUpgradeAndShowAds() {
		// The default passed is the opposite of the expected value, so the assertion only passes
		// if the key was actually stored as false.
		assertFalse(prefs.getBoolean("checkPayedForApp", true));
		assertTrue(prefs.getBoolean("checkGooglePayment", false));
		assertEquals("$1.99", text(R.id.upgrade_game_price));
		assertEquals(activity.getString(R.string.upgrade_game_desc), text(R.id.upgrade_game_desc));
		assertTrue(((AdView) Host.find(R.id.adView)).isLoaded());

		Host.click(Host.find(R.id.upgrade_game_ok));
		// The purchase attempt ends in a toast starting with the error_buying text, and mPayedFor
		// stays false.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_buying)));
		assertFalse(activity.mPayedFor);
		Host.click(Host.find(R.id.upgrade_game_cancel));
		// Cancel closes the dialog, so the price view is gone.
		assertNull(Host.find(R.id.upgrade_game_price));

		Host.click(Host.find(R.id.upgrade_button));
		assertTrue(Host.idleUntil(() -> Host.find(R.id.upgrade_game_desc) != null, 5000));
		// Opened again from the menu, the dialog shows the voluntary description instead of the
		// trial one.
		assertEquals(activity.getString(R.string.upgrade_game_desc_volontary), text(R.id.upgrade_game_desc));
	}

	@Test
	public void buyCoinsShowsTheStorePricesAndARefusedPurchaseKeepsTheCoins() {
		Host.click(Host.find(R.id.upgrade_game_cancel));
		// commit writes synchronously, so the coin screen opened next reads 50.
		prefs.edit().putInt("availableCoins", 50).commit();
		Host.click(Host.find(R.id.singleplayer));
		Host.click(Host.find(R.id.tournaments));
		Host.click(Host.find(R.id.coin_buy));
		// Polls up to 5000 ms for the five-hundred-coin price; the other two prices are then read
		// directly.
		assertTrue(Host.idleUntil(() -> "$3.99".equals(text(R.id.tournament_five_hundred_coins_price)), 5000));
		assertEquals("$0.99", text(R.id.tournament_hundred_coins_price));
		assertEquals("$1.79", text(R.id.tournament_two_hundred_coins_price));

		Host.click(Host.find(R.id.tournament_hundred_coins_price));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_buying)));
		assertEquals(50, prefs.getInt("availableCoins", 0));
		Host.click(Host.find(R.id.buy_coins_ok));
		assertEquals("50", text(R.id.coin_amount));
	}

	@Test
	public void anUnpaidGameShowsTheBannerUntilPlayStartsAndAnInterstitialAtItsStartAndEnd() {
		Host.click(Host.find(R.id.upgrade_game_cancel));
		// Keeps the app's own listener, read by reflection, so the wrapper below can count each
		// close and still pass it on.
		final AdListener appListener = ReflectionHelpers.getField(activity.mInterstitialAd, "listener");
		// A one-element array lets the anonymous listener change the count.
		final int[] closed = { 0 };
		activity.mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				closed[0]++;
				appListener.onAdClosed();
			}
		});
		prefs.edit().putBoolean("playByTouch", true).commit();
		Host.click(Host.find(R.id.singleplayer));
		Host.click(Host.find(R.id.single_quick_game));
		AdView banner = activity.findViewById(R.id.adViewGame);
		assertTrue(banner.isLoaded() && banner.getVisibility() == View.VISIBLE);
		TennisView.TennisThread thread = Host.game(activity);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.begin_game) != null, 5000));
		// One interstitial has closed before the begin-game dialog shows.
		assertEquals(1, closed[0]);
		Host.click(Host.find(R.id.begin_game));
		assertTrue(Host.idleUntil(() -> banner.getVisibility() == View.GONE, 5000));

		// With the game thread paused, the score is set to 0 and 3 and one more point is scored
		// for player 1 through updateScore, which should end the game.
		thread.pauseGameThread(true);
		ReflectionHelpers.setField(thread, "mPointScore", new int[] { 0, 3 });
		ReflectionHelpers.callInstanceMethod(thread, "updateScore",
				ClassParameter.from(int.class, 1), ClassParameter.from(String.class, "point"));
		// Setting gamestarted to true first means the later assertFalse proves that the game's end
		// cleared it.
		prefs.edit().putBoolean("gamestarted", true).commit();
		thread.pauseGameThread(false);
		assertTrue(Host.idleUntil(() -> Host.find(R.id.quit_game) != null, 30000));
		// A second interstitial closed when the game ended.
		assertEquals(2, closed[0]);
		assertFalse(prefs.getBoolean("gamestarted", true));
		assertNotNull(Host.find(R.id.resume_game));
	}
}
