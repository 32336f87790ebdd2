// Stands in for the QuickBlox SDK users API; answers come from stubs.QBServer.
package com.quickblox.users;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

import stubs.FacebookAccount;
import stubs.QBReply;
import stubs.QBServer;

public class QBUsers {

    /** Finds or creates the user behind the Facebook token, who becomes this process's session user. */
    public static void signInUsingSocialProvider(String provider, String accessToken, String accessTokenSecret,
                                                 QBEntityCallbackImpl<QBUser> cb) {
        // Only the facebook provider is accepted here and accessTokenSecret is ignored, while the
        // SDK also signs in with Twitter, which needs that secret.
        FacebookAccount account = "facebook".equals(provider) ? FacebookAccount.forToken(accessToken) : null;
        if (account == null) {
            QBReply.error(cb, "Authentication failed");
            return;
        }
        QBUser user = QBServer.get().signInWithFacebook(account);
        QBServer.get().setSessionUser(user.getId());
        QBReply.success(cb, user);
    }

    public static void getUser(int id, QBEntityCallbackImpl<QBUser> cb) {
        QBUser user = QBServer.get().user(id);
        if (user == null) {
            QBReply.error(cb, QBServer.NOT_FOUND);
        } else {
            QBReply.success(cb, user);
        }
    }

    public static void updateUser(QBUser user, QBEntityCallbackImpl<QBUser> cb) {
        QBUser updated = QBServer.get().updateUser(user);
        if (updated == null) {
            QBReply.error(cb, QBServer.NOT_FOUND);
        } else {
            QBReply.success(cb, updated);
        }
    }

    public static void getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder requestBuilder,
                                     QBEntityCallbackImpl<ArrayList<QBUser>> cb) {
        ArrayList<QBUser> found = QBServer.get().users(ids);
        int from = (Math.max(requestBuilder.getPage(), 1) - 1) * requestBuilder.getPerPage();
        int to = Math.min(from + requestBuilder.getPerPage(), found.size());
        QBReply.success(cb, from >= to ? new ArrayList<QBUser>() : new ArrayList<QBUser>(found.subList(from, to)));
    }
}
