// Stand-in for Google Play services' RoomStatusUpdateListener: told when other participants leave, on the main thread.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

public interface RoomStatusUpdateListener {
    void onPeerLeft(Room room, List<String> participantIds);
}
