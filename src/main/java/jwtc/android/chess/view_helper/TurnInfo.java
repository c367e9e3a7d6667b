/*
 * One turn record, pushed under a match path and read back through Firebase's class mapping. Its
 * getters supply the stored property names, and header says what kind of turn it is.
 */
package jwtc.android.chess.view_helper;

public class TurnInfo {
    private int turnCount;
    /**
     * Id of the player who posted the turn. MatchHelper compares it with its own id to decide
     * whose turn it is.
     */
    private String userId;
    /**
     * Text from MatchHelper.dateToString when MatchHelper builds the first turn.
     */
    private String time;
    /**
     * One of the TURN_HEAD codes.
     */
    private int header;
    private String info;

    public TurnInfo() {
        //default constructor required for calls to DataSnapshot.getValue(TurnInfo.class)
    }

    public TurnInfo(int turnCount, String uid, String time, int header, String info){
        this.turnCount = turnCount;
        this.userId = uid;
        this.time = time;
        this.header = header;
        this.info = info;
    }

    /**
     * MatchHelper acts on FIRST_TURN and MOVE itself, and passes every accepted turn, whatever its
     * code, to its callback.
     */
    public static class TURN_HEAD{
        public static final int FIRST_TURN = 0;
        public static final int MOVE = 1;
        public static final int UNDO_REQUEST = 2;
        public static final int UNDO_ACCEPT = 3;
        public static final int UNDO_REJECT = 4;
        public static final int CHECK_MATE = 5;
        public static final int RESIGN_REQUEST = 6;
        public static final int NEW_GAME_REQUEST = 7;
        public static final int NEW_GAME_ACCEPT = 8;
        public static final int NEW_GAME_REJECT = 9;
        public static final int ENDED = 10;
    }

    public int getTurnCount() {
        return turnCount;
    }

    public String getUserId() {
        return userId;
    }

    public String getTime() {
        return time;
    }

    public int getHeader() {
        return header;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "TurnInfo{" +
                "turnCount=" + turnCount +
                ", userId='" + userId + '\'' +
                ", time='" + time + '\'' +
                ", header=" + header +
                ", info='" + info + '\'' +
                '}';
    }
}
