package com.tv.gazer;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under its host here: opens the activity named by -Dactivity (default
 * MainActivity) as the launcher does, with the settings given as -Dprefs=key=value,... (for
 * example the saved device or scan_address pointing at the TV stand-in) and the empty files named
 * by -Dfiles=path,... under the phone's storage, keeps the main looper running for -Dseconds while
 * it plays the system for the services the app starts and binds, then prints what the screen
 * shows. Run it with
 * mvn -B test -Dtest=AppRunner -Dactivity=com.tv.gazer.MainActivity -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() throws Exception {
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
				.requestedPermissions);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String pair : System.getProperty("prefs", "").split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) {
				continue;
			}
			if (kv[1].matches("-?\\d+")) {
				editor.putInt(kv[0], Integer.parseInt(kv[1]));
			} else if (kv[1].equals("true") || kv[1].equals("false")) {
				editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			} else {
				editor.putString(kv[0], kv[1]);
			}
		}
		editor.commit();
		for (String path : System.getProperty("files", "").split(",")) {
			if (!path.isEmpty()) {
				File file = new File(StoragePaths.externalStoragePath, path);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class),
				Robolectric.buildService(WebServer.class).create().get().onBind(null));
		Class<? extends Activity> cls = Class.forName(System.getProperty("activity",
				"com.tv.gazer.MainActivity")).asSubclass(Activity.class);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, cls);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
				String name = service.getComponent() != null ? service.getComponent().getClassName()
						: app.getPackageManager().resolveService(service, 0).serviceInfo.name;
				System.out.println("service started: " + name);
				if (!name.equals(WebServer.class.getName())) { // bound above
					startService(Class.forName(name), service);
				}
			}
			// Wakes at once for a message, as a device's free main thread would.
			((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(50);
		}
		System.out.println("== " + cls.getSimpleName() + " (application " + app.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView(), "");
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("started: " + started);
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static <T extends Service> void startService(Class<?> cls, Intent intent) {
		@SuppressWarnings("unchecked")
		Class<T> serviceClass = (Class<T>) cls;
		Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(indent + "item " + i + ": " + list.getItemAtPosition(i));
			}
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
