// Stands in for WebRTC's video renderer; frames never arrive here.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
