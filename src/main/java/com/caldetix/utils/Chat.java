/*
 * Declares sending a chat message over the XMPP connection and releasing the chat.
 */
package com.caldetix.utils;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface Chat {

    void sendMessage(QBChatMessage qbChatMessage) throws XMPPException, SmackException.NotConnectedException;

    void release() throws XMPPException;
}
