// Stands in for the QuickBlox SDK manager of call signalling channels, one per remote user.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.QBServer;

public class QBVideoChatWebRTCSignalingManager {

    private final List<QBVideoChatSignalingManagerListener> listeners =
            new CopyOnWriteArrayList<QBVideoChatSignalingManagerListener>();
    private final Map<Integer, QBWebRTCSignaling> signalings = new HashMap<Integer, QBWebRTCSignaling>();

    QBVideoChatWebRTCSignalingManager() {
    }

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.add(listener);
    }

    /** The first offer from a remote user opens a signalling channel with them. */
    void deliver(QBServer.Call call) {
        QBWebRTCSignaling signaling = signalings.get(call.callerId);
        if (signaling == null) {
            signaling = new QBWebRTCSignaling();
            signalings.put(call.callerId, signaling);
            for (QBVideoChatSignalingManagerListener l : listeners) {
                l.signalingCreated(signaling, false);
            }
        }
        signaling.deliver(call);
    }

    void close() {
        signalings.clear();
    }

    void reset() {
        signalings.clear();
        listeners.clear();
    }
}
