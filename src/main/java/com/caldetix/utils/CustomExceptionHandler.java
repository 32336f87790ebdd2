/*
 * Handles an uncaught exception by sending its stack trace, with device and firmware details, as a
 * fatal exception hit through the application's default analytics Tracker. It then starts the
 * Login screen and ends the process. The activity given to the constructor supplies both the
 * application, which must be a VideoChatApplication, and the context used to start Login.
 */
package com.caldetix.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.caldetix.Login;
import com.caldetix.VideoChatApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * An Activity rather than a plain Context because getApplication is needed for the Tracker.
     */
    private final Activity myContext;
    private final String LINE_SEPARATOR = "\n";

    public CustomExceptionHandler(Activity context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // printStackTrace writes through the PrintWriter into the StringWriter, giving the whole
        // trace as one string.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();

        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String id = Build.ID;
        String product = Build.PRODUCT;

        // Build.VERSION.SDK is the API level as a string.
        String sdk = Build.VERSION.SDK;
        String release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;

        // The cast throws ClassCastException if the application is not a VideoChatApplication.
        Tracker t = ((VideoChatApplication) myContext.getApplication()).getDefaultTracker();
        // Build and send exception.
        t.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        "************ CAUSE OF ERROR ************\n\n" + stacktrace +

                                "\n************ DEVICE INFORMATION ***********\n" +
                                "Brand: " +
                                brand +
                                LINE_SEPARATOR +
                                "Device: " +
                                device +
                                LINE_SEPARATOR +
                                "Model: " +
                                model +
                                LINE_SEPARATOR +
                                "Id: " +
                                id +
                                LINE_SEPARATOR +
                                "Product: " +
                                product +
                                LINE_SEPARATOR +
                                "\n************ FIRMWARE ************\n" +
                                "SDK: " +
                                sdk +
                                LINE_SEPARATOR +
                                "Release: " +
                                release +
                                LINE_SEPARATOR +
                                "Incremental: " +
                                incremental +
                                LINE_SEPARATOR
                )
                .setFatal(true)
                .build());

        // Login is started before the process is killed, with the "reconnecting" extra set to
        // "yes" for that screen to read.
        Intent intent = new Intent(myContext, Login.class);
        intent.putExtra("reconnecting", "yes");
        myContext.startActivity(intent);

        // killProcess ends this process, and System.exit with status 10 follows as a second way to
        // stop it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
