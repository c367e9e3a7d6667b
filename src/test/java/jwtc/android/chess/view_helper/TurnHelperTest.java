package jwtc.android.chess.view_helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TurnHelperTest {

    @Test
    public void moveAndUndoBytesDecodeBackAndMalformedBytesChangeNothing() throws Exception {
        TurnHelper sender = new TurnHelper();
        TurnHelper receiver = new TurnHelper();

        receiver.unpersist(sender.move("e2", "e4"));
        assertEquals("e2 e4 " + TurnHelper.REQUEST_MOVE, decoded(receiver));

        receiver.unpersist(sender.undo(TurnHelper.REQUEST_UNDO));
        assertEquals("e2 e4 " + TurnHelper.REQUEST_UNDO, decoded(receiver));

        receiver.unpersist("{\"JSON_KEY_REQUEST\": ".getBytes(StandardCharsets.UTF_8));
        receiver.unpersist(null);
        assertEquals("e2 e4 " + TurnHelper.REQUEST_UNDO, decoded(receiver));
    }

    /** TurnHelper keeps what it decodes in private fields and has no getters. */
    private static String decoded(TurnHelper helper) throws Exception {
        StringBuilder fields = new StringBuilder();
        for (String name : new String[]{"moveFrom", "moveTo", "request"}) {
            Field field = TurnHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            fields.append(fields.length() > 0 ? " " : "").append(field.get(helper));
        }
        return fields.toString();
    }
}
