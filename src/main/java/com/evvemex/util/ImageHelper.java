/*
 * Two static Bitmap helpers: drawableToBitmap renders any drawable into a bitmap, and fit shrinks
 * a bitmap to size bounds without ever enlarging it.
 */
package com.evvemex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Image conversions.
 */
public class ImageHelper {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that holds a bitmap gives that bitmap straight back rather than drawing
        // it again.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so each side is kept at least 1 pixel,
        // which createBitmap requires.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales the picture down into the bounds, keeping its shape; a bound of 0 or less is no
     * bound, and a picture that fits already is given back as it is.
     */
    public static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float ratio = 1;
        if (maxWidth > 0) ratio = Math.min(ratio, (float) maxWidth / bitmap.getWidth());
        if (maxHeight > 0) ratio = Math.min(ratio, (float) maxHeight / bitmap.getHeight());
        // Example: a 400x200 picture with bounds 120 and 0 gives ratio min(1, 0.3) = 0.3 and a
        // 120x60 result; a ratio of 1 or more returns the same object.
        if (ratio >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }
}
