/*
 * Exercises FirebaseAuthHelper, a singleton reached through getInstant(). setUp binds it to a
 * fresh Activity and records every user passed to onSignIn and onCreateNewUser. tearDown releases
 * it, so each test starts from a new instance. Sign-in results arrive as main-looper callbacks, so
 * each test idles the looper before checking the lists.
 */
package jwtc.android.chess.view_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import jwtc.android.chess.R;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAuthHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<FirebaseUser> signedIn = new ArrayList<>();
    private final List<FirebaseUser> created = new ArrayList<>();
    private FirebaseAuthHelper helper;

    @Before
    public void setUp() {
        helper = FirebaseAuthHelper.getInstant();
        helper.init(activity);
        helper.setCallBack(new FirebaseAuthHelper.CallBack() {
            @Override
            public void onSignIn(FirebaseUser user) {
                signedIn.add(user);
            }

            @Override
            public void onCreateNewUser(FirebaseUser user) {
                created.add(user);
            }
        });
    }

    @After
    public void tearDown() {
        FirebaseAuthHelper.getInstant().release();
    }

    @Test
    public void anonymousSignInGivesANewUserUntilSignOutAndRelease() {
        helper.signInAnonymous();
        // Anonymous sign-in completes asynchronously, and idling the looper delivers both
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, signedIn.size());
        FirebaseUser user = signedIn.get(0);
        assertNotNull(user.getUid());
        // A first anonymous sign-in counts as a new user, so the same user sits in both lists.
        assertEquals(signedIn, created);
        assertSame(user, helper.getUser());

        helper.signOut();
        assertNull(helper.getUser());
        helper.signInAnonymous();
        shadowOf(Looper.getMainLooper()).idle();
        // Release right after a second sign-in still leaves no user in the helper.
        helper.release();
        assertNull(helper.getUser());
        // After release, getInstant() builds a new object, so an old reference no longer points to
        // the singleton.
        assertNotSame(helper, FirebaseAuthHelper.getInstant());
    }

    @Test
    public void googleSignInStartsThePickerThenSignsInTheAccountOrFails() {
        helper.signInGoogle();
        // The picker is started for a result under RC_SIGN_IN and asks for an ID token for the
        // app's google_auth_web_client_id string.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FirebaseAuthHelper.RC_SIGN_IN, picker.requestCode);
        assertEquals(activity.getString(R.string.google_auth_web_client_id),
                picker.intent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));

        // The same ID token twice gives the same user object both times, and only the first
        // sign-in is reported as created.
        helper.firebaseAuthWithGoogle(new GoogleSignInAccount("id-token-of-alice"));
        shadowOf(Looper.getMainLooper()).idle();
        helper.firebaseAuthWithGoogle(new GoogleSignInAccount("id-token-of-alice"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, signedIn.size());
        assertSame(signedIn.get(0), signedIn.get(1));
        assertEquals(1, created.size());

        // A null ID token fails the sign-in, and the failure still reaches onSignIn, with a null
        // user.
        helper.firebaseAuthWithGoogle(new GoogleSignInAccount(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, signedIn.size());
        assertNull(signedIn.get(2));
    }

    @Test
    public void networkIsOnOnlyWithAnActiveConnection() {
        assertTrue(FirebaseAuthHelper.isNetworkOn(activity));
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default connectivity reports an active network, and clearing the active
        // network info makes isNetworkOn return false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(FirebaseAuthHelper.isNetworkOn(activity));
    }
}
