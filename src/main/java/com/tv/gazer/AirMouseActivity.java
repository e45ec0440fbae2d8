/*
 * Turns phone motion into pointer commands for a remote screen, sent through a RemoteControl built
 * on the socket that ContextApp holds. Gyroscope events add rotation to an absolute cursor, clamp
 * it to the remote screen size and send it at a rate set by the sensitivity factor. Accelerometer
 * events are used only until the first gyroscope event arrives; they send trimmed averages of the
 * last ten readings when tilt passes a threshold. Touch-pad presses carry press and release
 * states, buttons send Home and Back keys or recenter the cursor, and a UDP listener opens or
 * closes the keyboard screen. When started with ACTION_MAIN, the activity first picks a device
 * through FindDeviceActivity and connects in onActivityResult.
 */
package com.tv.gazer;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteControl;
import com.belnenex.sensormonitor.ReceivedPacket;
import com.belnenex.sensormonitor.SensorDataPacket;
import com.belnenex.sensormonitor.UdpResponseThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AirMouseActivity extends Activity implements SensorEventListener, View.OnTouchListener{
	
	private SeekBar factorSeekBar;
	private ContextApp appContext;
	/**
	 * 默认移动采样频率确定因子，该值越大，所需的角度变化量则越小
	 */
	private static float factor = 0.12f;
	private SensorManager sensorManager;
	private Sensor gyroscopeSensor; // 陀利螺仪传感器
	private Sensor accelerometerSensor;
	private Vibrator vibrator;
	private SharedPreferences preferences;
	private TextView tipText;
	/**
	 * -1 marks that no accelerometer reading has been taken yet, so the first event only stores
	 * its X and Y here as the reference for later threshold checks.
	 */
	private float lastX = -1.0f;
	private float lastY = -1.0f;
	private float lastZ = -1.0f;
	/**
	 * Ring index into the three ten-slot sample arrays; it is advanced before each write, so the
	 * first reading lands in slot 1 and the tenth in slot 0.
	 */
	private int sampleIndex = 0;
	/**
	 * Until ten readings arrive, the untouched slots still hold 0, which pulls the trimmed
	 * averages toward zero.
	 */
	private float[] sampleX = new float[10];
	private float[] sampleY = new float[10];
	private float[] sampleZ = new float[10];
	/**
	 * Set by the first gyroscope event, and nothing later resets it, so from then on accelerometer
	 * events are ignored and the touch pad uses the cursor path.
	 */
	boolean gyroActive = false;
	private ImageView touchPad;
	private ImageButton calibrateButton;
	private ImageButton homeButton;
	private ImageButton backButton;
	private ImageButton keyboardButton;
	/**
	 * Pointer state sent with each cursor or acceleration update: -1 when no press is in progress,
	 * ACTION_MOVE while a finger slides on the touch pad.
	 */
	private volatile int touchState  = -1;
	/**
	 * Time of the last sent update in milliseconds; the gyroscope and accelerometer paths share it
	 * for rate limiting.
	 */
	private long lastSendTime = -1;
	volatile RemoteControl remoteClient = null;
	/**
	 * Remote screen size that bounds the cursor; it stays 1280x720 until requestScreenSize parses
	 * the device's reply.
	 */
	private float screenWidth = 1280;
	private float screenHeight = 720;
	/**
	 * Last scaled gyroscope deltas; a reading equal to the previous one does not move the cursor.
	 */
	private float lastDeltaX = 0;
	private float lastDeltaY = 0;
	private float cursorX = 0;
	private float cursorY = 0;
	private Handler handler = new Handler();
	private UdpResponseThread keyBoardListener;
	
	/**
	 * Sorts a copy, drops the two smallest and two largest values and averages the rest; for ten
	 * samples 0 through 9 that is (2+…+7)/6 = 27/6 = 4.5. The input needs more than four entries,
	 * or the divisor is zero or negative.
	 */
	private float trimmedAverage(float[] values) {
		float[] sortedValues = values.clone();
		Arrays.sort(sortedValues);
		float sum = 0;
		for (int i = 2; i < sortedValues.length - 2; i++) {
			sum += sortedValues[i];
		}
		return sum/(sortedValues.length-4);
	}
	/**
	 * Stored in this activity's private preferences; commit writes synchronously, and
	 * onProgressChanged calls this on every step of the seek bar.
	 */
	private void saveFactor(float factor){
		getPreferences(Context.MODE_PRIVATE).edit()
		.putFloat("DELTA_ACCELEROMETER", factor).commit();
	}
	/**
	 * Falls back to 0.06 when nothing is stored, and onCreate puts the result over the 0.12 field
	 * default.
	 */
	private float loadFactor() {
		return getPreferences(Context.MODE_PRIVATE).getFloat("DELTA_ACCELEROMETER", 0.06f);
	}
	/**
	 * getDefaultSensor returns null when the device lacks that sensor; onResume registers only the
	 * non-null ones.
	 */
	private void initSensors(){
		gyroscopeSensor = sensorManager.getDefaultSensor(
				Sensor.TYPE_GYROSCOPE);
		accelerometerSensor = sensorManager.getDefaultSensor(
				Sensor.TYPE_ACCELEROMETER);
		gyroActive = false;
	}
	
    private void centerCursor() {
        cursorX = screenWidth / 2;
        cursorY = screenHeight / 2;
    }
    /**
     * Listens on UDP port 12305 and reads each packet's command on the listener thread, then posts
     * the activity work to the handler created with this activity on the main thread. Command
     * 0x600 opens the keyboard screen; any other command closes the one KeyboardActivity.instance
     * still points to.
     */
    void startKeyListener()
    {
  	   keyBoardListener = new UdpResponseThread(12305, "keyBoardListenerSocket");
  	   keyBoardListener.setListener(new UdpResponseThread.ResponseListener() {
 	
  		@Override
  		public void onPacket(final ReceivedPacket packet) {

  	    	final int command = new SensorDataPacket(packet).getCommand();
  	    	handler.post(new Runnable() {
  				
				@Override
				public void run() {
					if(command == 0x600){//键盘输入
						openActivity(KeyboardActivity.class);
					}else if(KeyboardActivity.instance != null){
						KeyboardActivity.instance.finish();
						KeyboardActivity.instance = null;
					}
				}
			});
  			
  		}
  	} );
  				
  		keyBoardListener.start();		
    }
    
    protected void openActivity(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		// With CLEAR_TOP, if the target activity is already in the task, the activities above it
		// are closed rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 	
		startActivity(intent);
	}
    
    /**
     * The pattern also matches an empty string, so a true result does not guarantee that parseInt
     * succeeds.
     */
    public boolean isNumeric(String str){
		   Pattern pattern = Pattern.compile("[0-9]*");
		   return pattern.matcher(str).matches();
   }

	/**
	 * Sends the stop request once before and once after stopping the keyboard listener and a 100
	 * ms pause; both sleeps block the calling thread. Only when started with ACTION_MAIN does it
	 * wait another 500 ms and clear the connection and current file in ContextApp.
	 */
	@Override
	public void finish() {
		remoteClient.stopAirMouse(0);
		if(keyBoardListener != null)
			keyBoardListener.stop();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		remoteClient.stopAirMouse(0);
		if(getIntent().getAction() != null &&
				getIntent().getAction().equals(Intent.ACTION_MAIN)){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			appContext.setConnection(null, null, null, 0);
			appContext.setCurrentFile(null);
		}
		super.finish();
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Request code 20 is the device picker launched from onCreate. On OK, the old socket's
		// output stream, input stream and socket are closed in separate try blocks, so one failure
		// does not skip the rest, and a non-empty address is then connected on a new thread.
		// Cancelling the picker closes this activity.
		switch (requestCode) {
		case 20:
			if(resultCode == Activity.RESULT_OK){
				// 2012 is used when the picker returns no port.
				int port = data.getIntExtra("devicePort", 2012);
				final String ip = data.getStringExtra("deviceIp");
				Socket oldSocket = appContext.getSocket();
				if(oldSocket!= null){
					try {
						oldSocket.getOutputStream().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						oldSocket.getInputStream().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						oldSocket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
				if(!TextUtils.isEmpty(ip)){
					// Connects off the main thread, which may not do network I/O.
					new Thread(){
						@Override
						public void run() {
							try {
								Socket socket = new Socket();
								// The connect waits at most 3 s and later reads at most 6.5 s; a
								// connect timeout is dropped silently and leaves the previous
								// remoteClient in place.
								socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
								socket.setSoTimeout(6500);
								appContext.setConnection(socket, ip, data.getStringExtra("deviceName"), port);
								// The field is volatile and is replaced here on a background
								// thread while sensor and touch callbacks read it.
								remoteClient = new RemoteControl(appContext);
								remoteClient.startAirMouse(0);
								requestScreenSize();
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}catch (SocketTimeoutException e) {
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}			
			}else if(resultCode == Activity.RESULT_CANCELED){
				finish();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void onClickClose(View view){
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.airmouse);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		appContext = (ContextApp)getApplication();
		// Created before any connection exists, so onResume, onPause, finish and the listeners
		// always find an object here.
		remoteClient = new RemoteControl(this.appContext);
		if(getIntent().getAction() != null&&
			getIntent().getAction().equals(Intent.ACTION_MAIN)){
			Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
			intent.setClass(AirMouseActivity.this, FindDeviceActivity.class);
			startActivityForResult(intent, 20);
		}
		//获取震动服务
		this.vibrator =(Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		//获取传感器服务
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		initSensors();
		touchPad = (ImageView)findViewById(R.id.full_touchPad_mouse);
		touchPad.setOnTouchListener(this);
	 	calibrateButton = (ImageButton)findViewById(R.id.calibrate);
		calibrateButton.setOnTouchListener(this);
		homeButton = (ImageButton)findViewById(R.id.home);
		homeButton.setOnTouchListener(this);
		backButton = (ImageButton)findViewById(R.id.back);
		backButton.setOnTouchListener(this);
		keyboardButton = (ImageButton)findViewById(R.id.keyboard);
		keyboardButton.setOnTouchListener(this);
		tipText = (TextView)findViewById(R.id.tiptext);
		factor  = loadFactor();
		tipText.setText(String.format("%s%.2f", 
				getString(R.string.tip_airmouse_factor_msg_fromat), factor*2));
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		factorSeekBar = (SeekBar)findViewById(R.id.seekfactor);
		// The bar holds the factor in hundredths: 0.06 becomes progress 6.
		factorSeekBar.setProgress((int)(factor*100));
		factorSeekBar.setThumb(null);
		factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 30 gives factor 0.3, shown as 0.60 and saved at once; because factor is
				// static, the sensor code uses it on its next event.
				factor = 1.0f * progress / 100;
				tipText.setText(String.format("%s%.2f", 
						getString(R.string.tip_airmouse_factor_msg_fromat), factor*2));
				saveFactor(factor);				
			}
		});
		// Starts from the volume kept in NewRemoteMainActivity.volume.
		SeekBar volumeSeekBar = (SeekBar)findViewById(R.id.vol_progresss);
		volumeSeekBar.setThumb(null);
		volumeSeekBar.setProgress(NewRemoteMainActivity.volume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The volume is sent only when the user releases the bar; the two preference
				// entries record that it was changed and its last value.
				remoteClient.setVolume(seekBar.getProgress());
				preferences.edit().putBoolean("key_airmouse_vol_changed", true).apply();
				preferences.edit().putInt("key_airmouse_vol", seekBar.getProgress()).apply();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		// Uses whatever socket ContextApp holds now; after a fresh connection, onActivityResult
		// asks again.
		requestScreenSize();
		startKeyListener();
		super.onCreate(savedInstanceState);
	}
	private void requestScreenSize() {
		// Asks the device for its screen size off the main thread; the reply is width and height
		// separated by CRLF, as far as the read got. Until it arrives the cursor space stays
		// 1280x720.
		new Thread(){
			@Override
			public void run() {
				try {
					Socket socket = appContext.getSocket();
					if(socket != null){
						socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
						socket.getOutputStream().flush();
						byte[] buffer = new byte[64];
						int count = socket.getInputStream().read(buffer);
						if(count>0){
							// A reply without a second line makes lines[1] throw, which the inner
							// catch absorbs after screenWidth has already been set.
							String[] lines = new String(buffer, 0, count).split("\r\n");	
							try {
								if(isNumeric(lines[0])){
									screenWidth = Integer.parseInt(lines[0]);
									screenHeight = Integer.parseInt(lines[1]);
									centerCursor();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	protected void onPause() {
		// Unregisters both sensors and stops the air mouse while the activity is not in front;
		// onResume registers them again and restarts it.
		sensorManager.unregisterListener(this);
		remoteClient.stopAirMouse(0);
		super.onPause();
	}
	@Override
	protected void onResume() {
		// SENSOR_DELAY_FASTEST asks for the highest rate the hardware gives, so the send-interval
		// checks in onSensorChanged do the throttling.
		if(accelerometerSensor != null){
			sensorManager.registerListener(this, accelerometerSensor, 
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		if(gyroscopeSensor != null){
			sensorManager.registerListener(this, gyroscopeSensor, 
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		remoteClient.startAirMouse(0);
		super.onResume();
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
        // A higher factor gives a smaller unit, so gyroscope moves grow, sends come more often and
        // the accelerometer threshold shrinks; factor 0.06 gives deltaUnit 0.44.
        float deltaUnit = 0.5f - factor;
		switch (event.sensor.getType()) {
		case Sensor.TYPE_GYROSCOPE:{
	        float deltaX, deltaY;
	        long now = System.currentTimeMillis();
	        // Angular rate in rad/s times 30, truncated to an int; rotation about z drives X and
	        // rotation about x drives Y, both reversed. For values[2] = -0.5, deltaX =
	        // -(int)(-15.0) = 15.
	        deltaX = -(int)(event.values[2] * 30f);
	        deltaY = -(int)(event.values[0] * 30f);
	        gyroActive = true;
	        if (deltaX != lastDeltaX || deltaY != lastDeltaY) {
	        	// A factor of 0.5 or more would make the divisor zero or negative, so the unit is
	        	// floored at 0.01 before dividing.
	        	if(deltaUnit <= 0)deltaUnit = 0.01f;
	            lastDeltaX = deltaX;
	            lastDeltaY = deltaY;
	            // With deltaUnit 0.44, a delta of 15 moves the cursor 15/44 ≈ 0.34 pixels per
	            // event; the position is then clamped to the range 0 to screen size.
	            cursorX += lastDeltaX/(100*deltaUnit);
	            cursorY += lastDeltaY/(100*deltaUnit);
	            if (cursorX > screenWidth) cursorX = screenWidth;
	            else if (cursorX < 0) cursorX = 0;
	            if (cursorY > screenHeight) cursorY = screenHeight;
	            else if (cursorY < 0) cursorY = 0;
	        }
	        // Sends at most once per 100*deltaUnit ms, 44 ms for factor 0.06, whether or not the
	        // cursor moved.
	        if (now - lastSendTime > (100*deltaUnit)) {
	            lastSendTime = now;
	            remoteClient.sendCursorPosition(cursorX, cursorY, touchState);
	        }
	        break;
		}
		case Sensor.TYPE_ACCELEROMETER: {
			// Once any gyroscope event has arrived, accelerometer events are skipped.
			if(gyroActive)break;
			// The same factor serves as a tilt threshold in m/s²: factor 0.06 requires a change
			// above 0.44 on X or Y.
			final float threshold = 0.5f - factor;
			boolean positionChanged = false;
			float[] values = event.values;
			
			float currentX = -values[SensorManager.DATA_X];
            float currentY = -values[SensorManager.DATA_Y];
            float currentZ = -values[SensorManager.DATA_Z];
			
			// Advance, then write, wrapping from 9 back to 0, so once full the arrays hold the ten
			// most recent readings.
			if(sampleIndex == 9){
				sampleIndex = 0;
			}else{
				sampleIndex++;
			}
			sampleX[sampleIndex] = currentX;
			sampleY[sampleIndex] = currentY;
			sampleZ[sampleIndex] = currentZ;
			
			if(lastX != -1.0f && lastY != -1f){
				//查看偏差值是否超限
				if(Math.abs(currentX-lastX)> threshold){
					lastX = currentX;
					positionChanged = true;
				}	
				if(Math.abs(currentY-lastY)> threshold){
					lastY = currentY;
					positionChanged = true;
				}
				if(positionChanged){
					long now = System.currentTimeMillis();
					long offset = now - lastSendTime;
					// offset > 0 allows at most one send per millisecond; the trimmed averages are
					// sent, not the current reading.
					if(offset > 0){
						lastSendTime = now;
						if(remoteClient != null){
							remoteClient.sendAcceleration(
									trimmedAverage(sampleX), trimmedAverage(sampleY), touchState);	
						}
					}
				}
			}else{
				lastX = currentX;
				lastY = currentY;
			}
			break;
		}
	}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.full_touchPad_mouse:{
			// In gyroscope mode, press and release are sent at once with the current cursor and
			// touchState is reset to -1 after them, so only ACTION_MOVE rides on the periodic
			// cursor updates. Returning true keeps the rest of the gesture coming to this
			// listener.
			if(gyroActive){
				touchState = event.getAction();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					remoteClient.sendCursorPosition(cursorX, cursorY, MotionEvent.ACTION_UP);
					touchState = -1;
					vibrator.vibrate(100);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					remoteClient.sendCursorPosition(cursorX, cursorY, MotionEvent.ACTION_DOWN);
					touchState = -1;
				} else {
					touchState = MotionEvent.ACTION_MOVE;
				}
				return true;
			}
			// In accelerometer mode, press and release go out with the current trimmed averages.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteClient.sendAcceleration(
						trimmedAverage(sampleX), trimmedAverage(sampleY), MotionEvent.ACTION_UP);	
				touchState = -1;
				vibrator.vibrate(100);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				remoteClient.sendAcceleration(
						trimmedAverage(sampleX), trimmedAverage(sampleY), MotionEvent.ACTION_DOWN);	
			} else {
				touchState = MotionEvent.ACTION_MOVE;
			}
			return true;
		}
		case R.id.calibrate:{
			// The buttons act on release only; for other actions false is returned so the view's
			// own touch handling still runs.
			if(event.getAction() == MotionEvent.ACTION_UP){
				centerCursor();
			}else{
				return false;
			}
			break;
		}
		case R.id.home:
			if(event.getAction() == MotionEvent.ACTION_UP){
				remoteClient.sendKey(KeyEvent.KEYCODE_HOME);
			}else{
				return false;
			}
			break;
		case R.id.back:{
			if(event.getAction() == MotionEvent.ACTION_UP){
				remoteClient.sendKey(KeyEvent.KEYCODE_BACK);
			}else{
				return false;
			}	
			break;
		}
		case R.id.keyboard:
			// Opens KeyboardActivity on release and returns before the vibration below.
			if(event.getAction() == MotionEvent.ACTION_UP){
				Intent intent = new Intent(this, KeyboardActivity.class);
				startActivity(intent);
			}
			return false;
		default:
			return false;
		}
		// Reached only on release of calibrate, Home or Back, which confirm with a 100 ms
		// vibration.
		vibrator.vibrate(100);
		return false;
	}
}
