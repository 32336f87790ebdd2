package com.caldetix;

import android.app.Application;

import com.facebook.Profile;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quickblox.users.model.QBUser;

/**
 * Holds the signed-in user for every screen: the QuickBlox user, the Facebook profile and the
 * details read from Facebook and ip-api.com.
 */
public class VideoChatApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-1";

    public boolean mainActivityActive = false;

    private Tracker mTracker;
    private QBUser currentQBUser;
    private Profile currentUser;
    private String userBirthday;
    private String userGender;
    private String userFBLocation;
    private String userLocation;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }

    /**
     * True when no user is signed in or the user's custom data is null or empty, which is the case
     * until the profile is first saved.
     */
    public boolean isCustomDataEmpty() {
        return currentQBUser == null || currentQBUser.getCustomData() == null
                || currentQBUser.getCustomData().isEmpty();
    }

    public QBUser getCurrentQBUser() {
        return currentQBUser;
    }

    public void setCurrentQBUser(QBUser user) {
        currentQBUser = user;
    }

    public Profile getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(Profile profile) {
        currentUser = profile;
    }

    public String getUserBirthday() {
        return userBirthday;
    }

    public void setUserBirthday(String birthday) {
        userBirthday = birthday;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String gender) {
        userGender = gender;
    }

    public String getUserFBLocation() {
        return userFBLocation;
    }

    public void setUserFBLocation(String location) {
        userFBLocation = location;
    }

    public String getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(String location) {
        userLocation = location;
    }
}
