/*
 * Robolectric tests for what happens around a signed-in session: push subscription with the device
 * id, runtime permission requests, the country looked up from the client address, background
 * teardown and the five-minute logout, crash reporting, and DataManger's custom-data helpers and
 * online counts. Each test starts from AppTest's fresh state and usually signs in first.
 * RegistrationIntentService is then run by hand from the intent MainActivity started. Timers that
 * run on real clocks or executors are driven by reading or changing MainActivity's private fields
 * through reflection.
 */
package com.caldetix;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.caldetix.push.RegistrationIntentService;
import com.caldetix.utils.AsyncOnlineUsers;
import com.caldetix.utils.DataManger;
import com.google.android.gms.analytics.Tracker;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import stubs.QBServer;
import stubs.StubHttpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTest {

    /**
     * Short names for the three permissions that the tests grant, deny and expect in requests.
     */
    private static final String CAMERA = Manifest.permission.CAMERA, MIC = Manifest.permission.RECORD_AUDIO,
            PHONE = Manifest.permission.READ_PHONE_STATE;

    /** Runs the RegistrationIntentService that MainActivity started, as the system would. */
    private void register() {
        // getNextStartedService takes the next intent passed to startService, so the assert fails
        // if anything else was started first.
        Intent svc = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), svc.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first delivery.
        Robolectric.buildIntentService(RegistrationIntentService.class, svc).create().startCommand(0, 1);
    }

    private void registerAndWait() {
        register();
        waitFor(new Check() {
            public boolean ok() {
                // The service's work finishes off the main thread, so the test polls until the
                // stub server has recorded at least one subscription.
                return !QBServer.get().subscriptions().isEmpty();
            }
        });
    }

    private ShadowActivity.PermissionsRequest asked() {
        // Null until the activity has asked for any permission.
        return shadowOf(main).getLastRequestedPermission();
    }

    @Test
    public void pushSubscribesTokenWithAndroidId() {
        signIn();
        // Set before the service runs, because the subscription is expected to carry this id.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "droid42");
        registerAndWait();
        // The token is read back from the default preferences under tokenString; the empty default
        // means it was never saved.
        String token = PreferenceManager.getDefaultSharedPreferences(main).getString("tokenString", "");
        assertFalse(token.isEmpty());
        // The expected subscription row is the user id as text, the saved token, then the device
        // id.
        assertArrayEquals(new String[]{"" + me(), token, "droid42"}, QBServer.get().subscriptions().get(0));
    }

    @Test
    public void permissionsAskedTogetherAndCameraDenialAsksAgain() {
        signIn();
        // With MIC already granted, the one request (code 200) should list only CAMERA and PHONE,
        // in that order.
        shadowOf(main.getApplication()).grantPermissions(MIC);
        register();
        waitFor(new Check() {
            public boolean ok() {
                return asked() != null;
            }
        });
        assertEquals(200, asked().requestCode);
        assertEquals(Arrays.asList(CAMERA, PHONE), Arrays.asList(asked().requestedPermissions));
        // The result is delivered by hand with camera denied and phone granted. PHONE is also
        // granted in the shadow so that any recheck agrees.
        shadowOf(main.getApplication()).grantPermissions(PHONE);
        main.onRequestPermissionsResult(200, new String[]{CAMERA, PHONE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Camera Permissions", shadowOf(dialog()).getTitle().toString());
        // The alert's positive button leads to a new request for CAMERA alone.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(asked().requestedPermissions));
    }

    @Test
    public void permissionsAskedOnlyWhenMissingAndOnce() {
        signIn();
        // With every permission already held, registration completes without any request.
        shadowOf(main.getApplication()).grantPermissions(MIC, CAMERA, PHONE);
        registerAndWait();
        assertNull(asked());
        // a later broadcast does not ask again; a denial without the camera brings no alert
        shadowOf(main.getApplication()).denyPermissions(CAMERA);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("registrationComplete"));
        idle();
        assertNull(asked());
        main.onRequestPermissionsResult(200, new String[]{MIC}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(dialog());
    }

    @Test
    public void countryFromIpApiShownOnProfile() {
        // The stub server treats this address as the client's, and the test expects it to map to
        // Japan. The property is cleared in finally so that later tests get the default address.
        System.setProperty("stub.clientAddress", "133.1.2.3");
        try {
            signIn();
            waitFor(new Check() {
                public boolean ok() {
                    // The location arrives asynchronously after sign-in, so the test waits until
                    // it is non-null.
                    return main.app.getUserLocation() != null;
                }
            });
        } finally {
            System.clearProperty("stub.clientAddress");
        }
        assertEquals("Japan", main.app.getUserLocation());
        // Drawer row 3 puts the profile fragment in content_frame, and the profile must show the
        // same country.
        tapDrawerRow(main, 3);
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals("Japan", ((TextView) profile.findViewById(R.id.userLocation)).getText().toString());
    }

    /**
     * Reads a private MainActivity field by name, for the teardown task and its future, which have
     * no accessor.
     */
    private Object field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(main);
    }

    private Date seen() {
        // The server's last-request time for the signed-in user shows whether presence updates are
        // still reaching it.
        return QBServer.get().user(me()).getLastRequestAt();
    }

    /** Away for ms, then back. onResume measures the absence with System.currentTimeMillis, which later() does not move. */
    private void away(long ms) throws Exception {
        Field f = MainActivity.class.getDeclaredField("stopTime");
        f.setAccessible(true);
        // Moving stopTime back makes onResume see an absence of ms. For example, away(60000) turns
        // a stop at time T into a stop at T minus 60000.
        f.setLong(main, f.getLong(main) - ms);
        // Also runs main-looper tasks that fall due within that span.
        later(ms);
        // restart then resume follows the path of returning to the app from the background.
        controller.restart().resume();
    }

    @Test
    public void backgroundTearsDownUnlessResumedAndLogsOutAfterFiveMinutes() throws Exception {
        signIn();
        final Date signedIn = seen();
        // Start puts the activity into WAITING_ON_CALL. A new stub user then calls me, and the
        // wait ends once the server shows the call accepted.
        main.findViewById(R.id.startButton).performClick();
        waitFor(new Check() {
            public boolean ok() {
                return main.systemState == MainActivity.SystemState.WAITING_ON_CALL;
            }
        });
        final String call = QBServer.get().startCall(QBServer.get().createUser("Kim", "7", null).getId(), Arrays.asList(me()));
        waitFor(new Check() {
            public boolean ok() {
                return "accepted".equals(QBServer.get().callState(call));
            }
        });
        controller.pause().stop();
        ScheduledFuture<?> teardown = (ScheduledFuture<?>) field("scheduleFuture");
        // A delay of more than 15 s means the teardown is still pending when the test comes back
        // at once.
        assertTrue(teardown.getDelay(TimeUnit.SECONDS) > 15);
        away(60000);
        // resumed first: the teardown is cancelled, the call goes on and presence starts again
        assertTrue(teardown.isCancelled());
        assertEquals("accepted", QBServer.get().callState(call));
        waitFor(new Check() {
            public boolean ok() {
                // Each check moves the clock 30 s so that a periodic presence update can fall due.
                // A last-request time later than sign-in shows that presence has restarted.
                later(30000);
                return seen().after(signedIn);
            }
        });
        // A second stop, this time with no resume before the teardown runs.
        controller.pause().stop();
        // the teardown is scheduled on a real executor: run its task now rather than wait 20 real seconds
        ((Runnable) field("longRunningTask")).run();
        idle();
        // The teardown closed the accepted call on the server.
        assertEquals("closed", QBServer.get().callState(call));
        Date last = seen();
        later(120000);
        // Two minutes on, the last-request time is unchanged, so no presence updates are sent
        // after teardown.
        assertEquals(last, seen());
        // 301000 ms is just over five minutes, long enough that the activity must finish, chat
        // must be logged out and Login must be started.
        away(301000);
        waitFor(new Check() {
            public boolean ok() {
                return main.isFinishing();
            }
        });
        assertFalse(QBChatService.getInstance().isLoggedIn());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashIsReportedAndLoginRestarts() throws Exception {
        signIn();
        SecurityManager old = System.getSecurityManager();
        // Vetoing System.exit turns the handler's exit into a SecurityException, so the handler
        // installed by MainActivity can report the crash and restart Login without ending the test
        // JVM. All other permission checks pass.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception is left uncaught on its own thread so that it reaches the default
            // handler. join waits until the handler has run.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    throw new IllegalStateException("boom");
                }
            });
            t.start();
            t.join();
        } finally {
            // The old manager is restored even if the thread fails to join.
            System.setSecurityManager(old);
        }
        // The last analytics hit must be an exception hit flagged fatal (&exf=1) whose description
        // holds the exception text and the device model.
        Map<String, String> hit = Tracker.HITS.get(Tracker.HITS.size() - 1);
        assertEquals("exception", hit.get("&t"));
        assertEquals("1", hit.get("&exf"));
        assertTrue(hit.get("&exd").contains("IllegalStateException: boom"));
        assertTrue(hit.get("&exd").contains("Model: "));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // The restart intent must carry reconnecting=yes.
        assertEquals("yes", login.getStringExtra("reconnecting"));
    }

    @Test
    public void dataHelpersSaveFavouritesRecentsAndOnlineCounts() throws Exception {
        signIn();
        QBUser u = main.app.getCurrentQBUser();
        // Custom data is a braced list of key=value pairs separated by ", ". The bio value itself
        // contains a comma, and it must survive the save intact.
        u.setCustomData("{gender=male, bio=Hi, all, isBanned=true}");
        DataManger.addFavorite(5, u, main);
        // the rest of the data is saved as it was
        assertTrue(u.getCustomData(), u.getCustomData().contains("bio=Hi, all"));
        assertTrue(DataManger.isUserBanned(u.getCustomData()));
        // With no blobs keys in the data, the photo count is 1.
        assertEquals("1", DataManger.getPhotosFromCustom(u.getCustomData()));
        DataManger.addFavorite(9, u, main);
        DataManger.removeFavorite(5, u, main);
        assertTrue(DataManger.isFavoriteForUser(9, u));
        assertFalse(DataManger.isFavoriteForUser(5, u));
        DataManger.addRecentUser(7, u, main);
        waitFor(new Check() {
            public boolean ok() {
                String c = QBServer.get().user(me()).getCustomData();
                // The pattern accepts favorites=9 followed by a comma or the closing brace, so a
                // saved value such as 9#5 or 95 fails.
                return c != null && c.contains("recent=7") && c.matches(".*favorites=9[,}].*");
            }
        });
        // Threads that existed before the request. Any NetworkDispatcher not in this set belongs
        // to the queue this call created.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        DataManger.updateOnlineUsers(main, 3);
        waitFor(new Check() {
            public boolean ok() {
                return StubHttpServer.lastOnlineCount() == 3;
            }
        });
        // the answered request lets its queue's threads go
        waitFor(new Check() {
            public boolean ok() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof NetworkDispatcher && !before.contains(t)) {
                        return false;
                    }
                }
                return true;
            }
        });
        long now = System.currentTimeMillis();
        ArrayList<QBUser> users = new ArrayList<QBUser>();
        // Users seen 1 s, 110 s and 130 s ago, and one never seen (null). The expected "4-2" is
        // the total followed by the online count: only the first two count as online, so the cut
        // lies between 110 and 130 seconds.
        for (long ago : new long[]{1000, 110000, 130000, -1}) {
            QBUser x = new QBUser();
            x.setLastRequestAt(ago < 0 ? null : new Date(now - ago));
            users.add(x);
        }
        String count = new AsyncOnlineUsers().execute(users).get(10, TimeUnit.SECONDS);
        assertEquals("4-2", count);
    }

    @Test
    public void customDataParsingRules() {
        // isBanned=TRUE in upper case still counts as banned, while "no" and null do not.
        String custom = "{dob=" + dob(30) + ", gender=female, isBanned=TRUE, blobs1=abcd, blobs2=0}";
        assertEquals("female", DataManger.getGenderFromCustom(custom));
        // empty data keeps what the previous parse found
        assertEquals("female", DataManger.getGenderFromCustom(""));
        // dob(30) lies 30 years and 100 days back, so the age is 30 whatever day the test runs.
        assertEquals("30", DataManger.getAgeFromCustomData(custom));
        // Data with two blobs keys gives 2 photos.
        assertEquals("2", DataManger.getPhotosFromCustom(custom));
        assertTrue(DataManger.isUserBanned(custom));
        assertFalse(DataManger.isUserBanned("{isBanned=no}"));
        assertFalse(DataManger.isUserBanned(null));
        // Data that is entirely empty gives the age 20.
        assertEquals("20", DataManger.getAgeFromCustomData(""));
        // a missing birthday counts as born now, like an unreadable one: 0, or 21 once a millisecond passes
        assertTrue(Arrays.asList("0", "21").contains(DataManger.getAgeFromCustomData("{gender=male}")));
        assertEquals("1", DataManger.getPhotosFromCustom(null));
    }

    @Test
    public void recentUsersKeepTheNewestThree() {
        signIn();
        QBUser u = main.app.getCurrentQBUser();
        // Recent users are ids joined by #, oldest first. Adding 3 to 1#2 gives 1, 2, 3. Adding 4
        // then drops the oldest, 1, and adding 4 again changes nothing, because an id is not
        // stored twice.
        u.setCustomData("{recent=1#2}");
        DataManger.addRecentUser(3, u, main);
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(DataManger.getRecentUsers(u)));
        DataManger.addRecentUser(4, u, main);
        DataManger.addRecentUser(4, u, main);
        assertEquals(Arrays.asList("2", "3", "4"), Arrays.asList(DataManger.getRecentUsers(u)));
    }
}
