// Stand-in for Google Play services' Leaderboards: in-memory best score per account and leaderboard id.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Leaderboards {

    public interface LoadPlayerScoreResult extends Result {
        /** null when the player has no score on the board. */
        LeaderboardScore getScore();
    }

    private static final Map<String, Long> scores = new ConcurrentHashMap<String, Long>();

    /** Host hook: the stored score of an account, or null. */
    public static Long getStoredScore(String account, String leaderboardId) {
        return scores.get(account + "\n" + leaderboardId);
    }

    /** Host hook: forgets all scores. */
    public static void reset() {
        scores.clear();
    }

    /** Not connected: a failed status and no score. */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
            GoogleApiClient client, String leaderboardId, int span, int collection) {
        final boolean ok = client.isConnected();
        final Long value = ok ? getStoredScore(client.getAccount(), leaderboardId) : null;
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            public LeaderboardScore getScore() {
                return value == null ? null : new LeaderboardScore(value);
            }

            public Status getStatus() {
                return new Status(ok ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
            }
        });
    }

    /** Keeps the higher score; ignored when the client is not connected. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (client.isConnected()) {
            scores.merge(client.getAccount() + "\n" + leaderboardId, score, Math::max);
        }
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
