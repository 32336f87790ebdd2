/*
 * Runs the home screen of a one-to-one video chat. It is a two-page pager: page 0 shows the remote
 * video, the start button and the opponent's name, and page 1 is a loading page with spinners, a
 * native ad and an AdMob banner. onCreateView builds the pager and the draggable local preview,
 * registers for QuickBlox video-track callbacks and starts a native ad load. Most page views are
 * stored in fields as a side effect of MainAdapter.instantiateItem, so methods that touch the
 * spinners or name labels rely on those pages already existing. Button presses and user swipes go
 * through startVideoChat and endCurrentCall, which call back into MainActivity. MainActivity's
 * systemState decides whether stopping needs confirmation and whether full screen can open. The
 * native ad and the banner share the loading page: a loaded native ad hides the banner, and a
 * failed load before any success shows it.
 */
package com.caldetix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.caldetix.MainActivity;
import com.caldetix.R;
import com.caldetix.VideoChatApplication;
import com.caldetix.custom.CustomFragment;
import com.caldetix.pager.JazzyViewPager;
import com.caldetix.pager.OutlineContainer;
import com.caldetix.utils.DataManger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBGLVideoView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.quickblox.videochat.webrtc.view.VideoCallBacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoRenderer;

public class MainFragment extends CustomFragment implements
        QBRTCClientVideoTracksCallbacks, AdListener, View.OnTouchListener, NativeAdListener {

    public static final String BANNER_ID = "YOUR_BANNER_PLACEMENT_ID";
    private LinearLayout adChoicesContainer;
    private AdOptionsView adOptionsView;
    /**
     * Set just before code moves the pager so that onPageSelected does not treat the move as a
     * user swipe and end the call. It is cleared only when page 1 is next selected.
     */
    private boolean programmaticallyChanged = false;
    private ImageView testImage;
    private JazzyViewPager mJazzy;
    private QBGLVideoView localVideoView;
    private LinearLayout viewContainer;
    WebView webview;
    RelativeLayout view;
    private AdView adMobBanner;
    private ImageView startInfoImage;
    /**
     * Name label on page 0; loadOpponentName below is its twin on page 1. Both stay null until the
     * adapter inflates their page.
     */
    private TextView opponentName = null;
    private TextView loadOpponentName = null;
    private MainActivity mainActivity;
    /**
     * Set by onAdLoaded for any ad, before its identity check. Once true, onError no longer brings
     * the banner back, and disableButtons may replay onAdLoaded to show the current ad again.
     */
    private boolean _adHasBeenLoaded = false;
    private Button unlike;
    private Button like;
    private Button info;
    private boolean isScreenBig;
    private boolean isScreenLarge;
    private ProgressBar dialog;
    private ProgressBar dialogConnect;
    private ImageButton startChatButton;
    private ImageView imgView;
    private NativeAdLayout adView;
    private ImageView startChattingImage;
    /**
     * The inline remote video on page 0, handed over through remoteVideoContained.
     * removeFullScreen and enterFullScreen dereference it without a check.
     */
    public QBGLVideoView remoteVideoView;
    private GLSurfaceView videoView;
    public RelativeLayout fullView;
    public QBGLVideoView fullVideoView;
    public RelativeLayout fullContainer;
    private ImageButton switchCam;
    private TextView photos = null;
    private String sessionID;
    private int count = 0;
    VideoChatApplication app;
    private Tracker mTracker;
    private Button fbButton;
    private TextView loadPhotos = null;
    /**
     * Search spinner on page 1, assigned in instantiateItem. endCurrentCall, startVideoChat and
     * userDataRetrieved use it without a null check, so they need page 1 to have been created.
     */
    private ProgressBar dialogSecond;
    private RelativeLayout nativeAdContainer;
    private RelativeLayout adViewContainer;
    /**
     * Distance from the touch point to the preview's left and top margins, recorded on ACTION_DOWN
     * so that the drag keeps the finger at the same spot on the view.
     */
    private int _xDelta = 0;
    private int _yDelta = 0;
    private ViewGroup mRootLayout;
    private MediaView nativeAdMedia;
    /**
     * Flipped by each disableButtons call made once the loading page exists; a new native ad is
     * requested only when it turns true.
     */
    private boolean _loadNewAd = false;
    /**
     * The ad whose callbacks count. Each _loadFBAd replaces it, so callbacks from an older
     * instance fail the identity check in onAdLoaded.
     */
    private NativeAd nativeAd;
    private ImageButton exitFullScreen;
    /**
     * Set by addOverlay and consumed once by onStartVideoChatInitialized.
     */
    private boolean _showHints = false;
    private boolean _showChatHints = false;
    private String TAG = "MainFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.main_container, null);
        // The pager must exist before disableButtons runs below. Building it also creates the
        // adapter that later fills the page fields.
        setupPager(v, JazzyViewPager.TransitionEffect.Standard);

        // Registers the three buttons through CustomFragment's helper; their ids are the ones
        // handled in onClick below.
        setTouchNClick(v.findViewById(R.id.btnUnlikne));
        setTouchNClick(v.findViewById(R.id.btnLike));
        setTouchNClick(v.findViewById(R.id.btnInfo));

        unlike = (Button)v.findViewById(R.id.btnUnlikne);
        like = (Button)v.findViewById(R.id.btnLike);
        info = (Button)v.findViewById(R.id.btnInfo);

        viewContainer = (LinearLayout)v.findViewById(R.id.main);
        viewContainer.setDrawingCacheEnabled(true);

        // The cast assumes the host is MainActivity. setFragment gives the activity this instance
        // so it can call methods such as callStarting and userDataRetrieved.
        mainActivity = (MainActivity)getActivity();
        mainActivity.setFragment(this);

        // disableButtons uses unlike, like, info, mJazzy and mainActivity, so it must come after all
        // of them are set.
        disableButtons();

        // disableButtons has just given unlike the active stop drawable. Before any chat starts,
        // it is switched to the disabled look and made inert, and startVideoChat turns it back on.
        unlike.setEnabled(false);
        Drawable unlikeDisabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_unline_disabled);
        unlike.setBackground(unlikeDisabled);

        fullContainer = (RelativeLayout)v.findViewById(R.id.fullScreen);
        // With a non-null root, inflate attaches full_screen inside fullContainer and returns that
        // root. So fullView is the container itself, and the ids inside it can now be found from
        // v.
        fullView = (RelativeLayout)inflater.inflate(R.layout.full_screen,fullContainer);
        fullVideoView = (QBGLVideoView)v.findViewById(R.id.fullRemoteVideo);
        switchCam = (ImageButton)v.findViewById(R.id.switchCameraButton);

        exitFullScreen = (ImageButton)v.findViewById(R.id.exitFullScreen);
        mRootLayout = (ViewGroup)v.findViewById(R.id.root);

        setTouchNClick(v.findViewById(R.id.switchCameraButton));
        setTouchNClick(v.findViewById(R.id.exitFullScreen));

        // isScreenBig is true for large or extra-large layouts; isScreenLarge is true only for
        // large.
        isScreenBig = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        isScreenLarge = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        RelativeLayout.LayoutParams layoutParams;
        // Big screens use the localVideoBig view at 120×160 dp with 50 dp margins; others use
        // localVideo at 100×140 dp with 25 dp margins. At 320 dpi, 120 dp becomes 240 px.
        if(isScreenBig)
        {
            localVideoView = (QBGLVideoView)v.findViewById(R.id.localVideoBig);
            layoutParams = new RelativeLayout.LayoutParams((int)convertDpToPixel(120,mainActivity), (int)convertDpToPixel(160,mainActivity));
            layoutParams.leftMargin = (int)convertDpToPixel(50,mainActivity);
            layoutParams.topMargin = (int)convertDpToPixel(50,mainActivity);
        }
        else
        {
            localVideoView = (QBGLVideoView)v.findViewById(R.id.localVideo);
            layoutParams = new RelativeLayout.LayoutParams((int)convertDpToPixel(100,mainActivity), (int)convertDpToPixel(140,mainActivity));
            layoutParams.leftMargin = (int)convertDpToPixel(25,mainActivity);
            layoutParams.topMargin = (int)convertDpToPixel(25,mainActivity);
        }

        // The fresh params carry only size and margins. onTouch later rewrites these margins to
        // drag the preview, and its cast needs RelativeLayout.LayoutParams.
        localVideoView.setLayoutParams(layoutParams);


        localVideoView.setOnTouchListener(this);

        // Paired with the removal in onDestroyView, so both track callbacks below reach this
        // fragment only while its views exist.
        QBRTCClient.getInstance().addVideoTrackCallbacksListener(this);

        app = (VideoChatApplication) getActivity().getApplication();
        mTracker = app.getDefaultTracker();

        // Reports a screen view of this home screen to Google Analytics through the application's
        // shared tracker.
        mTracker.setScreenName("Home Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // First native ad request. Its result arrives in onAdLoaded or onError, which need the
        // loading page's views to show anything.
        _loadFBAd();

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Stops the client calling the track callbacks after the video views are torn down. It
        // runs before the superclass so that no callback races the view teardown.
        QBRTCClient.getInstance().removeVideoTrackCallbacksListener(this);
        super.onDestroyView();
    }

    /**
     * Called from the adapter with the banner of the loading page. onAdLoaded and onError toggle
     * its visibility against the native ad.
     */
    public void setAdMob(AdView adMobView)
    {
        adMobBanner = adMobView;
    }
    /**
     * Converts dp to pixels through the display metrics, truncating to an int. For example, 10 dp
     * at density 2.0 gives 20.
     */
    private int getPixFromDP(int dp)
    {
        Resources resources = mainActivity.getResources();

        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics());
    }
    /**
     * Only arms the flags. The tap-target walkthrough runs later, when page 0 is inflated and
     * calls onStartVideoChatInitialized.
     */
    public void addOverlay(MainActivity activity)
    {
            _showHints = true;
            _showChatHints = true;


    }

    /**
     * Shows a two-step TapTargetSequence at most once per arming: the start button, then the
     * activity header. It is called from instantiateItem after startChatButton is assigned, which
     * the first target needs. cancelable(false) makes the user tap through each target.
     */
    public void onStartVideoChatInitialized()
    {
        if(_showHints)
        {
                // Cleared first so that page 0 being inflated again does not replay the
                // walkthrough.
                _showHints = false;
                TapTarget btn = TapTarget.forView(startChatButton, "Start Chat", "Tap here to start video chat.")
                            .outerCircleColor(R.color.status_bar_cyan)
                            .outerCircleAlpha(0.96f)
                            .targetCircleColor(R.color.black)
                            .titleTextSize(20)
                            .titleTextColor(R.color.white)
                            .descriptionTextSize(17)
                            .descriptionTextColor(R.color.white)
                            .textColor(R.color.white)
                            .textTypeface(Typeface.SANS_SERIF)
                            .dimColor(R.color.black)
                            .drawShadow(true)
                            .cancelable(false)
                            .tintTarget(false)
                            .targetRadius(80);

                TapTarget link = TapTarget.forView(mainActivity.header, "Profile", "Tap here to view and edit your profile.")
                        .outerCircleColor(R.color.status_bar_cyan)
                        .outerCircleAlpha(0.96f)
                        .targetCircleColor(R.color.black)
                        .titleTextSize(20)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(17)
                        .descriptionTextColor(R.color.white)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(false)
                        .targetRadius(80);
                // The listener opens the navigation drawer after each step. When the sequence
                // ends, it switches the activity to another fragment and closes the drawers;
                // cancelling does nothing.
                new TapTargetSequence(mainActivity)
                            .targets(btn,link)
                            .listener(new TapTargetSequence.Listener(){

                                @Override
                                public void onSequenceFinish()
                                {
                                    mainActivity.launchFragment(2,0);
                                    mainActivity.closeDrawers();
                                }
                                @Override
                                public void onSequenceStep(TapTarget tapTarget, boolean targetClicked)
                                {
                                    mainActivity.openDrawer();
                                }

                                @Override
                                public void onSequenceCanceled(TapTarget lastTarget) {

                                }
                            }).start();

        }
    }
    /**
     * Asks for confirmation, then opens the page in the Facebook app if an activity there resolves
     * the view intent, otherwise in whatever handles the plain web address.
     */
    public void launchFB(View v)
    {

        new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("Facebook")
                .setMessage("Would you like to visit us on Facebook?")
                .setNegativeButton("No",null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int which)
                    {
                        Uri uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/example.page");
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // setPackage limits resolution to that one app. The availability check
                        // lets startActivity avoid throwing when the app is absent.
                        facebookIntent.setPackage("com.facebook.katana");
                        if(isIntentAvailable(getActivity(),facebookIntent))
                        {
                            startActivity(facebookIntent);
                        }
                        else
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.facebook.com/example.page")));
                        }
                    }
                }).show();
    }
    /**
     * MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which startActivity needs
     * for an implicit intent. An empty list gives false.
     */
    private boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    public void nothing(View v)
    {

    }
    /**
     * Computes px = dp × densityDpi / 160. For example, 100 dp at 480 dpi gives 300 px, and
     * callers cast to int, which truncates.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Undoes enterFullScreen. It brings back the action bar and status bar, hides the full-screen
     * container and shows the inline remote view, which must already be set.
     */
    public void removeFullScreen()
    {
        mainActivity.showActionBar();
        fullContainer.setVisibility(View.GONE);
        remoteVideoView.setVisibility(View.VISIBLE);
        View decorView = mainActivity.getWindow().getDecorView();
        // SYSTEM_UI_FLAG_VISIBLE clears SYSTEM_UI_FLAG_FULLSCREEN, bringing the status bar back.
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void hideView()
    {
        viewContainer.setVisibility(View.INVISIBLE);
    }
    public void showView()
    {
        viewContainer.setVisibility(View.VISIBLE);
    }
    /**
     * Snapshots the whole window through the root view's drawing cache and writes it with
     * fileFromBitmap. It returns null when page 0 has not supplied remoteVideoView or when the
     * write fails.
     */
    public File getReportFile()
    {
        Bitmap bi;
        if(remoteVideoView != null)
        {
            View rootView = mainActivity.getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            // createBitmap copies the cached bitmap before the cache is turned off, because
            // disabling the drawing cache discards its bitmap.
            bi = Bitmap.createBitmap(rootView.getDrawingCache());
            File check = null;
            rootView.setDrawingCacheEnabled(false);
            check = fileFromBitmap(bi);
            if(check != null)
            {
                return check;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }

    }
    /**
     * Writes to the app cache directory as <current millis>.jpg at JPEG quality 30. Returns null
     * when the file cannot be written.
     */
    public File fileFromBitmap(Bitmap bitmap)
    {
        // The name is only the current millisecond, so two calls in the same millisecond write to
        // the same file and the second overwrites the first.
        String ts = System.currentTimeMillis()+".jpg";
        File imageFile = new File(mainActivity.getCacheDir(), ts);
        try {
            // A failure here is only logged; the FileOutputStream below creates or truncates the
            // file anyway, and its own failure returns null.
            imageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole image is compressed into memory first, so a failure during compression leaves
        // the created file empty.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        byte[] bitmapdata = bos.toByteArray();

        // try-with-resources closes the stream on both the success and the error paths.
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(bitmapdata);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return imageFile;
    }

    /**
     * Puts the screen back to its idle look. It moves to page 0, shows the start button, disables
     * the stop button with its disabled drawable, and hides both spinners and the remote video.
     * Each nullable view is checked because its page may not exist yet.
     */
    public void stopUI()
    {
        // The move targets page 0, so the flag stays set until page 1 is next selected, and that
        // selection will not end a call.
        programmaticallyChanged = true;
        mJazzy.setCurrentItem(0);
        if(startChatButton != null)
        {
            startChatButton.setVisibility(View.VISIBLE);
        }
        unlike.setEnabled(false);

        Drawable unlikeDisabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_stop_disabled);
        unlike.setBackground(unlikeDisabled);
        if(dialog != null)
        {
            dialog.setVisibility(View.INVISIBLE);
        }
        if(dialogConnect != null)
        {
            dialogConnect.setVisibility(View.INVISIBLE);
        }
        if(remoteVideoView != null)
        {
            remoteVideoView.setVisibility(View.INVISIBLE);
        }

    }

    private void restoreUIState()
    {
    }
    /**
     * Fills both pages with the opponent's first name and age, and the photo text, when a user
     * lookup returns. It does nothing after the activity is gone or the state is DEAD. For
     * example, "Ana Lopez" with age "27" shows "Ana, 27".
     */
    public void userDataRetrieved(QBUser user)
    {
        if(mainActivity != null && mainActivity.systemState != MainActivity.SystemState.DEAD)
        {
            String age = DataManger.getAgeFromCustomData(user.getCustomData());
            // Swaps spinners: the search one hides and the connecting one shows until callStarting
            // hides it.
            dialogSecond.setVisibility(View.INVISIBLE);
            dialogConnect.setVisibility(View.VISIBLE);
            if(loadOpponentName != null)
            {
                loadOpponentName.setText(user.getFullName().split(" ")[0] +", " +age);
                loadOpponentName.setVisibility(View.VISIBLE);
            }
            if(opponentName != null)
            {
                opponentName.setText(user.getFullName().split(" ")[0]+", "+age);
                opponentName.setVisibility(View.VISIBLE);
            }
            String pics = DataManger.getPhotosFromCustom(user.getCustomData());
            if(loadPhotos != null)
            {
                loadPhotos.setText(pics);
                loadPhotos.setVisibility(View.VISIBLE);
            }
            if(photos != null)
            {
                photos.setText(pics);
                photos.setVisibility(View.VISIBLE);
            }
            Drawable infoEnabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_info);
            info.setBackground(infoEnabled);
            info.setEnabled(true);
            // Only the drawable of unlike changes here; its enabled state stays as startVideoChat
            // set it.
            Drawable unlikeEnabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_unline);
            unlike.setBackground(unlikeEnabled);
        }
    }
    /**
     * Opens full screen only while a call is connected. It sends a match, shows the full-screen
     * container, hides the action bar, the status bar and the inline remote view, and keeps the
     * local preview visible. The remote track already renders into fullVideoView as well.
     */
    public void enterFullScreen()
    {
        if(mainActivity != null && mainActivity.systemState == MainActivity.SystemState.CALL_CONNECTED)
        {
            mainActivity.sendMatch();
            fullContainer.setVisibility(View.VISIBLE);
            mainActivity.hideActionBar();
            remoteVideoView.setVisibility(View.INVISIBLE);
            localVideoView.setVisibility(View.VISIBLE);
            View decorView = mainActivity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)fullContainer.getLayoutParams();

            // The metrics are only logged. For example, 1080×1920 logs a ratio of about 1.78.
            DisplayMetrics metrics = new DisplayMetrics();

            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            float aspect = ((float) height) / ((float) width);

            Log.d("ASPECT!", "Height:" + height + " Width:" + width + " Ratio:" + aspect);
        }
    }
    /**
     * Dispatches by view id. The like button repeats enterFullScreen's steps without its
     * CALL_CONNECTED check.
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if(v.getId() == R.id.btnLike)
        {
            mainActivity.sendMatch();
            fullContainer.setVisibility(View.VISIBLE);
            mainActivity.hideActionBar();
            remoteVideoView.setVisibility(View.INVISIBLE);
            localVideoView.setVisibility(View.VISIBLE);
            View decorView = mainActivity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)fullContainer.getLayoutParams();

            DisplayMetrics metrics = new DisplayMetrics();

            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            float aspect = ((float) height) / ((float) width);

            Log.d("ASPECT!", "Height:" + height + " Width:" + width + " Ratio:" + aspect);
        }
        else if(v.getId() == R.id.btnInfo)
        {
            mainActivity.launchFragment(-2,1);
        }
        else if(v.getId() == R.id.btnUnlikne)
        {
            // These three states come before a connected call. There, stop means quit matching
            // entirely (continuation false) after a prompt; in other states it ends this call at
            // once and continues to the next one.
            if(mainActivity.systemState == MainActivity.SystemState.WAITING_ON_CALL
                    || mainActivity.systemState == MainActivity.SystemState.DEAD
                    || mainActivity.systemState == MainActivity.SystemState.STARTING)
            {
                // The state becomes DEAD only on OK; Cancel leaves matching running as it was.
                new AlertDialog.Builder(mainActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle("End Chat")
                        .setMessage("Are you sure you wish to stop video chat?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                mainActivity.systemState = MainActivity.SystemState.DEAD;
                                endCurrentCall(false, false);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
            else
            {
                endCurrentCall(false, true);
            }
        }
        else if(v.getId() == R.id.switchCameraButton)
        {
            // Switches between front and back cameras only when a session exists; the completion
            // callback does nothing.
            if(mainActivity.getCurrentSession() != null)
            {
                mainActivity.getCurrentSession().switchCapturePosition(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
        else if(v.getId() == R.id.exitFullScreen)
        {
            removeFullScreen();
        }
    }
    /**
     * Resets the UI after a call ends and, unless the activity started the ending (isFromActivity
     * true), asks the activity to end it, passing continuation along. It clears all name and photo
     * labels, shows the search spinner, and leaves paging and buttons disabled until callStarting.
     * It needs page 1's spinners to exist.
     */
    public void endCurrentCall(boolean isFromActivity, boolean continuation)
    {
        dialogSecond.setVisibility(View.VISIBLE);
        dialogConnect.setVisibility(View.INVISIBLE);
        if(loadOpponentName != null)
        {
            loadOpponentName.setText("");
        }
        if(opponentName != null)
        {
            opponentName.setText("");
        }
        if(loadPhotos != null)
        {
            loadPhotos.setText("");
        }
        if(photos != null)
        {
            photos.setText("");
        }
        // Moving to the loading page only makes sense when continuing from page 0. The flag keeps
        // onPageSelected from calling endCurrentCall a second time for this move.
        if(mJazzy.getCurrentItem() == 0 && continuation)
        {
            programmaticallyChanged = true;
            mJazzy.setCurrentItem(1,true);
        }
        mJazzy.setPagingEnabled(false);
        disableButtons();
        if(!isFromActivity)
        {
            if(continuation)
            {
                mainActivity.endCall(true,true);
            }
            else
            {
                mainActivity.endCall(true,false);
            }

        }

        // Leaves full screen if it is open, using the same steps as removeFullScreen.
        if(fullContainer.getVisibility() == View.VISIBLE)
        {
            mainActivity.showActionBar();
            fullContainer.setVisibility(View.GONE);
            remoteVideoView.setVisibility(View.VISIBLE);
            View decorView = mainActivity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }

    }

    /**
     * Rebinds to the current activity instance, which every later call into mainActivity uses.
     */
    public void onActivityResume(MainActivity activity)
    {
        mainActivity = activity;
    }

    /**
     * Called after the start button has moved the pager to page 1. It asks the activity to start
     * matching, turns the stop button on with its active drawable and shows the search spinner.
     */
    public void startVideoChat()
    {
        mainActivity.startVideoChat();
        unlike.setEnabled(true);
        Drawable stop = ContextCompat.getDrawable(mainActivity, R.drawable.btn_stop);
        unlike.setBackground(stop);
        dialogSecond.setVisibility(View.VISIBLE);
    }
    /**
     * Runs when a call begins. It enables the buttons, hides the connecting spinner, jumps back to
     * page 0 without animation, clears page 1's labels and keeps the screen on. loadOpponentName
     * and loadPhotos are used unchecked, so page 1 must exist.
     */
    public void callStarting()
    {
        enableButtons();
        dialogConnect.setVisibility(View.INVISIBLE);
        if(mJazzy.getCurrentItem() == 1)
        {
            // A programmatic move to page 0 does not touch the flag, because onPageSelected acts
            // only on page 1.
            mJazzy.setCurrentItem(0, false);
        }

        loadOpponentName.setText("");
        loadPhotos.setText("");

        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void startingCallBRUH(){
    }
    private void _loadFBAd()
    {
        // Each call builds a new NativeAd and replaces the field; a result from an earlier
        // instance then fails onAdLoaded's identity check.
        nativeAd = new NativeAd(getActivity(), "YOUR_NATIVE_PLACEMENT_ID");

        nativeAd.setAdListener(this);

        nativeAd.loadAd();

    }
    /**
     * Puts the controls into their waiting look. Once the loading page exists, it may redisplay
     * the current ad and alternately requests a new one. It also disables paging, like and info,
     * and gives unlike its stop drawable without changing whether it is enabled.
     */
    private void disableButtons()
    {
        if(dialogConnect != null)
        {
            dialogConnect.setVisibility(View.INVISIBLE);
        }
        if(nativeAdContainer != null)
        {
            if(nativeAd != null)
            {
                // Replays onAdLoaded for an ad that loaded earlier but whose container
                // enableButtons hid, so the loading page shows it again at once.
                if(nativeAdContainer.getVisibility() == View.INVISIBLE && _adHasBeenLoaded)
                {
                    onAdLoaded(nativeAd);
                }
            }

            // A new ad is requested on every other call
            _loadNewAd = !_loadNewAd;
            // Starting from false, the first call with the container made requests an ad, the
            // second does not, the third does, and so on. The onCreateView call does not count,
            // because the container is still null then.
            if(_loadNewAd)
            {
                _loadFBAd();
            }
        }
        mJazzy.setPagingEnabled(false);
        Drawable stop = ContextCompat.getDrawable(mainActivity, R.drawable.btn_stop);
        unlike.setBackground(stop);
        like.setEnabled(false);
        Drawable likeDisabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_like_disabled);
        like.setBackground(likeDisabled);
        Drawable infoDisabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_info_disabled);
        info.setBackground(infoDisabled);
        info.setEnabled(false);

    }
    /**
     * Opposite of disableButtons for a live call: it hides the native ad container and enables
     * paging and all three buttons with their active drawables.
     */
    private void enableButtons()
    {
        if(dialog != null)
        {
            dialog.setVisibility(View.INVISIBLE);
        }
        if(nativeAdContainer != null && nativeAdContainer.getVisibility() == View.VISIBLE)
        {
            nativeAdContainer.setVisibility(View.INVISIBLE);
        }
        mJazzy.setPagingEnabled(true);
        unlike.setEnabled(true);
        like.setEnabled(true);
        Drawable likeEnabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_like);
        like.setBackground(likeEnabled);
        Drawable unlikeEnabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_unline);
        unlike.setBackground(unlikeEnabled);
        Drawable infoEnabled = ContextCompat.getDrawable(mainActivity, R.drawable.btn_info);
        info.setBackground(infoEnabled);
        info.setEnabled(true);
    }

    private void setupPager(View v, JazzyViewPager.TransitionEffect effect)
    {
        mJazzy = (JazzyViewPager)v.findViewById(R.id.jazzy_pager);
        mJazzy.setTransitionEffect(effect);
        mJazzy.setAdapter(new MainAdapter(this));
        // Adds a 30 px gap between the two pages.
        mJazzy.setPageMargin(30);
        mJazzy.findViewWithTag("HAHA");

        mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position)
            {
                String msg = "onPageSelected - position: "+position;
                Log.d("END CALL:", msg);
                // A swipe by the user to the loading page ends the current call
                if(position == 1)
                {
                    // A move that code started consumes the flag here; only a real swipe to page 1
                    // ends the call and continues matching. For example, a swipe from page 0 with
                    // the flag false calls endCurrentCall(false, true), which finds page 1 already
                    // current and does not move again.
                    if(programmaticallyChanged)
                    {

                        programmaticallyChanged = false;
                    }
                    else
                    {
                        endCurrentCall(false,true);
                    }

                }
            }
        });
    }
    /**
     * Called by the adapter when page 0 is inflated; onRemoteVideoTrackReceive renders only once
     * this is set.
     */
    public void remoteVideoContained(QBGLVideoView remoteView)
    {
        this.remoteVideoView = remoteView;
    }



    /**
     * Attaches the local camera track to the draggable preview, if it exists, by adding a renderer
     * and binding the track to the view as the LOCAL endpoint.
     */
    @Override
    public void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack)
    {

        Log.d(TAG, "localVideoView is " + localVideoView);
        if (localVideoView != null)
        {
            videoTrack.addRenderer(new VideoRenderer(
                    new VideoCallBacks(localVideoView, QBGLVideoView.Endpoint.LOCAL)));
            localVideoView.setVideoTrack(videoTrack, QBGLVideoView.Endpoint.LOCAL);
            Log.d(TAG, "onLocalVideoTrackReceive() is rune");
        }
    }

    /**
     * Renders the same remote track into both the inline view and the full-screen view. Entering
     * or leaving full screen then only swaps visibility, with no rebinding.
     */
    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack,
                                          Integer userId)
    {

        Log.d(TAG, "remoteVideoView is " + remoteVideoView);
        if (remoteVideoView != null) {
            VideoRenderer renderer;
            renderer = new VideoRenderer(new VideoCallBacks(remoteVideoView, QBGLVideoView.Endpoint.REMOTE));
            videoTrack.addRenderer(renderer);
            remoteVideoView.setVideoTrack(videoTrack, QBGLVideoView.Endpoint.REMOTE);
            // The visibility change is posted to the UI thread, because view changes must run
            // there.
            mainActivity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  remoteVideoView.setVisibility(View.VISIBLE);
                              }
                          }
            );
            Log.d(TAG, "onRemoteVideoTrackReceive() is rune");
        }
        if (fullVideoView != null) {
            VideoRenderer renderer;
            renderer = new VideoRenderer(new VideoCallBacks(fullVideoView, QBGLVideoView.Endpoint.REMOTE));
            videoTrack.addRenderer(renderer);
            fullVideoView.setVideoTrack(videoTrack, QBGLVideoView.Endpoint.REMOTE);

            Log.d(TAG, "onRemoteVideoTrackReceive() is rune");
        } else   {
            Log.d(TAG, "Remote video view is NULL");
        }

    }

    /**
     * Drags the local preview with one finger. For example, with leftMargin 75 and a touch-down at
     * raw X 100, _xDelta is 25; a move to raw X 300 sets leftMargin to 275.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                _xDelta = X - lParams.leftMargin;
                _yDelta = Y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                layoutParams.leftMargin = X - _xDelta;
                layoutParams.topMargin = Y - _yDelta;
                // Negative right and bottom margins keep RelativeLayout from squeezing the preview
                // as it nears the right or bottom edge.
                layoutParams.rightMargin = -250;
                layoutParams.bottomMargin = -250;
                view.setLayoutParams(layoutParams);
                break;
        }
        mRootLayout.invalidate();
        // Consuming every event, including ACTION_DOWN, is what makes the following ACTION_MOVE
        // events keep arriving here.
        return true;
    }
    /**
     * Falls back to the AdMob banner only if no native ad has ever loaded. nativeAdContainer is
     * read unchecked, but it is set together with adMobBanner when page 1 is inflated.
     */
    @Override
    public void onError(Ad ad, AdError adError)
    {
        Log.d(TAG, "Ad failed to load: " + adError.getErrorMessage());
        if(adMobBanner != null && !_adHasBeenLoaded)
        {
            if(adMobBanner.getVisibility() != View.VISIBLE)
            {
                adMobBanner.setVisibility(View.VISIBLE);
            }
            if(nativeAdContainer.getVisibility() == View.VISIBLE)
            {
                nativeAdContainer.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void onLoggingImpression(Ad ad)
    {
        Log.d(TAG, "onLoggingImpression");
    }

    /**
     * Logs media downloads only for the current ad instance.
     */
    @Override
    public void onMediaDownloaded(Ad ad)
    {
        if (nativeAd == ad) {
            Log.d(TAG, "onMediaDownloaded");
        }
    }

    /**
     * Shows a freshly loaded current ad on the loading page. It sets the loaded flag first, then
     * ignores stale instances, and does nothing visible until page 1 has supplied adView. It
     * brings up the native container, hides the banner, drops the previous view registration,
     * rebuilds the AdChoices view and binds the assets.
     */
    @Override
    public void onAdLoaded(Ad ad)
    {
        Log.d(TAG, "onAdsLoaded");
        _adHasBeenLoaded = true;
        if (nativeAd == null || nativeAd != ad)  {
            return;
        }
        if (adView != null)
        {
            if(nativeAdContainer != null && nativeAdContainer.getVisibility() == View.INVISIBLE)
            {
                nativeAdContainer.setVisibility(View.VISIBLE);
            }
            if(adMobBanner != null && adMobBanner.getVisibility() == View.VISIBLE)
            {
                adMobBanner.setVisibility(View.INVISIBLE);
            }
            // Unregistering first lets inflateAd register the same layout again for this ad
            // without a second active registration.
            nativeAd.unregisterView();

            // Add the AdOptionsView
            if (adChoicesContainer != null) {
                adOptionsView = new AdOptionsView(getActivity(), nativeAd, adView);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);
            }


            // Inflating Ad into container
            inflateAd(nativeAd, adView);

            // The listener only logs which part was touched. Returning false leaves the ad SDK's
            // own click handling in place.
            nativeAd.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() ==  MotionEvent.ACTION_DOWN) {
                        switch (v.getId()) {
                            case R.id.native_ad_call_to_action:
                                Log.d(TAG, "Call to action button clicked");
                                break;
                            case R.id.native_ad_media:
                                Log.d(TAG, "Main image clicked");
                                break;
                            default:
                                Log.d(TAG, "Other ad component clicked");
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.d(TAG, "onAdClicked");
    }

    /**
     * Copies the ad's call to action, advertiser name and body into the layout. The call-to-action
     * button is hidden (space kept) when the ad has none. It registers the icon, media and button
     * as clickable and tags each view with its native component type.
     */
    private void inflateAd(NativeAd nativeAd, View adView) {
        MediaView nativeAdIcon = (MediaView) adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        // Media view shows the ad's promoted media
        nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
        nativeAdMedia.setListener(getMediaViewListener());

        // Setting text to individual assets
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        sponsoredLabel.setText(R.string.sponsored);

        // Views that trigger ad interaction
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdIcon);
        clickableViews.add(nativeAdMedia);
        clickableViews.add(nativeAdCallToAction);

        // Registering the View
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
        NativeAdBase.NativeComponentTag.tagView(nativeAdIcon, NativeAdBase.NativeComponentTag.AD_ICON);
        NativeAdBase.NativeComponentTag.tagView(nativeAdTitle, NativeAdBase.NativeComponentTag.AD_TITLE);
        NativeAdBase.NativeComponentTag.tagView(nativeAdBody, NativeAdBase.NativeComponentTag.AD_BODY);
        NativeAdBase.NativeComponentTag.tagView(nativeAdCallToAction, NativeAdBase.NativeComponentTag.AD_CALL_TO_ACTION);
    }

    /**
     * Returns a listener that only logs media playback and full-screen events.
     */
    private static MediaViewListener getMediaViewListener() {
        return new MediaViewListener() {
            @Override
            public void onVolumeChange(MediaView mediaView, float volume) {
                Log.i("MAINFRAG", "MediaViewEvent: Volume " + volume);
            }

            @Override
            public void onPause(MediaView mediaView) {
                Log.i("MAINFRAG", "MediaViewEvent: Paused");
            }

            @Override
            public void onPlay(MediaView mediaView) {
                Log.i("MAINFRAG", "MediaViewEvent: Play");
            }

            @Override
            public void onFullscreenBackground(MediaView mediaView) {
                Log.i("MAINFRAG", "MediaViewEvent: FullscreenBackground");
            }

            @Override
            public void onFullscreenForeground(MediaView mediaView) {
                Log.i("MAINFRAG", "MediaViewEvent: FullscreenForeground");
            }

            @Override
            public void onExitFullscreen(MediaView mediaView) {
                Log.i("MAINFRAG", "MediaViewEvent: ExitFullscreen");
            }

            @Override
            public void onEnterFullscreen(MediaView mediaView) {
                Log.i("MAINFRAG", "MediaViewEvent: EnterFullscreen");
            }

            @Override
            public void onComplete(MediaView mediaView) {
                Log.i("MAINFRAG", "MediaViewEvent: Completed");
            }
        };
    }

    /**
     * Supplies the pager's two pages: position 0 is the call view and any other position is the
     * loading view. Inflating a page also assigns the fragment's fields for that page's views.
     */
    private class MainAdapter extends PagerAdapter
    {
        private MainActivity activity;
        private MainFragment frag;
        public MainAdapter(MainFragment fragment)
        {
            activity = (MainActivity)fragment.getActivity();
            frag = fragment;
        }
        @Override
        public int getCount() {
            return 2;
        }

        /**
         * JazzyViewPager can wrap a page in an OutlineContainer, so a wrapped page is matched by
         * its first child.
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            boolean result;
            View myView;
            if (view instanceof OutlineContainer) {
                myView = ((OutlineContainer) view).getChildAt(0);
                result = myView == obj;
            } else {
                result = view == obj;
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View v;
            // Chooses the large layout by the same large-or-extra-large test that sets
            // isScreenBig.
            if(position == 0)
            {
                LayoutInflater mInflater =
                        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if((getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                        || (getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                {
                    v = mInflater.inflate(R.layout.test_view_large, null);
                    opponentName = (TextView)v.findViewById(R.id.opponentText);
                    photos = (TextView)v.findViewById(R.id.photos);

                }
                else
                {
                    v = mInflater.inflate(R.layout.test_view, null);
                    opponentName = (TextView)v.findViewById(R.id.opponentText);
                    photos = (TextView)v.findViewById(R.id.photos);
                }

                QBGLVideoView remoteView = (QBGLVideoView)v.findViewById(R.id.remoteVideo);
                remoteView.setDrawingCacheEnabled(true);
                Button fullScreenButton = (Button)v.findViewById(R.id.fullSreenButton);
                fullScreenButton.setVisibility(View.VISIBLE);
                fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
                fullScreenButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        frag.enterFullScreen();
                    }
                });
                // Start sets state STARTING before anything else, so a stop press while searching
                // asks for confirmation. It also sets the flag before moving to page 1 so the move
                // does not end a call, and only then asks the activity to start.
                startChatButton = (ImageButton)v.findViewById(R.id.startButton);
                startChatButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        mainActivity.systemState = MainActivity.SystemState.STARTING;
                        startChatButton.setVisibility(View.INVISIBLE);
                        programmaticallyChanged = true;
                        mJazzy.setCurrentItem(1);
                        startVideoChat();
                    }
                });

                // The order matters: the remote view must be handed over before tracks arrive, and
                // the walkthrough needs startChatButton, which is assigned just above.
                container.addView(v);
                mJazzy.setObjectForPosition(v, position);
                frag.remoteVideoContained(remoteView);
                frag.onStartVideoChatInitialized();
            }
            else
            {
                LayoutInflater mInflater =
                        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if((getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                        || (getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                {
                    // The loading page inflates the native ad layout into its container, picks up
                    // the ad, label and spinner views, and starts its AdMob banner, scaled 1.2 on
                    // large screens and 0.9 otherwise.
                    v = mInflater.inflate(R.layout.loading_container_large, null);
                    nativeAdContainer = (RelativeLayout)v.findViewById(R.id.nativeAdContainer);
                    mInflater.inflate(R.layout.appodeal_native_large, nativeAdContainer);
                    adView = (NativeAdLayout)v.findViewById(R.id.native_item);
                    loadOpponentName = (TextView)v.findViewById(R.id.loadOpponentText);
                    loadPhotos = (TextView)v.findViewById(R.id.loadPhotos);
                    adChoicesContainer = (LinearLayout) v.findViewById(R.id.ad_choices_container);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    AdView mAdView = (AdView) v.findViewById(R.id.adView);
                    mAdView.loadAd(adRequest);
                    mAdView.setScaleX(1.2f);
                    mAdView.setScaleY(1.2f);
                    frag.setAdMob(mAdView);
                    dialogSecond = (ProgressBar)v.findViewById(R.id.dialog);
                    dialogConnect = (ProgressBar)v.findViewById(R.id.connectingDialog);
                }
                else
                {
                    v = mInflater.inflate(R.layout.loading_container, null);
                    nativeAdContainer = (RelativeLayout)v.findViewById(R.id.nativeAdContainer);
                    mInflater.inflate(R.layout.appodeal_native, nativeAdContainer);
                    adView = (NativeAdLayout)v.findViewById(R.id.native_item);
                    adChoicesContainer = (LinearLayout) v.findViewById(R.id.ad_choices_container);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    AdView mAdView = (AdView) v.findViewById(R.id.adView);
                    mAdView.loadAd(adRequest);
                    mAdView.setScaleX(.9f);
                    mAdView.setScaleY(.9f);
                    frag.setAdMob(mAdView);
                    dialogSecond = (ProgressBar)v.findViewById(R.id.dialog);
                    dialogConnect = (ProgressBar)v.findViewById(R.id.connectingDialog);
                    loadOpponentName = (TextView)v.findViewById(R.id.loadOpponentText);
                    loadPhotos = (TextView)v.findViewById(R.id.loadPhotos);
                }






                imgView = (ImageView)v.findViewById(R.id.imgView);
                imgView.setVisibility(View.INVISIBLE);

                // Tints both spinners light grey. The search spinner starts visible, and the
                // connecting one keeps its layout visibility until userDataRetrieved shows it.
                dialogSecond.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                dialogConnect.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                dialogSecond.setVisibility(View.VISIBLE);
                dialogSecond.setIndeterminate(true);

                dialogConnect.setIndeterminate(true);
                container.addView(v);
                mJazzy.setObjectForPosition(v, position);
            }
            return v;
        }
        /**
         * Does nothing, so a page the pager would release stays attached, and the fragment's
         * fields keep pointing at its views.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
        }
    }


}
