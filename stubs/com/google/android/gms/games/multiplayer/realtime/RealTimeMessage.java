// Stand-in for Google Play services' RealTimeMessage: bytes received from another participant.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
    private final String senderParticipantId;
    private final byte[] data;

    public RealTimeMessage(String senderParticipantId, byte[] data) {
        this.senderParticipantId = senderParticipantId;
        this.data = data;
    }

    public byte[] getMessageData() {
        return data;
    }

    public String getSenderParticipantId() {
        return senderParticipantId;
    }
}
