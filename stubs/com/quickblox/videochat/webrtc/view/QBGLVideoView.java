// Stands in for the QuickBlox SDK video view: a plain view; with no media here it draws no track.
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class QBGLVideoView extends View {

    public enum Endpoint {
        LOCAL, REMOTE
    }

    public QBGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoTrack(QBRTCVideoTrack videoTrack, Endpoint endpoint) {
    }
}
