/*
 * Checks that DimenImageView derives its free side from the measured side and a ratio. The side
 * and ratio can come from layout attributes or from chained setters followed by apply(). It also
 * checks that the image loads from either a resource id or a file path.
 */
package jwtc.android.chess.view_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import jwtc.android.chess.R;

@RunWith(RobolectricTestRunner.class)
public class DimenImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fromLayoutAttributesTheHeightFollowsTheWidth() {
        DimenImageView view = new DimenImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.baseDimen, DimenImageView.BASE_WIDTH)
                .addAttribute(R.attr.imgRes, "@drawable/start_title")
                .addAttribute(R.attr.ratio, "2")
                .build());

        assertNotNull(view.getDrawable());
        // With BASE_WIDTH the width is fixed at 300 and the height follows as 300 / 2 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fromSettersApplyLoadsTheResourceOrTheFileAndTheWidthFollowsTheHeight() throws Exception {
        DimenImageView view = new DimenImageView(activity)
                .setBaseDimen(DimenImageView.BASE_HEIGHT).setRatio(1.5f).setImgRes(R.drawable.start_title);
        // Setters only record their values, and nothing is loaded until apply() runs, hence the
        // null drawable here.
        assertNull(view.getDrawable());
        view.apply();
        assertNotNull(view.getDrawable());
        // With BASE_HEIGHT the height is fixed at 200 and the width follows as 200 × 1.5 = 300.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        File image = new File(activity.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 × 20 PNG is written to the cache dir, so an intrinsic width of 40 shows that
            // this file was decoded and not a resource.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DimenImageView fromFile = new DimenImageView(activity).setImgPath(image.getPath());
        fromFile.apply();
        assertEquals(40, fromFile.getDrawable().getIntrinsicWidth());
    }
}
