/*
 * Robolectric tests for Play Games sign-in, using a GoogleApiClient whose state is set per account
 * through Host.ACCOUNT. A signed-in player sees the greeting with the login button hidden, and the
 * leaderboards and achievements buttons start activities for result with the two Play Games
 * actions. A signed-out player gets the signed-out greeting and an unavailable dialog. Creating
 * the sign-in activity that the app started signs the account in, and returning RESULT_OK updates
 * the greeting.
 */
package hr.briterel.tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 and 4: Play Games sign-in, the greeting, leaderboards and achievements. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice();
	}

	private static String greeting() {
		// Reads the greeting text from the user_data view on the current screen.
		return ((TextView) Host.find(R.id.user_data)).getText().toString();
	}

	@Test
	public void aSignedInPlayerIsGreetedAndOpensThePlayGamesScreens() {
		MainActivity activity = Host.start();
		Host.click(Host.find(R.id.disclaimer_ok));
		assertEquals("Hello Robin!", greeting());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_button).getVisibility());

		ShadowActivity shadow = shadowOf(activity);
		Host.click(Host.find(R.id.leader_boards));
		// Each getNextStartedActivityForResult call takes the next queued intent, so the two
		// checks follow the order of the clicks.
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadow.getNextStartedActivityForResult().intent.getAction());
		Host.click(Host.find(R.id.achivements));
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadow.getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aSignedOutPlayerIsAskedToSignInAndTheSignInScreenConnects() {
		GoogleApiClient.signOut(Host.ACCOUNT);
		MainActivity activity = Host.start();
		Host.click(Host.find(R.id.disclaimer_ok));
		assertEquals(activity.getString(R.string.signed_out_greeting), greeting());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());

		Host.click(Host.find(R.id.leader_boards));
		assertEquals(activity.getString(R.string.leaderboards_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// the automatic sign-in at start opened the sign-in screen; finishing it signs in
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// Building and creating the sign-in activity from its own intent is what signs the account
		// in, as the next assertion checks.
		Robolectric.buildActivity(signInScreen(signIn.intent), signIn.intent).create();
		assertTrue(GoogleApiClient.isSignedIn(Host.ACCOUNT));
		// Hands RESULT_OK back to the activity as the sign-in result, after which the greeting is
		// polled until it shows the name.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
		assertTrue(Host.idleUntil(() -> "Hello Robin!".equals(greeting()), 5000));
		assertTrue(activity.isSignedIn());

		((MenuFragment) activity.currentFragment).onSignOutButtonClicked();
		// Signing out through the menu fragment signs out both the client account and the
		// activity.
		assertFalse(GoogleApiClient.isSignedIn(Host.ACCOUNT));
		assertFalse(activity.isSignedIn());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> signInScreen(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
