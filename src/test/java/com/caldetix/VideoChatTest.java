/*
 * Robolectric tests of the video matching flow on the home screen: waiting for a match, calling or
 * being called, the call buttons, likes and mutual matches, reports, ads and first-launch hints.
 * Other users are created on the stub QuickBlox server, and handshake() and waiter() put them on
 * the stub app server's waiting list; the test then plays their side by accepting, rejecting or
 * hanging up the calls the app offers. Progress is read from main.systemState, the stub server's
 * call states and the waiting list, through waitFor checks and fixed later() waits that bracket
 * when the app acts.
 */
package com.caldetix;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.caldetix.MainActivity.SystemState;
import com.caldetix.ui.MainFragment;
import com.caldetix.ui.Profile;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import stubs.QBServer;
import stubs.StubHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoChatTest extends AppTest {

    /**
     * The stub server is a shared singleton, held once here for static helpers such as user() and
     * offered().
     */
    private static final QBServer QB = QBServer.get();

    /** Another user, 25 years old, with one photo. */
    private static QBUser user(String name) {
        // The Facebook id comes from the name's hash, so each name maps to one stable id; each
        // such user is 25, female, with a bio and one stored photo.
        return QB.createUser(name, "fb" + name.hashCode(),
                "{dob=" + dob(25) + ", gender=female, location=Porto, bio=Hi there, blobs1=http://x/a@1}");
    }

    /** The other user asks the app server for a match as its app would. */
    private static String handshake(QBUser u, String recent) throws Exception {
        // Asks as a female user with the given recent list; the \A delimiter matches only at the
        // start of input, so next() returns the whole reply body, and an empty body makes it
        // throw.
        HttpURLConnection c = (HttpURLConnection) new URL("http://app-server.example/Handshake.php?id="
                + u.getId() + "&gender=female&recent=" + recent).openConnection();
        Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return s.next();
    }

    /** A user who waits for a match, not with those named. */
    private static QBUser waiter(String name, QBUser... not) throws Exception {
        QBUser u = user(name);
        String recent = "";
        for (QBUser n : not) {
            // %23 is the URL-encoded '#' that separates recent entries; naming users with ids 7
            // and 8 gives "7%238%23".
            recent += n.getId() + "%23";
        }
        // The reply must say the user is now receiving, i.e. waiting to be called.
        assertEquals("{\"receiving\":true}", handshake(u, recent));
        return u;
    }

    private void click(int id) {
        v(id).performClick();
        idle();
    }

    private void start() {
        signIn();
        idle();
        click(R.id.startButton);
    }

    private void waitState(final SystemState s) {
        waitFor(new Check() {
            public boolean ok() {
                return main.systemState == s;
            }
        });
    }

    private void waitWaiting(final boolean in) {
        waitFor(new Check() {
            public boolean ok() {
                // Compares the stub waiting list with the own id as text; true waits for the app
                // to join the list, false for it to leave.
                return StubHttpServer.waiting().contains("" + me()) == in;
            }
        });
    }

    /** The call the app offers to u. */
    private static String offered(final QBUser u) {
        waitFor(new Check() {
            public boolean ok() {
                return !QB.callsFor(u.getId()).isEmpty();
            }
        });
        List<String> calls = QB.callsFor(u.getId());
        // One user can be offered several calls in a test; the last one is the current offer.
        return calls.get(calls.size() - 1);
    }

    /** Start, the app calls u (who waits), u accepts. */
    private String connect(QBUser u) {
        start();
        String s = offered(u);
        // Plays the other side accepting, then waits for the app to reach CALL_CONNECTED.
        QB.acceptCall(s, u.getId());
        waitState(SystemState.CALL_CONNECTED);
        return s;
    }

    private void back() {
        // Only the key-down event is sent, and the activity handles it in onKeyDown.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The first-launch hint shown over the screen, or null. */
    private View hint() {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Only the topmost decor child is checked, since a hint is added over everything else.
        View h = decor.getChildAt(decor.getChildCount() - 1);
        return h instanceof TapTargetView ? h : null;
    }

    /** Taps the middle of target through the hint over it, once the hint has come up. */
    private void tapThroughHint(View target) {
        // The hint is given a second to come up before it is looked up.
        later(1000);
        View h = hint();
        int[] t = new int[2];
        int[] o = new int[2];
        target.getLocationOnScreen(t);
        h.getLocationOnScreen(o);
        // Target centre in the hint's coordinates: a target at screen x 40 with width 200, under a
        // hint at x 0, gives x = 40 - 0 + 100 = 140.
        float x = t[0] - o[0] + target.getWidth() / 2f;
        float y = t[1] - o[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap; the second wait lets the hint
        // close and whatever follows begin.
        h.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        h.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        later(1000);
    }

    private void match(QBUser from) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("match", "" + from.getId());
        // Delivers a system message from the other user carrying match=<their id>, the same
        // property the app's own Like sends.
        QB.sendSystemMessage(from.getId(), me(), p);
    }

    @Test
    public void startWaitsForACallThenAsksAgain() {
        // This user has stored birthday and gender, and no first-launch hint shows over Start.
        QB.createUser("Alex Morgan", "100001", "{dob=04/12/1996, gender=male}");
        start();
        assertNull(hint());
        waitState(SystemState.WAITING_ON_CALL);
        assertTrue(StubHttpServer.waiting().contains("" + me()));
        // Clearing the stub's matchmaking empties the waiting list; 29 s later the app has not
        // rejoined, and within one more second (30 s in all) it asks again and is back on the
        // list.
        StubHttpServer.resetMatchmaking();
        later(29000);
        assertEquals(SystemState.WAITING_ON_CALL, main.systemState);
        assertTrue(StubHttpServer.waiting().isEmpty());
        later(1000);
        waitWaiting(true);
    }

    @Test
    public void callsTheWaitingUserAndConnects() throws Exception {
        QBUser bea = waiter("Bea Stone");
        start();
        String s = offered(bea);
        // Before the call is accepted, the loading page already shows the offered user's name and
        // age, and Like is disabled.
        assertEquals("Bea, 25", text(R.id.loadOpponentText));
        assertEquals("2", text(R.id.loadPhotos));
        assertFalse(v(R.id.btnLike).isEnabled());
        QB.acceptCall(s, bea.getId());
        waitState(SystemState.CALL_CONNECTED);
        assertTrue(v(R.id.btnLike).isEnabled() && v(R.id.btnInfo).isEnabled() && v(R.id.btnUnlikne).isEnabled());
        assertTrue(shown(v(R.id.remoteVideo)));
        assertEquals(0, ((ViewPager) v(R.id.jazzy_pager)).getCurrentItem());
        // turning the phone keeps the screen and the call
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // assertSame proves that the activity instance survived the configuration change instead
        // of being recreated.
        assertSame(main, controller.get());
        assertEquals("accepted", QB.callState(s));
    }

    @Test
    public void incomingCallIsAcceptedASecondLater() {
        QBUser bea = user("Bea Stone");
        start();
        waitState(SystemState.WAITING_ON_CALL);
        String s = QB.startCall(bea.getId(), Arrays.asList(me()));
        waitFor(new Check() {
            public boolean ok() {
                return main.getCurrentSession() != null;
            }
        });
        // 900 ms after the session appears the call is still only offered; by 1100 ms it has been
        // accepted.
        later(900);
        assertEquals("offered", QB.callState(s));
        later(200);
        waitState(SystemState.CALL_CONNECTED);
        assertEquals("accepted", QB.callState(s));
        assertEquals("Bea, 25", text(R.id.opponentText));
    }

    @Test
    public void nextEndsTheCallAndStopLeavesMatching() throws Exception {
        QBUser bea = waiter("Bea Stone");
        String s = connect(bea);
        // Next closes the call and goes back to waiting on the second pager page.
        click(R.id.btnUnlikne);
        assertEquals("closed", QB.callState(s));
        waitState(SystemState.WAITING_ON_CALL);
        assertEquals(1, ((ViewPager) v(R.id.jazzy_pager)).getCurrentItem());
        // the last partner is not matched again
        assertEquals("{\"receiving\":true}", handshake(bea, ""));

        // Next while waiting asks to stop; confirming takes the app off the waiting list, back to
        // DEAD, with the start button shown again.
        click(R.id.btnUnlikne);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitWaiting(false);
        assertEquals(SystemState.DEAD, main.systemState);
        assertEquals(0, ((ViewPager) v(R.id.jazzy_pager)).getCurrentItem());
        assertTrue(shown(v(R.id.startButton)));
        assertFalse(v(R.id.btnUnlikne).isEnabled());
    }

    @Test
    public void rejectHangUpAndNoAnswerResumeMatching() throws Exception {
        QBUser bea = waiter("Bea Stone");
        // Each later waiter lists the earlier ones in recent, so the waiters are not paired with
        // each other and all remain for the app to call in turn.
        QBUser cat = waiter("Cat Reed", bea);
        QBUser dee = waiter("Dee Long", bea, cat);
        start();
        String s = offered(bea);
        // After the first user rejects, the app offers the next waiter and is in USER_DATA_ONLY
        // while that offer is open.
        QB.rejectCall(s, bea.getId());
        s = offered(cat);
        assertEquals(SystemState.USER_DATA_ONLY, main.systemState);

        QB.acceptCall(s, cat.getId());
        waitState(SystemState.CALL_CONNECTED);
        // When the connected partner hangs up, the next waiter is offered, with Like disabled
        // again.
        QB.hangUp(s, cat.getId());
        s = offered(dee);
        assertFalse(v(R.id.btnLike).isEnabled());

        // An unanswered offer is closed within 20 s, and the app rejoins the waiting list with no
        // session.
        later(20000);
        assertEquals("closed", QB.callState(s));
        waitWaiting(true);
        assertNull(main.getCurrentSession());
    }

    @Test
    public void likeSendsOneMatchAndShowsFullScreen() throws Exception {
        QBUser bea = waiter("Bea Stone");
        connect(bea);
        click(R.id.btnLike);
        assertTrue(shown(v(R.id.fullScreen)));
        assertFalse(main.getActionBar().isShowing());
        click(R.id.exitFullScreen);
        assertFalse(shown(v(R.id.fullScreen)));
        assertTrue(main.getActionBar().isShowing());

        // A second Like shows full screen again but sends no second match: one message in all,
        // carrying the own id.
        click(R.id.btnLike);
        assertTrue(shown(v(R.id.fullScreen)));
        List<QBChatMessage> sent = QB.systemMessagesFor(bea.getId());
        assertEquals(1, sent.size());
        assertEquals("" + me(), sent.get(0).getProperties().get("match"));
        // The first back only closes full screen and leaves the video; the second moves the task
        // to the back.
        back();
        assertFalse(shown(v(R.id.fullScreen)));
        assertTrue(shown(v(R.id.remoteVideo)));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        back();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void mutualMatchOpensAPrivateChat() throws Exception {
        final QBUser bea = waiter("Bea Stone");
        connect(bea);
        // A match from the other user before the own Like opens no chat; the 200 ms wait gives the
        // app time to have done so.
        match(bea);
        later(200);
        assertNull(QB.findPrivateDialog(me(), bea.getId()));
        click(R.id.btnLike);
        // After the own Like, the other user's match creates the private dialog.
        match(bea);
        waitFor(new Check() {
            public boolean ok() {
                return QB.findPrivateDialog(me(), bea.getId()) != null;
            }
        });
    }

    @Test
    public void infoShowsTheOpponentReadOnly() throws Exception {
        QBUser bea = waiter("Bea Stone");
        connect(bea);
        click(R.id.btnInfo);
        assertEquals("Bea, 25", text(R.id.nameAge));
        assertFalse(v(R.id.bio).isEnabled());
        assertFalse(shown(v(R.id.addIMG)));
        // The report item is visible while the opponent's profile is open.
        assertTrue(main.reportButton.isVisible());
    }

    @Test
    public void reportUploadsTheScreenshot() throws Exception {
        QBUser bea = waiter("Bea Stone");
        connect(bea);
        // Picks the report item directly and confirms; the Report object gets the opponent id, a
        // date and PhotoCap, the uid of an uploaded image.
        main.onOptionsItemSelected(main.reportButton);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Check() {
            public boolean ok() {
                List<Map<String, Object>> r = QB.customObjects("Report");
                return !r.isEmpty() && r.get(0).get("PhotoCap") != null;
            }
        });
        Map<String, Object> r = QB.customObjects("Report").get(0);
        assertEquals("" + bea.getId(), r.get("InfractionUID"));
        assertNotNull(r.get("Date"));
        byte[] jpeg = QB.contentByUid((String) r.get("PhotoCap"));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the upload is a JPEG.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
    }

    @Test
    public void switchCameraAndAdsOnTheLoadingPage() throws Exception {
        QBUser bea = waiter("Bea Stone");
        start();
        View ad = v(R.id.nativeAdContainer);
        assertTrue(shown(ad));
        // On the loading page the native ad box holds one ad choices view, an invisible
        // call-to-action and an empty title.
        assertEquals(1, ((ViewGroup) v(R.id.ad_choices_container)).getChildCount());
        assertEquals(View.INVISIBLE, v(R.id.native_ad_call_to_action).getVisibility());
        assertEquals("", text(R.id.native_ad_title));

        QB.acceptCall(offered(bea), bea.getId());
        waitState(SystemState.CALL_CONNECTED);
        assertFalse(shown(ad));
        // The call starts on the front camera, and the switch button flips it.
        assertTrue(main.getCurrentSession().isFrontCamera());
        click(R.id.switchCameraButton);
        assertFalse(main.getCurrentSession().isFrontCamera());

        click(R.id.btnUnlikne);
        // After Next, the ad is shown again on the loading page.
        later(100);
        assertTrue(shown(ad));
    }

    @Test
    public void firstLaunchHintsEndOnTheOwnProfile() {
        signIn();
        // The first hint appears after sign-in; tapping through it over Start brings a second
        // hint, and tapping that one over the drawer header opens the own Profile with its add
        // button.
        later(1000);
        View first = hint();
        tapThroughHint(v(R.id.startButton));
        assertTrue(hint() != null && hint() != first);
        tapThroughHint(main.header);
        assertEquals("Profile", main.getActionBar().getTitle());
        Profile top = (Profile) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown(top.getView().findViewById(R.id.addIMG)));
    }

    @Test
    public void incomingCallsAreTakenOnlyWhileWaiting() {
        QBUser bea = user("Bea Stone");
        QBUser cat = user("Cat Reed");
        signIn();
        idle();
        // A call offered before Start is neither accepted nor taken as a session, even after 1.2
        // s.
        String early = QB.startCall(cat.getId(), Arrays.asList(me()));
        later(1200);
        assertEquals("offered", QB.callState(early));
        assertNull(main.getCurrentSession());

        click(R.id.startButton);
        waitState(SystemState.WAITING_ON_CALL);
        String s = QB.startCall(cat.getId(), Arrays.asList(me()));
        // While waiting, an incoming call becomes the session within 100 ms; its hang-up closes
        // it, and the app waits again.
        later(100);
        assertNotNull(main.getCurrentSession());
        QB.hangUp(s, cat.getId());
        later(1000);
        assertEquals("closed", QB.callState(s));
        waitState(SystemState.WAITING_ON_CALL);

        s = QB.startCall(bea.getId(), Arrays.asList(me()));
        later(1100);
        waitState(SystemState.CALL_CONNECTED);
        // A call that arrives while another is connected is rejected, and the first stays
        // accepted.
        String late = QB.startCall(cat.getId(), Arrays.asList(me()));
        later(100);
        assertEquals("rejected", QB.callState(late));
        assertEquals("accepted", QB.callState(s));
    }

    @Test
    public void cancellingStopKeepsWaitingForACall() {
        QBUser bea = user("Bea Stone");
        start();
        waitState(SystemState.WAITING_ON_CALL);
        click(R.id.btnUnlikne);
        // Cancelling the stop dialog keeps the app waiting, so a later call is still taken.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(SystemState.WAITING_ON_CALL, main.systemState);
        QB.startCall(bea.getId(), Arrays.asList(me()));
        later(1100);
        waitState(SystemState.CALL_CONNECTED);
        assertEquals("Bea, 25", text(R.id.opponentText));
    }

    @Test
    public void aClosedHomeScreenGetsNoMoreVideo() throws Exception {
        QBUser bea = waiter("Bea Stone");
        signIn();
        idle();
        final MainFragment old = (MainFragment) main.getSupportFragmentManager().getFragments().get(0);
        // The first activity is paused, stopped and destroyed before start() runs, which makes its
        // MainFragment the closed home screen.
        controller.pause().stop().destroy();
        final boolean[] oldShown = new boolean[1];
        start();
        // Runs after every listener the app has added, so it sees what they did.
        QBRTCClient.getInstance().addVideoTrackCallbacksListener(new QBRTCClientVideoTracksCallbacks() {
            public void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack track) {
            }

            public void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack track, Integer userId) {
                // Records, at the moment the remote track arrives, whether the old fragment's
                // remote view is shown; it must not be, while the current screen's view must be.
                oldShown[0] = shown(old.remoteVideoView);
            }
        });
        QB.acceptCall(offered(bea), bea.getId());
        waitState(SystemState.CALL_CONNECTED);
        assertTrue(shown(v(R.id.remoteVideo)));
        assertFalse(oldShown[0]);
    }
}
