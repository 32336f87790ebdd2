// Stands in for the QuickBlox SDK video track; there is no camera or media here, so it draws nothing.
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;

public class QBRTCVideoTrack {

    private final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

    public QBRTCVideoTrack() {
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
