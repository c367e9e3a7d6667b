/*
 * Checks that CountDownAsync, started while match_status is PLAYING, switches it to TIME_OUT ten
 * seconds after the latest start, so a second start restarts the countdown rather than adding a
 * second one.
 */
package jwtc.android.chess.view_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountDownAsyncTest {

    @Test
    public void playingTimesOutTenSecondsAfterTheLastStart() throws Exception {
        AppProp.saveIntProp("match_status", MatchHelper.MATCH_STATUS.PLAYING);
        long start = System.currentTimeMillis();
        CountDownAsync.start();
        Thread.sleep(3000);
        CountDownAsync.start();

        // the first countdown would have ended by now
        Thread.sleep(start + 11500 - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MatchHelper.MATCH_STATUS.PLAYING, AppProp.getIntProp("match_status"));

        AppViewHelperTest.waitFor(() -> AppProp.getIntProp("match_status") == MatchHelper.MATCH_STATUS.TIME_OUT);
        // 13000 is the 3000 ms wait before the second start plus that start's 10 s countdown.
        assertTrue(System.currentTimeMillis() - start >= 13000);
    }
}
