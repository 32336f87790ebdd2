/*
 * Robolectric tests for the chat list and chat screen against the stub QuickBlox server. They
 * cover new-match tiles, conversation rows, the new/existing counts, pull-to-refresh, dropping
 * dialogs whose users were deleted, unread handling in the menu, and sending and receiving
 * messages. Each test signs in, seeds the server, and opens the list through drawer row 2 or the
 * chat menu item. Views are read through adapters and view ids, with polling until answers from
 * other threads have reached the main thread.
 */
package com.caldetix;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetix.utils.CustomSwipeRefresh;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.QBServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatTest extends AppTest {

    /**
     * The same server instance that AppTest resets before each test.
     */
    private final QBServer server = QBServer.get();

    private QBUser user(String name, String fb) {
        return server.createUser(name, fb, null);
    }

    private ViewGroup tiles() {
        return (ViewGroup) main.findViewById(R.id.new_matches_container);
    }

    private ListView list(int id) {
        return (ListView) main.findViewById(id);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String tile(int i) {
        return text(tiles().getChildAt(i), R.id.new_match_text);
    }

    private View row(int i) {
        ListView rooms = list(R.id.roomsList);
        // Builds a fresh row view from the adapter for the given position, rather than reading an
        // on-screen child.
        return rooms.getAdapter().getView(i, null, rooms);
    }

    private String counts() {
        // Reads as new/existing. For example, 1/1 means one match tile and one conversation row.
        return text(main.getWindow().getDecorView(), R.id.new_matches_text) + "/"
                + text(main.getWindow().getDecorView(), R.id.existing_matches_text);
    }

    private void waitCounts(final String expected) {
        waitFor(new Check() {
            public boolean ok() {
                return expected.equals(counts());
            }
        });
        // The extra 200 ms lets work posted after the counts change run before the test asserts.
        later(200);
    }

    /** Waits for the Facebook photos, cropped and scaled (unlike the placeholder) to 100 or 200 px. */
    private void waitPhoto(final int row, final int tile) {
        // The expected size is 200 px at a density of 2.0 or more, and 100 px otherwise.
        final int size = main.getResources().getDisplayMetrics().density >= 2.0 ? 200 : 100;
        waitFor(new Check() {
            public boolean ok() {
                return (row < 0 || width(row(row), R.id.dialogImage) == size)
                        && (tile < 0 || width(tiles().getChildAt(tile), R.id.new_match_img) == size);
            }
        });
    }

    private static int width(View v, int id) {
        Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
        // A missing drawable counts as width 0, which never equals the expected size.
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    private String title() {
        return String.valueOf(main.getActionBar().getTitle());
    }

    private void pull() {
        CustomSwipeRefresh swipe = (CustomSwipeRefresh) main.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 60 and 400, then up at 800: a long downward drag at x 50.
        float[] ys = {10, 60, 400, 800};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times t, t+1, t+2 and so on keep the gesture in order.
            swipe.onTouchEvent(MotionEvent.obtain(t, t + i, action, 50, ys[i], 0));
        }
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so end the spinner's animation as the next frame would: its end calls the
        // refresh listener
        ReflectionHelpers.callInstanceMethod(swipe.getChildAt(1), "onAnimationEnd");
    }

    @Test
    public void chatListShowsMatchesConversationsCountsAndReloadsOnPull() {
        signIn();
        QBUser sam = user("Sam Lee", "200002");
        QBUser kim = user("Kim Park", "200003");
        // Sam has a dialog with no messages, so he shows as a tile. Kim has sent a message, so he
        // shows as a row. Tiles and rows show first names only.
        server.createPrivateDialog(me(), sam.getId());
        server.sendPrivateMessage(kim.getId(), me(), "hello");
        tapDrawerRow(main, 2);
        waitCounts("1/1");
        assertEquals("Sam", tile(0));
        assertEquals("Kim", text(row(0), R.id.dialogName));
        assertEquals("hello", text(row(0), R.id.dialogLastMessage));
        waitPhoto(0, 0);

        server.sendPrivateMessage(sam.getId(), me(), "hey");
        // Once Sam has written, the pull reloads the list: his tile goes, and his row comes first
        // as the newest conversation, giving 0/2.
        pull();
        waitCounts("0/2");
        assertEquals(0, tiles().getChildCount());
        assertEquals("Sam", text(row(0), R.id.dialogName));
        assertEquals("hey", text(row(0), R.id.dialogLastMessage));
        assertFalse(((CustomSwipeRefresh) main.findViewById(R.id.swipeContainer)).isRefreshing());
    }

    @Test
    public void failedReloadStopsTheSpinnerAndKeepsTheList() {
        signIn();
        QBUser kim = user("Kim Park", "200003");
        server.sendPrivateMessage(kim.getId(), me(), "hello");
        tapDrawerRow(main, 2);
        waitCounts("0/1");
        // With no session user the reload fails, yet the spinner must stop and the earlier list
        // must remain.
        server.setSessionUser(null);
        pull();
        later(500);
        assertFalse(((CustomSwipeRefresh) main.findViewById(R.id.swipeContainer)).isRefreshing());
        assertEquals("0/1", counts());
        assertEquals("Kim", text(row(0), R.id.dialogName));
    }

    @Test
    public void dialogsOfMissingUsersAreDropped() {
        signIn();
        QBUser sam = user("Sam Lee", "200002");
        QBUser kim = user("Kim Park", "200003");
        QBUser ann = user("Ann Fox", "200004");
        QBUser bob = user("Bob Ray", "200005");
        server.createPrivateDialog(me(), sam.getId());
        server.createPrivateDialog(me(), ann.getId());
        server.sendPrivateMessage(kim.getId(), me(), "hello");
        server.sendPrivateMessage(bob.getId(), me(), "yo");
        // After Sam and Bob are deleted, their dialogs are left out of the list and removed from
        // the server, leaving two dialogs for me.
        server.deleteUser(sam.getId());
        server.deleteUser(bob.getId());
        tapDrawerRow(main, 2);
        waitCounts("1/1");
        // The second tile view still exists but is GONE.
        assertEquals(View.GONE, tiles().getChildAt(1).getVisibility());
        assertEquals("Ann", tile(0));
        assertEquals(1, list(R.id.roomsList).getAdapter().getCount());
        assertEquals("Kim", text(row(0), R.id.dialogName));
        waitPhoto(0, -1);
        assertNull(server.findPrivateDialog(me(), sam.getId()));
        assertNull(server.findPrivateDialog(me(), bob.getId()));
        assertEquals(2, server.dialogsFor(me()).size());
    }

    private ListView openRow() {
        // Clicks row 0 without passing a view.
        list(R.id.roomsList).performItemClick(null, 0, 0);
        idle();
        assertEquals("Chat", title());
        return list(R.id.messagesList);
    }

    private void send(String text) {
        ((TextView) main.findViewById(R.id.messageEdit)).setText(text);
        main.findViewById(R.id.sendButton).performClick();
    }

    private void waitCount(final ListView l, final int n) {
        waitFor(new Check() {
            public boolean ok() {
                return l.getAdapter().getCount() == n;
            }
        });
    }

    /** The message's text, with "<" or ">" before it for a message shown on the left or on the right. */
    private String message(ListView l, int i) {
        TextView t = (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.messageText);
        int g = t.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        // "?" marks text aligned neither left nor right.
        return (g == Gravity.RIGHT ? ">" : g == Gravity.LEFT ? "<" : "?") + t.getText();
    }

    @Test
    public void chatScreenShowsHistorySendsAndReceives() {
        signIn();
        QBUser kim = user("Kim Park", "200003");
        server.sendPrivateMessage(kim.getId(), me(), "hello");
        server.sendPrivateMessage(me(), kim.getId(), "hey Kim");
        tapDrawerRow(main, 2);
        waitCounts("0/1");
        ListView messages = openRow();
        waitCount(messages, 2);
        assertEquals("<hello", message(messages, 0));
        // Kim's message sits on the left and mine on the right, oldest first.
        assertEquals(">hey Kim", message(messages, 1));

        send("how are you?");
        // The sent message shows at once. The server stores it as the dialog's third message, and
        // it is the last message seen from either side.
        assertEquals(">how are you?", message(messages, 2));
        List<QBChatMessage> stored = server.messages(server.findPrivateDialog(me(), kim.getId()).getDialogId());
        assertEquals("how are you?", stored.get(2).getBody());
        assertEquals("how are you?", server.findPrivateDialog(kim.getId(), me()).getLastMessage());

        server.sendPrivateMessage(kim.getId(), me(), "fine");
        waitCount(messages, 4);
        assertEquals("<fine", message(messages, 3));
    }

    @Test
    public void tileOpensChatThatSendsNoBlankAndLeavingStopsListening() {
        signIn();
        QBUser sam = user("Sam Lee", "200002");
        String id = server.createPrivateDialog(me(), sam.getId()).getDialogId();
        tapDrawerRow(main, 2);
        waitCounts("1/0");
        tiles().getChildAt(0).performClick();
        idle();
        assertEquals("Chat", title());
        ListView messages = list(R.id.messagesList);
        later(200);
        // Text made only of spaces neither shows in the list nor reaches the server.
        send("  ");
        later(200);
        assertEquals(0, messages.getAdapter().getCount());
        assertEquals(0, server.messages(id).size());
        send("hi Sam");
        assertEquals(1, server.messages(id).size());

        // Back returns to Home. The message Sam sends afterwards does not reach the old adapter,
        // so its count stays 1.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Home", title());
        server.sendPrivateMessage(sam.getId(), me(), "hey");
        later(200);
        assertEquals(1, messages.getAdapter().getCount());
    }

    @Test
    public void unreadItemShowsUntilReadAndBothOpenTheList() {
        signIn();
        QBUser kim = user("Kim Park", "200003");
        server.sendPrivateMessage(kim.getId(), me(), "hello");
        // Before the list opens, the unread message shows the unread item and hides the plain chat
        // item.
        main.onOptionsItemSelected(main.chatButton);
        waitCounts("0/1");
        assertEquals("Chat Dialogs", title());
        assertTrue(main.unreadChatButton.isVisible());
        assertFalse(main.chatButton.isVisible());

        // Opening the conversation reads it, so once back on the list the plain chat item returns.
        openRow();
        later(200);
        main.onOptionsItemSelected(main.unreadChatButton);
        idle();
        assertEquals("Chat Dialogs", title());
        waitFor(new Check() {
            public boolean ok() {
                return main.chatButton.isVisible();
            }
        });
        assertFalse(main.unreadChatButton.isVisible());
    }
}
