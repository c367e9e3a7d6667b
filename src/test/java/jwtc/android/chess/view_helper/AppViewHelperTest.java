/*
 * Robolectric tests for AppViewHelper's static helpers. setUp gives each test a fresh Activity
 * whose content is an empty FrameLayout. Each test attaches views to that root and advances the
 * main looper by hand with idle or idleFor before checking view state. Delayed posts run only once
 * the looper is idled for at least their delay. Work on real threads is awaited by polling through
 * waitFor, which CountDownAsyncTest and other test classes here also call.
 */
package jwtc.android.chess.view_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jwtc.android.chess.R;

@RunWith(RobolectricTestRunner.class)
public class AppViewHelperTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so views added to root are
        // measured and laid out when the looper idles.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void generatedViewIdsAreDistinct() {
        int first = AppViewHelper.generateViewId();
        int second = AppViewHelper.generateViewId();
        assertTrue(first > 0);
        assertNotEquals(first, second);
    }

    @Test
    public void sizeReadyRunsOnceAfterLayoutWithOrWithoutDelay() {
        View target = new View(activity);
        root.addView(target, 120, 80);
        int[] runs = new int[2];
        // Both callbacks are registered before any layout has happened, and the second one carries
        // a 500 ms delay.
        AppViewHelper.setOnViewSizeReady(target, () -> runs[0]++);
        AppViewHelper.setOnViewSizeReady(target, () -> runs[1]++, 500);

        // Idling runs the pending layout, which fires the undelayed callback once while the
        // delayed one stays queued until its 500 ms have passed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, runs[1]);

        // A second layout pass, with time to spare past the delay, fires neither callback again,
        // so each registration runs only once.
        target.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(runs[0], runs[1]));
    }

    @Test
    public void commonHeaderLoadsImagesAndClicksAndSkipsAZeroButton() {
        ViewGroup header = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.jnew_common_header, root, false);
        int[] clicks = new int[2];
        // A 0 right-button drawable is the case under test: the right view then gets neither an
        // image nor a listener, so the second click lambda can never run.
        AppViewHelper.initCommonHeader(header, R.drawable.start_title, 0, R.drawable.start_title,
                v -> clicks[0]++, v -> clicks[1]++);

        ImageView left = header.findViewById(R.id.common_header_left_button);
        ImageView right = header.findViewById(R.id.common_header_right_button);
        assertNotNull(((ImageView) header.findViewById(R.id.common_header_bg)).getDrawable());
        assertNotNull(((ImageView) header.findViewById(R.id.common_header_text_img)).getDrawable());
        assertNotNull(left.getDrawable());
        left.performClick();
        assertEquals(1, clicks[0]);
        assertFalse(right.hasOnClickListeners());
        assertEquals(null, right.getDrawable());
    }

    @Test
    public void commonMenuDialogListsRowsAndReportsTheClickedPosition() {
        Dialog dialog = AppViewHelper.getCommonMenuDialog(activity);
        ListView list = dialog.findViewById(R.id.common_menu_list);
        // Each row is built from a drawable and text pair, and the listener receives the row's
        // position, so clicking the second row reports 1.
        CommonMenuAdapter adapter = new CommonMenuAdapter(new ArrayList<>(Arrays.asList(
                new Pair<>(R.drawable.start_title, "New game"),
                new Pair<>(R.drawable.gameplay_top, "Resign"))), activity);
        List<Integer> clicked = new ArrayList<>();
        adapter.setListener(clicked::add);
        list.setAdapter(adapter);
        dialog.show();
        // Robolectric does not lay out list rows by itself, so populateItems makes the ListView
        // create its children before getChildAt is used.
        shadowOf(list).populateItems();

        View row = list.getChildAt(1);
        assertTrue(dialog.isShowing());
        assertEquals("Resign", ((TextView) row.findViewById(R.id.itemview_text)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.itemview_image)).getDrawable());
        // The position is reported from a click on the row's itemview_click_layout, not from a
        // click on the row view itself.
        row.findViewById(R.id.itemview_click_layout).performClick();
        assertEquals(Arrays.asList(1), clicked);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpConvertsToPixelsAtTheScreenDensity() {
        // xxhdpi has a density of 3.0, so 250 dp becomes 250 × 3 = 750 px.
        assertEquals(750, AppViewHelper.convertDpToPixel(250));
    }

    @Test
    public void cacheLogAppendsOneTimestampedLineACall() throws Exception {
        File log = new File(activity.getExternalCacheDir(), "match.log");
        // writeCacheFile appends, so the file is deleted first to keep lines from earlier runs out
        // of the count.
        log.delete();
        AppViewHelper.writeCacheFile(activity, "match.log", "first");
        AppViewHelper.writeCacheFile(activity, "match.log", "second");

        // Lines end in CRLF, and split drops the trailing empty string, so two calls give exactly
        // two elements, each a timestamp prefix followed by ": " and the message.
        String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(": first"));
        assertTrue(lines[1].endsWith(": second"));
    }

    @Test
    public void entranceAnimationPlaysAfterTheWaitWithOrWithoutListener() {
        View plain = new View(activity);
        View withListener = new View(activity);
        root.addView(plain);
        root.addView(withListener);
        boolean[] ended = new boolean[1];
        AppViewHelper.startAnimation(new YoyoAnimationInfo(100, 200, plain, Techniques.FadeIn));
        AppViewHelper.startAnimation(new YoyoAnimationInfo(100, 200, withListener, Techniques.FadeIn,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ended[0] = true;
                    }
                }));
        // Both views are already at alpha 0 right after startAnimation, so the helper hides them
        // before the wait elapses.
        assertEquals(0f, plain.getAlpha(), 0f);
        assertEquals(0f, withListener.getAlpha(), 0f);

        // The fade finishes off the main queue, so waitFor polls until the listener's end callback
        // has fired and the plain view has reached full alpha.
        waitFor(() -> ended[0] && plain.getAlpha() == 1f);
        assertEquals(1f, withListener.getAlpha(), 0f);
    }

    @Test
    public void newGameOverlayShowsItsBannerSwallowsTouchesThenHides() {
        View underneath = new View(activity);
        root.addView(underneath);
        ViewGroup overlay = AppViewHelper.startOverlayNewGame(root, true);

        // The returned overlay is the same view found under root by the GAME_OVERLAY tag.
        assertSame(overlay, root.findViewWithTag(AppViewHelper.VIEW_TAG.GAME_OVERLAY));
        assertNotNull(((ImageView) overlay.findViewById(R.id.pre_start_game_banner)).getDrawable());
        long now = SystemClock.uptimeMillis();
        // The ACTION_DOWN returns true, so the overlay consumes touches that would otherwise reach
        // the view beneath it.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // After 2000 ms the overlay is hidden with INVISIBLE rather than removed, and its alpha
        // ends back at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    @Test
    public void clickTogglesACheckboxRowButNotARadioRow() {
        ViewGroup checkbox = inflate(R.layout.jnew_game_option_choice);
        ViewGroup radio = inflate(R.layout.jnew_game_option_choice);
        AppViewHelper.initGameOptionChoice(checkbox, "Sound", false, false);
        AppViewHelper.initGameOptionChoice(radio, "White", true, true);

        assertEquals("Sound", ((TextView) checkbox.findViewById(R.id.label)).getText().toString());
        assertFalse(AppViewHelper.getGameOptionChecked(checkbox));
        // The check state shows through the check view's alpha: 0 when unchecked and 1 when
        // checked.
        assertEquals(0f, checkbox.findViewById(R.id.check).getAlpha(), 0f);
        // Each click on a checkbox row flips its state, so two clicks bring it back to unchecked.
        checkbox.performClick();
        assertTrue(AppViewHelper.getGameOptionChecked(checkbox));
        assertEquals(1f, checkbox.findViewById(R.id.check).getAlpha(), 0f);
        checkbox.performClick();
        assertFalse(AppViewHelper.getGameOptionChecked(checkbox));

        // Clicking a radio row leaves it checked, and only setGameOptionChecked turns it off.
        radio.performClick();
        assertTrue(AppViewHelper.getGameOptionChecked(radio));
        AppViewHelper.setGameOptionChecked(radio, false);
        assertFalse(AppViewHelper.getGameOptionChecked(radio));
    }

    @Test
    public void seekBarRowShowsTheValueZeroBased() {
        ViewGroup row = inflate(R.layout.jnew_game_option_choice_seekbar);
        AppViewHelper.initGameOptionChoiceSeekBar(row, "Level", true, 5);

        assertEquals("Level", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertTrue(AppViewHelper.getGameOptionChecked(row));
        // The seek bar is zero-based, so a value of 5 shows as progress 5 − 1 = 4.
        assertEquals(4, ((SeekBar) row.findViewById(R.id.seekbar)).getProgress());
    }

    private ViewGroup inflate(int layout) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(layout, root, false);
    }

    /** Background work runs on real threads: idle the main looper until it has happened. */
    static void waitFor(BooleanSupplier condition) {
        // The 15 s deadline turns a background task that never finishes into a failed assertion
        // rather than a hung test.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round moves the looper's clock on 50 ms so delayed main-thread posts from
            // background work can run, and the short sleep gives the real threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
