// Stand-in for Google Play services' ConnectionResult: a failed connection; SIGN_IN_REQUIRED with a device account can be resolved by SignInActivity.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final String account;

    /** account: the device account a sign-in would use (null = none, so no resolution). */
    public ConnectionResult(int errorCode, String account) {
        this.errorCode = errorCode;
        this.account = account;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED && account != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        Intent i = new Intent(activity, SignInActivity.class);
        i.putExtra(SignInActivity.EXTRA_ACCOUNT, account);
        activity.startActivityForResult(i, requestCode);
    }
}
