/*
 * Runs a three-step sign-in chain. A Facebook token, either from the button's login flow or
 * already stored, goes to QuickBlox's social sign-in. The QuickBlox user it returns then logs in
 * to chat. Only after that is the application object filled and MainActivity started in place of
 * this screen. Each step moves on only from the previous step's success callback, and every
 * failure path ends in one shared reset that clears the status, re-enables the button and shows an
 * alert.
 */
package com.caldetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldetix.utils.DataManger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.Arrays;
import java.util.List;

/**
 * Signs in with Facebook, then to QuickBlox with the Facebook token and to chat, and opens
 * MainActivity. A Facebook token left from an earlier run signs in without the button.
 */
public class Login extends Activity {

    private static final String TAG = "Login";

    /**
     * Facebook's dispatcher: the login result comes back through onActivityResult and is handed to
     * the callback registered on it in onCreate.
     */
    private CallbackManager callbackManager;
    private TextView loginStatus;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        loginStatus = (TextView) findViewById(R.id.loginStatus);
        loginButton = (Button) findViewById(R.id.loginButton);

        // CustomExceptionHandler restarts the app here with reconnecting=yes after a crash.
        if ("yes".equals(getIntent().getStringExtra("reconnecting"))) {
            loginStatus.setText("Reconnecting...");
        }

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Success moves on to QuickBlox with the new token's string; the button stays
                // disabled from the click.
                signInToQuickBlox(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                // Cancelling is not treated as an error, so the screen is reset quietly with no
                // alert.
                loginStatus.setText("");
                loginButton.setEnabled(true);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "Facebook login failed: " + error.getMessage());
                signInFailed();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while a sign-in runs so a second tap cannot start another flow; cancel,
                // every failure and the ban branch enable it again.
                loginButton.setEnabled(false);
                LoginManager.getInstance().logInWithReadPermissions(Login.this, Arrays.asList(
                        "public_profile", "email", "user_birthday", "user_gender", "user_location"));
            }
        });

        // A stored Facebook token skips the button; this runs after the callback and click
        // listener are set up, so the button still works if this attempt fails.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            signInToQuickBlox(accessToken.getToken());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result never reaches the callback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void signInToQuickBlox(String facebookToken) {
        loginButton.setEnabled(false);
        // Only an empty status is replaced, so after a crash restart the screen keeps showing
        // Reconnecting... instead.
        if (loginStatus.getText().length() == 0) {
            loginStatus.setText("Signing in...");
        }

        QBUsers.signInUsingSocialProvider("facebook", facebookToken, null, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle args) {
                // A banned user is stopped here, before any chat login, and gets its own alert
                // rather than the generic failure message.
                if (DataManger.isUserBanned(user.getCustomData())) {
                    loginStatus.setText("");
                    loginButton.setEnabled(true);
                    showAlert("Banned", "This account has been banned for inappropriate behaviour.");
                } else {
                    loginToChat(user);
                }
            }

            @Override
            public void onError(List<String> errors) {
                Log.d(TAG, "QuickBlox sign-in failed: " + errors);
                signInFailed();
            }
        });
    }

    private void loginToChat(final QBUser user) {
        QBChatService.getInstance().login(user, new QBEntityCallbackImpl() {
            @Override
            public void onSuccess() {
                // The application object is filled before MainActivity starts so that it can read
                // the user; the profile is whatever Facebook holds as current at this moment.
                VideoChatApplication app = (VideoChatApplication) getApplication();
                app.setCurrentQBUser(user);
                app.setCurrentUser(Profile.getCurrentProfile());

                startActivity(new Intent(Login.this, MainActivity.class));
                // Finishing removes this screen, so Back from MainActivity does not return to it.
                finish();
            }

            @Override
            public void onError(List errors) {
                Log.d(TAG, "Chat login failed: " + errors);
                signInFailed();
            }
        });
    }

    /**
     * Shared by the Facebook, QuickBlox and chat failure paths.
     */
    private void signInFailed() {
        loginStatus.setText("");
        loginButton.setEnabled(true);
        showAlert("Login Failed", "Could not sign in. Make sure you have an internet connection.");
    }

    private void showAlert(String title, String body) {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
    }
}
