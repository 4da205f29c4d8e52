// Stand-in for Google Play services' RoomConfig: the listeners, auto-match criteria and variant a room is asked for with.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

/**
 * Holds what a room is asked for with; the builder sets fields on one object that build() hands
 * back, and RealTimeMultiplayer reads the fields directly.
 */
public class RoomConfig {
    final RoomUpdateListener updateListener;
    RealTimeMessageReceivedListener messageListener;
    RoomStatusUpdateListener statusListener;
    Bundle autoMatchCriteria;
    int variant = -1;

    private RoomConfig(RoomUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static Bundle createAutoMatchCriteria(int minOpponents, int maxOpponents, long exclusiveBitMask) {
        Bundle b = new Bundle();
        b.putInt("min_automatch_players", minOpponents);
        b.putInt("max_automatch_players", maxOpponents);
        b.putLong("exclusive_bit_mask", exclusiveBitMask);
        return b;
    }

    public static class Builder {
        private final RoomConfig config;

        private Builder(RoomUpdateListener listener) {
            config = new RoomConfig(listener);
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener l) {
            config.messageListener = l;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener l) {
            config.statusListener = l;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            config.autoMatchCriteria = criteria;
            return this;
        }

        public Builder setVariant(int variant) {
            config.variant = variant;
            return this;
        }

        public RoomConfig build() {
            return config;
        }
    }
}
