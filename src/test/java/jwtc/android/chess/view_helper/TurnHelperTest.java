/*
 * Round-trips TurnHelper's byte encoding: one instance encodes a move and then an undo request,
 * and another decodes them. Truncated JSON or null input must leave the last decoded values
 * untouched.
 */
package jwtc.android.chess.view_helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TurnHelperTest {

    @Test
    public void moveAndUndoBytesDecodeBackAndMalformedBytesChangeNothing() {
        TurnHelper sender = new TurnHelper();
        TurnHelper receiver = new TurnHelper();

        receiver.unpersist(sender.move("e2", "e4"));
        assertEquals("e2 e4 " + TurnHelper.REQUEST_MOVE, decoded(receiver));

        receiver.unpersist(sender.undo(TurnHelper.REQUEST_UNDO));
        // After the undo the receiver still reports e2 and e4, with only the request changed.
        assertEquals("e2 e4 " + TurnHelper.REQUEST_UNDO, decoded(receiver));

        // Cut-off JSON must neither throw nor clear the state decoded before it.
        receiver.unpersist("{\"JSON_KEY_REQUEST\": ".getBytes(StandardCharsets.UTF_8));
        receiver.unpersist(null);
        assertEquals("e2 e4 " + TurnHelper.REQUEST_UNDO, decoded(receiver));
    }

    private static String decoded(TurnHelper helper) {
        return helper.getMoveFrom() + " " + helper.getMoveTo() + " " + helper.getRequest();
    }
}
