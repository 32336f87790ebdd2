// Stands in for the QuickBlox SDK one-to-one chat with one opponent; messages go through stubs.QBServer.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.QBServer;

public class QBPrivateChat {

    private final int participant;
    private final List<QBMessageListener<QBPrivateChat>> listeners =
            new CopyOnWriteArrayList<QBMessageListener<QBPrivateChat>>();

    QBPrivateChat(int participant) {
        this.participant = participant;
    }

    /** Fills in the message's sender, recipient, dialog id and date. */
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        // Unlike the SDK, the sender is QBServer's chat user rather than a live XMPP connection;
        // with none it throws NotConnectedException, as the SDK does when disconnected.
        Integer sender = QBServer.get().chatUser();
        if (sender == null) {
            throw new SmackException.NotConnectedException();
        }
        QBServer.get().sendPrivateMessage(sender, participant, message);
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener<QBPrivateChat> listener) {
        listeners.remove(listener);
    }

    void deliver(QBChatMessage message) {
        for (QBMessageListener<QBPrivateChat> l : listeners) {
            l.processMessage(this, message);
        }
    }
}
