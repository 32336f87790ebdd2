// Stands in for the QuickBlox SDK listener told about new call signalling channels.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {

    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
