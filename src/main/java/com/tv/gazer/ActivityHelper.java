package com.tv.gazer;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

import permissions.dispatcher.PermissionRequest;

/**
 * MainActivity's permission dispatcher. Request codes are 1 for storage before the file manager,
 * 2 for location (the Wi-Fi SSID) before reconnecting the saved device, 3 for storage before the
 * cache service, 4 for the camera before EMyLive, and 5 for the overlay settings screen before the
 * screen mirror. When the check passes, the action runs at once without a request. Android asks
 * one request at a time: a request made while another awaits the user's answer waits in turn and
 * is checked again once that answer has come.
 */
final class ActivityHelper {

    /** The screen whose request awaits the user's answer, and the requests made meanwhile. */
    private static MainActivity asking;
    private static final ArrayList<Integer> queued = new ArrayList<Integer>();

    private static final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    static void initFileManagerWithCheck(MainActivity activity) {
        if (b.a.c.a(activity, storagePermissions)) {
            activity.initFileManager();
            return;
        }
        request(activity, storagePermissions, 1);
    }

    static void connectToSavedDeviceWithCheck(MainActivity activity) {
        if (b.a.c.a(activity, locationPermissions)) {
            activity.connectToSavedDevice();
            return;
        }
        request(activity, locationPermissions, 2);
    }

    static void startCacheServiceWithCheck(MainActivity activity) {
        if (b.a.c.a(activity, storagePermissions)) {
            activity.startCacheService();
            return;
        }
        request(activity, storagePermissions, 3);
    }

    /** A refused camera shows the camera rationale. */
    static void openEmyLiveWithCheck(MainActivity activity) {
        if (b.a.c.a(activity, cameraPermissions)) {
            activity.openEmyLive();
            return;
        }
        if (!queue(activity, 4)) {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 4);
        }
    }

    /**
     * Without the overlay right (asked from Android 6.0), the rationale shows over the settings
     * screen that grants it.
     */
    static void startScreenMirrorWithCheck(MainActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) {
            activity.startScreenMirror();
            return;
        }
        activity.showOverlayRationale();
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 5);
    }

    /** Asks for the permissions, through MainActivity's rationale when Android says to show one. */
    private static void request(final MainActivity activity, final String[] permissions, final int requestCode) {
        if (queue(activity, requestCode)) {
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }
        activity.showPermissionRationale(new PermissionRequest() {
            @Override
            public void proceed() {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }

            @Override
            public void cancel() {
                // The action is dropped.
                askNext(activity);
            }
        });
    }

    /** Queues the request when one of the screen awaits its answer, else marks this one awaited. */
    private static boolean queue(MainActivity activity, int requestCode) {
        if (asking == activity) {
            if (!queued.contains(requestCode)) {
                queued.add(requestCode);
            }
            return true;
        }
        if (asking != null) {
            queued.clear();
        }
        asking = activity;
        return false;
    }

    /** The answer has come: the queued requests are checked again in turn until one is asked. */
    private static void askNext(MainActivity activity) {
        if (asking != activity) {
            return;
        }
        asking = null;
        while (asking == null && !queued.isEmpty()) {
            switch (queued.remove(0)) {
                case 1:
                    initFileManagerWithCheck(activity);
                    break;
                case 2:
                    connectToSavedDeviceWithCheck(activity);
                    break;
                case 3:
                    startCacheServiceWithCheck(activity);
                    break;
                default:
                    openEmyLiveWithCheck(activity);
                    break;
            }
        }
    }

    static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
        askNext(activity);
        if (!b.a.c.a(grantResults)) {
            if (requestCode == 4) {
                activity.showCameraRationale();
            }
            return;
        }
        switch (requestCode) {
            case 1:
                activity.initFileManager();
                break;
            case 2:
                activity.connectToSavedDevice();
                break;
            case 3:
                activity.startCacheService();
                break;
            case 4:
                activity.openEmyLive();
                break;
            default:
                // Ignore unknown request codes
                break;
        }
    }

    /** Called with every result MainActivity gets; only the overlay settings screen is ours. */
    static void onActivityResult(MainActivity activity, int requestCode) {
        if (requestCode == 5 && Settings.canDrawOverlays(activity)) {
            activity.startScreenMirror();
        }
    }
}
