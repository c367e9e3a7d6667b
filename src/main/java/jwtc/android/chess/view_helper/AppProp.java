/*
 * Holds process-wide int values in one static map that any thread may read or write. The countdown
 * test sets "match_status" here, and the match tests then read it.
 */
package jwtc.android.chess.view_helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named int properties shared by the helpers, such as "match_status". Nothing hands this class a
 * Context, so the values live as long as the process. An unset name reads 0.
 */
public class AppProp {
    /**
     * ConcurrentHashMap rejects null keys, so a null name throws in both getIntProp and
     * saveIntProp.
     */
    private static final Map<String, Integer> sIntProps = new ConcurrentHashMap<>();

    public static int getIntProp(String name){
        Integer value = sIntProps.get(name);
        return value == null ? 0 : value;
    }

    public static void saveIntProp(String name, int value){
        sIntProps.put(name, value);
    }
}
