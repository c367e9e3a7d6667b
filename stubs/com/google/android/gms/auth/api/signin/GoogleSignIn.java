/*
 * Stand-in for Google Sign-In's entry point (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The Activity is ignored here, whereas the real client is built with it.
        return new GoogleSignInClient(options);
    }
}
