/*
 * Drives MatchHelper end to end against a local MatchmakingServer and the Firebase database it
 * uses. Two Player callbacks, each owning its own MatchHelper, join the lobby, get paired,
 * exchange turns and leave. Database writes and listener callbacks are delivered on the main
 * looper, so every step idles it before asserting. setUp wipes the database root and starts the
 * server. tearDown ends both players' turns, stops the server and releases the auth singleton.
 */
package jwtc.android.chess.view_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jwtc.android.chess.server.MatchmakingServer;

@RunWith(RobolectricTestRunner.class)
public class MatchHelperTest {
    /**
     * Incremented once per test instance, so each test's player ids carry a number of their own.
     */
    private static int sGame;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MatchmakingServer server = new MatchmakingServer();
    /**
     * Field initializers run in textual order, so alice's pre-increment happens before bob's
     * initializer reads sGame, and the two ids share a number.
     */
    private final Player alice = new Player("alice-" + ++sGame);
    private final Player bob = new Player("bob-" + sGame);

    /** A caller of MatchHelper, as a game screen is. */
    private class Player extends MatchHelper.CallBack {
        final String id;
        final MatchHelper helper = new MatchHelper();
        final List<TurnInfo> turns = new ArrayList<>();
        /**
         * Returned by onPreTurn, and a test sets it false on both players to make a move go
         * nowhere.
         */
        boolean accept = true;

        Player(String id) {
            this.id = id;
        }

        void join(String userId) {
            // The join binds the helper to the Activity, registers this Player, then enters the
            // lobby. Idling afterwards lets the lobby write and any pairing it starts complete.
            helper.init(activity);
            helper.setCallBack(this);
            helper.joinLobby(userId);
            idle();
        }

        void move(String info) {
            // The turn count is the number of turns this player has already seen, so a first move
            // after the FIRST_TURN record carries count 1. getUserId(false) is this player's own
            // id, while the pairing test shows getUserId(true) is the opponent's.
            helper.turn(new TurnInfo(turns.size(), helper.getUserId(false), MatchHelper.dateToString(Calendar.getInstance()),
                    TurnInfo.TURN_HEAD.MOVE, info));
            idle();
        }

        @Override
        public boolean onPreTurn(boolean isMyTurn, TurnInfo turnData) {
            return accept;
        }

        @Override
        public void onPostTurn(boolean isMyTurn, TurnInfo turnData) {
            turns.add(turnData);
        }
    }

    @Before
    public void setUp() {
        // Removing the root first clears lobby, match, invitation and user records left by an
        // earlier test.
        database().removeValue();
        server.start();
    }

    @After
    public void tearDown() {
        // Ending both players' turns before the server stops ensures their listeners stop firing.
        alice.helper.endTurn();
        bob.helper.endTurn();
        server.stop();
        FirebaseAuthHelper.getInstant().release();
        idle();
    }

    @Test
    public void twoPlayersInTheLobbyArePairedOnOneMatchAndTheMasterMovesFirst() {
        alice.join(alice.id);
        bob.join(bob.id);

        // After pairing, each side's opponent is the other and alice moves first. Both players get
        // one FIRST_TURN record carrying bob's id, and one match node exists under
        // Match/alice/bob. The invitation and lobby entries are cleared.
        assertEquals(bob.id, alice.helper.getUserId(true));
        assertEquals(alice.id, bob.helper.getUserId(true));
        assertEquals(MatchHelper.MATCH_STATUS.MATCHED, AppProp.getIntProp("match_status"));
        assertTrue(alice.helper.isMyTurn());
        assertFalse(bob.helper.isMyTurn());
        for (Player player : new Player[]{alice, bob}) {
            assertEquals(1, player.turns.size());
            assertEquals(TurnInfo.TURN_HEAD.FIRST_TURN, player.turns.get(0).getHeader());
            assertEquals(bob.id, player.turns.get(0).getUserId());
        }
        assertEquals(1, count(read("Match/" + alice.id + "/" + bob.id)));
        assertNull(read("Inviting/" + alice.id).getValue(String.class));
        assertEquals(0, count(read("Lobby")));
    }

    @Test
    public void aTurnReachesTheOtherPlayerUnlessOnPreTurnDropsIt() {
        alice.join(alice.id);
        bob.join(bob.id);

        alice.accept = bob.accept = false;
        // With both players rejecting, alice's move reaches neither bob's list nor passes the
        // turn, and the status stays MATCHED.
        alice.move("dropped");
        assertEquals(1, bob.turns.size());
        assertTrue(alice.helper.isMyTurn());
        assertEquals(MatchHelper.MATCH_STATUS.MATCHED, AppProp.getIntProp("match_status"));

        alice.accept = bob.accept = true;
        alice.move("e2e4");
        TurnInfo received = bob.turns.get(1);
        assertEquals("e2e4", received.getInfo());
        assertEquals(TurnInfo.TURN_HEAD.MOVE, received.getHeader());
        // Count 1 follows from alice having one recorded turn when she moved.
        assertEquals(1, received.getTurnCount());
        assertEquals(alice.id, received.getUserId());
        assertTrue(bob.helper.isMyTurn());
        assertFalse(alice.helper.isMyTurn());
        // The first accepted move switches the status from MATCHED to PLAYING.
        assertEquals(MatchHelper.MATCH_STATUS.PLAYING, AppProp.getIntProp("match_status"));

        // With no callback, bob's move is still sent and the turn still passes to alice.
        bob.helper.setCallBack(null);
        bob.move("e7e5");
        assertFalse(bob.helper.isMyTurn());
        assertTrue(alice.helper.isMyTurn());
    }

