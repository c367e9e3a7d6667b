/*
 * Pairs two players through a realtime database and then relays their turns. After init, joinLobby
 * publishes this user's presence and a lobby entry, and listens to the Inviting node. When an
 * invitation naming this user is deleted after both sides set their status to 1, the opponent is
 * recorded and the master writes a Match entry. The Match listener then points both players at the
 * shared path Match/<master>/<guest>, where turn() pushes each turn and mTurnListener reads it
 * back, updates the match status and isMyTurn, and calls the CallBack. endTurn detaches the
 * listeners and clears this player's entries, and setPlayerNameAndElo loads both ratings to show
 * the possible Elo changes.
 */
package jwtc.android.chess.view_helper;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MatchHelper {
    public static final String TAG = "MatchHelper";

    /**
     * Values passed to AppProp under "match_status". In the code here, init sets NONE, joinLobby
     * sets FINDING_MATCH, and the turn listener sets MATCHED and PLAYING.
     */
    public class MATCH_STATUS{
        public static final int NONE = 0;
        public static final int FINDING_MATCH = 1;
        public static final int ON_INVITATION = 2;
        public static final int MATCHED = 3;
        public static final int PLAYING = 4;
        public static final int TIME_OUT = 5;
        public static final int ENDED = 6;
    }

    /**
     * Child keys of each Inviting/<masterId> entry. The opponent key holds the guest's id, and the
     * two status keys hold integers stored as strings.
     */
    public class INVITE_INFO {
        public static final String KEY_OPPONENT = "opponent";
        public static final String KEY_STATUS_GUESS = "status_guess";
        public static final String KEY_STATUS_MASTER = "status_master";
    }

    private DatabaseReference mUserDb;
    private DatabaseReference mLobbyDb;
    private DatabaseReference mInvitingDb;
    private DatabaseReference mMatchDb;
    /**
     * Path that both players share for pushed turns. It stays null until the Match listener
     * attaches, and while it is null turn() does nothing.
     */
    private DatabaseReference mMatchedDb;
    private SoftReference<Context> mContext;
    private String homeUserId;
    /**
     * The other player's id once matched. For the master it is the invited guest, and for the
     * guest it is the master. It is null until an accepted invitation is removed.
     */
    private String guessUserId;
    private CallBack mCallBack;
    private ChildEventListener mInviteListener;
    private ChildEventListener mMatchListener;
    private ValueEventListener mUserPingListener;

    /**
     * Set from each accepted turn. init and endTurn reset it to false.
     */
    private boolean isMyTurn;

    /**
     * Long.MIN_VALUE marks a rating that is not loaded yet. calculateEloStr shows dashes until
     * both ratings are set.
     */
    private long mEloPointHome           = Long.MIN_VALUE;
    private long mEloPointGuess          = Long.MIN_VALUE;

    /**
     * Rating changes for each outcome, filled by calculateEloStr. They are zero while either
     * rating is missing.
     */
    private int mLoosePointHome;
    private int mLoosePointGuess;
    private int mWinPointHome;
    private int mWinPointGuess;
    private int mDrawPointHome;
    private int mDrawPointGuess;

    /**
     * true returns the opponent's id and false returns this user's own id.
     */
    public String getUserId(boolean getGuess) {
        return getGuess ? guessUserId : homeUserId;
    }

    /**
     Set up the database references and reset the match state.

     @param context kept as a soft reference
     */
    public void init(Context context){
        // init must run before joinLobby or setPlayerNameAndElo, because both dereference these
        // references without a null check.
        mUserDb     = FirebaseDatabase.getInstance("https://chess-db.example").getReference().child("Users");
        mLobbyDb    = FirebaseDatabase.getInstance("https://chess-db.example").getReference().child("Lobby");
        mInvitingDb = FirebaseDatabase.getInstance("https://chess-db.example").getReference().child("Inviting");
        mMatchDb    = FirebaseDatabase.getInstance("https://chess-db.example").getReference().child("Match");

        AppProp.saveIntProp("match_status", MATCH_STATUS.NONE);
        isMyTurn = false;
        guessUserId = null;
        mContext = new SoftReference<>(context);
    }

    /**
     Join into Lobby to find match.

     @param userId          current user Id
     */
    public void joinLobby(String userId){
        // homeUserId must be set before any listener below is attached, since every one of them
        // compares against it.
        this.homeUserId = userId;
        AppProp.saveIntProp("match_status", MATCH_STATUS.FINDING_MATCH);
        // Presence check: whenever status reads "ping", this client writes "online" back, so
        // another client can see that it is still listening. The listener is kept in
        // mUserPingListener so endTurn can detach it.
        mUserDb.child(homeUserId).child("status").addValueEventListener(mUserPingListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String status = dataSnapshot.getValue(String.class);
                if("ping".equals(status)){
                    mUserDb.child(homeUserId).child("status").setValue("online");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        mUserDb.child(homeUserId).child("status").setValue("online");

        // Invitation handshake, keyed by the master's id. onChildAdded fires once for each
        // invitation already present when the listener is attached, and again for each new one.
        mInvitingDb.addChildEventListener(mInviteListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String masterId = dataSnapshot.getKey();
                String guessId = null;
                boolean isMatchFound = false;
                boolean isGuess = false;
                int statusMaster = -1;
                int statusGuess = -1;

                // Child keys can arrive in any order. A null opponent, or one equal to the master,
                // ends the handler at once, even if status keys were already read.
                for (DataSnapshot invitationSnap : dataSnapshot.getChildren()){
                    if(INVITE_INFO.KEY_OPPONENT.equals(invitationSnap.getKey())){
                        guessId = invitationSnap.getValue(String.class);
                        if(null == guessId || guessId.equals(masterId))
                            return;

                        if(homeUserId.equals(guessId)){
                            isGuess = true;
                            isMatchFound = true;
                        }
                        // Because the self-invitation check above has already returned, at most
                        // one of these two branches matches for this user.
                        if(homeUserId.equals(masterId)){
                            isGuess = false;
                            isMatchFound = true;
                        }
                    }

                    // Statuses are strings parsed as integers. A non-numeric status throws
                    // NumberFormatException out of the callback.
                    if(INVITE_INFO.KEY_STATUS_MASTER.equals(invitationSnap.getKey()))
                        statusMaster = Integer.parseInt(invitationSnap.getValue(String.class));

                    if(INVITE_INFO.KEY_STATUS_GUESS.equals(invitationSnap.getKey()))
                        statusGuess = Integer.parseInt(invitationSnap.getValue(String.class));
                }

                // Both statuses must be present. Since each is then above -1, the value written is
                // always "1": the guest writes status_guess and the master writes status_master.
                if(isMatchFound && statusMaster > -1 && statusGuess > -1){
                    if(isGuess){
                        mInvitingDb.child(masterId).child(INVITE_INFO.KEY_STATUS_GUESS).setValue(statusGuess >= 0 ? "1" : "-1");
                    }else{
                        mInvitingDb.child(masterId).child(INVITE_INFO.KEY_STATUS_MASTER).setValue(statusMaster >= 0 ? "1" : "-1");
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            // Removal is where the match is decided. Example: A invites B and both statuses are 1
            // when Inviting/A is deleted. B stops listening and sets guessUserId to A, while A
            // sets it to B and writes Match/A = "B".
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String masterId = dataSnapshot.getKey();
                String guessId = null;
                boolean isMatchFound = false;
                boolean isGuess = false;
                int statusMaster = -1;
                int statusGuess = -1;

                for (DataSnapshot invitationSnap : dataSnapshot.getChildren()){
                    if(INVITE_INFO.KEY_OPPONENT.equals(invitationSnap.getKey())){
                        guessId = invitationSnap.getValue(String.class);
                        if(homeUserId.equals(guessId)){
                            isMatchFound = true;
                            isGuess = true;
                        }

                        if(homeUserId.equals(masterId)){
                            isMatchFound = true;
                            isGuess = false;
                        }
                    }

                    if(INVITE_INFO.KEY_STATUS_MASTER.equals(invitationSnap.getKey()))
                        statusMaster = Integer.parseInt(invitationSnap.getValue(String.class));

                    if(INVITE_INFO.KEY_STATUS_GUESS.equals(invitationSnap.getKey()))
                        statusGuess = Integer.parseInt(invitationSnap.getValue(String.class));
                }

                if(isMatchFound){
                    if(statusMaster == 1 && statusGuess == 1 && null != guessId){
                        mInvitingDb.removeEventListener(this);
                        if(isGuess) {
                            MatchHelper.this.guessUserId = masterId;
                        }else {
                            MatchHelper.this.guessUserId = guessId;
                            mMatchDb.child(homeUserId).setValue(guessUserId);
                        }
                    }else{
                        // Any other removal involving this user, such as one where a status was
                        // still -1, puts the user back in the lobby with a fresh random hex token.
                        mLobbyDb.child(homeUserId).setValue(Long.toHexString(Double.doubleToLongBits(Math.random())));
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Each Match child is keyed by a master's id and holds the guest's id as a string.
        mMatchDb.addChildEventListener(mMatchListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String masterId = dataSnapshot.getKey();
                try {
                    String val = dataSnapshot.getValue(String.class);
                    if(masterId.equals(homeUserId)) {
                        // If the invitation removal has not set the opponent yet, nothing is
                        // attached here and this listener stays registered.
                        if(null == guessUserId)
                            return;
                        mMatchedDb = mMatchDb.child(homeUserId).child(guessUserId);
                        mMatchedDb.removeEventListener(this);
                        mLobbyDb.child(homeUserId).removeValue();
                        // mTurnListener is attached before the first turn is pushed below, and
                        // turn() needs mMatchedDb to be set already.
                        mMatchedDb.addChildEventListener(mTurnListener);
                        mMatchDb.removeEventListener(this);
                        // The master posts the first turn in the guest's name. mTurnListener then
                        // gives the master isMyTurn true and the guest false.
                        turn(new TurnInfo(0, MatchHelper.this.guessUserId, dateToString(Calendar.getInstance()), TurnInfo.TURN_HEAD.FIRST_TURN,""));
                    }
                    // This user is the guest. guessUserId holds the master's id here, so the path
                    // is again Match/<master>/<self>, the same node the master uses.
                    if(null != val && val.equals(homeUserId)){
                        if(null == guessUserId)
                            return;
                        mMatchedDb = mMatchDb.child(guessUserId).child(homeUserId);
                        mMatchDb.removeEventListener(this);
                        mLobbyDb.child(homeUserId).removeValue();
                        mMatchedDb.addChildEventListener(mTurnListener);
                    }
                }catch (DatabaseException de){}
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The lobby entry is written last, after all listeners are attached. Its value is a random
        // 64-bit pattern in hex.
        mLobbyDb.child(homeUserId).setValue(Long.toHexString(Double.doubleToLongBits(Math.random())));
    }

    /**
     * Receives each turn pushed to the match path. On attach, this includes the turns already
     * stored there, delivered in key order.
     */
    private ChildEventListener mTurnListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            TurnInfo turn = dataSnapshot.getValue(TurnInfo.class);
            // getValue returns null when the snapshot holds no value.
            if(null == turn) {
                Log.e(TAG, "Take turn mismatch.");
                return;
            }

            // When onPreTurn returns false the turn is dropped: status, isMyTurn and onPostTurn
            // are all left untouched. With no callback set, every turn is taken.
            if(null == mCallBack || mCallBack.onPreTurn(isMyTurn, turn)){
                // FIRST_TURN moves the status to MATCHED. Only the first MOVE after that moves it
                // to PLAYING, and later moves leave it unchanged.
                if(turn.getHeader() == TurnInfo.TURN_HEAD.FIRST_TURN)
                    AppProp.saveIntProp("match_status", MATCH_STATUS.MATCHED);
                if(turn.getHeader() == TurnInfo.TURN_HEAD.MOVE && AppProp.getIntProp("match_status") == MATCH_STATUS.MATCHED)
                    AppProp.saveIntProp("match_status", MATCH_STATUS.PLAYING);
                // Whoever did not post a turn makes the next move, so a turn posted by this user
                // sets isMyTurn to false.
                isMyTurn = !turn.getUserId().equals(homeUserId);

                if(null != mCallBack){
                    mCallBack.onPostTurn(isMyTurn, turn);
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * push() creates a new unique key for each turn, so turns never overwrite each other.
     */
    public void turn(TurnInfo info){
        if(null != mMatchedDb)
            mMatchedDb.push().setValue(info);
    }

    /**
     * Leaves the match. The turn listener is detached before the turn data is deleted. Then
     * presence, the lobby entry and the invitation and match listeners are dropped. Each step is
     * skipped when the reference it needs is null.
     */
    public void endTurn() {
        if(null != mMatchedDb){
            mMatchedDb.removeEventListener(mTurnListener);
            mMatchedDb.removeValue();
        }

        if(null != mUserDb && null != homeUserId){
            mUserDb.child(homeUserId).child("status").removeEventListener(mUserPingListener);
            mUserDb.child(homeUserId).child("status").setValue("offline");
        }
        if(null != mLobbyDb && null != homeUserId){
            mLobbyDb.child(homeUserId).removeValue();
        }
        if(null != mInvitingDb && null != mInviteListener){
            mInvitingDb.removeEventListener(mInviteListener);
        }
        if(null != mMatchDb && null != mMatchListener){
            mMatchDb.removeEventListener(mMatchListener);
        }

        isMyTurn = false;
    }

    /**
     set player Name to proper textViews

     @param meName          'me' NameView
     @param oppName         'opponent' NameView
     @param myElo           view for the possible Elo changes
     */
    public void setPlayerNameAndElo(TextView meName, TextView oppName, TextView myElo){
        // This user's own data is read under the signed-in user's uid, not under homeUserId.
        // Nothing is loaded when no user is signed in.
        if(null != FirebaseAuthHelper.getInstant().getUser()) {
            // onChildAdded reports each child of the user node. Once both user_name and elo_point
            // have been seen, the label is filled and the listener removes itself from the user
            // node, which is the parent of the child.
            mUserDb.child(FirebaseAuthHelper.getInstant().getUser().getUid()).addChildEventListener(new ChildEventListener() {
                private String uName;
                private byte childCount = 0;

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.getKey().equals("user_name")) {
                        uName = dataSnapshot.getValue(String.class);
                        childCount++;
                    }
                    if (dataSnapshot.getKey().equals("elo_point")) {
                        mEloPointHome = dataSnapshot.getValue(Long.class);
                        childCount++;
                    }

                    // If either child is absent, the count never reaches 2, the label keeps its
                    // old text and the listener stays attached.
                    if (childCount >= 2) {
                        meName.setText(uName+" "+mEloPointHome);
                        myElo.setText(calculateEloStr());
                        dataSnapshot.getRef().getParent().removeEventListener(this);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        if (null != guessUserId) {
            // Shows 1000 as a placeholder and also stores it as the opponent's rating, so the Elo
            // line can be computed before the real rating arrives.
            oppName.setText("Anonymous "+(mEloPointGuess = 1000));
            mUserDb.child(guessUserId).addChildEventListener(new ChildEventListener() {
                private String uName;
                private byte childCount = 0;

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot.getKey().equals("user_name")) {
                        uName = dataSnapshot.getValue(String.class);
                        childCount++;
                    }
                    if (dataSnapshot.getKey().equals("elo_point")) {
                        mEloPointGuess = dataSnapshot.getValue(Long.class);
                        childCount++;
                    }

                    if (childCount >= 2) {
                        oppName.setText(uName+" "+mEloPointGuess);
                        // Whichever of the two loads finishes later recomputes the Elo line with
                        // both ratings.
                        myElo.setText(calculateEloStr());
                        dataSnapshot.getRef().getParent().removeEventListener(this);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            // Without an opponent, mEloPointGuess is not set here, so the home loader shows dashes
            // unless a rating was stored earlier.
            oppName.setText("Waiting 1000");
        }
    }

    /**
     * Uses the Elo expected score E = Qa/(Qa+Qb), where Q = 10^(rating/400), and change = K ×
     * (score − E), truncated toward zero. Example: both players at 1500 give E = 0.5 and K = 25,
     * so lose is −12 (from −12.5), win is 12 and draw is 0.
     */
    private String calculateEloStr() {
        String ret = "Lose: %d/ Win: %d/ Draw: %d";
        String retStr;
        if (mEloPointHome != Long.MIN_VALUE && mEloPointGuess != Long.MIN_VALUE) {
            double Qa = Math.pow(10, mEloPointHome / 400.0);
            double Qb = Math.pow(10, mEloPointGuess / 400.0);

            double Ea = Qa / (Qa + Qb);
            double Eb = Qb / (Qa + Qb);

            int Ka = calculateK(mEloPointHome);
            int Kb = calculateK(mEloPointGuess);

            mLoosePointHome = (int) (Ka * (0.0 - Ea));
            mLoosePointGuess = (int) (Kb * (0.0 - Eb));

            mWinPointHome = (int) (Ka * (1.0 - Ea));
            mWinPointGuess = (int) (Kb * (1.0 - Eb));

            mDrawPointHome = (int) (Ka * (0.5 - Ea));
            mDrawPointGuess = (int) (Kb * (0.5 - Eb));

            // Only the home player's three values are shown. The guest's values are kept for the
            // getters.
            retStr = String.format(Locale.getDefault(), ret, mLoosePointHome, mWinPointHome, mDrawPointHome);
        } else {
            mLoosePointHome = mLoosePointGuess = mWinPointHome = mWinPointGuess = mDrawPointHome = mDrawPointGuess = 0;
            retStr = "Lose: -/ Win: -/ Draw: -";
        }
        return retStr;
    }
    /**
     * K falls as the rating rises: below 1600 it is 25, below 2000 it is 20, below 2400 it is 15,
     * and otherwise 10. A rating of 1800 gives 20.
     */
    private static int calculateK(long eloPoint) {
        return eloPoint < 1600 ? 25 : eloPoint < 2000 ? 20 : eloPoint < 2400 ? 15 : 10;
    }

    public boolean isMyTurn() {
        return isMyTurn;
    }

    public int getLoosePointHome() {
        return mLoosePointHome;
    }

    public int getLoosePointGuess() {
        return mLoosePointGuess;
    }

    public int getWinPointHome() {
        return mWinPointHome;
    }

    public int getWinPointGuess() {
        return mWinPointGuess;
    }

    public int getDrawPointHome() {
        return mDrawPointHome;
    }

    public int getDrawPointGuess() {
        return mDrawPointGuess;
    }

    /**
     * The default hooks accept every turn and do nothing after it, so a subclass overrides only
     * what it needs.
     */
    public static class CallBack {
        /**
         this method will be run before take new turn<br/>

         @param isMyTurn    default = false
         @param turnData    TurnInfo data that just have post
         @return return TRUE to execute postTurn method
         default return true
         */
        public boolean onPreTurn(boolean isMyTurn, TurnInfo turnData){return true;}

        /**
         this method will be run after takeTurn

         @param isMyTurn    true when the turn was not posted by this user
         @param turnData    TurnInfo data that just have post
         */
        public void onPostTurn(boolean isMyTurn, TurnInfo turnData){}
    }

    /**
     * Passing null removes the callback, and then every turn is taken.
     */
    public void setCallBack(CallBack _callBack) {
        this.mCallBack = _callBack;
    }

    /**
     * Timestamp text with millisecond precision in the default locale. A new formatter is built on
     * each call, so no formatter is shared between calls.
     */
    public static String dateToString(Calendar toConvert) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(toConvert.getTime());
    }
}
