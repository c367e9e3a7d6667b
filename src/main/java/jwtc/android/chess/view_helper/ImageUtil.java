/*
 * Thin wrappers that set an ImageView's picture from a resource id or from a file decoded on the
 * calling thread.
 */
package jwtc.android.chess.view_helper;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads the images of the view helpers into their ImageViews.
 */
public class ImageUtil {

    /**
     * A drawable resource; 0 clears the image.
     */
    public static void loadImage(ImageView imageView, int drawableRes){
        imageView.setImageResource(drawableRes);
    }

    /**
     * An image file on the device. A file that cannot be decoded clears the image.
     */
    public static void loadImage(ImageView imageView, String path){
        // decodeFile decodes the whole file synchronously, so a large image costs time on
        // whichever thread calls this.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
