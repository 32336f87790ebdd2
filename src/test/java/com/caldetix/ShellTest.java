/*
 * Robolectric tests of the app shell around its screens: sign-in and refused logins, drawer
 * navigation with titles and the marked row, the settings and match screens, logout confirmation,
 * the drawer header photo, and chat marking. Tests start from signIn() or a freshly built Login,
 * seed the stub QuickBlox server when they need other users or messages, and read results from the
 * action bar title, the drawer's bold row, shown dialogs and started intents. title() and
 * rowBold() read the main activity's current state, so they are called after each tap or idle.
 */
package com.caldetix;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetix.ui.MainFragment;
import com.caldetix.ui.Profile;
import com.caldetix.utils.DataManger;
import com.facebook.AccessToken;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import stubs.QBServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTest {

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing, so the comparison
        // still runs.
        return String.valueOf(main.getActionBar().getTitle());
    }

    private boolean rowBold(int row) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The adapter position is row + 1: rowBold(0) reads the row that tapDrawerRow(main, 1)
        // opens (Home). A fresh view is built here, so the mark must come from the adapter's own
        // state, and it counts only when the label's typeface style is exactly bold.
        TextView label = (TextView) drawer.getAdapter().getView(row + 1, null, drawer).findViewById(R.id.navLabel);
        return label.getTypeface() != null && label.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void signInOpensMainWithFirstName() {
        signIn();
        assertEquals("Alex", ((TextView) main.header.findViewById(R.id.textView1)).getText().toString());
        // Sign-in also logs the chat service in; the logout test checks that this is undone.
        assertTrue(QBChatService.getInstance().isLoggedIn());
    }

    @Test
    public void bannedUserIsRefused() {
        // isBanned=true in the stored custom data must stop the login.
        QBServer.get().createUser("Alex Morgan", "100001", "{isBanned=true}");
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.loginButton).performClick();
        waitFor(new Check() {
            public boolean ok() {
                return dialog() != null && dialog().isShowing();
            }
        });
        // The extra 500 ms lets anything the app does after showing the dialog happen before the
        // checks that no screen was started and the login button can be used again.
        later(500);
        assertEquals("Banned", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void loginGoesOnAtOnceWithATokenAndAlertsOnFailure() {
        signIn();
        // A Login built while an access token is still set moves on to MainActivity without any
        // button tap.
        final Login again = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(new Check() {
            public boolean ok() {
                Intent i = shadowOf(again).getNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        });

        // An expired token plus the reconnecting extra shows the reconnecting status, then a login
        // failure alert, and Login stays open with its button enabled.
        AccessToken.setCurrentAccessToken(new AccessToken("expired", new HashSet<String>()));
        Intent crash = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("reconnecting", "yes");
        final Login login = Robolectric.buildActivity(Login.class, crash).setup().get();
        assertEquals("Reconnecting...", ((TextView) login.findViewById(R.id.loginStatus)).getText().toString());
        waitFor(new Check() {
            public boolean ok() {
                return dialog() != null && dialog().isShowing();
            }
        });
        assertEquals("Login Failed", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void drawerRowsOpenScreensAndBackReturnsHome() {
        signIn();
        assertEquals("Home", title());
        // Titles are indexed by drawer row; row 0 stays null because the loop never taps it, and
        // the loop ends on Home so that row 0 is opened from there.
        String[] titles = {null, "Home", "Chat Dialogs", "Profile", "Settings"};
        for (int row : new int[]{2, 3, 4, 1}) {
            tapDrawerRow(main, row);
            assertEquals(titles[row], title());
            // Each tapped row is bold, read with rowBold's index one lower.
            assertTrue(rowBold(row - 1));
        }
        tapDrawerRow(main, 0);
        assertEquals("Profile", title());
        Object top = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(top instanceof Profile);

        // The back key is handled (returns true) and pops to Home, leaving one back stack entry
        // whose first fragment is the shown MainFragment, with the Home row bold again.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals("Home", title());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        MainFragment home = (MainFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(shown(home.getView()));
        assertTrue(rowBold(0));
    }

    @Test
    public void settingsAndMatchShowTheirContent() {
        signIn();
        tapDrawerRow(main, 4);
        assertEquals("Alex Morgan", text(R.id.settingsName));
        assertEquals("Version 1.0", text(R.id.settingsVersion));

        String custom = "{dob=07/01/2000, gender=female}";
        QBUser opp = QBServer.get().createUser("Sam Lee", "200002", custom);
        main.setCurrentOpponent(opp);
        // With an opponent set, launchFragment(-1, 0) opens the match screen.
        main.launchFragment(-1, 0);
        idle();
        assertEquals("Your Match", title());
        // The expected age comes from the same helper the app uses, so the check does not depend
        // on the current date.
        assertEquals("Sam, " + DataManger.getAgeFromCustomData(custom), text(R.id.matchName));
    }

    @Test
    public void logoutCancelStaysConfirmOpensLogin() {
        signIn();
        tapDrawerRow(main, 5);
        assertEquals("Logout", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After cancelling, 500 ms pass with no Login started and the chat still logged in.
        later(500);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertTrue(QBChatService.getInstance().isLoggedIn());

        // Home is opened first, so the second logout request comes from another screen.
        tapDrawerRow(main, 1);
        tapDrawerRow(main, 5);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        waitFor(new Check() {
            public boolean ok() {
                next[0] = shadowOf(main).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }

    @Test
    public void logoutAsksAgainAfterCancel() {
        signIn();
        tapDrawerRow(main, 5);
        AlertDialog first = dialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        tapDrawerRow(main, 5);
        // The second request shows a new dialog instance rather than reusing the cancelled one.
        assertTrue(dialog() != first && dialog().isShowing());
        assertEquals("Logout", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void headerPhotoIsCroppedAndRounded() {
        signIn();
        final ImageView img = (ImageView) main.header.findViewById(R.id.myProfileImage);
        waitFor(new Check() {
            public boolean ok() {
                return shown(img);
            }
        });
        // Once the image view is shown, the other header view, myProfilePic, is gone.
        assertEquals(View.GONE, main.header.findViewById(R.id.myProfilePic).getVisibility());
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // The crop starts at x = (100 - 75) / 2 = 12.5, recorded as 13, and the 75x75 square is
        // scaled up to 100x100.
        assertEquals(100, b.getWidth());
        assertEquals(100, b.getHeight());
        // Legacy graphics keep no pixels; the drawing record shows the 100x75 picture's centred square.
        assertTrue(shadowOf(b).getDescription().contains("draw color 0\nBitmap at (13,0) with width 75 and height 75 scaled to 100 x 100"));
    }

    @Test
    public void openingAChatMarksTheChatRow() {
        signIn();
        QBUser other = QBServer.get().createUser("Sam Lee", "200002", null);
        // A private message from another user gives the chat list a room to open.
        QBServer.get().sendPrivateMessage(other.getId(), me(), "hi");
        tapDrawerRow(main, 2);
        final ListView rooms = (ListView) main.findViewById(R.id.roomsList);
        waitFor(new Check() {
            public boolean ok() {
                return rooms.getAdapter() != null && rooms.getAdapter().getCount() > 0;
            }
        });
        rooms.performItemClick(null, 0, 0);
        idle();
        assertEquals("Chat", title());
        // The Chat screen marks the Chat Dialogs row: rowBold index 1, drawer row 2.
        assertTrue(rowBold(1));
    }
}
