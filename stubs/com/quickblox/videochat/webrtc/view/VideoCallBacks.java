// Stands in for the QuickBlox SDK renderer callbacks that draw a track into a QBGLVideoView.
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class VideoCallBacks implements VideoRenderer.Callbacks {

    private final QBGLVideoView view;
    private final QBGLVideoView.Endpoint endpoint;

    public VideoCallBacks(QBGLVideoView view, QBGLVideoView.Endpoint endpoint) {
        this.view = view;
        this.endpoint = endpoint;
    }
}
