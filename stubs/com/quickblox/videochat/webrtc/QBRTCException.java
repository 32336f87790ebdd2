// Stands in for the QuickBlox SDK call error.
package com.quickblox.videochat.webrtc;

public class QBRTCException extends Exception {
}
