// Stands in for WebRTC's video renderer; frames never arrive here.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
