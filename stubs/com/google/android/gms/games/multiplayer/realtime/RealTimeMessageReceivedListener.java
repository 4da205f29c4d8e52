// Stand-in for Google Play services' RealTimeMessageReceivedListener: told of each message for this participant, on the main thread.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
