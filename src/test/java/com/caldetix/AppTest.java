package com.caldetix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetix.utils.DataManger;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import stubs.QBServer;
import stubs.StubHttpServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the jobs' tests: fresh stub servers, sign-in through Login as a user would, and waiting for
 * answers that come from other threads (Volley, the stub servers) to reach the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public interface Check {
        boolean ok();
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void freshProcess() throws Exception {
        // Static state lives as long as the JVM: start each test as a new process would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        DataManger.getMapFromString("{dob=, gender=, location=, bio=, blobs1=, blobs2=, blobs3=, favorites=, recent=}");
        StubHttpServer.start();
        StubHttpServer.resetMatchmaking();
        QBServer.reset();
        Tracker.HITS.clear();
        LoginManager.getInstance().logOut();
        System.clearProperty("stub.facebookAccount");
    }

    @After
    public void endProcess() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // MainActivity installs CustomExceptionHandler, which ends the JVM: later tests must not inherit it.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Taps Login's button and starts the MainActivity that Login asks for, as the system would. */
    protected MainActivity signIn() {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.loginButton).performClick();
        final Intent[] next = new Intent[1];
        waitFor(new Check() {
            public boolean ok() {
                next[0] = shadowOf(login).getNextStartedActivity();
                return next[0] != null;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = controller.get();
        idle();
        return main;
    }

    protected int me() {
        return main.app.getCurrentQBUser().getId();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main thread's clock on, running what falls due. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            later(20);
            if (check.ok()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void tapDrawerRow(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    protected static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    protected View v(int id) {
        return main.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** A birthday the given years and 100 days back, so the age shows as years. */
    protected static String dob(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -100);
        c.add(Calendar.YEAR, -years);
        return new SimpleDateFormat("MM/dd/yyyy").format(c.getTime());
    }
}
