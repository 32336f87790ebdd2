package com.caldetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.caldetix.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {

    /**
     * Reads the image at uri, turns it upright and scales its longer side down to maxSize.
     * The rotation comes from the image's EXIF orientation; an image without one takes
     * MainActivity.getRotation, the orientation MediaStore holds for the newest image (a photo
     * just taken by the camera).
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxSize) throws IOException {
        if (uri == null) {
            throw new IOException("No image picked");
        }

        int degrees;
        InputStream in = open(context, uri);
        try {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            degrees = orientation == ExifInterface.ORIENTATION_UNDEFINED
                    ? MainActivity.getRotation(context, uri)
                    : MainActivity.exifToDegrees(orientation);
        } finally {
            in.close();
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(context, uri, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);

        // Decode at the largest power-of-two reduction that keeps the longer side at maxSize or
        // more; the exact size comes from the matrix below.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, uri, options);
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

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = open(context, uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
