// Stand-in for Google Play services' Players: the player of a connected client is its device account.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {

    /** null when the client is not connected. */
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? new Player(client.getAccount()) : null;
    }

    /** "player_" + account; null when the client is not connected. */
    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.isConnected() ? "player_" + client.getAccount() : null;
    }
}
