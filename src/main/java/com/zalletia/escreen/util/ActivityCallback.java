package com.zalletia.escreen.util;

/**
 * Implemented by whatever runs a stream to the TV; called when the stream must end (Wi-Fi lost,
 * the notification's stop, the TV's "ScreenCap stop").
 */
public interface ActivityCallback {
    void stopCapture();
}
