/*
 * Shows a user profile screen built from a QuickBlox user's custom data string, in one of two
 * modes chosen through setProfileType before the view is built: another user's read-only profile
 * or the signed-in user's editable one. onCreateView binds the views, then setUpEnvironment parses
 * the stored data into the temp fields, fills name, age, gender, location and bio, and starts
 * Glide downloads for the Facebook picture, up to three photo slots and the recent users strip.
 * Each photo slot's ImageView tag holds its stored blob string, split at "@" into a URL and a file
 * id, or "0" when the slot is free. updateQBUser writes those tags, the shown text and the temp
 * fields back as a HashMap string. The gender and birth date dialogs, the bio Done key, photo
 * deletion and a successful upload into a free slot all save through updateQBUser. Downloaded and
 * uploaded photos pass through scaleImage, which fits them into a box about 1200 pixels square.
 */
package com.caldetix.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.login.widget.ProfilePictureView;
import com.caldetix.MainActivity;
import com.caldetix.R;
import com.caldetix.VideoChatApplication;
import com.caldetix.custom.CustomFragment;
import com.caldetix.utils.DataManger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * The hosting activity must be MainActivity, because onCreateView casts getActivity() to it and
 * photo picking, uploading and opening other profiles all call into it.
 */
public class Profile extends CustomFragment{

    /**
     * Assigned at the start of setUpEnvironment and read for the current QuickBlox user, the
     * Facebook profile and cached user details.
     */
    VideoChatApplication app;
    private ProfilePictureView profilePictureView;
    private ImageView fbImageView;
    private TextView nameAge;
    private TextView genderTextView;
    /**
     * Tagline field. It is disabled for opponents and is enabled only when the own profile loads
     * with a Facebook login.
     */
    private EditText bio;
    private TextView location;
    private ImageView addImage;
    /**
     * The three photo slots. Each tag is the blob string saved in custom data, or "0" for a free
     * slot. blobUploaded, deletePhoto, the add button and updateQBUser all read it.
     */
    private ImageView pPic;
    private ImageView pPic2;
    private ImageView pPic3;
    /**
     * Delete buttons for the slots. blobDownloaded and blobUploaded show them only on the own
     * profile, once a photo is in place.
     */
    private ImageView pPicX;
    private ImageView pPic2X;
    private ImageView pPic3X;
    /**
     * Gender that updateQBUser writes in preference to tempGender. It is set from stored or app
     * data, or from genderFinder.
     */
    private String gender;
    /**
     * Birth date as MM/dd/yyyy, from the app or from ageFinder. It is preferred over tempBirthday
     * when saving.
     */
    private String birthday;
    private ProfilePictureView tempProfilePic;
    private ProfilePictureView tempProfilePic2;
    private ProfilePictureView tempProfilePic3;
    private ProfilePictureView tempProfilePic4;
    private ProfilePictureView tempProfilePic5;
    /**
     * Selects read-only mode for another user. setUpEnvironment reads it once, so setProfileType
     * must run before onCreateView.
     */
    private boolean isOpponent = false;
    /**
     * True on LARGE or XLARGE screens. It makes downloadProfile request the 500 pixel picture
     * instead of the 300 pixel one.
     */
    private boolean isScreenBig = false;
    /**
     * Values parsed from stored custom data by setupMapReader. A key absent from the data leaves
     * its field null, and no custom data at all sets these to empty strings.
     */
    private String tempBirthday;
    private String tempGender;
    private String tempLocation;
    private String tempBio;
    private int profileUserID;
    /**
     * Copied into updateQBUser unchanged, so saving the profile keeps the stored favorites and
     * recent lists.
     */
    private String tempFavs = "";
    private String tempRecent = "";
    /**
     * Written back by updateQBUser only when the stored data had an isBanned key.
     */
    private String tempBanned;
    ProgressDialog progress;
    private String locationString;
    private String tempBlobs1;
    private String tempBlobs2;
    private String tempBlobs3;
    /**
     * Set in onCreateView before setUpEnvironment runs. Dialogs, photo picking, uploads and dpToPx
     * depend on it.
     */
    private MainActivity mainActivity;
    private RelativeLayout rel1;
    private RelativeLayout rel2;
    private RelativeLayout rel3;
    /**
     * Spinners for slots 0 to 2. blobDownloaded hides the one for the slot that finished.
     */
    private ProgressBar dlDialog1;
    private ProgressBar dlDialog2;
    private ProgressBar dlDialog3;
    /**
     * uploadBlob compares this against the JPEG size in whole kilobytes, so files of 102400 KB or
     * more are refused.
     */
    private static final int IMAGE_SIZE_LIMIT_KB = 100 * 1024; //100 Mb
    /**
     * Name labels for up to five recent users. recentDownloaded draws each user's round picture
     * above the text.
     */
    private TextView recentPic1;
    private TextView recentPic2;
    private TextView recentPic3;
    private TextView recentPic4;
    private TextView recentPic5;
    private RelativeLayout dittos;
    private TextView dittoText;
    /**
     * Lets the anonymous Gallery listener pass this fragment to mainActivity.pickPhoto.
     */
    private Profile frag = this;
    boolean isButtonOn = false;
    private ImageView firstOverlay;
    private View taglineLbl;
    /**
     * The user shown in opponent mode. When it is null, setUpEnvironment asks MainActivity for the
     * current opponent.
     */
    private QBUser _oppUser;
    /**
     * Counts scaleImage runs for slots 0, 1 and 2. From the second run on, the margins taken off
     * by the previous run are added back first.
     */
    private int scaleCounter1=0;
    private int scaleCounter2=0;
    private int scaleCounter3=0;


