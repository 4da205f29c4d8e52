// Stand-in for Google Play services' LeaderboardVariant: time span and collection constants (the stand-in keeps one all-time public board).
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
}
