// Stand-in for the Play Games sign-in screen: when created it signs its account in, returns RESULT_OK and finishes.
package com.google.android.gms.common;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public class SignInActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.common.ACCOUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        if (account != null) {
            GoogleApiClient.signIn(account);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
