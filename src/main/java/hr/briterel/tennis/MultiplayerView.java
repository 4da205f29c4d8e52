/*
 * Builds the multiplayer screen: a back button, a status line and three buttons that set the match
 * length to 1, 3 or 5. When the player is signed in, a tap leaves any earlier room and asks Play
 * Games for a real-time room with exactly one auto-matched opponent, using the length as the room
 * variant. Room callbacks come back to this fragment. A created or joined room is stored on the
 * activity, and a connected room fills CurrentGameData and starts the game. The activity holds the
 * shared room, the player id and the API client, so the room stored here is the one that leaveRoom
 * later leaves.
 */
package hr.briterel.tennis;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.List;

/**
 * Multiplayer screen: a quick match against one auto-matched opponent who chose the same game
 * length, played in a Play Games real-time room.
 */
public class MultiplayerView extends BaseFragment implements RoomUpdateListener, RoomStatusUpdateListener {

	private MainActivity ack;
	private TextView mStatus;
	private int mNumGems;
	private boolean mGameStarted = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ack must be set first, because leaveRoom and every listener below reach the API client
		// and the room through it.
		ack = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.multiplayer, container, false);
		Typeface tf = Typeface.createFromAsset(ack.getAssets(), "fonts/GROBOLD.ttf");

		// a room left over from an earlier match is left here
		leaveRoom();

		Button backBtn = (Button) view.findViewById(R.id.back_button);
		backBtn.setTypeface(tf);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ack.changeToFragment(new MenuFragment(), true, "menu");
			}
		});

		mStatus = (TextView) view.findViewById(R.id.mp_status);
		mStatus.setTypeface(tf);

		// The two arrays run in parallel: index 0 (quick game) gives 1, index 1 (best of three)
		// gives 3 and index 2 (best of five) gives 5.
		int[] buttons = { R.id.mp_quick_game, R.id.mp_best_of_three, R.id.mp_best_of_five };
		final int[] gems = { 1, 3, 5 };
		for (int i = 0; i < buttons.length; i++) {
			TextView tw = (TextView) view.findViewById(buttons[i]);
			tw.setTypeface(tf);
			// A signed-out player gets every button hidden and none of them wired, and the status
			// line then asks them to sign in.
			if (!ack.isSignedIn()) {
				tw.setVisibility(View.GONE);
				continue;
			}
			// The value is copied into a final local on each pass, so each listener captures its
			// own length rather than the loop index.
			final int numGems = gems[i];
			tw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startQuickGame(numGems);
				}
			});
		}
		if (!ack.isSignedIn())
			mStatus.setText(R.string.mp_sign_in);
		return view;
	}

	private void startQuickGame(int numGems) {
		// Leaving first means a second tap drops a room stored from an earlier request before
		// asking for a new one.
		leaveRoom();
		// Kept for onRoomConnected, which passes it on as the game length.
		mNumGems = numGems;
		mStatus.setText(R.string.mp_waiting);
		// the variant is the game length, so only players of the same length are matched
		RoomConfig config = RoomConfig.builder(this)
				.setMessageReceivedListener(ack)
				.setRoomStatusUpdateListener(this)
				.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0))
				.setVariant(numGems)
				.build();
		// The call returns at once. The criteria ask for at least one and at most one opponent,
		// with an exclusive mask of 0, and the outcome arrives later through onRoomCreated and
		// onRoomConnected.
		Games.RealTimeMultiplayer.create(ack.mGoogleApiClient, config);
	}

	private void leaveRoom() {
		// Clearing the activity's room after leaving makes a second call do nothing.
		if (ack.currentlyActiveRoom != null) {
			Games.RealTimeMultiplayer.leave(ack.mGoogleApiClient, this, ack.currentlyActiveRoom.getRoomId());
			ack.currentlyActiveRoom = null;
		}
	}

	@Override
	public void onDestroyView() {
		// Back (or any other screen) before the match starts leaves the room
		if (!mGameStarted)
			leaveRoom();
		super.onDestroyView();
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		if (statusCode != 0) {
			Log.d(Common.TAG, "Room not created: " + statusCode);
			// The null check keeps the callback from failing when no status view has been
			// assigned.
			if (mStatus != null)
				mStatus.setText(R.string.mp_error);
			return;
		}
		// Storing the room here lets leaveRoom leave it if the player goes back before the match
		// starts.
		ack.currentlyActiveRoom = room;
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		// A joined room is handled exactly like a created one: the same status check, and the room
		// is stored.
		onRoomCreated(statusCode, room);
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		Log.d(Common.TAG, "Left room " + roomId);
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		// On a non-zero status nothing changes, so the status line keeps showing the waiting text.
		if (statusCode != 0) {
			return;
		}
		ack.currentlyActiveRoom = room;
		// This player's id within the room, derived from the signed-in player id; the loop below
		// compares every participant against it.
		ack.mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(ack.mGoogleApiClient));

		Participant opponent = null;
		// Every participant whose id differs from this player's is assigned in turn, so the last
		// one found becomes the opponent.
		for (Participant p : room.getParticipants()) {
			if (!p.getParticipantId().equals(ack.mMyId))
				opponent = p;
		}
		CurrentGameData cgd = new CurrentGameData(ack);
		cgd.setMultiPlayerGame(ack.mGoogleUsername, opponent.getDisplayName(), mNumGems,
				ack.mMyId, opponent.getParticipantId());
		ack.setCurrentGameData(cgd);
		// Set before the game starts, so that destroying this view from now on keeps the room open
		// for the match.
		mGameStarted = true;
		// The finish listener ignores the result.
		ack.startGame(new GameFinishListener() {
			@Override
			public void gameFinished(boolean won) {
			}
		});
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIds) {
		// The departure goes to whichever fragment the activity is showing at that moment.
		ack.currentFragment.onOtherPlayerLeft();
	}
}
