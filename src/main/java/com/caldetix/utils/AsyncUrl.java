/*
 * Runs on AsyncTask's worker thread. Each try opens a new connection with 10-second connect and
 * read timeouts and decodes the stream. The first non-null bitmap is returned at once.
 */
package com.caldetix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bitmap at params[0], trying params[1] times (once when absent). The result is
 * null when every try fails; callers override onPostExecute to take it.
 */
public class AsyncUrl extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... params) {
        // For example, "3" gives up to three tries; "0" or a negative count skips the loop and
        // returns null. Text that is not a number makes parseInt throw, and this is not caught
        // here.
        int tries = params.length > 1 ? Integer.parseInt(params[1]) : 1;

        for (int i = 0; i < tries; i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                InputStream in = connection.getInputStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // A stream that does not decode to a bitmap counts as a failed try, and the
                    // loop retries without logging it.
                    if (bitmap != null) {
                        return bitmap;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.d("AsyncUrl", "Try " + (i + 1) + " of " + tries + " failed: " + e.getMessage());
            } finally {
                if (connection != null) {
                    // Disconnected after every try, including the one that succeeds.
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
