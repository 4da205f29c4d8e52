// Stand-in for Google Play services' GamesStatusCodes: the status codes the stand-ins report.
package com.google.android.gms.games;

public class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
}
