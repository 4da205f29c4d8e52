// Stand-in for Google Play services' GoogleApiClient: connects at once unless it uses the Games API and its device account is not signed in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Host hook: display name of the Play Games account on this device (null = none); read by build(). */
    public static volatile String deviceAccount;

    private static final Set<String> signedIn = ConcurrentHashMap.newKeySet();

    /** Host hook: signs a Play Games account in, as if the player had done it earlier. */
    public static void signIn(String account) {
        signedIn.add(account);
    }

    /** Host hook (also used by Games.signOut): signs an account out. */
    public static void signOut(String account) {
        if (account != null) {
            signedIn.remove(account);
        }
    }

    /** Host hook: whether an account is signed in. */
    public static boolean isSignedIn(String account) {
        return account != null && signedIn.contains(account);
    }

    /** Host hook: forgets every account, score, achievement, room and watch of all the stand-ins. */
    public static void resetHostState() {
        deviceAccount = null;
        signedIn.clear();
        Leaderboards.reset();
        Achievements.reset();
        RealTimeMultiplayer.reset();
        Wearable.reset();
    }

    private final String account;
    private final boolean usesGames;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;

    private GoogleApiClient(Builder b) {
        account = deviceAccount;
        usesGames = b.apis.contains(Games.API);
        callbacks = new ArrayList<ConnectionCallbacks>(b.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(b.failedListeners);
    }

    /** Stand-in only: the device account this client was built with (null = none). */
    public String getAccount() {
        return account;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) {
                return;
            }
            if (!usesGames || isSignedIn(account)) {
                connected = true;
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            } else {
                ConnectionResult r = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, account);
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(r);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListeners.add(l);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setViewForPopups(View view) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