    @Test
    public void aPingIsAnsweredOnline() {
        bob.join(bob.id);
        // Writing "ping" to a joined user's status is answered by that user's helper writing
        // "online" back.
        database().child("Users/" + bob.id + "/status").setValue("ping");
        idle();
        assertEquals("online", read("Users/" + bob.id + "/status").getValue(String.class));
    }

    @Test
    public void endTurnDeletesTheTurnsGoesOfflineLeavesTheLobbyAndStopsListening() {
        alice.join(alice.id);
        bob.join(bob.id);
        alice.helper.endTurn();
        idle();

        // After endTurn alice's match turns are gone and her status is offline. Bob's later move
        // and a new ping are then ignored, so alice keeps one turn and "ping" stays unanswered.
        assertEquals(0, count(read("Match/" + alice.id + "/" + bob.id)));
        assertEquals("offline", read("Users/" + alice.id + "/status").getValue(String.class));
        bob.move("e2e4");
        database().child("Users/" + alice.id + "/status").setValue("ping");
        idle();
        assertEquals(1, alice.turns.size());
        assertEquals("ping", read("Users/" + alice.id + "/status").getValue(String.class));

        Player carol = new Player("carol-" + sGame);
        carol.join(carol.id);
        carol.helper.endTurn();
        // An invitation naming carol after she left is never taken up: she is absent from the
        // lobby and the guest status stays "0".
        database().child("Inviting/dave-" + sGame).setValue(invitation(carol.id));
        idle();
        assertNull(read("Lobby/" + carol.id).getValue(String.class));
        assertEquals("0", read("Inviting/dave-" + sGame + "/status_guess").getValue(String.class));
        database().child("Inviting/dave-" + sGame).removeValue();
        idle();

        Player dave = new Player("dave-" + sGame);
        // Rejoining after endTurn still works, so carol and dave are paired and each gets one turn
        // record.
        carol.join(carol.id);
        dave.join(dave.id);
        assertEquals(1, carol.turns.size());
        assertEquals(1, dave.turns.size());
        carol.helper.endTurn();
        dave.helper.endTurn();
    }

    @Test
    public void namesAndEloPreviewComeFromTheUserRecords() {
        FirebaseAuthHelper auth = FirebaseAuthHelper.getInstant();
        auth.init(activity);
        auth.signInAnonymous();
        idle();
        // Alice joins under the signed-in uid, so setPlayerNameAndElo finds her own user record.
        String uid = auth.getUser().getUid();
        database().child("Users/" + uid + "/user_name").setValue("Alice");
        database().child("Users/" + uid + "/elo_point").setValue(1200);
        database().child("Users/" + bob.id + "/user_name").setValue("Bob");
        database().child("Users/" + bob.id + "/elo_point").setValue(1200);
        TextView me = new TextView(activity);
        TextView opponent = new TextView(activity);
        TextView elo = new TextView(activity);

        alice.join(uid);
        alice.helper.setPlayerNameAndElo(me, opponent, elo);
        idle();
        // Before an opponent joins, the opponent view reads "Waiting 1000" and the preview shows
        // dashes.
        assertEquals("Waiting 1000", opponent.getText().toString());
        assertEquals("Alice 1200", me.getText().toString());
        assertEquals("Lose: -/ Win: -/ Draw: -", elo.getText().toString());

        bob.join(bob.id);
        alice.helper.setPlayerNameAndElo(me, opponent, elo);
        // Right after bob joins, before the looper runs, the opponent reads "Anonymous 1000", and
        // idling then replaces it with bob's record.
        assertEquals("Anonymous 1000", opponent.getText().toString());
        idle();
        assertEquals("Bob 1200", opponent.getText().toString());
        // Two 1200 ratings give a symmetric preview of −12 for a loss, +12 for a win and 0 for a
        // draw, the same for home and guess.
        assertEquals("Lose: -12/ Win: 12/ Draw: 0", elo.getText().toString());
        assertEquals(-12, alice.helper.getLoosePointHome());
        assertEquals(12, alice.helper.getWinPointHome());
        assertEquals(0, alice.helper.getDrawPointHome());
        assertEquals(-12, alice.helper.getLoosePointGuess());
        assertEquals(12, alice.helper.getWinPointGuess());
        assertEquals(0, alice.helper.getDrawPointGuess());
    }

    @Test
    public void dateToStringKeepsMilliseconds() {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 15, 9, 5, 7);
        time.set(Calendar.MILLISECOND, 42);
        // The format is zero-padded year-month-day hour:minute:second.millis, so 42 ms becomes
        // ".042".
        assertEquals("2026-12-15 09:05:07.042", MatchHelper.dateToString(time));
    }

    private static Map<String, Object> invitation(String guestId) {
        Map<String, Object> invitation = new HashMap<>();
        invitation.put(MatchHelper.INVITE_INFO.KEY_OPPONENT, guestId);
        invitation.put(MatchHelper.INVITE_INFO.KEY_STATUS_MASTER, "0");
        invitation.put(MatchHelper.INVITE_INFO.KEY_STATUS_GUESS, "0");
        return invitation;
    }

    private static DatabaseReference database() {
        return FirebaseDatabase.getInstance(MatchmakingServer.DATABASE_URL).getReference();
    }

    /** The value at path, as a value listener first gets it. */
    private static DataSnapshot read(String path) {
        DataSnapshot[] value = new DataSnapshot[1];
        // A value listener is attached, the looper is idled so the first snapshot arrives, then
        // the listener is removed, and the result stays null if no snapshot came.
        ValueEventListener listener = database().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        database().child(path).removeEventListener(listener);
        return value[0];
    }

    private static int count(DataSnapshot snapshot) {
        int children = 0;
        // Only direct children are counted, not deeper descendants.
        for (DataSnapshot ignored : snapshot.getChildren()) {
            children++;
        }
        return children;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
