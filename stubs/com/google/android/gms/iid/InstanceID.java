// Stand-in for Play services' InstanceID: a token made once per install and kept in SharedPreferences "iid".
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String senderId, String scope, Bundle extras) throws IOException {
        if (senderId == null || senderId.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + senderId + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // The token is made locally from random UUIDs with no server call, while the real
            // InstanceID registers with Google's servers and can fail on network errors.
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
            Log.d("InstanceID", "new token for sender " + senderId);
        }
        return token;
    }
}
