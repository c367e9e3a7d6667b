/*
 * Stand-in for Firebase Authentication's sign-in result (a sign-in service, not rebuilt here).
 */
package com.google.firebase.auth;

public interface AuthResult {
    AdditionalUserInfo getAdditionalUserInfo();
}
