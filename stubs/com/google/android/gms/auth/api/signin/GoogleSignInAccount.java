/*
 * Stand-in for Google Sign-In's account (a sign-in service, not rebuilt here). The host's account
 * picker makes it from the ID token it was given.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mIdToken;

    /**
     * This stub has a public constructor, while the real class has none.
     */
    public GoogleSignInAccount(String idToken) {
        mIdToken = idToken;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
