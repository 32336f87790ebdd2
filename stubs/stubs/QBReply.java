// Part of the QuickBlox stand-in: delivers answers on the main thread after the call has returned,
// as a server's answer would arrive.
package stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallbackImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class QBReply {

    private QBReply() {
    }

    /** A server's answer takes a round trip: it never comes before the screen's next frame. */
    static final long LATENCY_MILLIS = 50;

    public static void post(Runnable r) {
        postDelayed(r, LATENCY_MILLIS);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    /** onSuccess(result, params) */
    public static <T> void success(final QBEntityCallbackImpl<T> cb, final T result) {
        if (cb == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(result, new Bundle());
            }
        });
    }

    /** onSuccess() with no result, as for logins, logouts and deletions. */
    public static void done(final QBEntityCallbackImpl<?> cb) {
        if (cb == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }

    /** The bytes of a file to upload, or null once cb has been answered with the error. */
    public static byte[] readUpload(File file, QBEntityCallbackImpl<?> cb) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            error(cb, "File can't be read");
            return null;
        }
    }

    public static void error(final QBEntityCallbackImpl<?> cb, String error) {
        if (cb == null) {
            return;
        }
        final List<String> errors = new ArrayList<String>();
        errors.add(error);
        post(new Runnable() {
            @Override
            public void run() {
                cb.onError(errors);
            }
        });
    }
}
