// Stands in for the QuickBlox SDK WebRTC signalling channel: carries call offers from one remote user.
package com.quickblox.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.QBServer;

public class QBWebRTCSignaling extends QBSignaling {

    private final List<QBServer.OfferListener> listeners = new CopyOnWriteArrayList<QBServer.OfferListener>();

    QBWebRTCSignaling() {
    }

    public void addMessageListener(QBServer.OfferListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void deliver(QBServer.Call call) {
        for (QBServer.OfferListener l : listeners) {
            l.onOffer(call);
        }
    }
}
