/*
 * Routes runtime permission requests for the device finder: each request method acts at once when
 * b.a.c.a returns true for its permission set, or else asks the system with its own request code.
 * onPermissionResult, fed with the system's answer, maps code 3 to scanDevices, code 4 to
 * openQrScanner, and code 2 to the stored pending callback, which passes the chosen device to
 * onDeviceSelected. One pending callback at most is held, in a static field.
 */
package com.tv.gazer;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;

final class PermissionHelper {

    private static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] coarseLocationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * Set only by requestLocationWithCallback and cleared on every code-2 result, granted or not;
     * a second request before the answer replaces the first device.
     */
    private static GrantableRequest pendingCallback;

    static void requestLocation(FindDeviceActivity activity) {
        if (b.a.c.a(activity, coarseLocationPermissions)) {
            activity.scanDevices();
            return;
        }

        ActivityCompat.requestPermissions(activity, coarseLocationPermissions, 3);
    }

    /**
     * Codes 2, 3 and 4 must match the ones the request methods pass; when b.a.c.a returns false
     * for the results, nothing runs beyond clearing the pending callback for code 2.
     */
    static void onPermissionResult(FindDeviceActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (b.a.c.a(grantResults)) {
                    if (pendingCallback != null) {
                        pendingCallback.grant();
                    }
                }
                pendingCallback = null;
                break;
            case 3:
                if (b.a.c.a(grantResults)) {
                    activity.scanDevices();
                }
                break;
            case 4:
                if (b.a.c.a(grantResults)) {
                    activity.openQrScanner();
                }
                break;
            default:
                // Ignore unknown request codes
                break;
        }
    }

    static void requestLocationWithCallback(FindDeviceActivity activity, FindDeviceActivity.DeviceInfo device) {
        if (b.a.c.a(activity, locationPermissions)) {
            activity.onDeviceSelected(device);
            return;
        }

        pendingCallback = new PermissionRetryCallback(activity, device);
        ActivityCompat.requestPermissions(activity, locationPermissions, 2);
    }

    static void requestCamera(FindDeviceActivity activity) {
        if (b.a.c.a(activity, cameraPermissions)) {
            activity.openQrScanner();
            return;
        }

        ActivityCompat.requestPermissions(activity, cameraPermissions, 4);
    }

    private static final class PermissionRetryCallback implements GrantableRequest {

        /**
         * Weak so that the static callback does not keep a finished activity in memory; once it
         * has been collected, proceed and grant do nothing.
         */
        private final WeakReference<FindDeviceActivity> activityRef;
        private final FindDeviceActivity.DeviceInfo device;

        private PermissionRetryCallback(FindDeviceActivity activity, FindDeviceActivity.DeviceInfo device) {
            this.activityRef = new WeakReference<>(activity);
            this.device = device;
        }

        @Override
        public void proceed() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Asks again with code 2, so the answer comes back through the same pending-callback
            // branch.
            ActivityCompat.requestPermissions(activity, locationPermissions, 2);
        }

        @Override
        public void cancel() {
            // Required by the interface; no additional action is needed.
        }

        @Override
        public void grant() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onDeviceSelected(device);
        }
    }
}
