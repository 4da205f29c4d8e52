// Stand-in for Google Play services' RealTimeMultiplayer: in-memory auto-matching of two different players per variant (a room opens at once and waits for the second), and message passing inside the room.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matching state is static and shared by every instance: a caller with no partner opens a
 * one-player room and waits in it, and the next caller with another account and the same variant
 * joins that room, after which both get onRoomConnected; all callbacks are posted to the main
 * looper.
 */
public class RealTimeMultiplayer {

    /**
     * Declared only; this stub has no sendReliableMessage, so nothing calls it.
     */
    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private static class Waiting {
        final GoogleApiClient client;
        final String account;
        final RoomConfig config;
        final String roomId;

        Waiting(GoogleApiClient client, String account, RoomConfig config, String roomId) {
            this.client = client;
            this.account = account;
            this.config = config;
            this.roomId = roomId;
        }
    }

    // all guarded by lock
    private static final Object lock = new Object();
    private static final List<Waiting> waiting = new ArrayList<Waiting>();
    private static final Map<String, Room> rooms = new HashMap<String, Room>();
    private static int roomCount;

    /** Host hook: forgets all waiting players and rooms. */
    public static void reset() {
        synchronized (lock) {
            waiting.clear();
            rooms.clear();
            roomCount = 0;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Opens a room for this player at once (onRoomCreated), where it waits for a different player
     * asking for the same variant; that one joins it (onRoomCreated), then both get onRoomConnected.
     */
    public void create(GoogleApiClient client, final RoomConfig config) {
        String account = client.getAccount();
        if (!client.isConnected()) {
            post(() -> config.updateListener.onRoomCreated(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null));
            return;
        }
        Waiting other = null;
        Room room;
        synchronized (lock) {
            for (Waiting w : waiting) {
                // Only variant and account decide a match; autoMatchCriteria is never read, so
                // opponent counts and the exclusive bit mask have no effect here, unlike the real
                // service, and a room never holds more than two.
                if (w.config.variant == config.variant && !w.account.equals(account)) {
                    other = w;
                    break;
                }
            }
            if (other == null) {
                room = new Room("room_" + (++roomCount), new String[] {account}, new RoomConfig[] {config});
                waiting.add(new Waiting(client, account, config, room.getRoomId()));
            } else {
                waiting.remove(other);
                room = new Room(other.roomId, new String[] {other.account, account},
                        new RoomConfig[] {other.config, config});
            }
            rooms.put(room.getRoomId(), room);
        }
        post(() -> config.updateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room));
        if (other != null) {
            for (RoomConfig c : new RoomConfig[] {other.config, config}) {
                post(() -> c.updateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room));
            }
        }
    }

    /** Returns 0, or -1 when the room, the sender or the recipient is not (or no longer) there. */
    public int sendUnreliableMessage(GoogleApiClient client, byte[] data, String roomId, String recipientParticipantId) {
        String sender = "p_" + client.getAccount();
        Room room;
        RealTimeMessageReceivedListener listener;
        synchronized (lock) {
            room = rooms.get(roomId);
            if (room == null || !room.present.contains(sender) || !room.present.contains(recipientParticipantId)) {
                return -1;
            }
            listener = room.configs.get(recipientParticipantId).messageListener;
        }
        RealTimeMessage message = new RealTimeMessage(sender, data.clone());
        post(() -> {
            boolean stillThere;
            synchronized (lock) {
                stillThere = room.present.contains(recipientParticipantId);
            }
            if (stillThere && listener != null) {
                listener.onRealTimeMessageReceived(message);
            }
        });
        return 0;
    }

    /** Leaves the room (or stops waiting); the one left behind gets onPeerLeft. */
    public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        String pid = "p_" + client.getAccount();
        List<RoomStatusUpdateListener> others = new ArrayList<RoomStatusUpdateListener>();
        Room room;
        synchronized (lock) {
            waiting.removeIf(w -> w.client == client);
            room = rooms.get(roomId);
            if (room != null && room.present.remove(pid)) {
                for (String other : room.present) {
                    RoomStatusUpdateListener s = room.configs.get(other).statusListener;
                    if (s != null) {
                        others.add(s);
                    }
                }
                if (room.present.isEmpty()) {
                    rooms.remove(roomId);
                }
            }
        }
        if (listener != null) {
            post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
        }
        for (RoomStatusUpdateListener s : others) {
            post(() -> s.onPeerLeft(room, Collections.singletonList(pid)));
        }
    }
}
