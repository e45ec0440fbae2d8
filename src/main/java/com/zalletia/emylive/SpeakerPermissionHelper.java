package com.zalletia.emylive;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Turns the camera screen's speaker (microphone audio to the TV) on and off; turning it on asks
 * for the microphone permission first when it is not granted.
 */
public class SpeakerPermissionHelper {
	private static final int REQUEST_RECORD_AUDIO = 7;

	public static void setSpeaker(EMyLiveProActivity activity, boolean on) {
		if (!on || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED) {
			activity.setStreaming(on);
		} else {
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
		}
	}

	/** Turns the speaker on once the microphone permission asked for by setSpeaker is granted. */
	public static void handlePermissionResult(EMyLiveProActivity activity, int requestCode,
			int[] grantResults) {
		if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			activity.setStreaming(true);
	}
}
