// Stands in for the QuickBlox SDK video track; there is no camera or media here, so it draws nothing.
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class QBRTCVideoTrack {

    public void addRenderer(VideoRenderer renderer) {
    }
}
