/*
 * Encodes a move request or an undo-related request as UTF-8 JSON bytes and decodes such bytes
 * back into this object's fields. move() and undo() build the payload, and unpersist() reads one
 * back, setting the request code and, for a move, the from and to values. The request codes below
 * are the values written under the request key.
 */
package jwtc.android.chess.view_helper;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class TurnHelper {
    private static final String TAG = "TurnHelper";

    /**
     * Request code of the last move() or unpersist() call. undo() does not change it.
     */
    private int request;

    public static final int REQUEST_MOVE = 0;
    public static final int REQUEST_UNDO = 1;
    public static final int REQUEST_UNDO_ACCEPT = 2;
    public static final int REQUEST_UNDO_REJECT = 3;

    private static final String JSON_KEY_MOVE_FROM = "JSON_KEY_MOVE_FROM";
    private static final String JSON_KEY_MOVE_TO = "JSON_KEY_MOVE_TO";
    private static final String JSON_KEY_REQUEST = "JSON_KEY_REQUEST";
    private static final String JSON_KEY_TURN_COUNT = "JSON_KEY_TURN_COUNT";

    public int getRequest() {
        return request;
    }

    private String moveFrom;
    public void setMoveFrom(String moveFrom) {
        this.moveFrom = moveFrom;
    }
    public String getMoveFrom() {
        return moveFrom;
    }

    private String moveTo;
    public void setMoveTo(String moveTo) {
        this.moveTo = moveTo;
    }
    public String getMoveTo() {
        return moveTo;
    }


    /**
     * Persist the Turn Helper class data using a JSONObject
     *
     * @return
     *      A byte array that the turn helper can use to
     *      persist whatever data it needs to store.
     */
    public byte[] move(String _moveFrom, String _moveTo){
        // Also stores both values and REQUEST_MOVE on this object, so the getters match what was
        // encoded.
        JSONObject retVal = new JSONObject();

        moveFrom=_moveFrom; moveTo=_moveTo;
        request = REQUEST_MOVE;

        try {
            retVal.put(JSON_KEY_REQUEST, REQUEST_MOVE);
            retVal.put(JSON_KEY_MOVE_FROM, moveFrom);
            retVal.put(JSON_KEY_MOVE_TO, moveTo);
        } catch(JSONException e){
            Log.e(TAG, "There was an issue writing JSON!", e);
        }

        //convert to byte array so it can be used to
        //persist the data
        String st =  retVal.toString();

        Log.d(TAG, "==== move\n"+st);
        // UTF-8 matches the charset that unpersist decodes with.
        return st.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Writes only the request code, with whatever int is passed, and leaves this object's fields
     * unchanged.
     */
    public byte[] undo(int command){
        JSONObject retVal = new JSONObject();

        try {
            retVal.put(JSON_KEY_REQUEST, command);
        } catch(JSONException e){
            Log.e(TAG, "There was an issue writing JSON!", e);
        }

        //convert to byte array so it can be used to
        //persist the data
        String st =  retVal.toString();

        Log.d(TAG, "==== undo\n"+st);
        return st.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Unpersist the data handed by the activity.
     */
    public void unpersist(byte[] byteArray){

        // Null input is only logged, and the fields keep their previous values.
        if(byteArray == null) {
            //possible bug
            Log.d(TAG, "Empty array---possible bug.");
        } else {
            //get UTF-8 string from byte array
            String st = "";
            try {
                // UTF-8 is a charset that every Java platform must support, so this catch is not
                // expected to run.
                st = new String(byteArray, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            Log.d(TAG, "====UNPERSIST \n" + st);

            try {
                JSONObject obj = new JSONObject(st);

                if (obj.has(JSON_KEY_REQUEST)) {
                    // request is set for any code. Only REQUEST_MOVE reads from and to, and a
                    // missing key keeps the old value.
                    request = obj.getInt(JSON_KEY_REQUEST);
                    switch (request) {
                        case REQUEST_MOVE:
                            if (obj.has(JSON_KEY_MOVE_FROM))
                                setMoveFrom(obj.getString(JSON_KEY_MOVE_FROM));
                            if (obj.has(JSON_KEY_MOVE_TO))
                                setMoveTo(obj.getString(JSON_KEY_MOVE_TO));
                            break;
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is logged, and any fields set before the failure keep their new
                // values.
                Log.e(TAG, "There was an issue parsing JSON!", e);
            }
        }
    }
}
