/*
 * Tests the Communicator's numbered messages against a second player in a real Play Games room.
 * Two clients are signed in and connected, and each creates a room with variant 1. This device's
 * MainActivity is built without being created and given the client, the connected room and its own
 * participant id by hand. Whatever the other client receives is collected as text, while
 * storeMessage feeds this side its incoming messages. Each message has the form "n,body".
 */
package hr.briterel.tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Job 15's message rules: a Communicator on this device in a room with one other player, whose
 * side the test plays (what it receives is recorded; what it sends is stored as received).
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {

	/**
	 * Every message the other client receives, as text, in arrival order.
	 */
	private final List<String> toOther = new ArrayList<>();
	private Communicator communicator;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice();
		GoogleApiClient mine = connectedClient(Host.ACCOUNT);
		GoogleApiClient other = connectedClient("Sam Other");
		Room[] room = new Room[1];
		// Both sides use variant 1, so they can be matched; only this side's connected room is
		// kept.
		Games.RealTimeMultiplayer.create(mine, RoomConfig.builder(new Connected(r -> room[0] = r)).setVariant(1).build());
		Games.RealTimeMultiplayer.create(other, RoomConfig.builder(new Connected(r -> {}))
				.setMessageReceivedListener(m -> toOther.add(new String(m.getMessageData()))).setVariant(1).build());
		// Waits up to 10 seconds for this side's room to connect.
		assertTrue(Host.idleUntil(() -> room[0] != null, 10000));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		activity.mGoogleApiClient = mine;
		activity.currentlyActiveRoom = room[0];
		activity.mMyId = room[0].getParticipantId(Games.Players.getCurrentPlayerId(mine));
		communicator = new Communicator(activity);
	}

	@Test
	public void receivedMessagesAreConfirmedAndHandedOnOnceEachInTheirOrder() {
		communicator.storeMessage("2,READY"); // ahead of a gap: neither confirmed nor handed on
		assertNull(communicator.getMessage());
		communicator.storeMessage("1,MP_MESSAGE,Hi, there");
		// The duplicate is confirmed again but not handed on a second time.
		communicator.storeMessage("1,MP_MESSAGE,Hi, there"); // again, as its confirmation got lost
		communicator.storeMessage("2,READY"); // resent by the other side
		Host.idle(50);

		assertEquals("MP_MESSAGE,Hi, there", communicator.getMessage());
		assertEquals("READY", communicator.getMessage());
		assertNull(communicator.getMessage());
		// One PING per received copy of message 1, and one for message 2 once the gap was filled;
		// the first copy of message 2 got none.
		assertEquals(Arrays.asList("1,PING", "1,PING", "2,PING"), toOther);
	}

	@Test
	public void theOldestUnconfirmedMessageIsResentUntilItsPingArrives() throws Exception {
		communicator.setRunning(true);
		// The running flag is set before the thread starts, so its resend loop runs.
		communicator.start();
		communicator.sendMessage("PAUSE");
		communicator.sendMessage("UNPAUSE");
		// PAUSE, numbered 1, goes out at least three times while UNPAUSE goes out once: only the
		// oldest unconfirmed message is resent.
		assertTrue(Host.idleUntil(() -> count("1,PAUSE") >= 3, 10000));
		assertEquals(1, count("2,UNPAUSE"));

		// Confirming message 1 makes UNPAUSE the oldest unconfirmed message, so it is resent from
		// now on.
		communicator.storeMessage("1,PING");
		assertTrue(Host.idleUntil(() -> count("2,UNPAUSE") >= 3, 10000));
		int pauses = count("1,PAUSE");
		communicator.storeMessage("2,PING");
		Host.idle(150);
		// After both are confirmed, the counts taken here must not grow over the next 400 ms.
		int unpauses = count("2,UNPAUSE");
		Host.idle(400);
		assertEquals(pauses, count("1,PAUSE"));
		assertEquals(unpauses, count("2,UNPAUSE"));
		// Counts exact matches, so at least one message equal to "AWARE," reached the other side.
		assertTrue(count("AWARE,") > 0);
		assertFalse(communicator.isInterrupted()); // the first message came before any heartbeat

		// Clearing the flag lets the thread end, and join waits for it.
		communicator.setRunning(false);
		communicator.join();
	}

	/**
	 * Counts exact matches only.
	 */
	private int count(String message) {
		return Collections.frequency(toOther, message);
	}

	private static GoogleApiClient connectedClient(String account) {
		// The account is set and signed in before the client is built, so the client connects as
		// that account.
		GoogleApiClient.deviceAccount = account;
		GoogleApiClient.signIn(account);
		GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Games.API).build();
		client.connect();
		assertTrue(Host.idleUntil(client::isConnected, 10000));
		return client;
	}

	/**
	 * Reacts only to onRoomConnected; every other room callback does nothing.
	 */
	private static class Connected implements RoomUpdateListener {
		private final Consumer<Room> onConnected;

		Connected(Consumer<Room> onConnected) {
			this.onConnected = onConnected;
		}

		@Override
		public void onRoomCreated(int statusCode, Room room) {
		}

		@Override
		public void onJoinedRoom(int statusCode, Room room) {
		}

		@Override
		public void onLeftRoom(int statusCode, String roomId) {
		}

		@Override
		public void onRoomConnected(int statusCode, Room room) {
			onConnected.accept(room);
		}
	}
}
