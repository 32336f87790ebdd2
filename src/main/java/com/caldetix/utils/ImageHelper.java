package com.caldetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.caldetix.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {

    /**
     * Reads the image at uri through MainActivity, turns it upright and scales its longer side
     * down to maxSize. The rotation comes from the image's EXIF orientation; an image without one
     * takes MainActivity.getRotation, the orientation MediaStore holds for the newest image (a
     * photo just taken by the camera).
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxSize) throws IOException {
        if (uri == null) {
            throw new IOException("No image picked");
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        int orientation;
        try {
            orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } finally {
            in.close();
        }
        int degrees = orientation == ExifInterface.ORIENTATION_UNDEFINED
                ? MainActivity.getRotation(context, uri)
                : MainActivity.exifToDegrees(orientation);

        Bitmap bitmap = ((MainActivity) context).getBitmapFromUri(uri);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (degrees == 0 && scale == 1f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
