// Stand-in for the Facebook SDK's LoginManager: signs in the account of stubs/facebook-account.properties, no UI.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import stubs.FacebookAccount;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored, so results go straight to the stored callback, whereas
        // the SDK routes them through the manager's onActivityResult.
        this.callback = callback;
    }

    /**
     * No login screen opens and the token simply holds the requested permissions, whereas the SDK
     * shows a login activity where the user may decline.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        Handler main = new Handler(Looper.getMainLooper());
        final FacebookAccount account;
        try {
            account = FacebookAccount.load();
        } catch (final IOException e) {
            Log.d("LoginManager", "no account: " + e.getMessage());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        cb.onError(new FacebookException(e.getMessage()));
                    }
                }
            });
            return;
        }
        final AccessToken token = new AccessToken(account.token(), new HashSet<String>(permissions));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(account.getId(), account.getName()));
        Log.d("LoginManager", "signed in " + account.getId());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
