// Stand-in for Google Play services' Room: its participants (one while it waits for an opponent, then two); also keeps each one's RoomConfig and whether they are still in it.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Room {
    private final String roomId;
    private final List<Participant> participants = new ArrayList<Participant>();
    private final Map<String, String> participantByPlayer = new HashMap<String, String>();
    // guarded by RealTimeMultiplayer's lock
    final Map<String, RoomConfig> configs = new HashMap<String, RoomConfig>();
    final Set<String> present = new HashSet<String>();

    /** Each account joins as participant "p_" + account, player "player_" + account. */
    Room(String roomId, String[] accounts, RoomConfig[] configs) {
        this.roomId = roomId;
        for (int i = 0; i < accounts.length; i++) {
            String pid = "p_" + accounts[i];
            participants.add(new Participant(pid, accounts[i]));
            participantByPlayer.put("player_" + accounts[i], pid);
            this.configs.put(pid, configs[i]);
            present.add(pid);
        }
    }

    public String getRoomId() {
        return roomId;
    }

    /** Everyone matched into the room, including those who left since. */
    public ArrayList<Participant> getParticipants() {
        return new ArrayList<Participant>(participants);
    }

    public String getParticipantId(String playerId) {
        return participantByPlayer.get(playerId);
    }
}
