/*
 * Counts, on a background thread, how many users in a given list made a request in the last two
 * minutes, and returns the total and that count joined as "total-online".
 */
package com.caldetix.utils;

import android.os.AsyncTask;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

public class AsyncOnlineUsers extends AsyncTask<ArrayList<QBUser>, Void, String> {

    @Override
    protected String doInBackground(ArrayList<QBUser>... params) {
        // Returned as is when no list is passed.
        String count = "-";
        if (params.length > 0) {
            ArrayList<QBUser> userList = params[0];
            int userNumber = 0;
            int onlineUserNumber = 0;
            for (QBUser user : userList) {
                long currentTime = System.currentTimeMillis();
                long userLastRequestAtTime = 0;
                if (user.getLastRequestAt() != null) {
                    userLastRequestAtTime = user.getLastRequestAt().getTime();
                }
                // 120000 ms is two minutes. A user with no last-request time keeps 0, so the gap
                // is huge and they count as offline.
                if ((currentTime - userLastRequestAtTime) < (120000)) {
                    onlineUserNumber++;
                }
                userNumber++;
            }
            count = userNumber + "-" + onlineUserNumber;
        }

        return count;
    }
}
