/*
 * Connects a chat-screen fragment to the SDK's one-to-one chat with a given opponent. The
 * constructor reuses the manager's chat for that opponent or creates one, and in both cases
 * registers this object as its listener. sendMessage delegates to that chat. release unregisters
 * this object. Until release is called, every incoming message keeps going through processMessage
 * to the fragment, and chat errors are only logged.
 */
package com.caldetix.utils;

import android.util.Log;

import com.caldetix.ui.ChatDialogFragment;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * Chat with one opponent; incoming messages go to the open chat screen on the UI thread.
 */
public class PrivateChatImpl implements Chat, QBMessageListener<QBPrivateChat> {

    private static final String TAG = PrivateChatImpl.class.getSimpleName();

    private final ChatDialogFragment fragment;
    /**
     * Not final because the constructor may assign it twice. It holds the opponent's chat once
     * construction ends.
     */
    private QBPrivateChat privateChat;

    public PrivateChatImpl(ChatDialogFragment fragment, int opponentId) {
        this.fragment = fragment;
        QBPrivateChatManager manager = QBChatService.getInstance().getPrivateChatManager();
        // getChat returns the manager's existing chat with this opponent, if there is one.
        // createChat receives the listener as an argument, while a reused chat needs
        // addMessageListener, so either path leaves this object listening.
        privateChat = manager.getChat(opponentId);
        if (privateChat == null) {
            privateChat = manager.createChat(opponentId, this);
        } else {
            privateChat.addMessageListener(this);
        }
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        privateChat.sendMessage(message);
    }

    @Override
    public void release() throws XMPPException {
        // Removes only this listener. The SDK chat stays in the manager, so a later instance for
        // the same opponent reuses it through getChat.
        privateChat.removeMessageListener(this);
    }

    @Override
    public void processMessage(QBPrivateChat chat, final QBChatMessage message) {
        // The chat SDK calls its listeners on its own thread; the chat screen is touched on the UI thread.
        fragment.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                fragment.showMessage(message);
            }
        });
    }

    @Override
    public void processError(QBPrivateChat chat, QBChatException error, QBChatMessage message) {
        // The fragment is not told, and the failed message is not used.
        Log.d(TAG, "Chat error: " + error);
    }
}
