/*
 * Robolectric tests of the profile screen, both for the signed-in user and for other users opened
 * read-only. Each test seeds the stub QuickBlox server (users, custom data, stored photo files)
 * and the stub account file, opens the screen through open() or the main activity, drives its
 * views, then waits on what the app writes back to the server. Photo slots are tracked by their
 * view tags: "0" marks an empty slot, and a filled slot holds "<url>@<id>", which waitTag(),
 * saved() and fileId() read. The v() override sends each lookup through the fragment in the
 * content frame, so views can only be read once a screen is open there.
 */
package com.caldetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.quickblox.content.model.QBFile;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.QBServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Maps the slot index 0..2 used by waitTag and addPhoto to the image view whose tag holds that
     * slot's photo.
     */
    private static final int[] SLOTS = {R.id.pPic, R.id.pPic2, R.id.pPic3};

    private static void account(String extra) throws Exception {
        // Each call writes a new temp file and repoints the stub.facebookAccount property at it.
        // The id and name stay fixed and only the extra lines, such as birthday and gender, vary;
        // an empty extra leaves them out, which the prompt test relies on.
        File f = File.createTempFile("account", ".properties");
        Files.write(f.toPath(), ("id=100001\nname=Sam Reed\n" + extra).getBytes());
        System.setProperty("stub.facebookAccount", f.getPath());
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank RGB image of the given size as PNG bytes; only the size matters to these
        // tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A photo stored on the server, as "<url>@<id>". */
    private static String blob() throws Exception {
        // Uploads a 40x30 PNG straight to the stub server, so a test can put the result into
        // custom data before the app starts, in the same url@id shape the app keeps in
        // blobs1..blobs3.
        QBFile f = QBServer.get().storeFile(png(40, 30));
        return f.getPublicUrl() + "@" + f.getId();
    }

    private void open() {
        // The profile is opened only once the app has a user location; drawer row 3 is Profile, as
        // ShellTest's title list shows.
        signIn();
        waitFor(new Check() {
            public boolean ok() {
                return main.app.getUserLocation() != null;
            }
        });
        tapDrawerRow(main, 3);
    }

    @Override
    protected View v(int id) {
        // Overrides the base lookup to search only the view of the fragment currently in
        // content_frame, so ids resolve on the screen that is showing now.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
    }

    private String saved() {
        // Reads the custom data as the stub server holds it, i.e. what the app has saved rather
        // than its local copy; it can be null before the first save, which the first test waits
        // out.
        return QBServer.get().user(me()).getCustomData();
    }

    private void waitTag(final int slot) {
        waitFor(new Check() {
            public boolean ok() {
                // The tag stays "0" while the slot is empty; any other value means a url@id has
                // been set, by a pick or by a download.
                return !"0".equals(v(SLOTS[slot]).getTag());
            }
        });
    }

    private void pick(Uri uri) {
        v(R.id.addIMG).performClick();
        // Confirms the dialog that addIMG opens; its positive button is what leads on to the image
        // picker.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picker must have been started for a result with ACTION_PICK; the chosen uri is then
        // handed back as RESULT_OK, as a gallery would return it.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, i.getAction());
        shadowOf(main).receiveResult(i, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private String addPhoto(int slot) throws Exception {
        File f = new File(main.getCacheDir(), "pick.png");
        // The 300x200 image is written under a fixed name in the cache dir, so each call
        // overwrites the previous pick.
        Files.write(f.toPath(), png(300, 200));
        pick(Uri.fromFile(f));
        waitTag(slot);
        final String tag = (String) v(SLOTS[slot]).getTag();
        // Waiting for the server copy as well keeps later assertions on saved() and on the next
        // slot independent of upload timing.
        waitFor(new Check() {
            public boolean ok() {
                return saved().contains(tag);
            }
        });
        return tag;
    }

    private boolean walkthrough() {
        // True when any direct child of the window's decor view is a TapTargetView, i.e. the
        // walkthrough overlay is up.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return true;
            }
        }
        return false;
    }

    private static int fileId(String tag) {
        // Parses the part after '@' of a url@id tag as the stored file id; a tag ending in "@17"
        // gives 17.
        return Integer.parseInt(tag.split("@")[1]);
    }

    @Test
    public void firstVisitShowsAccountDataSavesDefaultsAndWalkthrough() throws Exception {
        // Account data with both birthday and gender: the screen shows them, and the walkthrough
        // appears on this first visit.
        account("birthday=" + dob(30) + "\ngender=female\n");
        open();
        assertEquals("Sam, 30", text(R.id.nameAge));
        assertEquals("Female", text(R.id.userGender));
        assertEquals("Portugal", text(R.id.userLocation));
        assertTrue(walkthrough());
        waitFor(new Check() {
            public boolean ok() {
                return saved() != null;
            }
        });
        // The first save must hold the account's birthday and gender, the location, and a blobs1
        // key.
        assertTrue(saved(), saved().contains("dob=" + dob(30)) && saved().contains("gender=female")
                && saved().contains("location=Portugal") && saved().contains("blobs1="));
    }

    @Test
    public void storedDataFillsProfileWithoutPromptsOrWalkthrough() throws Exception {
        account("");
        // Custom data is a braced list of key=value entries separated by ", "; with dob, gender
        // and bio already stored, no prompt dialog and no walkthrough appear.
        QBServer.get().createUser("Sam Reed", "100001", "{dob=" + dob(30) + ", gender=male, bio=Hello there}");
        open();
        assertEquals("Sam, 30", text(R.id.nameAge));
        assertEquals("Male", text(R.id.userGender));
        assertEquals("Hello there", text(R.id.bio));
        assertNull(dialog());
        assertFalse(walkthrough());
    }

    @Test
    public void missingBirthdayAndGenderArePromptedAndSaved() throws Exception {
        account("");
        open();
        // With neither birthday nor gender known, two dialogs are shown; the first is reached
        // through the shown-dialog list and the other through dialog(), and each is confirmed with
        // its positive button.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Female", text(R.id.userGender));
        waitFor(new Check() {
            public boolean ok() {
                return saved().contains("dob=08/07/1995") && saved().contains("gender=female");
            }
        });
    }

    @Test
    public void doneSavesBioThatReopensWhole() throws Exception {
        open();
        EditText bio = (EditText) v(R.id.bio);
        bio.setText("Likes hiking, biking");
        // Sends the action bits of the field's IME options, as pressing the keyboard's action key
        // would.
        bio.onEditorAction(bio.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // the bio takes focus again on the main thread, half a second later
        assertFalse(bio.isFocusableInTouchMode());
        later(500);
        assertTrue(bio.isFocusableInTouchMode());
        waitFor(new Check() {
            public boolean ok() {
                return saved().contains("bio=Likes hiking, biking");
            }
        });
        // The local user copy is updated as well as the server's.
        assertTrue(main.app.getCurrentQBUser().getCustomData().contains("bio=Likes hiking, biking"));
        // Going Home and back rebuilds the profile from the saved data; the bio must return whole
        // despite its comma, even though stored entries are separated by ", ".
        tapDrawerRow(main, 1);
        tapDrawerRow(main, 3);
        assertEquals("Likes hiking, biking", text(R.id.bio));
    }

    @Test
    public void photosCanBeAddedAndDeletedWithoutAFacebookToken() throws Exception {
        signIn();
        // With no Facebook access token the profile shows its load error, but adding and deleting
        // photos still work.
        com.facebook.AccessToken.setCurrentAccessToken(null);
        tapDrawerRow(main, 3);
        assertEquals("Unable to load profile.", shadowOf(dialog()).getMessage());
        addPhoto(0);
        v(R.id.pPicX).performClick();
        assertEquals("0", v(R.id.pPic).getTag());
    }

    @Test
    public void pickedPhotosFillSlotsInOrderUntilFull() throws Exception {
        open();
        // Slot i is stored as blobs(i+1) and shows its container relN; once all three are filled,
        // addIMG refuses with a message.
        for (int i = 0; i < 3; i++) {
            String tag = addPhoto(i);
            assertTrue(saved().contains("blobs" + (i + 1) + "=" + tag));
            assertTrue(QBServer.get().contentExists(fileId(tag)));
            assertTrue(shown(v(new int[]{R.id.rel1, R.id.rel2, R.id.rel3}[i])));
        }
        v(R.id.addIMG).performClick();
        assertEquals("Please delete a profile picture before adding any more.", shadowOf(dialog()).getMessage());
    }

    @Test
    public void deletePhotoEmptiesSlotAndRemovesFile() throws Exception {
        open();
        String tag = addPhoto(0);
        v(R.id.pPicX).performClick();
        assertEquals("0", v(R.id.pPic).getTag());
        assertFalse(shown(v(R.id.rel1)));
        // The local copy shows the emptied slot at once, as "blobs1=" followed by the entry
        // separator; the server copy catches up later, and only after that is the file expected to
        // be gone.
        assertTrue(main.app.getCurrentQBUser().getCustomData().contains("blobs1=,"));
        waitFor(new Check() {
            public boolean ok() {
                return saved().contains("blobs1=,");
            }
        });
        assertFalse(QBServer.get().contentExists(fileId(tag)));
    }

    @Test
    public void freedSlotTakesTheNextPhotoInTheSamePlace() throws Exception {
        open();
        addPhoto(0);
        // The first slot's left margin is recorded so the refilled slot can be checked to sit in
        // the same place.
        int margin = ((ViewGroup.MarginLayoutParams) v(R.id.pPic).getLayoutParams()).leftMargin;
        String second = addPhoto(1);
        // pPicX empties slot 0 while slot 1 stays filled; the next pick must fill slot 0 again
        // rather than go after slot 1.
        v(R.id.pPicX).performClick();
        String third = addPhoto(0);
        assertTrue(saved().contains("blobs1=" + third) && saved().contains("blobs2=" + second));
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) v(R.id.pPic).getLayoutParams()).leftMargin);
    }

    @Test
    public void storedPhotosDownloadIntoSlots() throws Exception {
        String b1 = blob();
        String b3 = blob();
        // blobs2 is stored empty, so only slots 0 and 2 get photos, and the middle container stays
        // hidden after the downloads.
        QBServer.get().createUser("Alex Morgan", "100001",
                "{dob=01/01/1990, gender=male, blobs1=" + b1 + ", blobs2=, blobs3=" + b3 + "}");
        open();
        waitTag(0);
        waitTag(2);
        assertEquals(b1, v(R.id.pPic).getTag());
        assertEquals(b3, v(R.id.pPic3).getTag());
        assertTrue(((ImageView) v(R.id.pPic3)).getDrawable() != null && shown(v(R.id.pPic3X)));
        assertFalse(shown(v(R.id.downloadDialog)) || shown(v(R.id.rel2)));
    }

    @Test
    public void recentPartnersShowAndOpenReadOnlyProfiles() throws Exception {
        QBUser a = QBServer.get().createUser("Jamie Lee", "200", "{dob=" + dob(30) + ", gender=female, location=Porto}");
        QBUser b = QBServer.get().createUser("Robin Fox", "201", "{gender=male}");
        // The recent list holds user ids joined by '#'; two ids give two recent pictures labelled
        // with first names, and the third stays hidden.
        QBServer.get().createUser("Alex Morgan", "100001", "{recent=" + a.getId() + "#" + b.getId() + "}");
        open();
        waitFor(new Check() {
            public boolean ok() {
                return text(R.id.recentPic2).equals("Robin");
            }
        });
        assertEquals("Jamie", text(R.id.recentPic1));
        assertEquals("Recent Dittos (2)", text(R.id.dittoLabel));
        assertFalse(shown(v(R.id.recentPic3)));
        v(R.id.recentPic1).performClick();
        idle();
        assertEquals("Jamie, 30", text(R.id.nameAge));
        // Their Facebook picture arrives; late answers for the closed own profile must not crash.
        waitFor(new Check() {
            public boolean ok() {
                return ((ImageView) v(R.id.fbImageView)).getDrawable() != null;
            }
        });
        // A partner's profile opened from the recent list has no add button and a bio that cannot
        // be edited.
        assertFalse(shown(v(R.id.addIMG)) || v(R.id.bio).isEnabled());
    }

    /**
     * Runs with the large-screen qualifier, and opens opponent profiles with less and less stored
     * data.
     */
    @Test
    @Config(qualifiers = "large")
    public void opponentProfileShowsTheirDataReadOnlyOnLargeScreens() throws Exception {
        String b = blob();
        QBUser op = QBServer.get().createUser("Jamie Lee", "200",
                "{dob=" + dob(30) + ", gender=female, location=Porto, bio=Hi all, blobs1=" + b + "}");
        open();
        main.launchProfileWithUser(op);
        idle();
        assertEquals("Jamie, 30", text(R.id.nameAge));
        assertEquals("Female", text(R.id.userGender));
        assertEquals("Porto", text(R.id.userLocation));
        assertEquals("Hi all", text(R.id.bio));
        waitTag(0);
        assertEquals(b, v(R.id.pPic).getTag());
        assertFalse(shown(v(R.id.addIMG)) || shown(v(R.id.pPicX)) || v(R.id.bio).isEnabled());

        // A stored profile without a location shows "Unknown" in that field.
        main.launchProfileWithUser(QBServer.get().createUser("Lou Park", "203", "{bio=Hey}"));
        idle();
        assertEquals("Unknown", text(R.id.userLocation));
        assertEquals("Hey", text(R.id.bio));

        // A user with no custom data at all cannot be shown and gets the load error dialog.
        main.launchProfileWithUser(QBServer.get().createUser("Kim Ray", "202", null));
        idle();
        assertEquals("Unable to load profile.", shadowOf(dialog()).getMessage());
    }

    @Test
    public void pickedImageIsTurnedUprightAndScaledOrIgnoredWhenUnreadable() throws Exception {
        open();
        // An unreadable pick (the file does not exist) leaves slot 0 empty; the 500 ms wait gives
        // the app time to handle it.
        pick(Uri.fromFile(new File(main.getCacheDir(), "missing.png")));
        later(500);
        assertEquals("0", v(R.id.pPic).getTag());

        File f = new File(main.getCacheDir(), "wide.jpg");
        ImageIO.write(new BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        // EXIF says to turn the 1600x800 image by 90 degrees, which makes it 800x1600 upright; the
        // upload is then scaled to 500x1000, keeping the 1:2 ratio.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // Robolectric's MediaStore gives a blank bitmap of the size hinted for the Uri.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(f), 1600, 800);
        pick(Uri.fromFile(f));
        waitTag(0);
        String tag = (String) v(R.id.pPic).getTag();
        BufferedImage up = ImageIO.read(new ByteArrayInputStream(
                QBServer.get().contentByUid(tag.split("@")[0].substring(tag.lastIndexOf('/') + 1))));
        assertEquals(500, up.getWidth());
        assertEquals(1000, up.getHeight());
    }
}
