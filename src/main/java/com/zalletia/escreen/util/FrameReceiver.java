package com.zalletia.escreen.util;

/**
 * Implemented by whatever runs a stream to the TV; the TV's "ScreenCap next" queues a request for
 * the next frame here.
 */
public interface FrameReceiver {
    void queueFrame(int flag);
}
