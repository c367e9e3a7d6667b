/*
 * Stand-in for Firebase Authentication's user (a sign-in service, not rebuilt here).
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
