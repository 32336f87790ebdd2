// Stands in for the QuickBlox SDK call session, as this process's user takes part in it; the call
// itself lives in stubs.QBServer.
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.QBReply;
import stubs.QBServer;

public class QBRTCSession {

    private String sessionId;
    private final int callerId;
    private final List<Integer> opponents;
    private final Map<String, String> userInfo = new HashMap<String, String>();
    private final int localUser;
    private final QBRTCVideoTrack localTrack = new QBRTCVideoTrack();
    private final Map<Integer, QBRTCVideoTrack> remoteTracks = new HashMap<Integer, QBRTCVideoTrack>();
    private boolean frontCamera = true;

    QBRTCSession(String sessionId, int callerId, List<Integer> opponents, Map<String, String> userInfo,
                 int localUser) {
        this.sessionId = sessionId;
        this.callerId = callerId;
        this.opponents = opponents;
        this.userInfo.putAll(userInfo);
        this.localUser = localUser;
    }

    public Integer getCallerID() {
        return callerId;
    }

    /** Mutable; startCall sends what it holds. */
    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    /** Offers the call to the opponents; only the caller's session starts, and only once. */
    public void startCall(Map<String, String> info) {
        if (sessionId != null || localUser != callerId) {
            return;
        }
        if (info != null && info != userInfo) {
            userInfo.putAll(info);
        }
        sessionId = QBServer.get().startLocalCall(callerId, opponents, userInfo);
        QBRTCClient.getInstance().register(sessionId, this);
    }

    public void acceptCall(Map<String, String> info) {
        if (sessionId != null) {
            QBServer.get().acceptCall(sessionId, localUser);
        }
    }

    public void rejectCall(Map<String, String> info) {
        if (sessionId != null) {
            QBServer.get().rejectCall(sessionId, localUser);
        }
    }

    public void hangUp(Map<String, String> info) {
        if (sessionId != null) {
            QBServer.get().hangUp(sessionId, localUser);
        }
    }

    public void switchCapturePosition(Runnable done) {
        frontCamera = !frontCamera;
        if (done != null) {
            QBReply.post(done);
        }
    }

    /** Which camera captures now; what a test can see of a switch, as there is no camera here. */
    public boolean isFrontCamera() {
        return frontCamera;
    }

    QBRTCVideoTrack localTrack() {
        return localTrack;
    }

    QBRTCVideoTrack remoteTrack(int userId) {
        QBRTCVideoTrack track = remoteTracks.get(userId);
        if (track == null) {
            track = new QBRTCVideoTrack();
            remoteTracks.put(userId, track);
        }
        return track;
    }
}
