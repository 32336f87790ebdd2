// Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered from the stub account behind the token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.FacebookAccount;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The answer is built at once on the calling thread from the local stub account, with no
        // network call, whereas the SDK queries the Graph API over HTTP.
        final JSONObject answer = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(answer, new GraphResponse());
                }
            }
        });
    }

    private JSONObject me() {
        FacebookAccount account = accessToken == null ? null : FacebookAccount.forToken(accessToken.getToken());
        if (account == null) {
            Log.d("GraphRequest", "me: no valid access token");
            // Without a valid token, the callback gets a null object and an empty GraphResponse
            // here, where the SDK's response would carry an error.
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String f = field.trim();
                if (f.equals("id")) {
                    me.put("id", account.getId());
                } else if (f.equals("name")) {
                    me.put("name", account.getName());
                } else if (f.equals("email")) {
                    me.putOpt("email", account.getEmail());
                } else if (f.equals("gender")) {
                    me.putOpt("gender", account.getGender());
                } else if (f.equals("birthday")) {
                    me.putOpt("birthday", account.getBirthday());
                } else if (f.equals("location") && account.getLocation() != null) {
                    me.put("location", new JSONObject().put("name", account.getLocation()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
