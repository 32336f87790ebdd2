// Stands in for the QuickBlox SDK renderer callbacks that draw a track into a QBGLVideoView; no frames come here.
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class VideoCallBacks implements VideoRenderer.Callbacks {

    public VideoCallBacks(QBGLVideoView view, QBGLVideoView.Endpoint endpoint) {
    }
}
