/*
 * Stand-in for Google Sign-In's client (a sign-in service, not rebuilt here). Choosing an account
 * is the host's part: its result reaches the caller's onActivityResult.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /** The account picker, asked for an ID token for the options' client id. */
    public Intent getSignInIntent() {
        // Unlike the real client, which opens Play services' sign-in screen, this intent only
        // carries the options as plain extras.
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail);
    }
}
