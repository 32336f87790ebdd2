// Stands in for the QuickBlox SDK system messages: sent through stubs.QBServer to the recipient.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.QBServer;

public class QBSystemMessagesManager {

    private final List<QBSystemMessageListener> listeners = new CopyOnWriteArrayList<QBSystemMessageListener>();

    QBSystemMessagesManager() {
    }

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        listeners.add(listener);
    }

    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        // Unlike the SDK, the message goes through QBServer rather than XMPP; with no chat user it
        // throws NotConnectedException.
        Integer sender = QBServer.get().chatUser();
        if (sender == null) {
            throw new SmackException.NotConnectedException();
        }
        if (message.getRecipientId() == null) {
            throw new IllegalStateException("Recipient id is not set");
        }
        QBServer.get().sendSystemMessage(sender, message.getRecipientId(), message.getProperties());
    }

    void deliver(QBChatMessage message) {
        for (QBSystemMessageListener l : listeners) {
            l.processMessage(message);
        }
    }

    void reset() {
        listeners.clear();
    }
}
