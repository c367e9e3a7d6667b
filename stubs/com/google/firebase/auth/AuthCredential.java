/*
 * Stand-in for Firebase Authentication's credential (a sign-in service, not rebuilt here).
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}
