/*
 * Process-wide singleton around Firebase Auth. init must be called with an activity before any
 * sign-in or sign-out method, because those dereference mAuth and the activity reference. Results
 * reach the CallBack set with setCallBack: onSignIn is called with the user or null, followed by
 * onCreateNewUser when the account is new. Google sign-in takes two steps: signInGoogle starts the
 * account picker, and the activity's result handler must pass the account to
 * firebaseAuthWithGoogle. release drops the singleton, so the next getInstant builds a new one
 * that needs init again.
 */
package jwtc.android.chess.view_helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.lang.ref.SoftReference;

import jwtc.android.chess.R;

public class FirebaseAuthHelper {
    /**
     * The methods are empty rather than abstract, so callers override only the events they need.
     */
    public static class CallBack{
        public void onSignIn(FirebaseUser user){}
        public void onCreateNewUser(FirebaseUser user){}
    }

    private static final String TAG = "FirebaseAuthHelper";
    private static FirebaseAuthHelper mInstant;

    public static FirebaseAuthHelper getInstant() {
        if(mInstant == null){
            mInstant = new FirebaseAuthHelper();
        }
        return mInstant;
    }

    private FirebaseAuth mAuth;
    /**
     * Held softly so that this long-lived singleton doesn't pin the activity in memory; get()
     * returns null once it has been cleared.
     */
    private SoftReference<Activity> mActivity;
    private CallBack mCallBack;
    private GoogleSignInClient mGoogleSignInClient;

    public void init(Activity _activity){
        mActivity = new SoftReference<>(_activity);
        mAuth = FirebaseAuth.getInstance();
    }

    public void release(){
        mAuth = null;

        if(mActivity != null){
            mActivity.clear();
        }
        mActivity = null;
        mInstant = null;
    }

    public FirebaseUser getUser(){
        // Returns null before init or after release, and otherwise the current Firebase user,
        // which may also be null.
        return mAuth == null ? null : mAuth.getCurrentUser();
    }

    /**
     * Reports the result through onSignIn: the user on success, null on failure. A failed task
     * triggers both listeners; only the complete listener reports it.
     */
    public void signInAnonymous(){
        mAuth.signInAnonymously()
                .addOnCompleteListener(mActivity.get(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, pass the signed-in user to the callback
                            FirebaseUser user = mAuth.getCurrentUser();
                            if(mCallBack != null){
                                mCallBack.onSignIn(user);
                                // Called only after onSignIn, and only when Firebase marks the
                                // account as newly created.
                                if(task.getResult().getAdditionalUserInfo().isNewUser())
                                    mCallBack.onCreateNewUser(user);
                            }
                        } else {
                            Log.w(TAG, "signIn Anonymously:failure", task.getException());
                            if(mCallBack != null){
                                mCallBack.onSignIn(null);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "OnFailureListener: " + e.getMessage());
            }
        });
    }

    public void signInGoogle() {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(mActivity.get().getString(R.string.google_auth_web_client_id))
                .requestEmail()
                .build();


        mGoogleSignInClient = GoogleSignIn.getClient(mActivity.get(), gso);


        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back to the activity's onActivityResult with request code RC_SIGN_IN
        // (9001), not AppViewHelper.RC.GOOGLE_SIGN_IN.
        mActivity.get().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static final int RC_SIGN_IN = 9001;

    public void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Only the Google ID token is used; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(mActivity.get(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, pass the signed-in user to the callback
                            FirebaseUser user = mAuth.getCurrentUser();
                            if(mCallBack != null){
                                mCallBack.onSignIn(user);
                                if(task.getResult().getAdditionalUserInfo().isNewUser())
                                    mCallBack.onCreateNewUser(user);
                            }

                        } else {
                            if(mCallBack != null){
                                mCallBack.onSignIn(null);
                            }
                        }
                    }
                });
    }

    public void signOut(){
        mAuth.signOut();
    }

    public void setCallBack(CallBack _callBack){
        mCallBack = _callBack;
    }

    /**
     * Returns true while a network is connected or still connecting, and false when there is no
     * connectivity service or no active network.
     */
    public static boolean isNetworkOn(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if(info != null) {
                return info.isConnectedOrConnecting();
            }
        }
        return false;
    }
}
