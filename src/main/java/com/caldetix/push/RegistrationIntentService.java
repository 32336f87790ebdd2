package com.caldetix.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.caldetix.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the GCM token, stores it under tokenString in the default SharedPreferences, and
 * broadcasts "registrationComplete", on which MainActivity subscribes to push and asks for
 * permissions. The broadcast is sent even when no token could be had.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM registration token: " + token);

            sharedPreferences.edit()
                    .putString("tokenString", token)
                    .putBoolean("sentTokenToServer", true)
                    .apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to get a token: " + e.getMessage());
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
