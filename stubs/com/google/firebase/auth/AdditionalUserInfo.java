/*
 * Stand-in for Firebase Authentication's AdditionalUserInfo (a sign-in service, not rebuilt here).
 */
package com.google.firebase.auth;

public interface AdditionalUserInfo {
    /** True when this sign-in created the account. */
    boolean isNewUser();
}
