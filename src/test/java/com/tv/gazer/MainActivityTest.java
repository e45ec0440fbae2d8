package com.tv.gazer;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartListsStorageRoot() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Music").mkdirs();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertTrue(RuntimeEnvironment.getApplication() instanceof ContextApp);
		ListView list = (ListView) activity.findViewById(R.id.file_list);
		boolean listed = false;
		for (int i = 0; i < list.getCount(); i++) {
			listed |= new File(root, "Music").equals(list.getItemAtPosition(i));
		}
		assertTrue(listed);
	}
}
