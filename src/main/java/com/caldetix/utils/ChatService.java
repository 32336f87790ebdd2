/*
 * Keeps one lazily created instance that wraps QBChatService calls. getDialogs and
 * getDialogMessages hand the SDK's results on to the caller's callback. createPrivateChat gives
 * the caller nothing back and only logs whether the dialog came back or failed.
 */
package com.caldetix.utils;

import android.os.Bundle;
import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;

import java.util.ArrayList;
import java.util.List;

public class ChatService {

    private static final String TAG = ChatService.class.getSimpleName();

    /**
     * Null until the first getInstance call, then kept for the life of the process.
     */
    private static ChatService instance;

    /**
     * Synchronized so that two threads calling first at once cannot both see null and build two
     * instances.
     */
    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ChatService() {
    }

    /**
     * Hands the signed-in user's dialogs (an ArrayList<QBDialog>) to onSuccess(Object, Bundle).
     */
    @SuppressWarnings("unchecked")
    public void getDialogs(final QBEntityCallbackImpl callback) {
        // Adapts the SDK's typed callback to the caller's raw one. Both outcomes are forwarded
        // unchanged, so the caller receives the list as a plain Object.
        QBChatService.getChatDialogs(new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBDialog> dialogs, Bundle bundle) {
                callback.onSuccess(dialogs, bundle);
            }

            @Override
            public void onError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }

    /**
     * Finds the private dialog with userId, or creates it when there is none.
     */
    public void createPrivateChat(final int userId) {
        // Success and failure are only written to the log, so callers cannot learn the dialog id
        // from this method.
        QBChatService.getInstance().getPrivateChatManager().createDialog(userId, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog dialog, Bundle bundle) {
                Log.d(TAG, "Private dialog " + dialog.getDialogId() + " with user " + userId);
            }

            @Override
            public void onError(List<String> errors) {
                Log.d(TAG, "Private dialog with user " + userId + " failed: " + errors);
            }
        });
    }

    /**
     * Messages come oldest first.
     */
    public void getDialogMessages(QBDialog dialog, QBEntityCallbackImpl<ArrayList<QBChatMessage>> callback) {
        // Nothing is adapted here: the caller's typed callback gets the SDK's result directly.
        QBChatService.getDialogMessages(dialog, callback);
    }
}
