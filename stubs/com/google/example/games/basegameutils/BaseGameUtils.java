// Stand-in for Google's sample BaseGameUtils: simple dialogs and starting the sign-in resolution.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Dialog helpers for the sign-in flow.
 */
public class BaseGameUtils {

    public static Dialog makeSimpleDialog(Activity activity, String text) {
        return new AlertDialog.Builder(activity)
                .setMessage(text)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    /** True if a resolution (the sign-in screen) was started; otherwise shows fallbackErrorMessage (or reconnects) and returns false. */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        // Unlike the real helper, which first tries the Play services error dialog for the
        // result's error code, this always shows the fallback text.
        makeSimpleDialog(activity, fallbackErrorMessage).show();
        return false;
    }

    public static void showActivityResultError(Activity activity, int requestCode, int actResp,
            int errorDescriptionResId) {
        // actResp and requestCode are ignored here; the real helper picks its message by actResp.
        makeSimpleDialog(activity, activity.getString(errorDescriptionResId)).show();
    }
}
