// Stands in for the QuickBlox SDK push notifications API; subscriptions are kept in stubs.QBServer.
package com.quickblox.messages;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

import stubs.QBReply;
import stubs.QBServer;

public class QBMessages {

    /** Subscribes the session user's device. */
    public static void subscribeToPushNotificationsTask(String registrationId, String deviceId,
                                                        QBEnvironment environment,
                                                        QBEntityCallbackImpl<ArrayList<QBSubscription>> cb) {
        // The environment argument is ignored in this stub, while the SDK uses it to choose the
        // push environment.
        Integer user = QBServer.get().sessionUser();
        if (user == null) {
            QBReply.error(cb, "Token is required");
            return;
        }
        if (registrationId == null) {
            QBReply.error(cb, "Registration id is required");
            return;
        }
        QBReply.success(cb, QBServer.get().subscribe(user, registrationId, deviceId));
    }
}
