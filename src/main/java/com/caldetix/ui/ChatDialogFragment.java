/*
 * Loads the dialog's history through ChatService and shows each message in an ArrayAdapter,
 * aligned and coloured by sender. Typed text is sent through a PrivateChatImpl bound to the other
 * occupant. The public fields activity and chatDialog must be set before the view is created,
 * because onCreateView reads both straight away. The Chat object lives from onCreateView to
 * onDestroyView, where it is released.
 */
package com.caldetix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetix.MainActivity;
import com.caldetix.R;
import com.caldetix.utils.Chat;
import com.caldetix.utils.ChatService;
import com.caldetix.utils.PrivateChatImpl;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen of one private dialog: its history, then live messages, and a field to send.
 */
public class ChatDialogFragment extends Fragment {

    private static final String TAG = ChatDialogFragment.class.getSimpleName();

    public MainActivity activity;
    public QBDialog chatDialog;

    private Integer currentUserId;
    private ArrayAdapter<QBChatMessage> adapter;
    private EditText messageEdit;
    private Chat chat;

    /**
     * Creates nothing itself; it only hands the dialog to MainActivity.selectChatDialog.
     */
    public static void createAndShow(MainActivity activity, QBDialog dialog) {
        activity.selectChatDialog(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_fragment, container, false);
        // The current QuickBlox user must already be set; its id decides which messages count as
        // the user's own.
        currentUserId = activity.app.getCurrentQBUser().getId();

        adapter = new ArrayAdapter<QBChatMessage>(getActivity(), R.layout.chat_message) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.chat_message, parent, false);
                QBChatMessage message = getItem(position);
                // Integer.equals returns false for a null sender id, so such a message is drawn as
                // the other side's.
                boolean own = currentUserId.equals(message.getSenderId());
                TextView text = (TextView) row.findViewById(R.id.messageText);
                text.setText(message.getBody());
                text.setGravity(own ? Gravity.RIGHT : Gravity.LEFT);
                text.setBackgroundColor(ContextCompat.getColor(getContext(),
                        own ? R.color.own_message : R.color.other_message));
                return row;
            }
        };
        ((ListView) v.findViewById(R.id.messagesList)).setAdapter(adapter);
        messageEdit = (EditText) v.findViewById(R.id.messageEdit);

        // The opponent is the first occupant who is not the current user. For occupants [7, 12]
        // and current user 7 this gives 12; if no such occupant exists it stays 0.
        int opponentId = 0;
        for (Integer occupant : chatDialog.getOccupants()) {
            if (!occupant.equals(currentUserId)) {
                opponentId = occupant;
                break;
            }
        }
        chat = new PrivateChatImpl(this, opponentId);

        // Loaded asynchronously; addAll appends the history after whatever the list already holds.
        ChatService.getInstance().getDialogMessages(chatDialog, new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(ArrayList<QBChatMessage> messages, Bundle bundle) {
                adapter.addAll(messages);
            }

            @Override
            public void onError(List<String> errors) {
                // On failure the error is only logged and the list keeps what it had.
                Log.d(TAG, "Loading messages failed: " + errors);
            }
        });

        ((Button) v.findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so text made only of whitespace is not sent.
                String text = messageEdit.getText().toString().trim();
                if (text.length() == 0) {
                    return;
                }
                QBChatMessage message = new QBChatMessage();
                message.setBody(text);
                // Saved to server history so a later getDialogMessages call loads it again.
                message.setSaveToHistory(true);
                try {
                    chat.sendMessage(message);
                } catch (XMPPException | SmackException.NotConnectedException e) {
                    Log.d(TAG, "Sending failed: " + e);
                    Toast.makeText(getActivity(), "Message not sent", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A sent message is added locally right away.
                showMessage(message);
                messageEdit.setText("");
            }
        });
        return v;
    }

    public void showMessage(QBChatMessage message) {
        adapter.add(message);
    }

    @Override
    public void onDestroyView() {
        try {
            // Released before super.onDestroyView; a release failure is only logged and does not
            // stop the view from being destroyed.
            chat.release();
        } catch (XMPPException e) {
            Log.d(TAG, "Release failed: " + e);
        }
        super.onDestroyView();
    }
}
