/*
 * Hosts the app's main screen after login: a navigation drawer, one content container whose
 * screens are swapped by numeric position, and the random video-chat loop. Matching runs from
 * startVideoChat through ChatHandshakeService to onChatHandshakeCallback, which either waits up to
 * 30 seconds for an incoming call or loads the chosen opponent and dials it through addStartCall.
 * The QuickBlox RTC callbacks then advance systemState, and the failure callbacks go through
 * endCall, which either restarts matching or stops at DEAD. Lifecycle hooks tear a call down 20
 * seconds after onStop and log out after five minutes in the background, while system messages
 * carrying a "match" property let two users open a private chat.
 */
package com.caldetix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.ProfilePictureView;
import com.caldetix.custom.CustomActivity;
import com.caldetix.model.Data;
import com.caldetix.push.RegistrationIntentService;
import com.caldetix.services.ChatHandshakeService;
import com.caldetix.services.FileUploadService;
import com.caldetix.ui.ChatDialogFragment;
import com.caldetix.ui.ChatDialogs;
import com.caldetix.ui.LeftNavAdapter;
import com.caldetix.ui.MainFragment;
import com.caldetix.ui.Match;
import com.caldetix.ui.Profile;
import com.caldetix.utils.AsyncUrl;
import com.caldetix.utils.ChatService;
import com.caldetix.utils.CustomExceptionHandler;
import com.caldetix.utils.DataManger;
import com.caldetix.utils.ImageHelper;
import com.caldetix.utils.MyWorkerThread;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.QBCustomObjectsFiles;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBCustomObjectFileField;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCException;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.view.QBGLVideoView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.json.JSONObject;
import org.webrtc.VideoRenderer;