    /**
     * Inflates the large layout on LARGE or XLARGE screens and the normal one otherwise, binds the
     * views, then sets up the profile. Order matters: the views and mainActivity must be assigned
     * before setUpEnvironment, and app is only assigned inside setUpEnvironment, so the tracker
     * lines must come after that call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;

        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {

            v = inflater.inflate(com.caldetix.R.layout.profile_large, null);

        } else {

            v = inflater.inflate(com.caldetix.R.layout.profile, null);

        }

        profilePictureView = (ProfilePictureView)v.findViewById(R.id.profilePicture);
        nameAge = (TextView)v.findViewById(R.id.nameAge);
        genderTextView = (TextView)v.findViewById(R.id.userGender);
        location = (TextView)v.findViewById(R.id.userLocation);
        bio = (EditText)v.findViewById(R.id.bio);
        addImage = (ImageView)v.findViewById(R.id.addIMG);
        pPic = (ImageView)v.findViewById(R.id.pPic);
        pPic2 = (ImageView)v.findViewById(R.id.pPic2);
        pPic3 = (ImageView)v.findViewById(R.id.pPic3);
        pPicX = (ImageView)v.findViewById(R.id.pPicX);
        pPic2X = (ImageView)v.findViewById(R.id.pPic2X);
        pPic3X = (ImageView)v.findViewById(R.id.pPic3X);
        dlDialog1 = (ProgressBar)v.findViewById(R.id.downloadDialog);
        dlDialog2 = (ProgressBar)v.findViewById(R.id.downloadDialog2);
        dlDialog3 = (ProgressBar)v.findViewById(R.id.downloadDialog3);
        rel1 = (RelativeLayout)v.findViewById(R.id.rel1);
        rel2 = (RelativeLayout)v.findViewById(R.id.rel2);
        rel3 = (RelativeLayout)v.findViewById(R.id.rel3);
        taglineLbl = v.findViewById(R.id.lbl);
        recentPic1 = (TextView)v.findViewById(R.id.recentPic1);
        recentPic2 = (TextView)v.findViewById(R.id.recentPic2);
        recentPic3 = (TextView)v.findViewById(R.id.recentPic3);
        recentPic4 = (TextView)v.findViewById(R.id.recentPic4);
        recentPic5 = (TextView)v.findViewById(R.id.recentPic5);
        dittoText = (TextView)v.findViewById(R.id.dittoLabel);
        dittos = (RelativeLayout)v.findViewById(R.id.relRecent);
        fbImageView = (ImageView)v.findViewById(R.id.fbImageView);
        tempProfilePic = (ProfilePictureView)v.findViewById(R.id.tempFBPhoto);
        tempProfilePic2 = (ProfilePictureView)v.findViewById(R.id.tempFBPhoto2);
        tempProfilePic3 = (ProfilePictureView)v.findViewById(R.id.tempFBPhoto3);
        tempProfilePic4 = (ProfilePictureView)v.findViewById(R.id.tempFBPhoto4);
        tempProfilePic5 = (ProfilePictureView)v.findViewById(R.id.tempFBPhoto5);


        mainActivity = (MainActivity)getActivity();

        // Repeats the size test used for the layout choice and keeps the result in isScreenBig for
        // downloadProfile.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            isScreenBig = true;

        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE){
            isScreenBig = true;

        }

        setUpEnvironment();

        // Sends a "Profile" screen view to Google Analytics each time the view is created.
        mTracker = app.getDefaultTracker();
        mTracker.setScreenName("Profile");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    /**
     * Returns 2 × input / density, in dp. scaleImage converts that back to pixels with dpToPx, so
     * the result is about 2 × input pixels on any density. For 600: density 2 gives 600 dp and
     * 1200 px, and density 3 gives 400 dp and again 1200 px.
     */
    private float scalePicForDensity (float input) {

        return ( 2 * input/getResources().getDisplayMetrics().density );

    }

    /**
     * Margin trim for large screens. At density 2 or more the input is returned unchanged. Below 2
     * it becomes 2 × input / density, times 1.6 on the own profile or 1.45 for an opponent. For 85
     * at density 1.5: 113.3 × 1.6 ≈ 181.3, which callers truncate to 181. The result depends only
     * on density and isOpponent, so scaleImage's add-back cancels its subtraction exactly.
     */
    private float scalePicForMarginDensity (float input, int w) {

        float result = input;

        if (getResources().getDisplayMetrics().density < 2) {

            result = ( 2 * input/getResources().getDisplayMetrics().density );

            if (!isOpponent) {

                result *= 1.6;

            } else {

                result *= 1.45;

            }

        }

        return result;

    }

    /**
     * Margin trim for other screens: 4 × input / density, times a factor chosen by density band.
     * For 40: density 1 gives 160 × 2.25 = 360; density 1.5 gives 106.7 × 2.4 = 256; density 2
     * gives 80 × 2.75 = 220; density 3 gives 53.3 × 1.55 ≈ 82.7. Above 3 no factor applies, so
     * density 3.5 gives about 45.7.
     */
    private float scalePicForMarginSmall (float input) {

        float result = 4 * input/getResources().getDisplayMetrics().density;

        if (getResources().getDisplayMetrics().density <= 1) {

            result *= 2.25;

        } else if (getResources().getDisplayMetrics().density <= 1.5) {

            result *= 2.4;

        } else if (getResources().getDisplayMetrics().density <= 2) {

            result *= 2.75;

        } else if (getResources().getDisplayMetrics().density <= 3) {

            result *= 1.55;

        }

        return result;

    }

    /**
     * Call this before the view is created, because setUpEnvironment reads both values once. A
     * null user in opponent mode makes the screen fall back to MainActivity's current opponent.
     */
    public void setProfileType (boolean opp, QBUser user) {

        isOpponent = opp;

        _oppUser = user;

    }

    /**
     * Entry point for a picked photo. The bitmap is written to a JPEG and handed to MainActivity
     * for upload, unless the file is over the size limit.
     */
    public void photoReceived(Bitmap img) {

        uploadBlob(img);

    }

    /**
     * Offers only Gallery and Cancel. Gallery asks MainActivity to pick a photo, passing false as
     * the first argument and this fragment as the receiver.
     */
    public void photoAlertDialog() {

        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)

