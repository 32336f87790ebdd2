/*
 * Reads the signed-in user from the application and the version name from PackageManager, once,
 * when the view is created.
 */
package com.caldetix.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetix.R;
import com.caldetix.VideoChatApplication;
import com.quickblox.users.model.QBUser;

/**
 * Shows the signed-in user's name and the app's version; nothing here can be edited.
 */
public class Settings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, container, false);

        VideoChatApplication app = (VideoChatApplication) getActivity().getApplication();
        QBUser user = app.getCurrentQBUser();
        // With no user, or no full name, the name view keeps its layout text.
        if (user != null && user.getFullName() != null) {
            ((TextView) v.findViewById(R.id.settingsName)).setText(user.getFullName());
        }

        // Starts empty so a failed package lookup still shows "Version " with nothing after it.
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Settings", "No package info: " + e.getMessage());
        }
        ((TextView) v.findViewById(R.id.settingsVersion)).setText("Version " + version);

        return v;
    }
}
