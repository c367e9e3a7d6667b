/*
 * Stand-in for Firebase Authentication's Google provider (a sign-in service, not rebuilt here).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    /** The access token is not used by the stand-in: the ID token names the user. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
