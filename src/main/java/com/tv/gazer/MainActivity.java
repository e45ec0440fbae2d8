/*
 * Runs the app's main screen, which browses local files by category and connects to a networked
 * device over a TCP socket. From here the user opens the remote-control, player, screen-mirroring
 * and upload screens. Browsing works through one shared list, displayFiles: each show method
 * refills it and then posts its mode code, and the handler switches between the list and the grid.
 * The handler sets loaded once a non-empty list arrives. Connecting runs in ConnectTask, which
 * closes any old socket, makes up to four attempts, sends an auth request, saves the device
 * settings on success, and then either asks for a password or stores the connection.
 * onActivityResult feeds the device finder, settings and screen-capture consent back into this
 * flow, and finish tears down the file manager, wake lock, mirror service, web-server binding and
 * socket.
 */
package com.tv.gazer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.platform.PlatformCheck;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.belnenex.aidl.RemoteService;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteControl;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.escreen.util.AppLog;
import com.zalletia.escreen.util.FileManager;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorManager;
import com.belnenex.util.RapidClickGuard;
import com.belnenex.util.Toaster;

import base.ui.dialog.RationaleDialog;
import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click, item-click, long-click and file-manager listener for its own views, so
 * onClick and onItemClick dispatch on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, FileManager.FileManagerListener {
	/**
	 * The mode values also serve as handler message codes.
	 */
	private final int MODE_DIRECTORY = 1;
	/**
	 * The handler switches on these codes as msg.what, so they must stay distinct.
	 * MODE_IMAGE_FOLDER is entered only from a grid tap and left only through the back key.
	 */
	private final int MODE_IMAGE = 2;
	private final int MODE_IMAGE_FOLDER = 3;
	private final int MODE_AUDIO = 4;
	private final int MODE_VIDEO = 5;
	private final int MODE_DOCUMENT = 6;
	private final int MODE_APK = 7;
	private LinearLayout emyliveLayout;
	private LinearLayout escreenLayout;
	private LinearLayout fileShareLayout;
	private LinearLayout wirelessEntertainmentLayout;
	private LinearLayout mirrorTvLayout;
	private LinearLayout keyMouseLayout;
	private LinearLayout settingsLayout;

	private ImageView directoryTab;
	private ImageView imageTab;
	private ImageView audioTab;
	private ImageView videoTab;
	private ImageView documentTab;
	private ImageView belnenexTab;
	private ImageView arrowView;

	private RelativeLayout deviceListLayout;
	private TextView deviceNameView;

	private RelativeLayout directoryLayout;
	private RelativeLayout imageLayout;
	private RelativeLayout audioLayout;
	private RelativeLayout videoLayout;
	private RelativeLayout documentLayout;
	private RelativeLayout apkLayout;
	/**
	 * Storage roots are fetched once in initFileManager. When there is exactly one root,
	 * showRootDirectory lists that root's contents instead of the roots.
	 */
	private ArrayList<File> rootFiles;
	/**
	 * Set when the web-server service binds. doConnect polls it for the server port and uses the
	 * application's web port while it is still null.
	 */
	private RemoteService remoteService;
	/**
	 * Set by connectToSavedDevice before its ConnectTask runs. doConnect then asks the password
	 * helper, over the new socket, whether a password is required.
	 */
	private boolean connecting = false;
	/**
	 * Becomes true once the handler shows a non-empty list. Until then, tab clicks re-run the
	 * file-manager setup through ActivityHelper instead of switching category.
	 */
	private boolean loaded = false;
	/**
	 * Read by onRefresh, updateTabSelection, onKeyDown and openFileAt to decide what to reload,
	 * which tab to highlight, where back goes, and whether a playlist is passed.
	 */
	private int mode;
	private FileManager fileManager;
	private GridView gridView;
	private ListView listView;
	private FileListAdapter fileListAdapter;
	private FileGridAdapter gridAdapter;
	/**
	 * Only records the binder; a disconnect leaves remoteService unchanged.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			remoteService = RemoteService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};
	/**
	 * Backing list for whichever view is visible. Item positions from both the list and the grid
	 * index into it, so it must be refilled before the handler message that shows it.
	 */
	private ArrayList<File> displayFiles = new ArrayList<File>();
	/**
	 * Static so the player and image screens can read the playlist. It is cleared and refilled
	 * just before each of those screens is started.
	 */
	public static List<File> mediaList = new ArrayList<File>();
	private RemoteControl remoteControl;
	/**
	 * Starts at 0, so the first back press always falls in the toast branch of handleBackPress.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Refreshed from the device_feature_pro preference on every resume. It picks the 1920x1080
	 * cache action over the 480x320 one.
	 */
	private boolean proMode;
	private ContextApp app;
	private MirrorManager mirrorManager;
	private MediaProjectionManager projectionManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Kept apart from 10 (device finder) and 11 (settings), which onActivityResult also handles.
	 */
	private final int mirrorRequestCode = 100;
	SharedPreferences prefs;
	PasswordDialog connectionHelper;

	public MainActivity(){
	}

	/**
	 * Passes startMirror=true for RemoteMainActivity to read on arrival.
	 */
	private void openMirrorRemote(){
		Intent intent = new Intent(this,RemoteMainActivity.class);
		intent.putExtra("startMirror",true);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	private void openKeyMouseRemote(){
		Intent intent = new Intent(this,NewRemoteMainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	private void releaseFileManager() {
		if (fileManager != null) {
			fileManager.release();
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
	 * serviceConnection, so remoteService can still be null during the first connect.
	 */
	private void bindWebServer() {
		Intent intent = new Intent(this, WebServer.class);
		bindService(intent, serviceConnection,
				android.content.Context.BIND_AUTO_CREATE);
	}

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound, so that
	 * exception is swallowed. stopService then ends the service in case it was also started.
	 */
	private void unbindWebServer() {
		Intent intent = new Intent(this, WebServer.class);
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		stopService(intent);
	}

	/**
	 * Runs only on Lollipop and later, where media projection exists. onResume sends it every time
	 * the activity comes back to the front.
	 */
	private void sendStopMirrorBroadcast(){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent("com.belnenex.mirror.stopmirror");
			sendBroadcast(intent);
		}
	}
	private void stopMirrorService() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(MainActivity.this, AndroidMirrorScreenCaptureService.class);
			stopService(intent);
		}
	}

	/**
	 * WakeLock.release throws when the lock is not held, hence the catch.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes the input stream, then the output stream, then the socket; an IOException at any step
	 * skips the remaining closes. The application's connection and current file are cleared in
	 * either case.
	 */
	private void closeConnection() {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				socket.getInputStream().close();
				socket.getOutputStream().close();
				socket.close();
			} catch (IOException e) {
			}
		}
		app.setConnection(null, null, null, 0);
		app.setCurrentFile(null);

	}

	private void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	/**
	 * With one root, mode is set inside showDirectory; with several, the roots themselves become
	 * the displayed list.
	 */
	private void showRootDirectory() {
		if (rootFiles.size() == 1) {
			showDirectory(rootFiles.get(0));
			return;
		}
		mode = MODE_DIRECTORY;
		displayFiles.clear();
		displayFiles.addAll(rootFiles);
		handler.sendEmptyMessage(MODE_DIRECTORY);
	}

	/**
	 * Like every show method, it sets mode and copies the file manager's list into displayFiles on
	 * the calling thread, then posts the mode code so the handler updates the views.
	 */
	private void showImages() {
		mode = MODE_IMAGE;
		displayFiles.clear();
		displayFiles.addAll(fileManager.getImages());
		handler.sendEmptyMessage(MODE_IMAGE);
	}

	private void showAudios() {
		mode = MODE_AUDIO;
		displayFiles.clear();
		displayFiles.addAll(fileManager.getAudios());
		handler.sendEmptyMessage(MODE_AUDIO);
		AppLog.log("show audios " + displayFiles.size());
	}

	private void showVideos() {
		mode = MODE_VIDEO;
		displayFiles.clear();
		displayFiles.addAll(fileManager.getVideos());
		handler.sendEmptyMessage(MODE_VIDEO);
	}

	private void showDocuments() {
		mode = MODE_DOCUMENT;
		displayFiles.clear();
		displayFiles.addAll(fileManager.getDocuments());
		handler.sendEmptyMessage(MODE_DOCUMENT);

	}

	private void showApks() {
		mode = MODE_APK;
		displayFiles.clear();
		displayFiles.addAll(fileManager.getApks());
		handler.sendEmptyMessage(MODE_APK);
	}

	/**
	 * Returns the SSID in whatever form WifiInfo reports it. doConnect saves this same value, so
	 * connectToSavedDevice compares like with like (case-insensitively).
	 */
	private String getWifiSsid() {
		WifiManager wifiMgr = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		return wifiInfo.getSSID();
	}

	/**
	 * Decides whether the device needs a password. It returns false when the app was opened from a
	 * QR code or the device info is empty. Otherwise it parses the hex after sn=0x: for example
	 * sn=0x40 gives 64, and 64 >> 6 & 1 is 1, so it returns true. A match with non-hex letters or
	 * a value above 7fffffff makes Integer.valueOf throw NumberFormatException.
	 */
	private boolean hasProFeature() {
		boolean isQROpen = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this).getBoolean(
				"come_from_qr", false);
		if (isQROpen) {
			return false;
		}
		String ver = app.getDeviceInfo();
		if (TextUtils.isEmpty(ver)) {
			return false;
		}

		Pattern pattern = Pattern.compile("sn=0x(\\w+)");
		Matcher matcher = pattern.matcher(ver);
		if (matcher.find()) {
			Log.e("belnenex", "feature is " + matcher.group(1));
			int feature = Integer.valueOf(matcher.group(1), 16);
			// bit 6 of the feature mask marks a password-protected device
			if ((feature >> 6 & 1) == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The window attributes are changed after show(), once the dialog's window exists. The width
	 * is five sixths of the screen, for example 1080 - 180 = 900 pixels. The allow button opens
	 * the system overlay-permission screen for this package.
	 */
	private void showOverlayPermissionDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View layout = getLayoutInflater().inflate(
				R.layout.belnenex_permission_request, null);
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();

		int width = getWindowManager().getDefaultDisplay().getWidth();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = width - width / 6;
		lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);

		layout.findViewById(R.id.eshar_tv_per_request_allow)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
							Intent intent = new Intent(
									"android.settings.action.MANAGE_OVERLAY_PERMISSION",
									Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Created on the main thread with no looper argument, so it handles messages on the UI thread.
	 * All list modes share one branch; images use two grid columns and image folders use three.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MODE_DIRECTORY:
				case MODE_AUDIO:
				case MODE_VIDEO:
				case MODE_DOCUMENT:
				case MODE_APK:
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					fileListAdapter.setFiles(displayFiles);
					if (displayFiles.size() < 1) {
						return;
					}
					loaded = true;
					return;
				case MODE_IMAGE:
					gridView.setNumColumns(2);
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					gridAdapter.setFiles(displayFiles);
					if (displayFiles.size() < 1) {
						return;
					}
					loaded = true;
					return;
				case MODE_IMAGE_FOLDER:
					gridView.setNumColumns(3);
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					gridAdapter.setFiles(displayFiles);
					if (displayFiles.size() < 1) {
						return;
					}
					loaded = true;
			}
		}
	};

	/**
	 * An entry named .# (in any case) acts as the up row. openFileAt and the back key call goUp on
	 * it instead of opening it.
	 */
	private boolean isSpecialFile(File file) {
		return file.getName().equalsIgnoreCase(".#");
	}

	/**
	 * Lists the parent of the given entry, or the root view when the file manager reports that
	 * parent as a root.
	 */
	private void goUp(File file) {
		File parent = file.getParentFile();
		if (fileManager.isRoot(parent)) {
			showRootDirectory();
		} else {
			showDirectory(parent);
		}
	}

	private void showDirectory(File directory) {
		mode = MODE_DIRECTORY;
		displayFiles.clear();
		displayFiles.addAll(fileManager.listDirectory(directory));
		handler.sendEmptyMessage(MODE_DIRECTORY);
	}

	private void showImageFolder(File directory) {
		mode = MODE_IMAGE_FOLDER;
		displayFiles.clear();
		displayFiles.addAll(fileManager.listImages(directory));
		handler.sendEmptyMessage(MODE_IMAGE_FOLDER);
	}

	/**
	 * Yes asks the remote control to save the file and opens CopyFileActivity with its path. The
	 * dialog is not cancelable, so only its buttons close it.
	 */
	private void showSaveDialog(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips)
				.setMessage(getString(R.string.save_file) + " " + file.getName() + "?")
				.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				remoteControl.saveFile(file);
				Intent intent = new Intent(MainActivity.this, CopyFileActivity.class);
				intent.putExtra("saveFile", file.getPath());
				startActivity(intent);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
			}
		});
		builder.create().show();
	}

	private void initExtras() {
	}

	/**
	 * Must run before bindViews and any connect, because app, remoteControl, connectionHelper and
	 * prefs are used there. On Android 6.0 and later it shows the overlay dialog when drawing
	 * overlays is not permitted.
	 */
	private void initState() {
		app = (ContextApp) getApplication();
		remoteControl = new RemoteControl(app);
		connectionHelper = new PasswordDialog(this);
		displayFiles = new ArrayList<File>();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			Log.i("SHY", "build 23");
			Log.d("miao", "version above m....");
			if (!Settings.canDrawOverlays(MainActivity.this)) {
				Log.d("miao", "app can not draw overlays.....");
				showOverlayPermissionDialog();
			}
		}

	}

	/**
	 * Looks up every view by id and registers this activity as its listener. Each id must exist in
	 * R.layout.main, or the casts and calls fail.
	 */
	private void bindViews() {

		emyliveLayout = (LinearLayout) findViewById(R.id.layout_emylive);
		emyliveLayout.setOnClickListener(this);

		escreenLayout = (LinearLayout) findViewById(R.id.layout_escreen);
		escreenLayout.setOnClickListener(this);

		directoryTab = (ImageView) findViewById(R.id.tdiretory);
		directoryTab.setOnClickListener(this);

		imageTab = (ImageView) findViewById(R.id.timage);
		imageTab.setOnClickListener(this);

		audioTab = (ImageView) findViewById(R.id.taudio);
		audioTab.setOnClickListener(this);

		documentTab = (ImageView) findViewById(R.id.tdocument);
		documentTab.setOnClickListener(this);

		videoTab = (ImageView) findViewById(R.id.tvideo);
		videoTab.setOnClickListener(this);


		belnenexTab = (ImageView) findViewById(R.id.file_belnenex);
		belnenexTab.setOnClickListener(this);


		// Hides the screen-mirror entry below Lollipop. On later versions it is also hidden when
		// getting the projection service throws.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			escreenLayout.setVisibility(View.GONE);
		} else {
			try {
				MediaProjectionManager mpm = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			} catch (Exception e) {
				escreenLayout.setVisibility(View.GONE);
				e.printStackTrace();
			}

		}

		// This entry gets a listener but starts hidden, as does the apk layout further down.
		wirelessEntertainmentLayout = (LinearLayout) findViewById(R.id.layout_wuxianyule);
		wirelessEntertainmentLayout.setOnClickListener(this);
		wirelessEntertainmentLayout.setVisibility(View.GONE);

		keyMouseLayout = (LinearLayout) findViewById(R.id.layout_key_mouse);
		keyMouseLayout.setOnClickListener(this);


		mirrorTvLayout = (LinearLayout) findViewById(R.id.layout_mirror_tv);
		mirrorTvLayout.setOnClickListener(this);
		mirrorTvLayout.setVisibility(View.VISIBLE);

		deviceListLayout = (RelativeLayout) findViewById(R.id.ll_devicelist);
		deviceListLayout.setOnClickListener(this);

		settingsLayout = (LinearLayout) findViewById(R.id.ll_setting);
		settingsLayout.setOnClickListener(this);

		arrowView = (ImageView) findViewById(R.id.arrow);

		directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
		directoryLayout.setSelected(true);

		listView = (ListView) findViewById(R.id.file_list);
		gridView = (GridView) findViewById(R.id.gridview);
		fileListAdapter = new FileListAdapter(this);
		listView.setAdapter(fileListAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridAdapter = new FileGridAdapter(this);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setAdapter(gridAdapter);

		fileShareLayout = (LinearLayout) findViewById(R.id.ll_file_share);
		fileShareLayout.setOnClickListener(this);

		directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
		directoryLayout.setOnClickListener(this);
		imageLayout = (RelativeLayout) findViewById(R.id.layout_image);
		imageLayout.setOnClickListener(this);
		audioLayout = (RelativeLayout) findViewById(R.id.layout_audio);
		audioLayout.setOnClickListener(this);
		videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
		videoLayout.setOnClickListener(this);
		documentLayout = (RelativeLayout) findViewById(R.id.layout_document);
		documentLayout.setOnClickListener(this);
		apkLayout = (RelativeLayout) findViewById(R.id.layout_apk);
		apkLayout.setOnClickListener(this);
		apkLayout.setVisibility(View.GONE);

		deviceNameView = (TextView) findViewById(R.id.tv_curdevice);

	}

	/**
	 * Clears every tab first, then selects the one that matches mode. Both image modes highlight
	 * the image tab.
	 */
	private void updateTabSelection(){
		audioLayout.setSelected(false);
		videoLayout.setSelected(false);
		documentLayout.setSelected(false);
		imageLayout.setSelected(false);
		directoryLayout.setSelected(false);
		apkLayout.setSelected(false);
		if(mode == MODE_AUDIO){
			audioLayout.setSelected(true);
		}
		if(mode == MODE_VIDEO){
			videoLayout.setSelected(true);
		}
		if(mode == MODE_DOCUMENT){
			documentLayout.setSelected(true);
		}
		if(MODE_IMAGE == mode || MODE_IMAGE_FOLDER == mode){
			imageLayout.setSelected(true);
		}
		if(mode == MODE_DIRECTORY){
			directoryLayout.setSelected(true);
		}
		if(mode == MODE_APK){
			apkLayout.setSelected(true);
		}

	}

	/**
	 * Shows device_name, which doConnect writes after a successful connect.
	 */
	private void showDeviceName(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String name = prefs.getString("device_name", "");
		deviceNameView.setText(name);
	}

	/**
	 * Two presses within 2000 ms finish the activity. For example, presses at 10000 and 11500 ms:
	 * the first shows a toast and records 10000, and the second sees a 1500 ms gap and calls
	 * finish.
	 */
	private void handleBackPress() {

		AppLog.log("OnKeyBackAction ");
		long time = System.currentTimeMillis() - lastBackPressTime;

		if (time > 2000) {
			Toaster.makeText(getApplicationContext(), getString(R.string.outapp), Toast.LENGTH_SHORT)
					.show();
			lastBackPressTime = System.currentTimeMillis();

		} else {
			AppLog.log("keyDownTime " + lastBackPressTime);

			finish();
		}
	}

	/**
	 * Request code 11. onActivityResult opens the device finder when settings returns 1, and
	 * connects when it returns RESULT_OK with data.
	 */
	private void openSettings() {
		startActivityForResult(new Intent(this, SettingsActivity.class), 11);
	}

	/**
	 * The web port is passed as a string extra named port.
	 */
	private void openUpload() {
		Intent intent = new Intent(MainActivity.this, UploadActivity.class);
		intent.putExtra("port", String.valueOf(app.getWebPort()));
		startActivity(intent);
	}


	/**
	 * Gets a pending PermissionRequest; Allow continues it and Deny cancels it.
	 */
	void showPermissionRationale(final PermissionRequest request) {
		showPermissionDialog(request,
				getString(R.string.permission_system_alert_rationale));
	}

	void showPermissionDialog(final PermissionRequest request, String message) {
		new AlertDialog.Builder(MainActivity.this).setMessage(message)
				.setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				}).setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				request.cancel();
			}
		}).show();
	}

	/**
	 * File-manager callback that reloads the current category so new media show up. Directory and
	 * image-folder views are left as they are.
	 */
	@Override
	public void onRefresh() {
		AppLog.log("onRefresh.....");
		switch (mode) {
			case MODE_DIRECTORY:
				return;
			case MODE_AUDIO:
				showAudios();
				return;
			case MODE_IMAGE:
				showImages();
				return;
			case MODE_VIDEO:
				showVideos();
				return;
			case MODE_DOCUMENT:
				showDocuments();
				return;
			case MODE_APK:
				showApks();
			default:
				return;
		}
	}

	/**
	 * position indexes displayFiles. The .# row goes up, directories open in place, and missing
	 * files are ignored. Any other file becomes the current file, and non-images are first sent to
	 * the device with openFile. The MIME substring then picks the screen: audio and video open
	 * players, images open ImageControl, and anything else opens the key-mouse remote.
	 */
	public void openFileAt(int position){
		if (RapidClickGuard.isFastClick()) {
			return;
		}
		File file = displayFiles.get(position);
		AppLog.log("onclick " + file.getAbsolutePath() + " " + position);
		if (isSpecialFile(file)) {
			goUp(file);
			return;
		}
		if (file.isDirectory()) {
			showDirectory(file);
			return;
		}
		if (!file.exists()) {
			return;
		}
		app.setCurrentFile(file);

		String mimeType = MimeUtils.getMimeType(file.getAbsolutePath());
		if (!mimeType.contains("image")) {
			remoteControl.openFile(file);
		}
		Intent intent = null;
		// Cleared for every file. The playlist and hasmedia are added only when the file is opened
		// from its own category view.
		mediaList.clear();
		if (mimeType.contains("audio")) {
			if (proMode) {
				intent = new Intent(MainActivity.this, RemotePlayerBackward.class);

			} else {
				intent = new Intent(MainActivity.this, RemotePlayerBackward.class);
			}
			if (mode == MODE_AUDIO) {
				mediaList.addAll(fileListAdapter.getFiles());
				intent.putExtra("hasmedia", true);
				intent.putExtra("musicPosition", position);
			}
		} else if (mimeType.contains("video")) {
			intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
			if (mode == MODE_VIDEO) {
				mediaList.addAll(fileListAdapter.getFiles());
				intent.putExtra("hasmedia", true);
			}
		} else if (mimeType.contains("image")) {
			intent = new Intent(MainActivity.this, ImageControl.class);
		} else {

			intent = new Intent(MainActivity.this,NewRemoteMainActivity.class);

		}
		startActivity(intent);
		overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);

	}

	/**
	 * The teardown runs whenever finish is called, including the double back press and a cancelled
	 * device finder. Afterwards the socket is closed and the web server is unbound and stopped.
	 */
	@Override
	public void finish() {
		super.finish();

		releaseFileManager();
		releaseWakeLock();
		stopMirrorService();
		unbindWebServer();
		closeConnection();

	}

	void openEmyLive() {
		Intent intent = null;
		boolean pro = prefs.getBoolean("device_feature_pro", false)
				|| prefs.getBoolean("device_feature_windows", false);
		if (pro) {
			intent = new Intent(this, EMyLiveProActivity.class);
		} else {
			intent = new Intent(this, EMyLiveProActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * The manager and the root list are each fetched only once and then reused. The listener is
	 * set again and the root view is shown on every call.
	 */
	public void initFileManager() {
		if (fileManager == null) {
			fileManager = FileManager.getInstance(this);
		}
		if (rootFiles == null) {
			rootFiles = fileManager.getRoots();
		}
		fileManager.setListener(this);

		showRootDirectory();

	}

	/**
	 * Picks a camera folder: the removable-card path if it is a directory with nonzero length,
	 * then external_sd under primary storage, and otherwise DCIM/Camera on primary storage.
	 * setPackage keeps the cache intent inside this app.
	 */
	public void startCacheService() {
		String dir = "/storage/sdcard1/DCIM/Camera";
		File file = new File(dir);
		if (!file.exists() || !file.isDirectory() || file.length() <= 0) {
			File externalSdDir = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
			if (externalSdDir.exists() && externalSdDir.isDirectory() && externalSdDir.length() > 0) {
				dir = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
			} else {
				dir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
			}
		}

		Intent intent = new Intent(proMode ? "com.zalletia.belnenex.intent.CACHE_1920X1080"
				: "com.zalletia.belnenex.intent.CACHE_480X320");
		intent.setPackage(getPackageName());
		intent.putExtra("dir", dir.toLowerCase());
		startService(intent);
		Log.e("Lee", "startService: MainActivity2 = " + dir);
	}

	/**
	 * If MirrorManager reports a running capture, it only broadcasts startmirror. Otherwise it
	 * asks the user for capture consent, which comes back to onActivityResult with
	 * mirrorRequestCode. Any exception is only logged.
	 */
	public void startScreenMirror(){
		try {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				projectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				mirrorManager = MirrorManager.getInstance();
				if(mirrorManager.isStarted()) {
					AppLog.log("service already start");
					Intent intent = new Intent("com.belnenex.mirror.startmirror");
					sendBroadcast(intent);
				}else{
					startActivityForResult(projectionManager.createScreenCaptureIntent(), mirrorRequestCode);
				}
			}
		}catch (Exception e){
			Log.d("miao", "start screen mirror error,msg=" + e.getMessage());
		}
	}

	/**
	 * Request code 10. RESULT_OK connects with the returned data, and RESULT_CANCELED finishes
	 * this activity.
	 */
	public void openDeviceFinder(){
		Intent intent = new Intent(this, FindDeviceActivity.class);
		intent.putExtra("isResancontrol", true);
		intent.setAction("com.zalletia.IP_VIEW");
		startActivityForResult(intent, 10);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * ActivityHelper sees every result first. The branch order matters: settings returning 1 opens
	 * the finder; RESULT_OK (-1) from 10 or 11 connects; cancel from 10 finishes. Capture consent
	 * becomes a projection held by MirrorManager, then the capture service starts and the home
	 * screen is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityHelper.onActivityResult(this, requestCode);
		if (resultCode == 1 && requestCode == 11) {
			openDeviceFinder();
		} else if (resultCode == RESULT_OK
				&& (requestCode == 10 || requestCode == 11)) {
			new ConnectTask().execute(data);
		} else if (resultCode == RESULT_CANCELED && requestCode == 10) {
			finish();
		}
		else if(requestCode == mirrorRequestCode){
			if (resultCode != RESULT_OK) {
				return;
			}
			mirrorManager.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
			Intent service = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);
			startService(service);
			goHome();
		}
	}

	/**
	 * Fast repeated clicks are dropped. Each category tab and its layout share the same action.
	 * updateTabSelection runs after every accepted click, including clicks that open other
	 * screens.
	 */
	@Override
	public void onClick(View v) {
		if (RapidClickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.ll_file_share:
				openUpload();
				break;
			case R.id.tdiretory:
				if (loaded) {
					showRootDirectory();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.timage:
				if (loaded) {
					showImages();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.taudio:
				if (loaded) {
					showAudios();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.tvideo:
				if (loaded) {
					showVideos();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.tdocument:
				if (loaded) {
					showDocuments();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.layout_mirror_tv:
				openMirrorRemote();
				break;
			case R.id.layout_key_mouse:
				openKeyMouseRemote();
				break;
			case R.id.layout_directory:
				if (loaded) {
					showRootDirectory();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.layout_image:
				if (loaded) {
					showImages();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.layout_audio:
				if (loaded) {
					showAudios();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.layout_video:
				if (loaded) {
					showVideos();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.layout_document:
				if (loaded) {
					showDocuments();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.layout_apk:

				if (loaded) {
					showApks();
				} else {
					ActivityHelper.initFileManagerWithCheck(this);
				}
				break;
			case R.id.file_belnenex:
				openUpload();
				break;
			case R.id.ll_setting:
				openSettings();
				break;
			case R.id.ll_devicelist:
				openDeviceFinder();
				break;
			case R.id.layout_emylive:
				ActivityHelper.openEmyLiveWithCheck(this);
				break;
			case R.id.layout_escreen:
				ActivityHelper.startScreenMirrorWithCheck(this);
				break;
		}
		updateTabSelection();
	}

	/**
	 * Runs initState, then views, then the file manager, because the handler needs the list, grid
	 * and adapters. The web server is bound before the saved-device connect, which gives
	 * remoteService a chance to arrive before doConnect polls it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		Log.d("miao", "onCreate.....");
		initState();
		bindViews();
		ActivityHelper.initFileManagerWithCheck(this);
		initExtras();
		bindWebServer();
		ActivityHelper.connectToSavedDeviceWithCheck(this);
		ActivityHelper.startCacheServiceWithCheck(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * List taps go to openFileAt. In the grid, a folder opens as an image folder and its path is
	 * sent to the cache service. An image becomes the current file and opens ImageControl with the
	 * whole grid as mediaList.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.file_list:
				openFileAt(position);
				break;
			case R.id.gridview:
				File file = (File) gridAdapter.getItem(position);
				if (file.isDirectory()) {
					showImageFolder(file);

					Intent intent = new Intent(proMode ? "com.zalletia.belnenex.intent.CACHE_1920X1080"
							: "com.zalletia.belnenex.intent.CACHE_480X320");
					intent.setPackage(getPackageName());
					intent.putExtra("dir", file.getAbsolutePath());
					startService(intent);
					Log.e("Lee", "startService: MainActivity1 = " + file.getAbsolutePath());
				} else {
					app.setCurrentFile(file);
					mediaList.clear();
					mediaList.addAll(gridAdapter.getFiles());
					Intent intent = new Intent(this, ImageControl.class);
					intent.putExtra("hasmedia", true);
					startActivity(intent);
					AppLog.log("open it " + file.getAbsolutePath());
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Both adapters are filled from displayFiles, so position works for the list and the grid
	 * alike. Returning true consumes the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
								   long id) {
		File file = displayFiles.get(position);
		showSaveDialog(file);

		return true;
	}

	/**
	 * From an image folder, back returns to the images grid. In a directory whose first entry is
	 * the .# row, it goes up. Otherwise, including an empty directory, it falls to the
	 * double-press exit. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mode == MODE_IMAGE_FOLDER) {
					mode = MODE_IMAGE;
					displayFiles.clear();
					displayFiles.addAll(fileManager.getImages());
					handler.sendEmptyMessage(MODE_IMAGE);
					return true;
				}
				if (mode == MODE_DIRECTORY) {
					if (displayFiles.size() < 1) {
						handleBackPress();
						return true;
					}
					File file = displayFiles.get(0);
					if (file != null && isSpecialFile(file)) {
						goUp(file);
						return true;
					}
				}
				handleBackPress();
				return true;

			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.rescancontrol) {
			openDeviceFinder();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ActivityHelper.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume() {

		super.onResume();
		sendStopMirrorBroadcast();
		// The file-share entry is made INVISIBLE rather than GONE on restricted platforms, so the
		// layout keeps its space.
		proMode = prefs.getBoolean("device_feature_pro", false);
		if(PlatformCheck.isRestricted(this)){
			fileShareLayout.setVisibility(View.INVISIBLE);
		}else{
			fileShareLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * If the current SSID matches the saved one and device_config is true, it connects to the
	 * saved IP and ports in the background. Any other case opens the device finder with request
	 * code 10. The port defaults are 2012 and 25123.
	 */
	void connectToSavedDevice() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		Intent intent = null;
		if (prefs.getString("device_network_ssid", "").equalsIgnoreCase(getWifiSsid())) {
			boolean config = prefs.getBoolean("device_config", false);

			if (config) {
				int port = prefs.getInt("device_port", 2012);
				int speakerPort = prefs.getInt("device_speaker_port", 25123);
				String name = prefs.getString("device_name", "");
				String ip = prefs.getString("device_ip", "0.0.0.0");
				intent = new Intent();
				intent.putExtra("devicePort", port);
				intent.putExtra("deviceName", name);
				intent.putExtra("deviceIp", ip);
				intent.putExtra("speakerPort", speakerPort);

				connecting = true;
				new ConnectTask().execute(intent);

				return;
			} else {
				intent = new Intent(this, FindDeviceActivity.class);
			}
		} else {
			intent = new Intent(this, FindDeviceActivity.class);
		}
		startActivityForResult(intent, 10);
	}

	void showOverlayRationale() {
		RationaleDialog.create(MainActivity.this,
				getString(R.string.permission_system_alert_rationale)).show();
	}

	void showCameraRationale() {
		RationaleDialog.create(MainActivity.this,
				getString(R.string.permission_camera_rationale)).show();
	}

	/**
	 * Carries the device taken from the intent extras through the background connect to
	 * onPostExecute. There, 1 stores or authenticates the connection and 0 reopens the device
	 * finder.
	 */
	class ConnectTask extends AsyncTask<Intent, Void, Integer> {
		private int devicePort;
		private String deviceIp;
		private int speakerPort;
		private String deviceName = "";
		private boolean connected;
		private Socket socket;
		/**
		 * Starts from hasProFeature. When connecting from saved settings, it is replaced by the
		 * helper's answer read over the live socket.
		 */
		private boolean proFeature;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle(MainActivity.this.getResources().getString(R.string.connecting));
			progressDialog.setMessage(MainActivity.this.getResources().getString(R.string.pleasewait));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onConnectResult(result);
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(Intent... params) {
			return doConnect(params);
		}

		/**
		 * On 0, it reopens the finder and shows a retry toast. On success it refreshes the shown
		 * name. With proFeature, the connection is stored only when the password dialog reports
		 * success. Otherwise it is stored at once, a hello is sent, and come_from_qr is cleared.
		 * The progress dialog is dismissed only if the activity is not finishing.
		 */
		protected void onConnectResult(Integer result) {
			if (result == 0) {
				openDeviceFinder();
				Toaster.makeText(getApplicationContext(), getString(R.string.connect_err_try_again), Toast.LENGTH_SHORT).show();
			} else {
				Log.i("ecloud", "this is sucessful connected");
				showDeviceName();
				if (proFeature) {
					connectionHelper.setSocket(socket);
					connectionHelper.setSuccessListener(new PasswordDialog.PasswordSuccessListener() {
						@Override
						public void onSuccess() {
							app.setConnection(socket, deviceIp, deviceName, devicePort);
							Log.d("belnenex", "auth password success");
						}
					});
					connectionHelper.showPasswordPrompt(deviceName);
				} else {
					app.setConnection(socket, deviceIp, deviceName, devicePort);
					connectionHelper.setSocket(socket);
					connectionHelper.sendHello();
					PreferenceManager
							.getDefaultSharedPreferences(MainActivity.this)
							.edit().putBoolean("come_from_qr", false).apply();
				}
			}

			if (progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
			}

		}

		/**
		 * device_config is cleared first, so a failed attempt leaves no saved configuration. The
		 * old socket's streams and the socket are closed in separate try blocks, so one failure
		 * does not skip the others.
		 */
		protected Integer doConnect(Intent... params) {
			devicePort = params[0].getIntExtra("devicePort", 2012);
			deviceName = params[0].getStringExtra("deviceName");
			deviceIp = params[0].getStringExtra("deviceIp");
			speakerPort = params[0].getIntExtra("speakerPort", 25123);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("device_config", false).commit();
			connected = false;
			proFeature = hasProFeature();

			socket = app.getSocket();

			if (socket != null) {
				try {
					socket.getOutputStream().close();
				} catch (Exception e) {
				}
				try {
					socket.getInputStream().close();
				} catch (Exception e) {
				}
				try {
					socket.close();
				} catch (Exception e) {
				}
			}

			// i runs from 0 to 3, so there are at most four attempts. Each waits 1 s and then
			// connects with a 1 s timeout and a 500 ms read timeout. An empty IP runs through the
			// loop without trying.
			for (int i = 0; i <= 3; i++) {
				if (isCancelled()) {
					break;
				}
				if (!TextUtils.isEmpty(deviceIp)) {
					try {
						Thread.sleep(1000);

						socket = new Socket();
						socket.connect(new InetSocketAddress(
								InetAddress.getByName(deviceIp), devicePort), 1000);
						socket.setSoTimeout(500);
						app.setSpeakerPort(speakerPort);

						int port = 0;
						if (remoteService != null) {
							// wait up to two seconds for the web server to report its port
							try {
								long pollStart = System.currentTimeMillis();
								do {
									port = remoteService.getServerPort();
								} while (port <= 0
										&& (System.currentTimeMillis() - pollStart) < 2000);
							} catch (Exception ignored) {
								// A remote-service failure during the poll closes this socket and
								// moves on to the next attempt.
								socket.close();
								continue;
							}
						} else {
							port = app.getWebPort();

						}
						app.setSpeakerPort(speakerPort);
						if (connecting) {
							connectionHelper.setSocket(socket);
							proFeature = connectionHelper.isPasswordRequired();
						}
						// If the two-second poll ran out, port is still 0 or less and is sent as
						// it is. A write failure lands in the catch below and counts as a failed
						// attempt.
						sendAuth(socket, port, "onelong");

						connected = true;
						break;
					} catch (Exception e) {
						Log.e("ecloud", "the exception is:" + e.getMessage());
						try {
							socket.close();
						} catch (Exception ignored) {
						}
					}

				}
			}
			// On success, every device field and the current SSID are saved, so
			// connectToSavedDevice can reconnect later. Each put is committed synchronously on
			// this background thread.
			if (connected) {
				editor.putString("device_ip", deviceIp).commit();
				editor.putString("device_name", deviceName).commit();
				editor.putInt("device_port", devicePort).commit();
				editor.putInt("device_speaker_port", speakerPort).commit();
				editor.putBoolean("device_config", true).commit();
				editor.putString("device_network_ssid", getWifiSsid()).commit();

			} else {
				editor.putBoolean("device_config", false).commit();
			}
			return connected ? 1 : 0;
		}

		/**
		 * Writes one auth request: the line "auth", then "<external storage path> <web port>
		 * <gesture>", then an empty line. With path /storage/emulated/0 and port 8080 the bytes
		 * are "auth\r\n/storage/emulated/0 8080 onelong\r\n\r\n". Write errors are logged and passed
		 * back, so doConnect counts the attempt as failed.
		 */
		private void sendAuth(Socket socket, int port, String gesture) throws IOException {
			// A null socket writes nothing and returns normally.
			if (socket != null) {
				try {
					String auth = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " "
							+ port + " " + gesture + "\r\n" + "\r\n";
					socket.getOutputStream().write(auth.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

}
