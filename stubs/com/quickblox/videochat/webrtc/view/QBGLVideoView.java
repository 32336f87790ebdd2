// Stands in for the QuickBlox SDK video view: a plain view that keeps the track it is given.
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class QBGLVideoView extends View {

    public enum Endpoint {
        LOCAL, REMOTE
    }

    private QBRTCVideoTrack videoTrack;
    private Endpoint endpoint;

    public QBGLVideoView(Context context) {
        super(context);
    }

    public QBGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoTrack(QBRTCVideoTrack videoTrack, Endpoint endpoint) {
        this.videoTrack = videoTrack;
        this.endpoint = endpoint;
    }
}
