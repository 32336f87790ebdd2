/*
 * Keeps a user's profile as a flat "{key=value, ...}" string in the QuickBlox user's custom data,
 * with helpers for favorites and a short recent list stored as "#"-joined user ids, age, photo
 * count, gender and ban flag. Every helper first parses the string into shared static fields.
 * Edits change those fields, and updateQBUser writes all of them back, so a change must follow a
 * parse of the same user's data. Other helpers send fire-and-forget HTTP GETs, each through its
 * own new Volley queue, for the device's country and an online-user count. One fetches recent
 * users by id for a Profile screen.
 */
package com.caldetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.caldetix.VideoChatApplication;
import com.caldetix.ui.Profile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManger {

    /**
     * Shared parse buffer filled by getMapFromString and written back by updateQBUser. Each field
     * holds the last parsed user's value, or null when that key was absent, except favorites and
     * recent, which become "".
     */
    private static String tempBirthday = "", tempGender = "", tempBanned = "", tempLocation = "", tempBio = "", tempFavs = "", tempRecent = "", tempBlobs1 = "", tempBlobs2 = "", tempBlobs3 = "";

    static ArrayList<QBUser> retUsers = new ArrayList<>();

    /**
     * Appends the id after a "#" separator and saves, with no duplicate check, so adding 12 to
     * "12#40" gives "12#40#12".
     */
    public static void addFavorite(int uNum, QBUser me, Activity a) {
        getMapFromString(me.getCustomData());
        if (tempFavs.isEmpty()) {
            tempFavs = "" + uNum;
        } else {
            tempFavs = tempFavs + "#" + uNum;
        }
        // call function to update the server.
        updateQBUser(a);
    }

    /**
     * Rebuilds the list without every entry equal to the id, so removing 12 from "12#40#12" leaves
     * "40". The server update runs even when the id was not present.
     */
    public static void removeFavorite(int uNum, QBUser me, Activity a) {
        getMapFromString(me.getCustomData());
        String remainingFavs = "";
        if (!tempFavs.isEmpty()) {
            String[] favorites = tempFavs.split("#");
            for (int i = 0; i < favorites.length; i++) {
                if (!favorites[i].equals("" + uNum)) {
                    if (remainingFavs.isEmpty()) {
                        remainingFavs = favorites[i];
                    } else {
                        remainingFavs = remainingFavs + "#" + favorites[i];
                    }
                }
            }
        }
        tempFavs = remainingFavs;
        // call function to update the server.
        updateQBUser(a);
    }

    /**
     * Each entry is matched as an exact string, so id 4 does not match "40".
     */
    public static boolean isFavoriteForUser(int uNumber, QBUser me) {
        getMapFromString(me.getCustomData());
        if (!tempFavs.isEmpty()) {
            String[] favorites = tempFavs.split("#");
            for (int i = 0; i < favorites.length; i++) {
                if (favorites[i].equals("" + uNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the recent list at three. Once it holds three or more ids, the first is dropped before
     * appending, so adding 4 to "5#8#9" gives "8#9#4". Nothing is saved when the id is already the
     * newest entry.
     */
    public static void addRecentUser(int uNum, QBUser me, Activity a) {
        getMapFromString(me.getCustomData());
        if (!isRecentUser(uNum, me)) {
            if (tempRecent.isEmpty()) {
                tempRecent = "" + uNum;
            } else {
                String[] recent = tempRecent.split("#");
                if (recent.length > 2) {

                    for (int i = 0; i < recent.length; i++) {
                        // Remove the first one only
                        // the remaining ones move up one
                        if (i != 0) {
                            // Index 1 starts a fresh string, which is what drops the old first id;
                            // later indexes are appended after it.
                            if (i == 1) {
                                tempRecent = recent[1];
                            } else {
                                tempRecent = tempRecent + "#" + recent[i];
                            }
                        }
                    }
                    tempRecent = tempRecent + "#" + uNum;
                } else {
                    // just add
                    tempRecent = tempRecent + "#" + uNum;
                }
            }
            updateQBUser(a);
        }


    }

    /**
     * Only the last, newest entry is compared, so an id earlier in the list returns false and is
     * appended again, e.g. adding 8 to "5#8#9" gives "8#9#8".
     */
    public static boolean isRecentUser(int uNumber, QBUser me) {
        getMapFromString(me.getCustomData());
        if (!tempRecent.isEmpty()) {
            String[] recents = tempRecent.split("#");
            if (recents[recents.length - 1].equals("" + uNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the raw id strings, oldest first, or an empty array when there are none.
     */
    public static String[] getRecentUsers(QBUser user) {
        getMapFromString(user.getCustomData());
        if (!tempRecent.isEmpty())
            return tempRecent.split("#");

        return new String[0];
    }

    /**
     * Looks up the country for the device's IP and stores it on the application. Each call builds
     * and starts its own request queue with a 1 MB disk cache, stopped once the answer is in.
     * Network errors are ignored.
     */
    public static void getUserLocation(final MainActivity act) {
        Cache cache = new DiskBasedCache(act.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        String url = "http://ip-api.com/json";
        final VideoChatApplication app = ((VideoChatApplication) act.getApplication());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Each callback stops its own queue so the per-call dispatcher threads end
                        // once the single request settles.
                        mRequestQueue.stop();
                        String country = "";
                        // On a JSON error an alert is shown and country stays "", which is still
                        // stored as the location.
                        try {
                            country = response.getString("country");
                        } catch (JSONException e) {
                            act.showAlert("Parsing JSON", e.getMessage());
                        }
                        if (country != null) {
                            app.setUserLocation(country);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestQueue.stop();
                    }
                });
        mRequestQueue.add(jsObjRequest);

    }

    private static void updateMe(final MainActivity act) {
        Cache cache = new DiskBasedCache(act.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        String url = "http://app-server.example/Updating.php";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mRequestQueue.stop();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestQueue.stop();
                    }
                });
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Reports the count as the users query parameter, so a count of 7 is sent as users=7. The
     * response body is ignored, and the queue is stopped on either outcome.
     */
    public static void updateOnlineUsers(final MainActivity act, int onlineUserCount) {
        Cache cache = new DiskBasedCache(act.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue mRequestQueue = new RequestQueue(cache, network);
        mRequestQueue.start();
        String url = "http://app-server.example/OnlineUpdated.php?users=" + onlineUserCount;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mRequestQueue.stop();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestQueue.stop();
                    }
                });
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Hands the recent ids' users to the Profile. setUpRecents is called once on each path, with
     * an empty list when there are no ids or the request fails. On the fetch path it runs later
     * from the callback, after this method has returned.
     */
    public static void getRecentUsers(QBUser me, final Profile p) {
        getMapFromString(me.getCustomData());

        ArrayList<QBUser> dittoUsers = new ArrayList<>();

        if (tempRecent != null) {
            if (!tempRecent.isEmpty()) {
                String[] recents = tempRecent.split("#");

                QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
                pagedRequestBuilder.setPage(1);
                // One page of up to 50 users covers the recent list, which addRecentUser keeps at
                // about three ids.
                pagedRequestBuilder.setPerPage(50);

                Collection<Integer> usersIds = new ArrayList<Integer>();
                for (int i = 0; i < recents.length; i++) {
                    // An entry that is not a whole number throws NumberFormatException here,
                    // before any request is made.
                    usersIds.add(Integer.parseInt(recents[i]));
                }
                Log.d("ERROR", "PREDL" + usersIds);
                QBUsers.getUsersByIDs(usersIds, pagedRequestBuilder, new QBEntityCallbackImpl<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> qbUsers, Bundle bundle) {
                        p.setUpRecents(qbUsers);
                    }

                    @Override
                    public void onError(List<String> errors) {
                        Log.d("ERROR", "ERROR" + errors);
                        p.setUpRecents(new ArrayList<QBUser>());
                    }
                });
            } else {
                // No recents
                p.setUpRecents(new ArrayList<QBUser>());
            }
        } else {
            // No recents
            p.setUpRecents(new ArrayList<QBUser>());
        }

        Log.d("HERE", "DITTO USERS:" + dittoUsers);
    }

    public static ArrayList<QBUser> getUsersByID(String[] recents) {

        return retUsers;
    }

    /**
     * Computes age in whole years from the "dob" value in MM/dd/yyyy form. Null or empty custom
     * data returns "20" without parsing.
     */
    public static String getAgeFromCustomData(String custom) {
        if (custom != null && !custom.isEmpty()) {
            getMapFromString(custom);
            String ageStr;
            Date now = new Date();
            // SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll
            // over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "MM/dd/yyyy"
            );
            Date cDate = null;
            try {
                cDate = sdf.parse(tempBirthday != null ? tempBirthday : "");
            } catch (ParseException pe) {
                Log.d("DATE", "PARSE FAIL");
                // A missing or unparsable date counts as born now, so diff is about 0.
                cDate = new Date();
            }
            // The millisecond gap is read as a date after the epoch, so its year minus 1970 is the
            // full years. For example, a gap of 25 years and 3 months lands in 1995, giving 25.
            long diff = now.getTime() - cDate.getTime();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(diff);


            int mYear = (cal.get(Calendar.YEAR)) - 1970;
            // A gap at or just below zero, as from an unparsed date, can read as 1969 in zones
            // west of UTC, giving -1, which is reported as 21.
            if (mYear == -1) {
                mYear = 21;
            }
            ageStr = "" + mYear;
            return ageStr;
        }
        return "20";
    }

    public static Intent getOpenFacebookIntent(Context context) {
        return null;
    }

    /**
     * Counts photos as 1 plus one for each of blobs1 to blobs3 longer than three characters, so
     * the result runs from "1" to "4". Null or empty data gives "1".
     */
    public static String getPhotosFromCustom(String custom) {
        int num = 1;
        if (custom != null && !custom.isEmpty()) {
            getMapFromString(custom);
            if (tempBlobs1 != null) {
                if (tempBlobs1.length() > 3) {
                    num++;
                }
            }
            if (tempBlobs2 != null) {
                if (tempBlobs2.length() > 3) {
                    num++;
                }
            }
            if (tempBlobs3 != null) {
                if (tempBlobs3.length() > 3) {
                    num++;
                }
            }
        }
        return "" + (num);
    }

    /**
     * Both paths return the shared tempGender. Null or empty input therefore returns the gender
     * from the previous parse, and a missing key returns null.
     */
    public static String getGenderFromCustom(String custom) {
        if (custom != null && !custom.isEmpty()) {
            getMapFromString(custom);
            if (tempGender != null) {
                return tempGender;
            }
        }
        return tempGender;
    }

    /**
     * True only when isBanned reads "true" in any letter case. Any other value, a missing key or
     * empty data gives false.
     */
    public static boolean isUserBanned(String custom) {
        if (custom != null && !custom.isEmpty()) {
            getMapFromString(custom);
            if (tempBanned != null) {
                if (tempBanned.equalsIgnoreCase("true")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Expects the Map.toString() form written by updateQBUser, e.g. "{gender=male,
     * favorites=12#40}". The outer braces are cut off, each ", " that starts the next "key=" becomes
     * a line break, and Properties reads the "key=value" lines.
     */
    static public void getMapFromString(String tempCustomData) {
        // Null or empty input leaves every shared field as the previous parse set it.
        if (tempCustomData != null && !tempCustomData.isEmpty()) {
            Properties props = new Properties();
            try {
                // Properties also applies backslash escapes to the values it reads.
                props.load(new StringReader(
                        tempCustomData.substring(1, tempCustomData.length() - 1)
                                .replaceAll(", (?=\\w+=)", "\n"))
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            Map<String, String> map = new HashMap<String, String>();
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                map.put((String) e.getKey(), (String) e.getValue());
            }

            // Every field is reassigned, so a key missing from this user's data becomes null
            // rather than keeping the old value.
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

            if (tempFavs == null) {
                tempFavs = "";
            }
            if (tempRecent == null) {
                tempRecent = "";
            }
        }
    }


    /**
     * Rebuilds the custom data from the shared fields, so it saves whatever the last
     * getMapFromString call plus later edits left there.
     */
    public static void updateQBUser(Activity a) {

        VideoChatApplication app = ((VideoChatApplication) a.getApplication());
        QBUser u = new QBUser();
        // Only the id and the new custom data are set on the user object sent to the server.
        u.setId(app.getCurrentQBUser().getId());
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("dob", tempBirthday);
        userInfo.put("gender", tempGender);
        userInfo.put("location", tempLocation);
        userInfo.put("bio", tempBio);
        userInfo.put("blobs1", tempBlobs1);
        userInfo.put("blobs2", tempBlobs2);
        userInfo.put("blobs3", tempBlobs3);
        userInfo.put("favorites", tempFavs);
        userInfo.put("recent", tempRecent);
        userInfo.put("isBanned", tempBanned);
        // Keys without a value are left out rather than saved as the text "null".
        userInfo.values().removeAll(Collections.singleton(null));
        // HashMap.toString yields "{key=value, key=value}", the form getMapFromString reads back.
        // Key order may vary, which the parser does not depend on.
        String customDataString = userInfo.toString();
        u.setCustomData(customDataString);
        // The in-memory current user is updated at once, so later reads see the change before the
        // server replies. The server result is only logged.
        app.getCurrentQBUser().setCustomData(customDataString);
        QBUsers.updateUser(u, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                Log.d("1", "User updated successfully!");
            }

            @Override
            public void onError(List<String> strings) {
                Log.d("1", "Error: " + strings);
            }
        });
    }

}
