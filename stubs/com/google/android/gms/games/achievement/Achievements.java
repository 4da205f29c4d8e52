// Stand-in for Google Play services' Achievements: in-memory set of unlocked achievement ids per account.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Achievements {
    private static final Set<String> unlocked = ConcurrentHashMap.newKeySet();

    /** Host hook: whether an account has unlocked an achievement. */
    public static boolean isUnlocked(String account, String achievementId) {
        return unlocked.contains(account + "\n" + achievementId);
    }

    /** Host hook: forgets all unlocked achievements. */
    public static void reset() {
        unlocked.clear();
    }

    /** Ignored when the client is not connected. */
    public void unlock(GoogleApiClient client, String achievementId) {
        if (client.isConnected()) {
            unlocked.add(client.getAccount() + "\n" + achievementId);
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
