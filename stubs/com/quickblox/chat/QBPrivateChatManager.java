// Stands in for the QuickBlox SDK private chat manager: private dialogs and one chat per opponent.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;

import java.util.HashMap;
import java.util.Map;

import stubs.QBReply;
import stubs.QBServer;

public class QBPrivateChatManager {

    private final Map<Integer, QBPrivateChat> chats = new HashMap<Integer, QBPrivateChat>();

    QBPrivateChatManager() {
    }

    /** Finds or creates the session user's private dialog with the opponent. */
    public void createDialog(int opponentId, QBEntityCallbackImpl<QBDialog> cb) {
        // Unlike the SDK, nothing goes over the network: with no session user the callback gets
        // the REST API's missing-token error at once, otherwise it gets QBServer's in-memory
        // dialog.
        Integer user = QBServer.get().sessionUser();
        if (user == null) {
            QBReply.error(cb, "Token is required");
            return;
        }
        QBReply.success(cb, QBServer.get().createPrivateDialog(user, opponentId));
    }

    public QBPrivateChat getChat(int opponentId) {
        return chats.get(opponentId);
    }

    public QBPrivateChat createChat(int opponentId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat = new QBPrivateChat(opponentId);
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        chats.put(opponentId, chat);
        return chat;
    }

    void deliver(QBChatMessage message) {
        QBPrivateChat chat = getChat(message.getSenderId());
        if (chat == null) {
            chat = createChat(message.getSenderId(), null);
        }
        chat.deliver(message);
    }

    void close() {
        chats.clear();
    }
}
