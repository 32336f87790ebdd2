/*
 * Both calls build a fresh Volley queue, start it, add one uncached GET and stop the queue in both
 * listeners, so the queue's threads end after the single reply. Only requestChatOpponent reports
 * back, through two MainActivity methods; deleteActiveUser only logs. The first MainActivity
 * argument is used only for its cache directory.
 */
package com.caldetix.services;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.caldetix.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app server's matchmaking: Handshake.php names a waiting opponent or puts the
 * caller on the waiting list, DeleteActive.php takes the caller off it.
 */
public class ChatHandshakeService {

    private static final String TAG = "ChatHandshakeService";
    private static final String SERVER = "http://app-server.example/";

    /**
     * Ends in activity.onChatHandshakeCallback(receiving, opponent), where opponent is 0 while
     * receiving, or in activity.onChatHandshakeFail(message) on a network or parse error.
     */
    public static void requestChatOpponent(MainActivity context, int userId, String gender,
                                           String[] recent, final MainActivity activity) {
        // A new queue for each call; it lives only until this request's listener runs.
        final RequestQueue queue = newQueue(context);

        // A bare '#' would start the URL's fragment and cut the list off.
        String url = SERVER + "Handshake.php?id=" + userId
                + "&gender=" + (gender == null ? "" : gender)
                + "&recent=" + TextUtils.join("%23", recent);
        // For userId 5, gender "m" and recent {"12","34"}, the URL ends
        // Handshake.php?id=5&gender=m&recent=12%2334; a null gender leaves gender= empty.
        Log.d(TAG, "GET " + url);

        JsonObjectRequest request = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Stopped first so the queue shuts down whether the reply parses or not.
                        queue.stop();
                        boolean receiving;
                        // Stays 0 when receiving is true, since the opponent key is read only when
                        // receiving is false.
                        int opponent = 0;
                        try {
                            receiving = response.getBoolean("receiving");
                            if (!receiving) {
                                opponent = response.getInt("opponent");
                            }
                        } catch (JSONException e) {
                            activity.onChatHandshakeFail(e.getMessage());
                            return;
                        }
                        activity.onChatHandshakeCallback(receiving, opponent);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        activity.onChatHandshakeFail(error.toString());
                    }
                });
        // Keeps the reply out of the disk cache, so a repeated URL always reaches the server for a
        // fresh answer.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Fire-and-forget: the outcome is only logged, and the caller is not told whether it worked.
     */
    public static void deleteActiveUser(MainActivity context, int userId) {
        final RequestQueue queue = newQueue(context);
        String url = SERVER + "DeleteActive.php?id=" + userId;

        JsonObjectRequest request = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        Log.d(TAG, "Left the waiting list: " + response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.d(TAG, "DeleteActive failed: " + error);
                    }
                });
        request.setShouldCache(false);
        queue.add(request);
    }

    private static RequestQueue newQueue(MainActivity context) {
        // 1024 × 1024 = 1,048,576 bytes at most, kept in the app's cache directory.
        Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(cache, network);
        // The queue must be started before anything added to it is sent.
        queue.start();
        return queue;
    }
}