public class MainActivity extends CustomActivity implements QBRTCClientSessionCallbacks,
        QBRTCClientConnectionCallbacks, InterstitialAdListener {

    public static final String INCOME_CALL_FRAGMENT = "income_call_fragment";
    public static final String OPPONENTS_CALL_FRAGMENT = "opponents_call_fragment";
    public static final String CONVERSATION_CALL_FRAGMENT = "conversation_call_fragment";
    public static final String START_CONVERSATION_REASON = "start_conversation_reason";

    public static final String PLACEMENT_ID = "YOUR_FACEBOOK_PLACEMENT_ID";

    /**
     * Passed to startAutoSendPresence in onResume when the app comes back from a short stay in the
     * background.
     */
    static final int AUTO_PRESENCE_INTERVAL_IN_SECONDS = 30;

    /**
     * Request code for the Google Play Services resolution dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static String login;
    public static ArrayList<QBUser> opponentsList;

    public static final String CALLER_NAME = "caller_name";
    public static final String SESSION_ID = "sessionID";
    private static final String TAG = "MainActivity";
    public static Map<Integer, QBRTCVideoTrack> videoTrackList = new HashMap<>();
    private static VideoRenderer.Callbacks LOCAL_RENDERER;
    private static VideoRenderer.Callbacks REMOTE_RENDERER;
    public MenuItem reportButton;
    public MenuItem unreadChatButton;
    public MenuItem chatButton;
    public VideoChatApplication app;
    public QBDialog currentChatDialog;
    public View header;
    /**
     * DEAD blocks startVideoChat, onChatHandshakeCallback and acceptCurrentCall; endCall with
     * systemDied false is the path that sets it.
     */
    public SystemState systemState;
    MyWorkerThread mWorkerThread;

    /**
     * STARTING while a handshake request is out, WAITING_ON_CALL while the receiver countdown
     * runs, USER_DATA_ONLY once the opponent is known but media is not connected, CALL_CONNECTED
     * after onConnectedToUser.
     */
    public enum SystemState {
        DEAD, STARTING, WAITING_ON_CALL, USER_DATA_ONLY, CALL_CONNECTED
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only hears "registrationComplete"
     * broadcasts while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private ProfilePictureView myProfile;
    /**
     * Makes showToastMan show its message at most once per activity instance.
     */
    private boolean toastWasShown = false;
    private ImageView fbImgView;
    private MainFragment mainFragment;
    private QBSystemMessagesManager systemMessagesManager;
    private QBSystemMessageListener systemMessageListener;
    static final public int REQUEST_READ_PHONE_STATE = 0;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private LeftNavAdapter adapter;
    private ListView drawerLeft;
    private ListView drawerRight;
    private TextView myName;
    /**
     * Self-reference used by the system message listener to reach receiveMatch.
     */
    private MainActivity mainActivity;
    private QBGLVideoView videoView;
    private QBRTCVideoTrack localVideoTrack;

    private InterstitialAd interstitialAd;

    private int errorCount = 0;
    /**
     * Seconds elapsed in the receiver's wait, reported as "Video Wait Time" when a call arrives.
     */
    private int counterTimer = 0;

    /**
     * Set by each launch of position -2; while it is true, launchFragment skips its same-screen
     * check.
     */
    private boolean wasJustOpponent = false;
    /**
     * True when the app's custom data was empty as this activity was created.
     */
    private boolean isFirstLaunch = false;

    private Profile photoProfile;

    /**
     * The receiver's 30-second wait; cancelled by endCall or by an accepted incoming session.
     */
    private CountDownTimer timer;

    /**
     * Single-thread executor for the delayed teardown after onStop; created on the first stop and
     * shut down in onDestroy.
     */
    private ScheduledExecutorService scheduledTaskExecutor;
    /**
     * Handle to the pending teardown so onResume can cancel it.
     */
    private ScheduledFuture scheduleFuture;
    private Runnable longRunningTask;
    /**
     * Milliseconds between the last pause or stop and the current resume.
     */
    private long backgroundTimeDiff = 0;

    /**
     * Last dialog list loaded by _initChatDialogs; null until a load succeeds.
     */
    private ArrayList<QBDialog> _chatDialogs;
    /**
     * Chat list fragment waiting for dialog results; set by loadChatDialogs and cleared by
     * clearChatDialogsRef.
     */
    private ChatDialogs _chatDialogsFragmentRef;

    private boolean dontInterupt = false;

    private ArrayList<Integer> oppDialogs;

    /**
     * Ids this user has sent a match to; a match received from one of these ids opens a private
     * chat.
     */
    private ArrayList<Integer> pendingMatches;

    /**
     * Time of the last onPause or onStop in milliseconds; 0 until the first one, which onResume
     * uses to skip the background checks on a first start.
     */
    private long stopTime = 0;

    private QBUser currentOpponent;
    private QBRTCSession currentSession = null;
    private QBDialog dia;

    private Tracker mTracker;

    /**
     * Last position launched; -10 matches no position, so the first launch is never treated as a
     * repeat.
     */
    private int fragmentPosition = -10;

    private ArrayList<Data> al;

    /**
     * Set once the home fragment is added; afterwards position 0 re-shows that fragment instead of
     * creating another.
     */
    private boolean isMainFragmentActive = false;
    /**
     * Hand-off from launchProfileWithUser to launchFragment, cleared once the profile has taken
     * it.
     */
    private QBUser _oppProfileUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Installs a process-wide handler for uncaught exceptions on any thread that has none of
        // its own.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        Log.d("Presenting Main", "Activity - 5");

        app = (VideoChatApplication) getApplication();
        mTracker = app.getDefaultTracker();

        // Starting at DEAD means startVideoChat does nothing until the state is moved off DEAD.
        systemState = SystemState.DEAD;

        // The drawer must exist before setupContainer, because the first launchFragment call uses
        // drawerLayout and the adapter.
        setupDrawer();
        setupContainer();
        fetchFBUserData();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.status_bar_cyan));
        }

        isFirstLaunch = app.isCustomDataEmpty();

        // When a push token is stored it is subscribed, then runtime permissions are requested
        // once per activity instance.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean("sentTokenToServer", false);
                String parseDeviceToken = sharedPreferences.getString("tokenString", "");

                if (parseDeviceToken != null && !parseDeviceToken.isEmpty()) {
                    subscribeToPushNotifications(parseDeviceToken);
                }

                if (!_permissionsChecked){ _checkPermissions(); }
            }
        };

        // The registration service starts only when Play Services are usable; otherwise
        // checkPlayServices has already shown a resolution dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        app.mainActivityActive = true;

        DataManger.getUserLocation(this);

        // pendingMatches and mainActivity are set before setupSystemMessages registers its
        // listener, because an incoming match reads both.
        pendingMatches = new ArrayList<Integer>();
        mainActivity = this;
        setupSystemMessages();

        // Loads the chat dialogs at start so the menu can show the unread icon.
        _initChatDialogs();
    }


    public void setFullScreen() {

        // This snippet hides the system bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else {
            //for higher api versions.
            final View decorView = getWindow().getDecorView();
            // SYSTEM_UI_FLAG_IMMERSIVE keeps the navigation bar hidden while the user interacts,
            // until an edge swipe brings it back.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Position 99 builds a ChatDialogFragment from currentChatDialog, so the field is set before
     * the launch.
     */
    public void selectChatDialog(QBDialog d) {
        currentChatDialog = d;
        launchFragment(99, 0);
    }

    /**
     * Registers the push token with QuickBlox in the production environment, keyed by a device
     * identifier.
     */
    @SuppressLint("MissingPermission")
    public void subscribeToPushNotifications(String registrationID) {
        Log.d("APP", "subscribing...");

        String deviceIdentifier;

        // Get device ID for Authentication, falling back to ANDROID_ID
        // when the phone state permission or the device ID is missing
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            deviceIdentifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } else{
            TelephonyManager mTelephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mTelephony != null && mTelephony.getDeviceId() != null){
                deviceIdentifier = mTelephony.getDeviceId();
            } else{
                deviceIdentifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        // The result is only logged; a failed subscription is retried only when another
        // registration broadcast arrives.
        QBMessages.subscribeToPushNotificationsTask(registrationID, deviceIdentifier, QBEnvironment.PRODUCTION, new QBEntityCallbackImpl<ArrayList<QBSubscription>>() {
            @Override
            public void onSuccess(ArrayList<QBSubscription> qbSubscriptions, Bundle args) {
                Log.d("PUSH", "SUBSCRIBED");
            }

            @Override
            public void onError(List<String> errors) {
                Log.d("PUSH", "NOT SUBSCRIBED :(");
            }
        });

    }

    /**
     * Stores the home fragment used by the call flow; when the current user has no custom data the
     * fragment is asked to add its overlay.
     */
    public void setFragment(MainFragment f) {
        mainFragment = f;

        if (app.isCustomDataEmpty()) {
            f.addOverlay(this);
        }
    }

    /**
     * Besides the drawer, registers this activity for RTC session and connection callbacks and
     * routes remotely created signaling to the RTC client; the callback registrations are undone
     * in onDestroy.
     */
    private void setupDrawer() {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle instance handles up navigation for your DrawerLayout

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                setActionBarTitle();
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                setActionBarTitle();
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.closeDrawers();
        setupLeftNavDrawer();

        QBChatService.getInstance().getVideoChatWebRTCSignalingManager().addSignalingManagerListener(new QBVideoChatSignalingManagerListener() {
            @Override
            public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
                // Only signaling created by the other side is handed to the RTC client here.
                if (!createdLocally) {
                    QBRTCClient.getInstance().addSignaling((QBWebRTCSignaling) qbSignaling);
                }
            }
        });

        // Configure
        QBRTCConfig.setAnswerTimeInterval(20L);
        QBRTCConfig.setDialingTimeInterval(5);

        // Add activity as callback to RTCClient
        QBRTCClient.getInstance().addSessionCallbacksListener(this);
        QBRTCClient.getInstance().addConnectionCallbacksListener(this);
        // Lets the RTC client start receiving calls with the application context, which outlives
        // this activity.
        QBRTCClient.getInstance().prepareToProcessCalls(getApplicationContext());

        QBChatService.getInstance();

    }

    /**
     * After a full stop (DEAD) nothing happens. Otherwise the state becomes STARTING and the
     * handshake service is asked for an opponent with this user's id, gender and the recently met
     * user ids, with this activity passed as the receiver of the reply.
     */
    public void startVideoChat() {

        if (this.systemState != SystemState.DEAD) {
            systemState = SystemState.STARTING;
            QBUser usr = app.getCurrentQBUser();
            int userId = usr.getId();

            String gender = app.getUserGender();

            String[] recent = DataManger.getRecentUsers(usr);

            for (String id : recent) {
                Log.d("Main Activity", "A rencent user: " + id);
            }

            Log.d("MAIN ACTIVITY", "userId, gender: "+ userId + gender);

            ChatHandshakeService.requestChatOpponent(this, userId, gender, recent, this);
        }
    }

    /**
     * Removes this user's active handshake entry; does nothing when no user is logged in.
     */
    public void deleteActiveHandshake() {
        QBUser usr = app.getCurrentQBUser();

        if (usr != null) {
            int userId = usr.getId();

            ChatHandshakeService.deleteActiveUser(this, userId);
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerLeft, true);
    }

    public void onChatHandshakeFail(String message) {
    }

    /**
     * Ignored once the state is DEAD. When receiving is true, this user waits for an incoming
     * call. Otherwise opponentId is the opponent to call: its profile is loaded first and the call
     * starts from loadUserInfo.
     */
    public void onChatHandshakeCallback(boolean receiving, int opponentId) {

        if (systemState != SystemState.DEAD) {
            if (receiving) {
                startVideoWait();
                systemState = SystemState.WAITING_ON_CALL;
            } else {
                // addStartCall takes a list of opponents, so the single id is wrapped in one.
                ArrayList<Integer> list = new ArrayList<Integer>();
                list.add(opponentId);

                loadUserInfo(opponentId, list);
            }
        }

    }

    /**
     * The opponent is recorded before sending, so repeated taps send one message; needs a current
     * opponent.
     */
    public void sendMatch() {
        int oppId = getCurrentOpponent().getId();

        Log.d("MainActivity", "Sending match to user "+oppId);

        if (!pendingMatches.contains(Integer.valueOf(oppId))) {
            pendingMatches.add(Integer.valueOf(oppId));
            sendSystemMessage(oppId);
        }

    }

    /**
     * Only a user this side already sent a match to leads to a chat. Example: A sends to B first;
     * B has no entry for A and ignores it. When B later sends, A finds B pending and creates the
     * private chat on the UI thread.
     */
    public void receiveMatch(final int userId) {

        Log.d("MainActivity", "Receiving Match from userId "+userId);

        if (pendingMatches.contains(Integer.valueOf(userId))) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    ChatService.getInstance().createPrivateChat(userId);
                }
            });
        }
    }


    /**
     * The opponent is recorded as recent before the lookup, so it counts even if the lookup fails,
     * and a failure ends the call and restarts matching. On success the state moves to
     * USER_DATA_ONLY and this side places the call to the ids in opponentIds.
     */
    private void loadUserInfo(int id, final ArrayList<Integer> opponentIds) {
        DataManger.addRecentUser(id, app.getCurrentQBUser(), this);

        QBUsers.getUser(id, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {

                // Set before the UI update so sendMatch and reporting see the opponent at once.
                setCurrentOpponent(qbUser);

                if (mainFragment != null) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mainFragment.userDataRetrieved(qbUser);
                        }
                    });

                }

                systemState = SystemState.USER_DATA_ONLY;
                // Dials the opponent only after its profile is known, which is why a lookup
                // failure ends the attempt without calling.
                initQBVideo(false, opponentIds);
            }

            @Override
            public void onError(List<String> errors) {
                String er = "Error: " + errors;

                Log.d("1", er);
                endCall(false, true);
            }
        });

    }

    private void startVideoWait() {
        initQBVideo(true, null);
    }

    /**
     * receiver true starts the wait countdown; false dials the ids in list through addStartCall.
     */
    private void initQBVideo(boolean receiver, ArrayList<Integer> list) {

        if (receiver) {
            Log.d("IS Receiving!", "WAIT!");
            timer = new CountDownTimer(30000, 1000) {  // (time until done, tick)
                public void onTick(long millisUntilFinished) {
                    // Example: a tick with 27400 ms left gives 27400 / 1000 = 27, so counterTimer
                    // becomes 30 - 27 = 3.
                    counterTimer = (int) (30 - (millisUntilFinished / 1000));
                    Log.d("MainActivity", "CALL TICK");
                }
                public void onFinish() {
                    Log.d("MainActivity", "CALL WAIT TIMEOUT");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Event")
                            .setAction("Wait Timeout")
                            .build());
                    // A timeout ends the wait with systemDied true, so matching starts over.
                    endCall(false, true);
                }
            }.start();
        } else {

            QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

            Map<String, String> userInfo = new HashMap<>();

            Log.d("START!", "ADD START CALL");

            addStartCall(list, conferenceType, userInfo);

        }

    }

    /**
     * The listener shows the ad as soon as it loads, through onAdLoaded.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, PLACEMENT_ID);
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession s) {
        currentSession = s;
    }

    public QBUser getCurrentOpponent() {
        return currentOpponent;
    }

    public void setCurrentOpponent(QBUser newOpp) {
        currentOpponent = newOpp;
    }

    public void hideActionBar() {
        getActionBar().hide();
    }

    public void showActionBar() {
        getActionBar().show();
    }


    /**
     * The header is added before the adapter is set, so it takes list position 0 and each menu
     * entry sits one position lower than its index in the string array.
     */
    private void setupLeftNavDrawer() {
        drawerLeft = (ListView) findViewById(R.id.left_drawer);

        header = getLayoutInflater().inflate(R.layout.left_nav_header, null);
        myName = (TextView) header.findViewById(R.id.textView1);
        myProfile = (ProfilePictureView) header.findViewById(R.id.myProfilePic);
        fbImgView = (ImageView) header.findViewById(R.id.myProfileImage);

        // Only users linked to Facebook get the downloaded round photo; others keep the
        // ProfilePictureView.
        if (app.getCurrentQBUser() != null && app.getCurrentQBUser().getFacebookId() != null) {
            downloadFBPhoto();
        }

        if (app.getCurrentUser() != null) {
            // Shows the first word of the user's name.
            myName.setText(app.getCurrentUser().getName().split(" ")[0]);
        }

        drawerLeft.addHeaderView(header);

        adapter = new LeftNavAdapter(this, getResources().getStringArray(R.array.arr_left_nav_list));
        drawerLeft.setAdapter(adapter);

        drawerLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long arg3) {

                drawerLayout.closeDrawers();

                // Position 0 is the header (own profile), position 1 is home
                if (pos == 1) {
                    launchFragment(0, 0);

                } else if (pos != 0) {
                    // Rows from 2 map to position pos - 1: row 2 opens the chat list, row 3 the
                    // own profile, row 4 settings, row 5 logout.
                    launchFragment(pos - 1, 0);
                } else {
                    // Row 0, the header, opens the user's own profile.
                    launchFragment(-2, 0);
                }
            }
        });
    }

    /**
     * Keeps the action bar title in step with the back stack, then shows the home screen.
     */
    private void setupContainer() {

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                setActionBarTitle();
            }
        });

        launchFragment(0, 0);


    }


    /**
     * Opens a profile of another user; a null user still opens an opponent profile, just without
     * user data.
     */
    public void launchProfileWithUser(QBUser oppUser) {
        _oppProfileUser = oppUser;
        launchFragment(-2, 1);
    }

    /**
     * Positions: -1 Match, -2 Profile (own or opponent), 0 home, 1 chat list, 2 own profile, 3
     * settings, 4 logout, 99 the chat in currentChatDialog. At most home plus one screen stay on
     * the back stack; home is hidden rather than removed, so a running call survives navigation.
     */
    public void launchFragment(int pos, int opponent) {
        // The request is ignored, except for closing the drawer, when it targets the screen
        // already shown. Positions 2 and -2 both show the user's own Profile and count as the same
        // screen. The check is skipped for opponent profiles and while wasJustOpponent is set,
        // which every -2 launch sets. Logout shows no screen, so it is not recorded.
        if ((fragmentPosition == pos || (fragmentPosition == 2 && pos == -2) || (fragmentPosition == -2 && pos == 2)) && opponent == 0 && !wasJustOpponent) {
            drawerLayout.closeDrawer(drawerLeft);
            return;
        }

        // Logout shows no screen, so it is not recorded as the current position.
        if (pos != 4) {
            fragmentPosition = pos;
        }

        Fragment fragment = null;
        String tag = null;

        if (pos == -1) { // Match
            tag = "Your Match";
            fragment = new Match();
        } else if (pos == -2) { // Profile
            tag = "Profile";
            fragment = new Profile();

            if (opponent == 1) {
                if (_oppProfileUser != null) {
                    ((Profile) fragment).setProfileType(true, _oppProfileUser);
                    _oppProfileUser = null;
                } else {
                    ((Profile) fragment).setProfileType(true, null);
                }

                wasJustOpponent = true;

            } else {
                ((Profile) fragment).setProfileType(false, null);
                wasJustOpponent = true;
            }

        } else if (pos == 0 && !isMainFragmentActive) { // Home / video chat
            fragment = new MainFragment();

            tag = "Home";
            setAdapterPosition(0);
            isMainFragmentActive = true;
        } else if (pos == 1) { // Chat
            tag = "Chat Dialogs";
            fragment = new ChatDialogs();
        } else if (pos == 2) { // Profile
            tag = "Profile";
            fragment = new Profile();

            ((Profile) fragment).setProfileType(false, null);
        } else if (pos == 3) { // Settings
            tag = "Settings";
            fragment = new com.caldetix.ui.Settings();
        } else if (pos == 4) { // Logout
            logout(false);
        } else if (pos == 99) { // Actual Chat dialog
            tag = "Chat";
            fragment = new ChatDialogFragment();

            ((ChatDialogFragment) fragment).activity = this;
            ((ChatDialogFragment) fragment).chatDialog = currentChatDialog;
        }

        if (fragment != null) {

            // With one entry, a non-home target hides the existing home fragment and keeps it;
            // otherwise the lone entry is popped.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                if (isMainFragmentActive && pos != 0) {
                    // Home was the first fragment added, so index 0 of the fragment list is taken
                    // to be it.
                    MainFragment homeFragment = (MainFragment) getSupportFragmentManager().getFragments().get(0);
                    homeFragment.hideView();
                } else {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }

            // Opponent profiles slide in and show the report button; every other screen fades and
            // hides it.
            if (pos == -2 && opponent == 1) {
                // profile view
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_frame, fragment)
                        .addToBackStack(tag)
                        .setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
                        .commit();

                if (reportButton != null && !reportButton.isVisible()) {
                    reportButton.setVisible(true);
                }

            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_frame, fragment)
                        .addToBackStack(tag)
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .commit();

                if (reportButton != null && reportButton.isVisible()) {
                    reportButton.setVisible(false);
                }

            }


            // Drawer highlight: a chat (99) highlights the chat list row and -2 the profile row;
            // -1 highlights nothing.
            if (adapter != null && pos == 99) { // Highlight the chats button
                adapter.setSelection(1);
            } else if (adapter != null && pos >= 0) {
                adapter.setSelection(pos);
            } else if (adapter != null && pos == -2) {
                adapter.setSelection(2);
            }

        } else {

            // Home was requested while it already exists under another screen: the top screen is
            // popped and home shown again. With home alone on the stack nothing happens.
            if (pos == 0 && isMainFragmentActive && getSupportFragmentManager().getBackStackEntryCount() > 1) { // They want to go to main fragment and it is there
                getSupportFragmentManager().popBackStackImmediate();
                MainFragment homeFragment = (MainFragment) getSupportFragmentManager().getFragments().get(0);
                homeFragment.showView();
                adapter.setSelection(0);

                // The report button returns only while a call is connected.
                if (systemState == SystemState.CALL_CONNECTED && reportButton != null && !reportButton.isVisible()) {
                    reportButton.setVisible(true);
                }
            }
        }
    }

    /**
     * Negative positions are ignored, so Match and profile launches leave the highlight alone.
     */
    public void setAdapterPosition(int p) {
        if (adapter != null && p >= 0) {
            adapter.setSelection(p);
        }
    }

    /**
     * While the drawer is open the title is fixed; otherwise it is the top back-stack entry's
     * name, which is the tag launchFragment passed to addToBackStack.
     */
    private void setActionBarTitle() {

        if (drawerLayout.isDrawerOpen(drawerLeft)) {
            getActionBar().setTitle("Main Menu");
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                String title = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                getActionBar().setTitle(title);
                getActionBar().setLogo(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

                // Navigating while a call is connected brings the report button back.
                if (reportButton != null && !reportButton.isVisible() && systemState == SystemState.CALL_CONNECTED) {
                    reportButton.setVisible(true);
                }
            }
        }
    }

    public void showToastMan() {
        if (!toastWasShown) {
            toastWasShown = true;
            Toast.makeText(this, "We are currently experiencing a low volume of online users. Help us boost traffic by clicking on the Facebook button!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Incoming system messages are read for a "match" property holding the sender's id. A missing
     * or non-numeric value makes parseInt throw NumberFormatException, which drops the message.
     */
    private void setupSystemMessages() {
        systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();

        systemMessageListener = new QBSystemMessageListener() {
            @Override
            public void processMessage(QBChatMessage qbChatMessage) {

                String str = qbChatMessage.getProperties().get("match");

                try {
                    int senderId = Integer.parseInt(str);
                    mainActivity.receiveMatch(senderId);
                } catch(NumberFormatException nfe) {
                }
            }

            @Override
            public void processError(QBChatException e, QBChatMessage qbChatMessage) {

            }
        };

        systemMessagesManager.addSystemMessageListener(systemMessageListener);

    }


    /**
     * On a send failure the recipient leaves pendingMatches again, so a later sendMatch resends.
     */
    private void sendSystemMessage(int recip) {

        try {
            QBChatMessage chatMessage = new QBChatMessage();

            // The sender's own id travels in the message so the receiver can look it up in its
            // pendingMatches.
            String property = app.getCurrentQBUser().getId() + "";
            chatMessage.setProperty("match", property);
            chatMessage.setRecipientId(recip);
            systemMessagesManager.sendSystemMessage(chatMessage);
        } catch (SmackException.NotConnectedException | IllegalStateException e) {
            pendingMatches.remove(Integer.valueOf(recip));
        }
    }


    /**
     * Paints an opaque rounded-rectangle mask with radius 100 px, then draws the source with
     * SRC_IN so only pixels inside the mask survive. For the 200×200 bitmap from centreCropBitmap
     * the radius equals half the side, giving a circle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the mask's alpha matters, because SRC_IN keeps the source pixels wherever the mask
        // is opaque.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 100;

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so everything outside the mask stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Cuts the largest centred square, then scales it. Example: a 400×300 source gives x offset
     * 400/2 - 300/2 = 50 and a 300×300 crop.
     */
    private Bitmap centreCropBitmap(Bitmap source) {
        Bitmap dest = null;

        if (source.getWidth() >= source.getHeight()) {
            dest = Bitmap.createBitmap(
                    source,
                    source.getWidth() / 2 - source.getHeight() / 2,
                    0,
                    source.getHeight(),
                    source.getHeight()
            );
        } else {
            dest = Bitmap.createBitmap(
                    source,
                    0,
                    source.getHeight() / 2 - source.getWidth() / 2,
                    source.getWidth(),
                    source.getWidth()
            );

        }

        // Screens with density 2.0 or more get a 200×200 image, others 100×100.
        if (getResources().getDisplayMetrics().density >= 2.0) {
            dest = Bitmap.createScaledBitmap(dest, 200, 200, false);
        } else {
            dest = Bitmap.createScaledBitmap(dest, 100, 100, false);
        }

        return dest;
    }

    /**
     * A null download leaves the ProfilePictureView in place; otherwise the photo is squared if
     * needed, rounded and shown instead.
     */
    private void fbPhotoDL(Bitmap result) {

        if (result != null) {

            Bitmap bm = result;

            if (bm.getHeight() != bm.getWidth()) {
                bm = centreCropBitmap(bm);
            }

            bm = getRoundedCornerBitmap(bm);

            myProfile.setVisibility(View.GONE);
            fbImgView.setImageBitmap(bm);
            fbImgView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Requests the larger Graph picture on high-density screens, matching the larger size
     * centreCropBitmap produces there.
     */
    private void downloadFBPhoto() {

        String url;

        if (getResources().getDisplayMetrics().density >= 2.0) {
            url = "http://graph.facebook.com/" + app.getCurrentQBUser().getFacebookId() + "/picture?type=large";
        } else {
            url = "http://graph.facebook.com/" + app.getCurrentQBUser().getFacebookId() + "/picture?type=normal";
        }

        new AsyncUrl() {
            public void onPostExecute(Bitmap result) {
                fbPhotoDL(result);
            }
        }.execute(url, "4");

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle has to follow configuration changes so its icon matches the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);

    }

    /**
     * Caches the menu items that other methods toggle; until this runs they are null, which is why
     * callers check reportButton before use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        reportButton = menu.findItem(R.id.menu_report);
        unreadChatButton = menu.findItem(R.id.menu_chat_unread);
        chatButton = menu.findItem(R.id.menu_chat);

        if (drawerLayout.isDrawerOpen(drawerLeft)) {
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();

    }

    public void nothing(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle consumes taps on the app icon before the menu items are checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Both chat items open the chat list; they differ only in showing the unread state.
        if (item.getItemId() == R.id.menu_chat) {
            launchFragment(1, 0);
        } else if (item.getItemId() == R.id.menu_chat_unread) {
            launchFragment(1, 0);
        } else if (item.getItemId() == R.id.menu_report) {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Report User")
                    .setMessage("Would you like to report this user for being inappropriate?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getCurrentOpponent() != null) {
                                reportUser(getCurrentOpponent());
                            }
                        }
                    })
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a "Report" custom object with the reported user's id and the current date, then
     * uploads a file into its "PhotoCap" field. A file is taken from the home fragment only while
     * a call is connected.
     */
    public void reportUser(QBUser reported) {

        File file = null;

        if (systemState == SystemState.CALL_CONNECTED) {
            if (mainFragment != null) {
                file = mainFragment.getReportFile();
            }
        }

        HashMap<String, Object> objectFields = new HashMap<String, Object>();

        objectFields.put("InfractionUID", reported.getId().toString());

        // Date only, in the default locale and style, with no time of day.
        String currentDateTimeString = DateFormat.getDateInstance().format(new Date());

        objectFields.put("Date", currentDateTimeString);

        QBCustomObject qbCustomObject = new QBCustomObject();
        qbCustomObject.setClassName("Report");
        qbCustomObject.setFields(objectFields);

        final File finalFile = file;

        QBCustomObjects.createObject(qbCustomObject, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject object, Bundle args) {
                // The upload result and progress are not acted on.
                QBCustomObjectsFiles.uploadFile(
                        finalFile,
                        object,
                        "PhotoCap",
                        new QBEntityCallbackImpl<QBCustomObjectFileField>() {
                            @Override
                            public void onSuccess(QBCustomObjectFileField qbCustomObjectFileField, Bundle bundle) {

                            }

                            @Override
                            public void onError(List<String> list) {

                            }
                        },
                        new QBProgressCallback() {
                            @Override
                            public void onProgressUpdate(int progress) {

                            }
                        });

            }

            @Override
            public void onError(List<String> errors) {
                // Only a failure to create the report object is shown to the user.
                showAlert("Report", "Not successful. Please check your connection");
            }
        });
    }


    public void checkDialog() {
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) { // Back returns to the main screen or sends the task to the background
            // With a screen over home, Back pops it, shows home and resets the drawer highlight
            // and position; the report button stays only while a call is connected.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                adapter.setSelection(0);
                fragmentPosition = 0;
                getSupportFragmentManager().popBackStackImmediate();
                MainFragment homeFragment = (MainFragment) getSupportFragmentManager().getFragments().get(0);
                homeFragment.showView();

                if (reportButton != null && reportButton.isVisible() && systemState != SystemState.CALL_CONNECTED) {
                    reportButton.setVisible(false);
                }

                return true;
            } else if (mainFragment != null) {
                // Full-screen video is left first; only a second Back sends the task to the
                // background. Back returns true on every path, so it never finishes the activity.
                if (mainFragment.fullContainer.getVisibility() == View.VISIBLE) {
                    mainFragment.removeFullScreen();
                } else {
                    moveTaskToBack(true);
                }
                return true;
            } else {
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showAlert(String title, String body) {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The Profile is kept so onActivityResult can hand it the picture; request code 0 is the
     * camera and 1 the gallery.
     */
    public void pickPhoto(boolean camera, Profile source) {
        photoProfile = source;

        if (camera) {
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            startActivityForResult(takePicture, 0);
        } else {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, 1);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Request code 0 is the camera and 1 the gallery, as started in pickPhoto, which must also
        // have set photoProfile. A result without a data Uri is ignored.
        if (imageReturnedIntent != null) {
            Uri selectedImage;
            if (imageReturnedIntent.getData() == null) {
                return;
            } else {
                switch (requestCode) {
                    case 0:
                        if (resultCode == RESULT_OK) {
                            selectedImage = imageReturnedIntent.getData();
                        } else {
                            selectedImage = null;
                        }
                        break;
                    case 1:
                        if (resultCode == RESULT_OK) {
                            selectedImage = imageReturnedIntent.getData();
                        } else {
                            selectedImage = null;
                        }
                        break;
                    default:
                        selectedImage = null;
                        break;
                }

                try {
                    // The image is read through ImageHelper with its orientation corrected, then
                    // passed to the profile that asked for it.
                    Bitmap b = ImageHelper.getCorrectlyOrientedImage(this, selectedImage, 1000);
                    photoProfile.photoReceived(b);
                } catch (IOException e) {
                    // An unreadable image is dropped without telling the profile.
                    return;
                }
            }
        }
    }

    /**
     * Returns the orientation stored for the newest image in the external media store, sorted by
     * DATE_ADDED descending, or 0 when there is none.
     */
    public static int getRotation(Context context, Uri selectedImage) {
        int rotation = 0;
        ContentResolver content = context.getContentResolver();

        Cursor mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.ImageColumns.DATE_ADDED}, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
        if (mediaCursor != null && mediaCursor.getCount() != 0) {
            // Only the first row, the newest image, is read.
            while (mediaCursor.moveToNext()) {
                rotation = mediaCursor.getInt(0);
                break;
            }
        }
        if (mediaCursor != null) {
            mediaCursor.close();
        }
        return rotation;
    }

    /**
     * Maps the three EXIF rotation tags to degrees; every other tag, including normal and mirrored
     * ones, gives 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Any failure while decoding is printed and yields null.
     */
    public Bitmap getBitmapFromUri(Uri imageUri) {
        Bitmap bitmap = null;
        this.getContentResolver().notifyChange(imageUri, null);
        ContentResolver cr = this.getContentResolver();
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Same lookup as loadUserInfo without dialing; used for the caller of an incoming session.
     */
    private void getQBUserByID(int id) {

        QBUsers.getUser(id, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                Log.d("1", "User Found Successfully");

                setCurrentOpponent(qbUser);

                if (mainFragment != null) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mainFragment.userDataRetrieved(qbUser);
                        }
                    });

                }
            }

            @Override
            public void onError(List<String> errors) {
                String er = "Error: " + errors;
                Log.d("1", er);
            }
        });

    }


    // ================================== QuickBlox Video Chat

    public void acceptCurrentCall() {
        // Rechecks state and session, so a session that ended during the delay in
        // onReceiveNewSession is not accepted.
        if (systemState != SystemState.DEAD && getCurrentSession() != null) {
            getCurrentSession().acceptCall(null);
        }
    }

    /**
     * dead true logs out at once; false asks for confirmation first. Custom data is cleared only
     * once the logout goes ahead.
     */
    public void logout(boolean dead) {

        if (dead) {
            app.getCurrentQBUser().setCustomData(null);

            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }

            // Any active state ends the call with systemDied false, so matching does not restart
            // during logout.
            if (systemState == SystemState.CALL_CONNECTED || systemState == SystemState.STARTING || systemState == SystemState.USER_DATA_ONLY || systemState == SystemState.WAITING_ON_CALL) {
                endCall(false, false);
            }

            // The activity finishes only after the chat logout succeeds; on failure the user stays
            // here and sees an alert.
            QBChatService.getInstance().logout(new QBEntityCallbackImpl() {
                @Override
                public void onSuccess() {
                    QBChatService.getInstance().destroy();

                    Intent intent = new Intent(MainActivity.this, Login.class);

                    // CLEAR_TOP drops activities above an existing Login in the task instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                }

                @Override
                public void onError(List list) {
                    showAlert("Logout Failed", "Make sure you have an internet connection.");
                }
            });
        } else {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Logout")
                    .setMessage("Are you sure?")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same logout steps as the immediate branch, run only after the user
                            // confirms.
                            app.getCurrentQBUser().setCustomData(null);

                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }

                            if (systemState == SystemState.CALL_CONNECTED || systemState == SystemState.STARTING || systemState == SystemState.USER_DATA_ONLY || systemState == SystemState.WAITING_ON_CALL) {
                                endCall(false, false);
                            }

                            QBChatService.getInstance().logout(new QBEntityCallbackImpl() {
                                @Override
                                public void onSuccess() {
                                    QBChatService.getInstance().destroy();

                                    Intent intent = new Intent(MainActivity.this, Login.class);

                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MainActivity.this.startActivity(intent);
                                    MainActivity.this.finish();
                                }

                                @Override
                                public void onError(List list) {
                                    showAlert("Logout Failed", "Make sure you have an internet connection.");
                                }
                            });

                        }
                    })
                    .show();
        }
    }


    /**
     * The call is taken only while waiting with no session. With no session in any other state, or
     * for the current session again, nothing happens; a different session while one is active is
     * rejected.
     */
    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        Log.d("RECEIVING", "NEW CALL!!!!");

        if (getCurrentSession() == null && systemState == SystemState.WAITING_ON_CALL) {
            checkDialog();

            // Stops the wait countdown and reports how many seconds were spent waiting.
            if (timer != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Event")
                        .setAction("Video Wait Time")
                        .setValue(counterTimer)
                        .build());
                timer.cancel();
            }

            setCurrentSession(session);
            getQBUserByID(session.getCallerID());
            // The state moves on before the caller's profile arrives; the profile fills in through
            // getQBUserByID.
            systemState = SystemState.USER_DATA_ONLY;

            Log.d("RECEIVING", "NEW CALL!!!! AND ACCEPTING");

            DataManger.addRecentUser(session.getCallerID(), app.getCurrentQBUser(), this);

            // Acceptance is posted one second later; acceptCurrentCall rechecks state and session
            // then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    acceptCurrentCall();
                }
            }, 1000);

        } else if (getCurrentSession() == null || session.equals(getCurrentSession())) {
            // no oppos!
        } else {
            session.rejectCall(new HashMap<String, String>());
        }


    }

    /**
     * Each end-of-call callback acts only for the current session and ends it with systemDied
     * true, so matching starts over.
     */
    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userID) {
        Log.d("user", "not answer");
        if (session.equals(getCurrentSession())) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction("User Not Answer")
                    .build());

            endCall(false, true);
            checkDialog();
        }
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userID,
                                   Map<String, String> userInfo) {
        Log.d("user", "rejected");
        if (session.equals(getCurrentSession())) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction("User Rejected")
                    .build());

            endCall(false, true);
            checkDialog();
        }
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userID) {
        if (session.equals(getCurrentSession())) {
            Log.d("user", "hung up");
            endCall(false, true);
            checkDialog();
        }
    }

    /**
     * endCall clears currentSession, so later closing callbacks for the same session fail the
     * equals check and do nothing more.
     */
    @Override
    public void onSessionClosed(QBRTCSession session) {
        if (session.equals(getCurrentSession())) {
            endCall(false, true);
        }
        checkDialog();
        Log.d("session ", " closed");
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
        Log.d("session ", "start close");
        if (session.equals(getCurrentSession())) {
            endCall(false, true);
        }
        checkDialog();
    }

    /**
     * A connection that arrives after a full stop is torn down again.
     */
    @Override
    public void onConnectedToUser(QBRTCSession session, final Integer userID) {
        Log.d("connected", "to user");

        if (systemState == SystemState.DEAD) {
            endCall(false, false);
        } else {
            if (mainFragment != null) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        mainFragment.callStarting();

                        reportButton.setVisible(true);
                    }
                });

                // The state becomes CALL_CONNECTED only when a home fragment is registered; the UI
                // change is posted to the UI thread.
                systemState = SystemState.CALL_CONNECTED;

                Log.d("TAG", "still complete!");
            } else {
                Log.d("Fragment", "is null i guess?!");
            }

            checkDialog();

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Event")
                    .setAction("Video Connection")
                    .build());

        }
    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession session, Integer userID) {
        Log.d("connection closed", "to user");
        if (session.equals(getCurrentSession()) && getCurrentSession() != null) {

            endCall(false, true);


        }
        checkDialog();
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession session, Integer userID) {
        Log.d("disconnected", "to user");
        if (session.equals(getCurrentSession())) {
            endCall(false, true);

        }
        checkDialog();
    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession session,
                                              Integer userID) {
        Log.d("disconnected", " timepout to user");
        if (session.equals(getCurrentSession())) {

            endCall(false, true);
        }
        checkDialog();
    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession session, Integer userID) {
        Log.d("connection failed", "to user");
        if (session.equals(getCurrentSession())) {

            endCall(false, true);


        }
        checkDialog();
    }

    @Override
    public void onError(QBRTCSession session, QBRTCException errorCause) {
        Log.d("onnnn errorr", "to user");
        if (session.equals(getCurrentSession())) {
            endCall(false, true);
        }
        checkDialog();
    }


    /**
     * After a full stop the call is torn down; otherwise the fragment found under the tag
     * "MainFragment" is told the call is starting.
     */
    @Override
    public void onStartConnectToUser(QBRTCSession session, Integer userID) {
        Log.d("connected", "start to user");

        if (systemState == SystemState.DEAD) {
            endCall(false, false);
        } else {
            MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(
                    "MainFragment");
            if (fragment != null) {

                fragment.callStarting();
            }
        }
    }

    /**
     * Creates and starts a new session only when none exists, so at most one call runs at a time;
     * a request during a call is dropped.
     */
    public void addStartCall(List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo) {
        Log.d("START!", "ADD START CALL - 1");

        userInfo.put("key", "value");

        Log.d("START!", "ADD START CALL - 2");

        if (getCurrentSession() == null) {

            QBRTCSession newSess = QBRTCClient.getInstance().createNewSessionWithOpponents(opponents, conferenceType);

            Log.d("START!", "ADD START CALL - 3");

            setCurrentSession(newSess);
            newSess.startCall(newSess.getUserInfo());
        }

        Log.d("START!", "ADD START CALL - 4");

    }


    //////////////////////// InterstitialAdListener ////////////////////////

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.d("AD ERROR", adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The ad is shown the moment it finishes loading.
        interstitialAd.show();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * fromFragment true skips the MainFragment UI reset. systemDied true means the call ended by
     * itself and matching restarts; false stops everything and moves to DEAD. The wait timer is
     * cancelled and any current session is hung up in every case.
     */
    public void endCall(final boolean fromFragment, final boolean systemDied) {
        Log.d("MainActivity", "ENDING CALL?");

        // The wait countdown is stopped on every end, whether the call was connected or only
        // waited on.
        if (timer != null) {
            timer.cancel();
        }

        // The menu change is posted so it happens on the UI thread whichever thread calls endCall.
        if (reportButton != null && reportButton.isVisible()) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    reportButton.setVisible(false);
                }
            });

        }

        checkDialog();

        // The fragment reset is decided before the session is cleared below, because it depends on
        // a session being present.
        if (!fromFragment && getCurrentSession() != null && mainFragment != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (systemDied) {
                        mainFragment.endCurrentCall(true, true);
                    } else {
                        mainFragment.endCurrentCall(true, false);
                    }
                }
            });

        }

        if (getCurrentSession() != null) {
            // The session is hung up before the reference is dropped, so its user info can still
            // be read.
            getCurrentSession().hangUp(currentSession.getUserInfo());
            setCurrentSession(null);
        }

        if (systemDied) {
            // startVideoChat returns at once if the state is DEAD, so a call ended after a full
            // stop is not restarted and the state stays DEAD.
            startVideoChat();
            if (systemState != SystemState.DEAD) {
                systemState = SystemState.STARTING;
            }
        } else {
            // A full stop needs mainFragment to be set; it stops the fragment UI and lets the
            // screen turn off again.
            systemState = SystemState.DEAD;
            mainFragment.stopUI();

            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The handshake entry is removed only when the user stops matching from the fragment.
        if (fromFragment && !systemDied) {
            deleteActiveHandshake();
        }
    }

    @Override
    protected void onDestroy() {

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        Log.d("MainActivity", "onDESTROY()");

        // Ends any call with a full stop before the RTC listeners are removed, so no callback
        // reaches a destroyed activity.
        endCall(false, false);

        QBRTCClient.getInstance().removeSessionCallbacksListener(this);
        QBRTCClient.getInstance().removeConnectionCallbacksListener(this);

        if (scheduledTaskExecutor != null) {
            // shutdownNow also cancels a teardown still pending from onStop.
            scheduledTaskExecutor.shutdownNow();
        }

        super.onDestroy();
    }

    // Shut down the call and presence if the app stays in the background
    @Override
    protected void onStop() {

        Log.d("MainActivity", "onSTOP()");
        // The call and presence are torn down 20 s after the activity stops, unless onResume
        // cancels the pending task first. One executor serves every stop until destroy.
        if (scheduledTaskExecutor == null) {
            scheduledTaskExecutor = Executors.newScheduledThreadPool(1);
        }
        longRunningTask = new Runnable() {
            public void run() {
                // The executor thread posts the teardown, so endCall runs on the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tearDownCallAndPresence();
                    }
                });
            }
        };

        scheduleFuture = scheduledTaskExecutor.schedule(longRunningTask, 20, TimeUnit.SECONDS);
        // Recorded again here so onResume measures the time since the stop.
        stopTime = System.currentTimeMillis();

        super.onStop();
    }

    /**
     * Full stop of the call, then presence updates are stopped and any interstitial ad is
     * destroyed.
     */
    private void tearDownCallAndPresence() {
        endCall(false, false);

        QBChatService chatService = QBChatService.getInstance();
        chatService.stopAutoSendPresence();

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }


    /**
     * Returns true only when Play Services are usable; a fixable problem shows Google's resolution
     * dialog, an unfixable one finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        AppEventsLogger.deactivateApp(this);

        // Background time in onResume is measured from the latest pause or stop.
        stopTime = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    protected void onResume() {

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        if (mainFragment != null) {
            mainFragment.onActivityResume(this);
        }

        // Returning before the 20 seconds are up cancels the scheduled teardown.
        if (scheduleFuture != null) {
            scheduleFuture.cancel(true);
        }

        // Example: a pause at t and a resume at t + 400000 ms gives 400 s, above the 300 s limit,
        // so the user is logged out; at t + 60000 ms presence restarts instead.
        backgroundTimeDiff = System.currentTimeMillis() - stopTime;
        Log.d("MainActivity","Stop time:"+stopTime+" Background Diff: "+(backgroundTimeDiff/1000)+" seconds.");
        if (stopTime > 0) {
            // After more than five minutes in the background, log out and return to the login screen
            if (backgroundTimeDiff > 300000) {
                QBChatService.getInstance().logout(new QBEntityCallbackImpl() {
                    @Override
                    public void onSuccess() {
                        QBChatService.getInstance().destroy();

                        Intent intent = new Intent(MainActivity.this, Login.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                    }

                    // Unlike logout, a failed chat logout still destroys the chat service and
                    // returns to Login.
                    @Override
                    public void onError(List list) {
                        QBChatService.getInstance().destroy();

                        Intent intent = new Intent(MainActivity.this, Login.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                    }
                });
            } else if(backgroundTimeDiff > 0) {
                QBChatService chatService = QBChatService.getInstance();
                try {
                    // Presence stopped by the teardown is restarted at the 30-second interval; a
                    // lost login leaves it off without reporting.
                    chatService.startAutoSendPresence(AUTO_PRESENCE_INTERVAL_IN_SECONDS);
                } catch (SmackException.NotLoggedInException e) {

                }
            }
        }

        AppEventsLogger.activateApp(this);

        Log.d("MainActivity", "onRESUME()");
        super.onResume();

    }

    /**
     * Caches the dialog list, hands it to a waiting chat fragment, and shows the unread icon when
     * any dialog has unread messages, otherwise the plain chat icon.
     */
    private void _initChatDialogs() {

        ChatService.getInstance().getDialogs(new QBEntityCallbackImpl() {
            @Override
            public void onSuccess(Object result, Bundle params) {
                _chatDialogs = (ArrayList<QBDialog>) result;

                if (_chatDialogsFragmentRef != null) {
                    _chatDialogsFragmentRef.onLoadingSuccess(_chatDialogs);
                }

                if (_chatDialogs != null) {
                    Boolean showUnreadChatIcon = false;

                    for (QBDialog dialog : _chatDialogs) {
                        if (dialog.getUnreadMessageCount() > 0) {
                            showUnreadChatIcon = true;
                            break;
                        }
                    }

                    if (showUnreadChatIcon) {
                        _showUnreadChatButton();
                    } else {
                        _resetChatButton();
                    }
                }
            }

            @Override
            public void onError(List errors) {
                if (_chatDialogsFragmentRef != null) {
                    _chatDialogsFragmentRef.onLoadingFail();
                }
            }
        });

    }


    /**
     * A null fragment keeps any earlier reference; the dialogs are reloaded either way.
     */
    public void loadChatDialogs(ChatDialogs chatFragment) {

        if (chatFragment != null) {
            _chatDialogsFragmentRef = chatFragment;
        }

        _initChatDialogs();

    }

    public void clearChatDialogsRef() {
        _chatDialogsFragmentRef = null;
    }

    private void _showUnreadChatButton() {
        unreadChatButton.setVisible(true);
        chatButton.setVisible(false);
    }

    private void _resetChatButton() {
        unreadChatButton.setVisible(false);
        chatButton.setVisible(true);
    }

    public ArrayList<QBDialog> getChatDialogs() {
        return _chatDialogs;
    }


    // Facebook

    public void fetchFBUserData() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        GraphRequest request =  GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            public void onCompleted(JSONObject object, GraphResponse response) {

                try {
                    app.setUserBirthday(object.getString("birthday"));
                    app.setUserGender(object.getString("gender"));

                    JSONObject userLoc = object.getJSONObject("location");
                    app.setUserFBLocation(userLoc.getString("name"));

                    _getAgeFromBirthday(object.getString("birthday"));
                } catch (Exception e) {
                    // Invalid FB data
                }


            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender,location,birthday");

        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Upload runs in FileUploadService; onUploadPhoto passes the resulting blob back to the
     * profile.
     */
    public void uploadPhoto(File file, Bitmap imageBitmap, Profile profile) {
        FileUploadService.uploadFile(this, file, imageBitmap, profile);
    }

    public void onUploadPhoto(Bitmap imageBitmap, Profile profile, String blob) {
        profile.blobUploaded(imageBitmap, blob);
    }


    // Deleter

    public void deleteDialog(QBDialog d) {
        QBGroupChatManager chatManager = QBChatService.getInstance().getGroupChatManager();

        if (d != null && chatManager != null) {
            chatManager.deleteDialog(d.getDialogId(), new QBEntityCallbackImpl<Void>() {
                @Override
                public void onSuccess() {
                    Log.d("GOOD", "DIALOG DELETED!");
                }
            });
        }
    }


    /**
     * Parses MM/dd/yyyy, treats the elapsed milliseconds as a date after the epoch and subtracts
     * 1970 from its year. Example: about 30 years and 5 days elapsed lands in early 2000, giving
     * 30. An unparseable date gives -1.
     */
    private int _getAgeFromBirthday(String birthday) {

        Date current = new Date();
        Date past = null;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

        try {
            past = formatter.parse(birthday);
        } catch (ParseException e1) {
            Log.d("DATE", "PARSE FAIL");
            return -1;
        }

        long dif = (current.getTime() - past.getTime());

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dif);

        int age1970 = c.get(Calendar.YEAR);  //returns 1970, need -1970

        int age = age1970 - 1970;

        return age;
    }

    // Marshmallow Permissions!!!

    private void _checkPermissionsCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 45);
        }
    }

    private void _checkPermissionsMicrophone() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 46);
        }
    }

    /**
     * Keeps the registration broadcast from asking for permissions more than once per activity
     * instance.
     */
    private boolean _permissionsChecked = false;

    /**
     * Collects whichever of microphone, camera and phone state are missing into one request with
     * code 200; nothing is requested when all are granted.
     */
    private void _checkPermissions() {
        _permissionsChecked = true;

        boolean needAudio = false;
        boolean needCamera = false;
        boolean needPhone = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needAudio = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            needCamera = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            needPhone = true;
        }

        List<String> perms = new ArrayList<String>();

        if (needAudio) { perms.add(Manifest.permission.RECORD_AUDIO); }
        if (needCamera) { perms.add(Manifest.permission.CAMERA); }
        if (needPhone) { perms.add(Manifest.permission.READ_PHONE_STATE); }

        String[] permsall = new String[perms.size()];
        permsall = perms.toArray(permsall);

        if (perms.size() > 0) {
            ActivityCompat.requestPermissions(this, permsall, 200);
        }

    }

    /**
     * Only a camera denial is acted on, for any request code: an alert explains the need and OK
     * asks again, so the prompt returns for as long as the camera stays denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        boolean cameraNotDenied = true;

        for (int i=0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    cameraNotDenied = false;
                }
            }
        }

        if (!cameraNotDenied) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alert.setTitle("Camera Permissions");
            alert.setMessage("Ditto requires camera permissions. Ensure you tap 'Allow' when prompted.");

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                _checkPermissions();
                }
            });

            alert.show();
        }

    }




}
