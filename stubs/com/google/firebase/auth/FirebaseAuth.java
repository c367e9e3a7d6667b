/*
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): it keeps the users
 * of this process in memory. Only the members FirebaseAuthHelper calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    /** Users signed in with Google, by ID token. */
    private final Map<String, FirebaseUser> mGoogleUsers = new HashMap<>();
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            // Needs no FirebaseApp, unlike the real getInstance, which throws
            // IllegalStateException when none has been set up.
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Each call makes a new user with a new uid. */
    public Task<AuthResult> signInAnonymously() {
        // Unlike the real client, which gives back the anonymous user already signed in, this
        // always makes a new one.
        return signIn(new FirebaseUser(newUid()), true);
    }

    /** Signs in the user of the credential's ID token, made the first time that token is seen. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.mIdToken == null) {
            TaskCompletionSource<AuthResult> failed = new TaskCompletionSource<>();
            failed.setException(new IllegalArgumentException("The credential has no ID token"));
            return failed.getTask();
        }
        FirebaseUser user = mGoogleUsers.get(credential.mIdToken);
        boolean isNewUser = user == null;
        if (isNewUser) {
            user = new FirebaseUser(newUid());
            mGoogleUsers.put(credential.mIdToken, user);
        }
        return signIn(user, isNewUser);
    }

    public void signOut() {
        mCurrentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user, final boolean isNewUser) {
        mCurrentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final AdditionalUserInfo info = () -> isNewUser;
        source.setResult(() -> info);
        return source.getTask();
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
