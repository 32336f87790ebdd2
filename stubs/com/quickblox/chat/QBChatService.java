// Stands in for the QuickBlox SDK chat service: this process's chat connection to stubs.QBServer.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;

import stubs.QBReply;
import stubs.QBServer;

public class QBChatService {

    private static QBChatService instance;

    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager();
    private final QBPrivateChatManager privateChatManager = new QBPrivateChatManager();
    private final QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private final QBVideoChatWebRTCSignalingManager signalingManager = new QBVideoChatWebRTCSignalingManager();
    private Runnable presence;

    private QBChatService() {
    }

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
            instance.connect();
        }
        return instance;
    }

    /**
     * This links to the in-process stubs.QBServer instead of opening an XMPP connection as the
     * QuickBlox SDK does. A server reset ends this chat session and clears the system-message and
     * signaling managers.
     */
    private void connect() {
        QBServer.get().setChatEndpoint(new QBServer.ChatEndpoint() {
            @Override
            public void systemMessage(QBChatMessage message) {
                systemMessagesManager.deliver(message);
            }

            @Override
            public void privateMessage(QBChatMessage message) {
                privateChatManager.deliver(message);
            }

            @Override
            public void callOffer(QBServer.Call call) {
                signalingManager.deliver(call);
            }

            @Override
            public void reset() {
                close();
                systemMessagesManager.reset();
                signalingManager.reset();
            }
        });
    }

    /** The session user's dialogs, most recently active first. */
    public static void getChatDialogs(QBEntityCallbackImpl<ArrayList<QBDialog>> cb) {
        Integer user = QBServer.get().sessionUser();
        if (user == null) {
            QBReply.error(cb, "Token is required");
            return;
        }
        QBReply.success(cb, QBServer.get().dialogsFor(user));
    }

    /** Oldest first; the session user has then read them all. */
    public static void getDialogMessages(QBDialog dialog, QBEntityCallbackImpl<ArrayList<QBChatMessage>> cb) {
        Integer user = QBServer.get().sessionUser();
        if (user == null) {
            QBReply.error(cb, "Token is required");
            return;
        }
        ArrayList<QBChatMessage> messages = QBServer.get().readMessages(dialog.getDialogId(), user);
        if (messages == null) {
            QBReply.error(cb, QBServer.NOT_FOUND);
        } else {
            QBReply.success(cb, messages);
        }
    }

    public void login(QBUser user, QBEntityCallbackImpl cb) {
        // Login succeeds only when QBServer.chatLogin accepts this user id; unlike the SDK, no
        // password is sent and no chat connection is made.
        if (user == null || user.getId() == null || !QBServer.get().chatLogin(user.getId())) {
            QBReply.error(cb, "Unauthorized");
            return;
        }
        QBReply.done(cb);
    }

    public boolean isLoggedIn() {
        return QBServer.get().chatUser() != null;
    }

    public void logout(QBEntityCallbackImpl cb) {
        close();
        QBReply.done(cb);
    }

    public void destroy() {
        close();
    }

    private void close() {
        QBServer.get().chatLogout();
        stopAutoSendPresence();
        privateChatManager.close();
        signalingManager.close();
    }

    /** Touches the chat user's last request time now and every intervalSeconds until stopped. */
    public void startAutoSendPresence(final int intervalSeconds) throws SmackException.NotLoggedInException {
        if (!isLoggedIn()) {
            throw new SmackException.NotLoggedInException();
        }
        stopAutoSendPresence();
        presence = new Runnable() {
            @Override
            public void run() {
                Integer user = QBServer.get().chatUser();
                if (presence != this || user == null) {
                    return;
                }
                // This only updates the server's last request time, instead of sending an XMPP
                // presence stanza as the SDK does.
                QBServer.get().touch(user);
                if (intervalSeconds > 0) {
                    QBReply.postDelayed(this, intervalSeconds * 1000L);
                }
            }
        };
        presence.run();
    }

    public void stopAutoSendPresence() {
        presence = null;
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return signalingManager;
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        return systemMessagesManager;
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }
}
