// Stands in for the QuickBlox SDK call client: turns stubs.QBServer's call signalling into session,
// connection and video track events for this process.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.QBServer;

public class QBRTCClient {

    private static QBRTCClient instance;

    private final List<QBRTCClientSessionCallbacks> sessionCallbacks =
            new CopyOnWriteArrayList<QBRTCClientSessionCallbacks>();
    private final List<QBRTCClientConnectionCallbacks> connectionCallbacks =
            new CopyOnWriteArrayList<QBRTCClientConnectionCallbacks>();
    private final List<QBRTCClientVideoTracksCallbacks> videoTracksCallbacks =
            new CopyOnWriteArrayList<QBRTCClientVideoTracksCallbacks>();
    private final Map<String, QBRTCSession> sessions = new HashMap<String, QBRTCSession>();
    private boolean prepared;

    private final QBServer.OfferListener offerListener = new QBServer.OfferListener() {
        @Override
        public void onOffer(QBServer.Call call) {
            if (!prepared || call.localUser == null || sessions.containsKey(call.sessionId)) {
                return;
            }
            QBRTCSession session = new QBRTCSession(call.sessionId, call.callerId,
                    new ArrayList<Integer>(call.opponents), call.userInfo, call.localUser);
            sessions.put(call.sessionId, session);
            for (QBRTCClientSessionCallbacks l : sessionCallbacks) {
                l.onReceiveNewSession(session);
            }
        }
    };

    private QBRTCClient() {
    }

    public static synchronized QBRTCClient getInstance() {
        if (instance == null) {
            instance = new QBRTCClient();
            instance.connect();
        }
        return instance;
    }

    private void connect() {
        QBServer.get().setRtcEndpoint(new QBServer.RtcEndpoint() {
            @Override
            public void connected(String sessionId, int userId) {
                QBRTCSession s = sessions.get(sessionId);
                if (s == null) {
                    return;
                }
                // A listener may end the call part way; what follows is then left out.
                for (QBRTCClientConnectionCallbacks l : connectionCallbacks) {
                    if (stillAccepted(sessionId)) {
                        l.onStartConnectToUser(s, userId);
                    }
                }
                for (QBRTCClientVideoTracksCallbacks l : videoTracksCallbacks) {
                    if (stillAccepted(sessionId)) {
                        l.onLocalVideoTrackReceive(s, s.localTrack());
                    }
                }
                for (QBRTCClientVideoTracksCallbacks l : videoTracksCallbacks) {
                    if (stillAccepted(sessionId)) {
                        l.onRemoteVideoTrackReceive(s, s.remoteTrack(userId), userId);
                    }
                }
                for (QBRTCClientConnectionCallbacks l : connectionCallbacks) {
                    if (stillAccepted(sessionId)) {
                        l.onConnectedToUser(s, userId);
                    }
                }
            }

            @Override
            public void rejected(String sessionId, int userId) {
                QBRTCSession s = sessions.get(sessionId);
                if (s == null) {
                    return;
                }
                for (QBRTCClientSessionCallbacks l : sessionCallbacks) {
                    // The user info map is always empty in this stub, while the SDK passes on what
                    // the rejecting user sent.
                    l.onCallRejectByUser(s, userId, new HashMap<String, String>());
                }
            }

            @Override
            public void hungUp(String sessionId, int userId) {
                QBRTCSession s = sessions.get(sessionId);
                if (s == null) {
                    return;
                }
                for (QBRTCClientSessionCallbacks l : sessionCallbacks) {
                    l.onReceiveHangUpFromUser(s, userId);
                }
            }

            @Override
            public void notAnswered(String sessionId, int userId) {
                QBRTCSession s = sessions.get(sessionId);
                if (s == null) {
                    return;
                }
                for (QBRTCClientSessionCallbacks l : sessionCallbacks) {
                    l.onUserNotAnswer(s, userId);
                }
            }

            @Override
            public void closed(String sessionId) {
                QBRTCSession s = sessions.remove(sessionId);
                if (s == null) {
                    return;
                }
                for (QBRTCClientSessionCallbacks l : sessionCallbacks) {
                    l.onSessionClosed(s);
                }
            }

            @Override
            public void reset() {
                sessions.clear();
                sessionCallbacks.clear();
                connectionCallbacks.clear();
                videoTracksCallbacks.clear();
                prepared = false;
            }
        });
    }

    private static boolean stillAccepted(String sessionId) {
        return "accepted".equals(QBServer.get().callState(sessionId));
    }

    /** Incoming calls reach this client only through the signalling channels handed to it here. */
    public void addSignaling(QBWebRTCSignaling signaling) {
        signaling.addMessageListener(offerListener);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        if (!sessionCallbacks.contains(listener)) {
            sessionCallbacks.add(listener);
        }
    }

    public void addConnectionCallbacksListener(QBRTCClientConnectionCallbacks listener) {
        if (!connectionCallbacks.contains(listener)) {
            connectionCallbacks.add(listener);
        }
    }

    public void removeSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        sessionCallbacks.remove(listener);
    }

    public void removeConnectionCallbacksListener(QBRTCClientConnectionCallbacks listener) {
        connectionCallbacks.remove(listener);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks listener) {
        if (!videoTracksCallbacks.contains(listener)) {
            videoTracksCallbacks.add(listener);
        }
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks listener) {
        videoTracksCallbacks.remove(listener);
    }

    /**
     * The context is ignored in this stub and only the flag that lets offers open sessions is set.
     */
    public void prepareToProcessCalls(Context context) {
        prepared = true;
    }

    /** A session with this process's user (the chat user, else the session user) as caller. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
                                                      QBRTCTypes.QBConferenceType conferenceType) {
        // conferenceType is ignored in this stub, while the SDK keeps it in the session to tell
        // audio calls from video calls.
        Integer caller = QBServer.get().localUser();
        if (caller == null) {
            throw new IllegalStateException("Not signed in to QuickBlox");
        }
        return new QBRTCSession(null, caller, new ArrayList<Integer>(opponents), new HashMap<String, String>(),
                caller);
    }

    void register(String sessionId, QBRTCSession session) {
        sessions.put(sessionId, session);
    }
}