                .setTitle("Photo Uploader")
                .setMessage("Would you like to upload a photo from your gallery or camera?")
                .setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mainActivity.pickPhoto(false, frag);

                    }
                })
                .setNegativeButton("Cancel", null)
                .show();

    }

    /**
     * Fills the screen from stored custom data in one of two modes. Opponent mode hides the
     * editing controls and shows the other user's data read-only. Own-profile mode wires the add
     * and delete buttons and reads the signed-in user's data. It fills a missing birth date or
     * gender through dialogs and saves back through updateQBUser when data is absent or changed.
     */
    private void setUpEnvironment () {

        app = (VideoChatApplication)getActivity().getApplication();

        // Disabled here; only the own-profile path with a Facebook login turns it back on.
        bio.setEnabled(false);

        if (isOpponent) {

            // Recent users are shown only on the own profile.
            dittos.setVisibility(View.GONE);

            QBUser op;

            if (_oppUser == null) {

                op = ( (MainActivity) getActivity() ).getCurrentOpponent();

            } else {

                op = _oppUser;

            }

            // Opponents can neither add nor delete photos. INVISIBLE keeps the delete buttons'
            // space in the layout, unlike GONE.
            addImage.setVisibility(View.GONE);
            pPicX.setVisibility(View.INVISIBLE);
            pPic2X.setVisibility(View.INVISIBLE);
            pPic3X.setVisibility(View.INVISIBLE);
            
            if (op != null) {

                if (op.getCustomData() != null) {

                    // Starts the Facebook picture download while the text fields are being filled.
                    downloadProfile(op.getFacebookId());

                    // Fills the temp fields from the opponent's stored data; everything below in
                    // this branch reads them.
                    setupMapReader(op.getCustomData());

                    Date now = new Date();

                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

                    Date date;

                    try {

                        date = format.parse(tempBirthday != null ? tempBirthday : "");

                    } catch (ParseException E) {

                        Log.d("DATE", "PARSE FAIL");

                        date = new Date();

                    }

                    // Age is the elapsed milliseconds read as a date after the epoch. About 25
                    // years of millis lands in 1995, and 1995 - 1970 = 25. A missing or failed
                    // parse uses now, so the age shows as 0.
                    long mills = now.getTime() - date.getTime();

                    Calendar c = Calendar.getInstance();

                    c.setTimeInMillis(mills);

                    int mYear = c.get(Calendar.YEAR) - 1970;


                    // Only the first word of the full name is shown, so a two-word name with age
                    // 25 appears as the first word followed by ", 25".
                    String nameAgeString = op.getFullName().split(" ")[0] + ", " + mYear;

                    nameAge.setText(nameAgeString);

                    // Capitalises only the first letter, so "female" becomes "Female". A null or
                    // single-letter gender leaves the label as the layout set it.
                    if (tempGender != null && tempGender.length() > 1) {

                        genderTextView.setText(tempGender.substring(0, 1).toUpperCase() + tempGender.substring(1));

                    }

                    if (tempLocation == null || tempLocation.isEmpty()) {

                        location.setText("Unknown");

                    } else {

                        location.setText(tempLocation);

                    }

                    bio.setText(tempBio);


                    // A slot is loaded only when its stored value is non-null, non-empty and not
                    // "0". The null test comes first so equals never runs on null.
                    if ((tempBlobs1 != null) && (!tempBlobs1.equals("0")) && (!tempBlobs1.isEmpty())) {

                        downloadBlob(0, tempBlobs1);

                        dlDialog1.setVisibility(View.VISIBLE);

                        rel1.setVisibility(View.VISIBLE);

                    }

                    if ((tempBlobs2 != null) && (!tempBlobs2.equals("0")) && (!tempBlobs2.isEmpty())) {

                        downloadBlob(1, tempBlobs2);

                        rel2.setVisibility(View.VISIBLE);

                    }

                    if ((tempBlobs3 != null) && (!tempBlobs3.equals("0")) && (!tempBlobs3.isEmpty())) {

                        downloadBlob(2, tempBlobs3);

                        rel3.setVisibility(View.VISIBLE);

                    }

                } else {

                    // The opponent exists but has no custom data to show.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Oops")
                            .setMessage("Unable to load profile.")
                            .setPositiveButton("OK", null)
                            .show();

                }

            } else {

                // No user was passed in, and MainActivity had no current opponent either.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Oops")
                        .setMessage("Unable to load profile.")
                        .setPositiveButton("OK", null)
                        .show();

            }

        } else {

            addImage.setVisibility(View.VISIBLE);

            addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("TAG", "BUTTON CLICKED!");

                    // A slot counts as free when its tag is "0" or empty. The picker opens only
                    // while at least one slot is free.
                    boolean p1 = false;

                    boolean p2 = false;

                    boolean p3 = false;

                    if ( pPic.getTag().equals("0") || pPic.getTag().equals("") ) {

                        p1 = true;

                    }

                    if ( pPic2.getTag().equals("0") || pPic2.getTag().equals("") ) {

                        p2 = true;

                    }

                    if ( pPic3.getTag().equals("0") || pPic3.getTag().equals("") ) {

                        p3 = true;

                    }

                    if (p1 || p2 || p3) {

                        photoAlertDialog();

                    } else {

                        showAlert("Oops", "Please delete a profile picture before adding any more.");

                    }

                }
            });
            addImage.setClickable(true);
            
            // The delete buttons use slot numbers 1 to 3, unlike the 0 to 2 indices used by
            // downloads and scaleImage.
            pPicX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    Log.d("TAG", "Delete Pic 1");
                    deletePhoto(1);
                    
                }
            });
            pPicX.setClickable(true);

            pPic2X.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("TAG", "Delete Pic 2");
                    deletePhoto(2);
                    
                }
            });
            pPic2X.setClickable(true);

            pPic3X.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d("TAG", "Delete Pic 3");
                    deletePhoto(3);
                    
                }
            });
            pPic3X.setClickable(true);

            // Parses the signed-in user's stored data first, so the birth date, gender, bio and
            // photo checks below can see it.
            if (app.getCurrentQBUser().getCustomData() != null) {

                if (!app.getCurrentQBUser().getCustomData().isEmpty()) {

                    setupMapReader(app.getCurrentQBUser().getCustomData());

                }

            }

            // The own profile is shown only with a Facebook token that holds at least one
            // permission.
            boolean enableButtons = isLoggedIn();
            
            // Requests the recent users list for this user, passing this fragment along.
            DataManger.getRecentUsers(app.getCurrentQBUser(), this);

            final com.facebook.Profile user = app.getCurrentUser();

            Gson gson = new Gson();

            final String userID = user.getId();

            if (enableButtons && userID != null) {

                // Uses the Facebook id already stored on the QuickBlox user; when there is none,
                // no main picture is loaded.
                if (app.getCurrentQBUser().getFacebookId() != null) {
                    
                    downloadProfile(app.getCurrentQBUser().getFacebookId());
                    
                }
                
                // The app's cached birthday takes precedence over the stored one whenever it is
                // set.
                birthday = app.getUserBirthday();

                Date date = new Date();

                Date now = new Date();

                // With no birth date anywhere, the date dialog opens and date stays at now until
                // it is answered, so the age first shows 0.
                if (birthday == null && tempBirthday == null) {

                    ageFinder();

                } else {

                    if (tempBirthday != null) {

                        // A stored "Unknown", which updateQBUser writes when no date was known,
                        // also opens the date dialog.
                        if (tempBirthday.equalsIgnoreCase("unknown")) {

                            ageFinder();

                        } else {

                            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

                            try {

                                // The app's birthday is parsed whenever it is set, even though a
                                // stored one exists.
                                if (birthday == null) {

                                    date = format.parse(tempBirthday);

                                } else {

                                    date = format.parse(birthday);

                                }

                            } catch (ParseException E) {

                                Log.d("DATE", "PARSE FAIL");

                                date = new Date();

                            }

                        }

                    } else {

                        // Reached only when tempBirthday is null, so birthday is set here and the
                        // second branch parses it.
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

                        try {

                            if (birthday == null) {

                                date = format.parse(tempBirthday);

                            } else {

                                date = format.parse(birthday);

                            }

                        } catch (ParseException E) {

                            Log.d("DATE", "PARSE FAIL");

                            date = new Date();

                        }

                    }

                }

                // Uses the same elapsed-time reading as the opponent branch. A birthday parsed 30
                // years ago gives elapsed millis that fall near the year 2000, so the age shows
                // 30.
                long mills = now.getTime() - date.getTime();

                Calendar c = Calendar.getInstance();

                c.setTimeInMillis(mills);

                int mYear = c.get(Calendar.YEAR) - 1970;

                // The stored gender takes precedence over the app's value. Only a null or empty
                // stored value falls back to the app, and with neither available the gender is
                // empty.
                if (app.getUserGender() != null) {

                    if (tempGender != null) {

                        if (tempGender.length() > 0) {

                            gender = tempGender;

                        } else {

                            gender = app.getUserGender();

                        }

                    } else {

                        gender = app.getUserGender();

                    }

                } else {

                    if (tempGender != null && tempGender.length() > 0) {

                        gender = tempGender;

                    } else {

                        gender = "";

                    }

                }

                // Any value other than male or female, compared ignoring case and including empty,
                // opens the one-time gender dialog.
                if (!gender.equalsIgnoreCase("male") && !gender.equalsIgnoreCase("female")) {

                    genderFinder();

                }

                Log.d("1", gender);

                String nameAgeString = user.getName().split(" ")[0] + ", " + mYear;


                // Location priority: the app's user location if non-empty, then the Facebook
                // location, then the device locale's country name, then "Unknown".
                locationString = "";

                if (app.getUserFBLocation() != null) {

                    locationString = app.getUserFBLocation();

                }

                // Display name of the current locale's country, used only as a location fallback.
                String locale = this.getActivity().getResources().getConfiguration().locale.getDisplayCountry();

                nameAge.setText(nameAgeString);

                if (gender.length() > 1) {

                    genderTextView.setText(gender.substring(0, 1).toUpperCase() + gender.substring(1));

                }

                if (app.getUserLocation() != null) {

                    if (!app.getUserLocation().isEmpty()) {

                        locationString = app.getUserLocation();

                    }

                }

                if (!locationString.isEmpty()) {

                    location.setText(locationString);

                } else if (locale != null) {

                    location.setText(locale);

                } else {

                    location.setText("Unknown");

                }

                // When the app reports empty custom data, the profile is saved once here and the
                // two-step tutorial starts.
                if (app.isCustomDataEmpty()) {

                    updateQBUser();

                    launchOverlay();

                }

                // A single space is shown when there is no bio. Because a space is not empty, a
                // later updateQBUser saves it as the bio.
                if (tempBio != null) {

                    if (!tempBio.isEmpty()) {

                        bio.setText(tempBio);

                    } else {

                        bio.setText(" ");

                    }

                } else {

                    bio.setText(" ");

                }

                // Same slot loading as in the opponent branch.
                if ((tempBlobs1 != null) && (!tempBlobs1.equals("0")) && (!tempBlobs1.isEmpty())) {

                    downloadBlob(0, tempBlobs1);

                    dlDialog1.setVisibility(View.VISIBLE);

                    rel1.setVisibility(View.VISIBLE);

                }

                if ((tempBlobs2 != null) && (!tempBlobs2.equals("0")) && (!tempBlobs2.isEmpty())) {

                    downloadBlob(1, tempBlobs2);

                    rel2.setVisibility(View.VISIBLE);

                }

                if ((tempBlobs3 != null) && (!tempBlobs3.equals("0")) && (!tempBlobs3.isEmpty())) {

                    downloadBlob(2, tempBlobs3);

                    rel3.setVisibility(View.VISIBLE);

                }

                // The bio becomes editable but not focusable, and the keyboard is hidden, so the
                // screen opens without it. scheduleBioFocus makes the bio tappable again after 500
                // ms.
                bio.setEnabled(true);

                InputMethodManager imm = ( InputMethodManager ) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );

                imm.hideSoftInputFromWindow(bio.getWindowToken(), 0);

                Log.d("1", "HIDE KEYBOARD!");

                bio.setFocusable(false);

                scheduleBioFocus();

                // Saves again only if the stored data is still null or empty. If the
                // isCustomDataEmpty block above ran, updateQBUser has already set it locally, so
                // this save is skipped.
                if ((app.getCurrentQBUser().getCustomData() == null)
                        || ((app.getCurrentQBUser().getCustomData() != null)
                        && (app.getCurrentQBUser().getCustomData().isEmpty()))) {

                    updateQBUser();

                }

            } else {

                // Shown when there is no usable Facebook login or the Facebook user has no id.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Oops")
                        .setMessage("Unable to load profile.")
                        .setPositiveButton("OK", null)
                        .show();

            }

            bio.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if ( event != null && ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {

                        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

                        in.hideSoftInputFromWindow( bio.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

                        Log.d("1", "Validating!");

                        handled = true;

                    }

                    return handled;
                }
            });

            // On the IME Done action, hides the keyboard and makes the bio unfocusable, with touch
            // focus restored after 500 ms. It then saves the whole profile, bio included, and
            // reports the action as handled.
            bio.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        InputMethodManager imm = ( InputMethodManager ) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );

                        imm.hideSoftInputFromWindow(bio.getWindowToken(), 0);

                        Log.d("1", "HIDE KEYBOARD!");

                        bio.setFocusable(false);

                        scheduleBioFocus();

                        updateQBUser();

                        handled = true;

                    }

                    return handled;

                }
            });

        }

    }

    /**
     * Runs a two-step tutorial over the add-photo button and then the tagline label. Tapping
     * outside cannot dismiss either step, and the listener takes no action at any step.
     */
    private void launchOverlay() {

        new TapTargetSequence(mainActivity)
                .targets(
                        TapTarget.forView(addImage, "Upload Photos", "Tap here to upload a photo to your profile.")
                        .outerCircleColor(R.color.status_bar_cyan)      // Specify a color for the outer circle
                        .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                        .targetCircleColor(R.color.gray)   // Specify a color for the target circle
                        .titleTextSize(20)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(17)                  // Specify the size (in sp) of the description text
                        .descriptionTextColor(R.color.white)
                        .textColor(R.color.white)            // Specify a color for both the title and description text
                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                        .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                        .drawShadow(true)                   // Whether to draw a drop shadow or not
                        .cancelable(false)                  // Whether tapping outside the outer circle dismisses the view
                        .tintTarget(false)                   // Whether to tint the target view's color
                        .targetRadius(80),                  // Specify the target radius (in dp)
                        TapTarget.forView(taglineLbl, "Tagline", "Add a tagline to describe yourself!")
                                .outerCircleColor(R.color.status_bar_cyan)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.gray)   // Specify a color for the target circle
                                .titleTextSize(20)
                                .titleTextColor(R.color.white)
                                .descriptionTextSize(17)                  // Specify the size (in sp) of the description text
                                .descriptionTextColor(R.color.white)
                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                                .drawShadow(true)                   // Whether to draw a drop shadow or not
                                .cancelable(false)                  // Whether tapping outside the outer circle dismisses the view
                                .tintTarget(false)                   // Whether to tint the target view's color
                                .targetRadius(80)  // Specify the target radius (in dp)


                ).listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {

                    }
                }).start();

    }

    public void removeOverlay () {

        firstOverlay.setVisibility(View.GONE);

    }

    /**
     * Asks for a birth date in a dialog that cannot be cancelled. On Set, the date goes into
     * birthday as MM/dd/yyyy, the name label shows the new age, and the profile is saved.
     */
    private void ageFinder () {

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        final DatePicker picker = new DatePicker(mainActivity);

        picker.setCalendarViewShown(false);

        Calendar c = Calendar.getInstance();

        // This sets the latest selectable birth date; the initial selection is five years earlier.
        c.set(2000, Calendar.AUGUST, 7);

        picker.setMaxDate(c.getTimeInMillis());

        picker.updateDate(1995, Calendar.AUGUST, 7);

        builder.setTitle("Select your D.O.B");

        builder.setView(picker);

        builder.setCancelable(false);

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Date date;

                Date now = new Date();

                int year = picker.getYear();

                int month = picker.getMonth();

                int day = picker.getDayOfMonth();

                Calendar calendar = Calendar.getInstance();

                calendar.set(year, month, day);

                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

                // Formatting and then parsing drops the time of day from the Calendar, so the age
                // counts from midnight of the picked date.
                birthday = format.format(calendar.getTime());

                try {

                    date = format.parse(birthday);

                } catch (ParseException E) {

                    Log.d("DATE", "PARSE FAIL");

                    date = new Date();

                }

                // A date picked 20 years and a few days back gives elapsed millis that fall early
                // in 1990, so the age shows 20.
                long mills = now.getTime() - date.getTime();

                Calendar c = Calendar.getInstance();

                c.setTimeInMillis(mills);

                int mYear = c.get(Calendar.YEAR) - 1970;

                String nameAgeString = app.getCurrentUser().getName().split(" ")[0] + ", " + mYear;

                nameAge.setText(nameAgeString);

                updateQBUser();

            }

        });

        builder.show();


    }

    /**
     * Forced choice between male and female that cannot be cancelled. The negative button is Male
     * and the positive one is Female. Either choice updates the label and saves the profile at
     * once.
     */
    private void genderFinder() {

        new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Gender")
                .setCancelable(false)
                .setMessage("Please select your gender. Remember, once you select this, it cannot be edited!")
                .setNegativeButton("Male", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        Profile.this.gender = "male";

                        if (Profile.this.gender.length() > 1) {

                            genderTextView.setText(Profile.this.gender.substring(0, 1).toUpperCase() + Profile.this.gender.substring(1));


                        }

                        updateQBUser();

                    }

                })
                .setPositiveButton("Female", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Profile.this.gender = "female";

                        if (Profile.this.gender.length() > 1) {
                            genderTextView.setText(Profile.this.gender.substring(0, 1).toUpperCase() + Profile.this.gender.substring(1));
                        }

                        updateQBUser();

                    }

                })
                .show();

    }

    /**
     * Fills up to five labels in list order with each user's first name. It starts a picture
     * download for users with a Facebook id and makes each label open that user's profile. For
     * three users, labels four and five are hidden and the header reads "Recent Dittos (3)". For
     * seven users, all five labels show and the header reads "(7)".
     */
    public void setUpRecents (ArrayList<QBUser> users) {

        int counter = 0;

        dittos.setVisibility(View.VISIBLE);

        // u is final, so each click listener keeps its own user.
        for (final QBUser u : users) {

            if (counter == 0) {

                recentPic1.setText(u.getFullName().split(" ")[0]);

                if (u.getFacebookId() != null) {

                    downloadRecent(0, u.getFacebookId());

                }

                recentPic1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mainActivity.launchProfileWithUser(u);

                    }
                });

            } else if (counter == 1) {

                recentPic2.setText(u.getFullName().split(" ")[0]);

                if (u.getFacebookId() != null) {

                    downloadRecent(1, u.getFacebookId());

                }

                recentPic2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mainActivity.launchProfileWithUser(u);

                    }
                });

            } else if (counter == 2) {

                recentPic3.setText(u.getFullName().split(" ")[0]);

                if (u.getFacebookId() != null) {

                    downloadRecent(2, u.getFacebookId());

                }

                recentPic3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mainActivity.launchProfileWithUser(u);

                    }
                });

            } else if (counter == 3) {

                recentPic4.setText(u.getFullName().split(" ")[0]);

                if (u.getFacebookId() != null) {

                    downloadRecent(3, u.getFacebookId());

                }

                recentPic4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mainActivity.launchProfileWithUser(u);

                    }
                });

            } else if (counter == 4) {


                recentPic5.setText(u.getFullName().split(" ")[0]);

                if (u.getFacebookId() != null) {

                    downloadRecent(4, u.getFacebookId());

                }

                recentPic5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mainActivity.launchProfileWithUser(u);

                    }
                });

            }

            counter++;

        }
        
        // Hides the labels beyond the number of users. Five or more users hide none.
        if (counter == 4) {
            
            recentPic5.setVisibility(View.GONE);
            
        } else if (counter == 3) {

            recentPic5.setVisibility(View.GONE);
            recentPic4.setVisibility(View.GONE);

        } else if (counter == 2) {

            recentPic5.setVisibility(View.GONE);
            recentPic4.setVisibility(View.GONE);
            recentPic3.setVisibility(View.GONE);

        } else if (counter == 1) {

            recentPic5.setVisibility(View.GONE);
            recentPic4.setVisibility(View.GONE);
            recentPic3.setVisibility(View.GONE);
            recentPic2.setVisibility(View.GONE);

        } else if (counter < 1) {

            recentPic5.setVisibility(View.GONE);
            recentPic4.setVisibility(View.GONE);
            recentPic3.setVisibility(View.GONE);
            recentPic2.setVisibility(View.GONE);
            recentPic1.setVisibility(View.GONE);
        
        }

        String labelText ="Recent Dittos (" + counter + ")";

        dittoText.setText(labelText);

    }

    /**
     * After three seconds on the main thread, copies the drawable of profilePictureView's first
     * child into fbImageView and hides profilePictureView. This needs that child to hold a
     * drawable by then.
     */
    private void addFBImage (final ImageView imageView, final ProfilePictureView picture) {

        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                fbImageView.setVisibility(View.VISIBLE);

                fbImageView.setImageDrawable( ( (ImageView)profilePictureView.getChildAt(0)).getDrawable() );

                profilePictureView.setVisibility(View.GONE);

            }
        }, 3000);



    }

    /**
     * After one second, takes the bitmap shown in each picture view's first child, rounds it, and
     * sets it above the text of the label at the same index. textViews sets the count, and the
     * Handler runs on the calling thread's looper.
     */
    private void addTopDrawable (final ArrayList<TextView> textViews, final ArrayList<ProfilePictureView> pictureViews) {

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                for (int j = 0; j < textViews.size(); j++) {

                    Bitmap bitmap = ( (BitmapDrawable)((ImageView)pictureViews.get(j).getChildAt(0)).getDrawable()).getBitmap();

                    bitmap = getRoundedCornerBitmap(bitmap);

                    Drawable drawable = new BitmapDrawable(getResources(),bitmap);

                    textViews.get(j).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

                }

            }
        },1000);


    }

    /**
     * Returns a two-letter country code from the SIM or, on non-CDMA phones, from the current
     * network. It returns null otherwise, including when any exception is thrown.
     */
    public static String getUserCountry(Context context) {

        try {

            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            final String simCountry = tm.getSimCountryIso();

            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available

                return simCountry;

            }

            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA

                String networkCountry = tm.getNetworkCountryIso();

                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available

                    return networkCountry;

                }

            }

        }

        catch (Exception e) { }

        return null;

    }

    /**
     * Draws an opaque rounded rectangle with a 100 pixel corner radius as a mask. It then draws
     * the source with SRC_IN, so only pixels inside that shape remain. A 200 × 200 input with
     * radius 100 comes out as a full circle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final RectF rectF = new RectF(rect);

        final float roundPx = 100;

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);

        // Only this colour's alpha matters as a mask; SRC_IN keeps the bitmap's own colours.
        paint.setColor(0xff424242);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;

    }

    /**
     * Called from a Glide target with slot index 0 to 2. Hides that slot's spinner. When a bitmap
     * arrived, it shows the image and stores the blob string in the tag so later saves and
     * deletions see it. It also shows the delete button on the own profile and scales the image.
     */
    private void blobDownloaded (Bitmap img, String blob, int section) {

        if (section == 0) {

            dlDialog1.setVisibility(View.INVISIBLE);

        } else if (section == 1) {

            dlDialog2.setVisibility(View.INVISIBLE);

        } else if (section == 2) {

            dlDialog3.setVisibility(View.INVISIBLE);

        }

        if (img != null) {

            if (section == 0) {

                pPic.setImageBitmap(img);

                pPic.setTag(blob);

                pPic.setVisibility(View.VISIBLE);
                
                if (!isOpponent) {
                    
                    pPicX.setVisibility(View.VISIBLE);
                    
                }

                scaleImage(pPic, 0);

            } else if (section == 1) {

                pPic2.setImageBitmap(img);

                pPic2.setTag(blob);

                if (!isOpponent) {

                    pPic2X.setVisibility(View.VISIBLE);

                }

                scaleImage(pPic2, 1);

            } else if (section == 2) {

                pPic3.setImageBitmap(img);

                pPic3.setTag(blob);

                if (!isOpponent) {

                    pPic3X.setVisibility(View.VISIBLE);

                }

                scaleImage(pPic3, 2);

            }

        }

    }

    /**
     * Puts a newly uploaded photo into the first slot whose tag is exactly "0", shows its
     * container and delete button, scales it and saves. With no such slot, nothing changes and
     * nothing is saved. blob is stored as given; downloadBlob later takes the part before "@" as
     * the URL and deletePhoto the part after it as the file id.
     */
    public void blobUploaded (Bitmap b, String blob) {

        if ( pPic.getTag().equals("0") ) {

            pPic.setTag(blob);

            pPic.setImageBitmap(b);

            pPicX.setVisibility(View.VISIBLE);

            rel1.setVisibility(View.VISIBLE);

            scaleImage(pPic, 0);

            updateQBUser();

        } else if ( pPic2.getTag().equals("0") ) {

            pPic2.setTag(blob);

            pPic2.setImageBitmap(b);

            pPic2X.setVisibility(View.VISIBLE);

            rel2.setVisibility(View.VISIBLE);

            scaleImage(pPic2, 1);

            updateQBUser();

        } else if ( pPic3.getTag().equals("0") ) {

            pPic3.setTag(blob);

            pPic3.setImageBitmap(b);

            pPic3X.setVisibility(View.VISIBLE);

            rel3.setVisibility(View.VISIBLE);

            scaleImage(pPic3, 2);

            updateQBUser();


        }

    }

    /**
     * Compresses the bitmap to a cache JPEG and forwards the file and bitmap to MainActivity. The
     * size check divides bytes by 1024 with integer division before comparing with the limit.
     */
    private void uploadBlob (final Bitmap b) {

        File file = fileFromBitmap(b);

        if ( ((int)file.length()/1024) >= Profile.IMAGE_SIZE_LIMIT_KB) {

            showAlert("Oops!", "Photo size is too large");

        } else {
            
            mainActivity.uploadPhoto(file, b, this);
            
        }

    }

    /**
     * Loads the part of the blob string before the first "@" as a URL; a string without "@" is
     * used whole. The bitmap reaches blobDownloaded together with the original string, so the tag
     * keeps the id. Glide ties the request to this fragment's lifecycle.
     */
    private void downloadBlob (final int section, final String blob) {
        
        final String url = blob.split("@")[0];
        
        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                        blobDownloaded(resource, blob, section);

                    }
                });

    }

    /**
     * Asks the Graph API picture endpoint for a picture 500 pixels wide on large screens and 300
     * otherwise. The result replaces fbImageView's drawable.
     */
    private void downloadProfile (final String facebookId) {

        String url;

        if (isScreenBig) {

            url = "http://graph.facebook.com/" + facebookId + "/picture?width=500";

        } else {

            url = "http://graph.facebook.com/" + facebookId + "/picture?width=300";

        }

        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                        profileDownloaded(resource);

                    }
                });

    }

    /**
     * Requests the "large" picture type, or "normal" below density 2, and passes the bitmap with
     * its label index to recentDownloaded.
     */
    private void downloadRecent (final int sectionDL, final String facebookId) {

        String url = "http://graph.facebook.com/" + facebookId + "/picture?type=large";

        if (getResources().getDisplayMetrics().density < 2) {

            url = "http://graph.facebook.com/" + facebookId + "/picture?type=normal";

        }

        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                        recentDownloaded(resource, sectionDL);

                    }
                });

    }

    /**
     * Cuts the largest centred square, then resizes it. Large screens at density 2 or more get 200
     * × 200; other screens at density 2 or less get 100 × 100; other screens above density 2 get
     * 200 × 200. For a 300 × 200 picture, the square starts at x = 150 − 100 = 50 and is 200 wide.
     */
    private Bitmap centreCropBitmap (Bitmap srcBmp){

        Bitmap dstBmp;

        if (srcBmp.getWidth() >= srcBmp.getHeight()){

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );

        } else {

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }

        if ( (getResources().getDisplayMetrics().density >= 2) && (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE)) ) {

            dstBmp = Bitmap.createScaledBitmap(dstBmp, 200, 200, false);

        } else if (getResources().getDisplayMetrics().density <= 2) {

            // Large screens below density 2 also end up here, at 100 × 100.
            dstBmp = Bitmap.createScaledBitmap(dstBmp, 100, 100, false);

        } else {

            dstBmp = Bitmap.createScaledBitmap(dstBmp, 200, 200, false);

        }

        return dstBmp;

    }

    /**
     * Square pictures skip cropping and keep their size; others are cropped and resized. The
     * result is rounded and set above the label's text. Indices outside 0 to 4 are ignored.
     */
    private void recentDownloaded (final Bitmap r, final int sec) {

        if (r != null) {

            Bitmap b = r;

            if (r.getHeight() != r.getWidth()) {

                b = centreCropBitmap(r);

            }

            b = getRoundedCornerBitmap(b);

            Drawable d = new BitmapDrawable(getResources(), b);

            if (sec == 0) {

                recentPic1.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            } else if (sec == 1) {

                recentPic2.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            } else if (sec == 2) {

                recentPic3.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            } else if (sec == 3) {

                recentPic4.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            } else if (sec == 4) {

                recentPic5.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

            }

        }

    }

    /**
     * A null bitmap leaves the current picture in place.
     */
    private void profileDownloaded (final Bitmap r) {

        if (r != null) {

            Drawable d = new BitmapDrawable(getResources(),r);

            fbImageView.setImageDrawable(d);

        }

    }

    /**
     * Takes slot 1 to 3 and splits that slot's tag at "@", using the part after it as the file id.
     * A tag without "@" gives an empty id, so no server delete is made. The slot is then marked
     * "0", cleared and hidden, and the save drops its blob from custom data. Any other number only
     * saves.
     */
    public void deletePhoto (final int pic) {

        if (pic == 1) {

            String id = "";

            String[] parts = pPic.getTag().toString().split("@");

            if (parts.length > 1) {

                id = parts[1];

            }

            deleteBlobById(id, 1);

            pPic.setTag("0");

            pPic.setImageBitmap(null);

            pPicX.setVisibility(View.GONE);

            rel1.setVisibility(View.GONE);

        } else if (pic == 2) {



            String id = "";

            String[] parts = pPic2.getTag().toString().split("@");

            if (parts.length > 1) {

                id = parts[1];

            }

            deleteBlobById(id, 2);

            pPic2.setTag("0");

            pPic2.setImageBitmap(null);

            pPic2X.setVisibility(View.GONE);

            rel2.setVisibility(View.GONE);

        } else if (pic == 3) {

            String id = "";

            String[] parts = pPic3.getTag().toString().split("@");

            if (parts.length > 1) {

                id = parts[1];

            }

            deleteBlobById(id, 3);

            pPic3.setTag("0");

            pPic3.setImageBitmap(null);

            pPic3X.setVisibility(View.GONE);

            rel3.setVisibility(View.GONE);

        }

        updateQBUser();

    }

    /**
     * An empty id skips the call; otherwise Integer.parseInt must succeed. The result is only
     * logged, so the slot is freed locally whether or not the server delete works.
     */
    public void deleteBlobById (final String blobId, int section) {

        if (!blobId.isEmpty()) {

            QBContent.deleteFile(Integer.parseInt(blobId), new QBEntityCallbackImpl<Void>() {
                @Override
                public void onSuccess() {
                    Log.d("Profile", "Deleted blob " + blobId);
                }

                @Override
                public void onError(List<String> errors) {
                    Log.d("Profile", "Blob " + blobId + " not deleted: " + errors);
                }
            });
        }

    }

    /**
     * Loads the fields that the rest of the class treats as stored state. Keys absent from the
     * data become null. Null or empty data sets the profile and photo fields to "" and leaves
     * favorites, recent and isBanned as they were.
     */
    private void setupMapReader (String customData) {

        if (customData != null && !customData.isEmpty()) {

            Properties props = new Properties();

            try {

                // customData is expected in the form HashMap.toString() gives, as written by
                // updateQBUser: "{dob=..., gender=...}". The outer braces are dropped and each ",
                // " that starts the next "key=" becomes a line break so Properties can read one
                // key=value per line; a ", " inside a value such as the bio stays.
                props.load(new StringReader(customData.substring(1, customData.length() - 1).replaceAll(", (?=\\w+=)", "\n")));

            } catch (IOException e) {

                e.printStackTrace();

            }

            // The casts hold because Properties.load produces only String keys and values.
            Map<String, String> map = new HashMap<String, String>();

            for (Map.Entry<Object, Object> e : props.entrySet()) {

                map.put((String) e.getKey(), (String) e.getValue());

            }

            tempBirthday = map.get("dob");

            tempGender = map.get("gender");

            tempLocation = map.get("location");

            tempBio = map.get("bio");

            tempBlobs1 = map.get("blobs1");

            tempBlobs2 = map.get("blobs2");

            tempBlobs3 = map.get("blobs3");

            tempFavs = map.get("favorites");

            tempRecent = map.get("recent");

            tempBanned = map.get("isBanned");

        } else {

            tempBirthday = "";

            tempGender = "";

            tempLocation = "";

            tempBio = "";

            tempBlobs1 = "";

            tempBlobs2 = "";

            tempBlobs3 = "";

        }

    }

    /**
     * Runs on the main thread after 500 ms.
     */
    void scheduleBioFocus() {

        // Turns touch focus back on after setFocusable(false), so a later tap can focus the bio
        // and bring up the keyboard.
        final Runnable task = new Runnable() {
            @Override
            public void run() {

                bio.setFocusableInTouchMode(true);

            }
        };

        new Handler(Looper.getMainLooper()).postDelayed(task, 500);

    }

    /**
     * Scales a slot's bitmap to fit a square of about 1200 pixels, resizes the view to match and
     * narrows its side margins. It also centres the image in a 1200 pixel band and moves the
     * delete button with it. Example: an 800 × 600 bitmap gives xScale 1.5 and yScale 2, so scale
     * 1.5 and a 1200 × 900 result. topMargin becomes (1200 − 900) / 2 = 150 and the delete
     * button's becomes 165.
     */
    private void scaleImage(ImageView view, int id) throws NoSuchElementException {
        if(id==0){
            // Counted before the margin check, so the first call for a slot sees 1 and skips the
            // add-back.
            scaleCounter1++;
        }
        if(id==1){
            scaleCounter2++;
        }
        if(id==2){
            scaleCounter3++;
        }

        // Get bitmap from the the ImageView.
        Bitmap bitmap = null;

        // The view must sit in a RelativeLayout. This one params object is edited, set, edited
        // again and set at the end.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

        // Every call after the first for a slot first adds back to each side what the previous
        // call subtracted below. Without this, repeated scaling would keep narrowing the margins.
        if((((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) )  && (( id == 0 && scaleCounter1 >1)  || ( id == 1 && scaleCounter2 >1)|| ( id == 2 && scaleCounter3 >1) )){
            params.leftMargin += (int) scalePicForMarginDensity(85, params.width);
            params.rightMargin += (int) scalePicForMarginDensity(85, params.width);
            
        } else if (getResources().getDisplayMetrics().density < 4 && (( id == 0 && scaleCounter1 >1)  || ( id == 1 && scaleCounter2 >1)|| ( id == 2 && scaleCounter3 >1) )) {
            params.leftMargin += (int) scalePicForMarginSmall(40);
            params.rightMargin += (int) scalePicForMarginSmall(40);
        }
        view.setLayoutParams(params);

        try{
            Drawable drawing = view.getDrawable();
            // A drawable that is not a BitmapDrawable leaves bitmap null, and the width read below
            // turns that into NoSuchElementException.
            bitmap = ((BitmapDrawable) drawing).getBitmap();
        } catch (NullPointerException e) {
            throw new NoSuchElementException("No drawable on given view");
        } catch (ClassCastException e) {
            // Not a BitmapDrawable; bitmap stays null
        }

        // Get current dimensions AND the desired bounding box
        int width = 0;

        try{
            width = bitmap.getWidth();
        } catch (NullPointerException e) {
            throw new NoSuchElementException("Can't find bitmap on given view/drawable");
        }

        int height = bitmap.getHeight();
        // scalePicForDensity and dpToPx cancel out to about 1200 pixels. At density 3, 600 becomes
        // 400 dp and then 1200 px; truncation can lose a pixel on fractional densities.
        int bounding = dpToPx((int) scalePicForDensity(600));
        
        Log.i("Test", "original width = " + Integer.toString(width));
        Log.i("Test", "original height = " + Integer.toString(height));
        Log.i("Test", "bounding = " + Integer.toString(bounding));

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) bounding) / width;
        float yScale = ((float) bounding) / height;
        float scale = (xScale <= yScale) ? xScale : yScale;
        Log.i("Test", "xScale = " + Float.toString(xScale));
        Log.i("Test", "yScale = " + Float.toString(yScale));
        Log.i("Test", "scale = " + Float.toString(scale));

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Create a new bitmap and convert it to a format understood by the ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);
        width = scaledBitmap.getWidth(); // re-use
        height = scaledBitmap.getHeight(); // re-use
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);
        Log.i("Test", "scaled width = " + Integer.toString(width));
        Log.i("Test", "scaled height = " + Integer.toString(height));

        // Apply the scaled bitmap
        view.setImageDrawable(result);

        // Large screens take scalePicForMarginDensity(85) off each side, and other screens below
        // density 4 take scalePicForMarginSmall(40); a density 2 phone loses 220 pixels per side.
        // Screens that are not large and have density 4 or more keep their margins.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE)  ) {
            
            params.leftMargin -= (int) scalePicForMarginDensity(85, width);
            params.rightMargin -= (int) scalePicForMarginDensity(85, width);

            view.setLayoutParams(params);

        } else if ( getResources().getDisplayMetrics().density < 4 ) {

            params.leftMargin -= (int) scalePicForMarginSmall(40);
            params.rightMargin -= (int) scalePicForMarginSmall(40);

        }

        // Set the layout size to match the scaled bitmap size
        params.width = width;
        params.height = height;
        
        // Images shorter than 1200 pixels are centred vertically in a 1200 pixel band; taller ones
        // keep their existing top margin.
        if(height<1200){
            params.topMargin = (1200-height)/2;

        }

        // Keeps each delete button 15 pixels below the top of its photo. Any id other than 0 or 1
        // is treated as slot 2.
        if (id == 0) {

            RelativeLayout.LayoutParams paramsX = (RelativeLayout.LayoutParams) pPicX.getLayoutParams();

            paramsX.topMargin = params.topMargin + 15;

            pPicX.setLayoutParams(paramsX);

        } else if (id == 1) {

            RelativeLayout.LayoutParams paramsX = (RelativeLayout.LayoutParams) pPic2X.getLayoutParams();

            paramsX.topMargin = params.topMargin + 15;

            pPic2X.setLayoutParams(paramsX);

        } else {

            RelativeLayout.LayoutParams paramsX = (RelativeLayout.LayoutParams) pPic3X.getLayoutParams();

            paramsX.topMargin = params.topMargin + 15;

            pPic3X.setLayoutParams(paramsX);

        }

        // Apply the scaled bitmap sizes to the layout (causes the view to grow/shrink to the new size)
        view.setLayoutParams(params);

        Log.i("Test", "done");


    }

    /**
     * Rounds dp × density to the nearest pixel: 457 dp at density 2.625 gives 1199.6, which rounds
     * to 1200.
     */
    private int dpToPx(int dp) {
        float density = mainActivity.getApplicationContext()
                .getResources()
                .getDisplayMetrics()
                .density;
        return Math.round(dp * density);
    }

    /**
     * Builds a partial QuickBlox user with the id, the full name and, when none is stored yet, the
     * Facebook id. Its custom data is a HashMap's toString, the "{key=value, ...}" form that
     * setupMapReader reads back. The local current user gets the new data before the request, so
     * later checks see it even if the server update fails, which is only logged.
     */
    private void updateQBUser() {

        QBUser u = new QBUser();

        u.setId(app.getCurrentQBUser().getId());

        u.setFullName(app.getCurrentUser().getName());

        if (app.getCurrentQBUser().getFacebookId() == null) {

            u.setFacebookId(app.getCurrentUser().getId());

        }

        String customData;

        Map<String, String> userInfo = new HashMap<String, String>();

        // An empty birthday, or a null birthday with an empty tempBirthday, writes no dob key.
        // "Unknown" is written only when both are null, and it opens the date dialog on the next
        // load.
        if (birthday != null) {

            if (!birthday.isEmpty()) {

                userInfo.put("dob", birthday);

            }

        } else if (tempBirthday != null) {

            if (!tempBirthday.isEmpty()) {

                userInfo.put("dob", tempBirthday);

            }

        } else {

            userInfo.put("dob", "Unknown");

        }

        // gender stays null when the own profile could not be loaded (no Facebook token).
        if (gender != null && !gender.isEmpty()) {

            userInfo.put("gender", gender);

        } else if (tempGender != null && !tempGender.isEmpty()) {

            userInfo.put("gender", tempGender);

        } else {

            userInfo.put("gender", "Unknown");

        }

        // The label is used even when it holds a fallback such as "Unknown" or the locale's
        // country.
        if (!location.getText().toString().isEmpty()) {

            userInfo.put("location", location.getText().toString());

        } else if (tempLocation != null && !tempLocation.isEmpty()) {

            userInfo.put("location", tempLocation);

        } else {

            userInfo.put("location", "Unknown");

        }

        // An empty bio with an empty stored bio writes no bio key; with a null stored bio, an
        // empty bio is written.
        if (!bio.getText().toString().isEmpty()) {

            userInfo.put("bio", bio.getText().toString());

        } else if (tempBio != null) {

            if (!tempBio.isEmpty()) {

                userInfo.put("bio", tempBio);

            }

        } else {

            userInfo.put("bio", "");

        }

        String blobs1 = "";
        String blobs2 = "";
        String blobs3 = "";

        // Free slots tagged "0" are saved as empty strings, which setUpEnvironment skips on load.
        if (!pPic.getTag().equals("0")) {

            blobs1 = pPic.getTag().toString();
        }

        if (!pPic2.getTag().equals("0")) {

            blobs2 = pPic2.getTag().toString();
        }

        if (!pPic3.getTag().equals("0")) {

            blobs3 = pPic3.getTag().toString();
        }

        // All three blob keys are written on every save.
        userInfo.put("blobs1", blobs1);

        userInfo.put("blobs2", blobs2);

        userInfo.put("blobs3", blobs3);

        userInfo.put("favorites", tempFavs);

        userInfo.put("recent", tempRecent);

        if (tempBanned != null) {

            userInfo.put("isBanned", tempBanned);

        }

        // HashMap order is unspecified, so key order in the saved string can vary; setupMapReader
        // does not depend on it.
        customData = userInfo.toString();

        u.setCustomData(customData);

        app.getCurrentQBUser().setCustomData(customData);

        QBUsers.updateUser(u, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {


                Log.d("1", "User updated successfully!");



            }

            @Override
            public void onError(List<String> strings) {

                String error = "Error: " + strings;

                Log.d("1", error);

            }

        });

    }

    /**
     * Writes the bitmap as a JPEG at quality 20 into the activity's cache directory, named with
     * the current time in milliseconds. Creation and write errors are printed, and the File is
     * returned anyway.
     */
    public File fileFromBitmap(Bitmap bitmap) {

        String ts = System.currentTimeMillis() + ".jpg";

        File f = new File(mainActivity.getCacheDir(), ts);

        try {

            f.createNewFile();

        } catch (IOException e) {

            e.printStackTrace();

        }

        //Convert bitmap to byte array

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Quality 20 out of 100 makes the file much smaller than the bitmap and is what the size
        // limit in uploadBlob is checked against.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos);

        byte[] bitmapdata = bos.toByteArray();

        //write the bytes in file

        try (FileOutputStream fos = new FileOutputStream(f)) {

            fos.write(bitmapdata);

            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return f;

    }

    private void showAlert (String title, String message) {


        new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)

                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();

    }

    /**
     * Analytics tracker taken from the application in onCreateView, after setUpEnvironment has
     * assigned app.
     */
    private Tracker mTracker;

    /**
     * True only when there is a current Facebook access token holding at least one permission.
     */
    private boolean isLoggedIn() {
        AccessToken accesstoken = AccessToken.getCurrentAccessToken();

        return accesstoken != null && !accesstoken.getPermissions().isEmpty();
    }


}
