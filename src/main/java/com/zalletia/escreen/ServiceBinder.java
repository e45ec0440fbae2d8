package com.zalletia.escreen;

import android.os.Binder;

/** Binders that the escreen services hand to their clients. */
public class ServiceBinder {

    /** ScreenCapService's binder: starts and stops the capture and sets its JPEG quality. */
    public static abstract class CaptureCallback extends Binder {
        public abstract void setQuality(int quality);

        public abstract boolean isStopped();

        public abstract void startCapture();

        public abstract void stopCapture();

        public abstract int getQuality();
    }
}
