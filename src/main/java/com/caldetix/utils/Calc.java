package com.caldetix.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.caldetix.MainActivity;

/**
 * Bitmap and size helpers for code that has no Context at hand; they read the screen's metrics
 * from Resources.getSystem().
 */
public class Calc {

    /**
     * The largest centred square, scaled to 200 px on screens with density 2 or more and to
     * 100 px otherwise, as MainActivity does for the drawer photo.
     */
    public static Bitmap centreCropBitmap(Bitmap source) {
        Bitmap dest;

        if (source.getWidth() >= source.getHeight()) {
            dest = Bitmap.createBitmap(source, source.getWidth() / 2 - source.getHeight() / 2, 0,
                    source.getHeight(), source.getHeight());
        } else {
            dest = Bitmap.createBitmap(source, 0, source.getHeight() / 2 - source.getWidth() / 2,
                    source.getWidth(), source.getWidth());
        }

        int size = Resources.getSystem().getDisplayMetrics().density >= 2.0 ? 200 : 100;
        return Bitmap.createScaledBitmap(dest, size, size, false);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        return MainActivity.getRoundedCornerBitmap(bitmap);
    }

    /**
     * px = dp × densityDpi / 160, the formula of MainFragment.convertDpToPixel.
     */
    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
}
