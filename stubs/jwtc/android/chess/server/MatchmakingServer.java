/*
 * Stand-in for the game's matchmaking server (a game's server, not rebuilt here), on the in-memory
 * realtime database at the URL MatchHelper uses. It pairs two players waiting in Lobby/ by writing
 * Inviting/<first> in one write, and removes that invitation once both statuses are "1". A player
 * who writes a new lobby token is waiting again. Not part of the library: the README example and
 * the tests start it.
 */
package jwtc.android.chess.server;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jwtc.android.chess.view_helper.MatchHelper;

public class MatchmakingServer {
    /** The database that MatchHelper.init opens. */
    public static final String DATABASE_URL = "https://chess-db.example";

    private final DatabaseReference mLobbyDb = FirebaseDatabase.getInstance(DATABASE_URL).getReference().child("Lobby");
    private final DatabaseReference mInvitingDb = FirebaseDatabase.getInstance(DATABASE_URL).getReference().child("Inviting");
    /** Players in lobby order, not yet invited since their last lobby token. */
    private final Set<String> mWaiting = new LinkedHashSet<>();

    private final ChildEventListener mLobbyListener = new Listener() {
        @Override
        public void onChildAdded(DataSnapshot player, String previousKey) {
            waiting(player.getKey());
        }

        @Override
        public void onChildChanged(DataSnapshot player, String previousKey) {
            waiting(player.getKey());
        }

        @Override
        public void onChildRemoved(DataSnapshot player) {
            mWaiting.remove(player.getKey());
        }
    };

    private final ChildEventListener mInvitingListener = new Listener() {
        @Override
        public void onChildAdded(DataSnapshot invitation, String previousKey) {
            removeIfAccepted(invitation);
        }

        @Override
        public void onChildChanged(DataSnapshot invitation, String previousKey) {
            removeIfAccepted(invitation);
        }
    };

    public void start() {
        mLobbyDb.addChildEventListener(mLobbyListener);
        mInvitingDb.addChildEventListener(mInvitingListener);
    }

    public void stop() {
        mLobbyDb.removeEventListener(mLobbyListener);
        mInvitingDb.removeEventListener(mInvitingListener);
        mWaiting.clear();
    }

    private void waiting(String playerId) {
        mWaiting.add(playerId);
        if (mWaiting.size() < 2) {
            return;
        }
        Iterator<String> it = mWaiting.iterator();
        String master = it.next();
        it.remove();
        String guest = it.next();
        it.remove();

        Map<String, Object> invitation = new HashMap<>();
        invitation.put(MatchHelper.INVITE_INFO.KEY_OPPONENT, guest);
        invitation.put(MatchHelper.INVITE_INFO.KEY_STATUS_MASTER, "0");
        invitation.put(MatchHelper.INVITE_INFO.KEY_STATUS_GUESS, "0");
        mInvitingDb.child(master).setValue(invitation);
    }

    private void removeIfAccepted(DataSnapshot invitation) {
        int accepted = 0;
        for (DataSnapshot child : invitation.getChildren()) {
            boolean isStatus = MatchHelper.INVITE_INFO.KEY_STATUS_MASTER.equals(child.getKey())
                    || MatchHelper.INVITE_INFO.KEY_STATUS_GUESS.equals(child.getKey());
            if (isStatus && "1".equals(child.getValue(String.class))) {
                accepted++;
            }
        }
        if (accepted == 2) {
            invitation.getRef().removeValue();
        }
    }

    /** The events the server does not act on. */
    private static class Listener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousKey) {
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousKey) {
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousKey) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    }
}
