// Stands in for the QuickBlox SDK group chat manager; only dialog deletion is used.
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallbackImpl;

import stubs.QBReply;
import stubs.QBServer;

public class QBGroupChatManager {

    QBGroupChatManager() {
    }

    public void deleteDialog(String dialogId, QBEntityCallbackImpl<Void> cb) {
        if (QBServer.get().deleteDialog(dialogId)) {
            QBReply.done(cb);
        } else {
            QBReply.error(cb, QBServer.NOT_FOUND);
        }
    }
}
