// Stands in for the QuickBlox SDK call settings (intervals in seconds).
package com.quickblox.videochat.webrtc;

public class QBRTCConfig {

    private static long answerTimeInterval = 60;

    public static void setAnswerTimeInterval(long seconds) {
        answerTimeInterval = seconds;
    }

    /** How long stubs.QBServer waits for an answer before the caller hears onUserNotAnswer. */
    public static long getAnswerTimeInterval() {
        return answerTimeInterval;
    }

    /** Offers here reach the opponent at once and are not repeated. */
    public static void setDialingTimeInterval(long seconds) {
    }
}
