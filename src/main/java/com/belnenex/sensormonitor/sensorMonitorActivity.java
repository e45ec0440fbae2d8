/*
 * Streams accelerometer readings over UDP to the server address kept by the application, on port
 * 12305. Switches register or unregister each sensor's listener, and the accelerometer switch also
 * sends a start or stop request. Sensor callbacks put accelerometer packets on a bounded queue,
 * which a send thread started in onResume and interrupted in onPause drains. A receive thread on
 * the same port logs the command of each reply.
 */
package com.belnenex.sensormonitor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.zalletia.belnenex.tvremote.widget.SwitchButton;
import com.tv.gazer.ContextApp;
import com.tv.gazer.R;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class sensorMonitorActivity extends Activity implements SensorEventListener ,CompoundButton.OnCheckedChangeListener{

	private Sensor accelerometer;
	private Sensor gyroscope;
	private Sensor orientation;
	/** Packets made from the events as they came: the platform reuses its event objects. */
	private BlockingQueue<SensorDataPacket> packetQueue;
	private UdpResponseThread responseThread;

	private final Object lock = new Object();
	private Thread sendThread = null;
	private SensorManager sensorManager;

	/**
	 * Server address read in onCreate; every outgoing packet is stamped with it.
	 */
	private String ip = "";

	/**
	 * Each call starts a new sender that blocks on take() and sends packets in queue order; an
	 * interrupt ends it at the loop check or as an InterruptedException from take() caught below.
	 */
	void startSending() {
		sendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					while (!sendThread.isInterrupted()) {
						
						SensorDataPacket pkt = packetQueue.take();
						pkt.setAddress(ip);
						pkt.setPort(12305);
						pkt.send();
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("sensordebug", "the thread exit...........");
				}

			}
		});

		sendThread.start();
	}
	/**
	 * Sends a one-off control packet directly from the calling thread, not through the queue:
	 * accelerometer on/off use 0x102/0x103, gyroscope 0x104/0x105; any other type sends nothing.
	 */
	void sendRequest(int type,boolean checked){
		SensorDataPacket pkt=null;
		switch(type){
		case Sensor.TYPE_ACCELEROMETER:
			if(checked){
				pkt=new SensorDataPacket(0x102);
			}
			else{
				pkt=new SensorDataPacket(0x103);
			}
			
			break;
		case Sensor.TYPE_GYROSCOPE:
			if(checked){
				pkt=new SensorDataPacket(0x104);
			}
			else{
				pkt=new SensorDataPacket(0x105);
			}
			
			break;
		}
		
		if(pkt!=null){
			Log.e("sensordebug", "sendrequest");
			pkt.setAddress(ip);
			pkt.setPort(12305);
			pkt.send();
		}
		
	}

	void stopSending() {
		if (sendThread != null)
			sendThread.interrupt();
	}

	public void finish() {
		

		super.finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}



	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		switch(button.getId()){
		// With no accelerometer on the device this switch does nothing; otherwise it registers at
		// game rate and requests start, or unregisters and requests stop.
		case R.id.zhongli:
			
			if(accelerometer!=null)
				if(checked){
					sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_GAME);
					sendRequest(Sensor.TYPE_ACCELEROMETER, true);
				}
				else{
					sensorManager.unregisterListener(this, accelerometer);
					sendRequest(Sensor.TYPE_ACCELEROMETER, false);
				}
			break;
		case R.id.tuoluoyi:
			if(gyroscope!=null)
			if(checked){
				// The gyroscope and orientation switches only register their listener; no
				// request goes out for them.
				sensorManager.registerListener(this, gyroscope,SensorManager.SENSOR_DELAY_FASTEST);
			}
			else
				sensorManager.unregisterListener(this, gyroscope);
			break;
		case R.id.fangxiang:
			if(orientation!=null)
				if(checked)
					sensorManager.registerListener(this, orientation,SensorManager.SENSOR_DELAY_FASTEST);
				else
					sensorManager.unregisterListener(this, orientation);
				break;
			
		}
	}

	public void onClickClose(View v) {
		finish();
	}

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_layout);
		ip = ((ContextApp) getApplication()).getServerIp();
		Log.e("sensordebug", "ip is " + ip);

		// Capacity 15 matches the check in onSensorChanged that drops the oldest packet when full.
		packetQueue = new ArrayBlockingQueue<SensorDataPacket>(15);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroscope=sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		orientation =sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		SwitchButton sensorSwitch=(SwitchButton) findViewById(R.id.zhongli);
		sensorSwitch.setOnCheckedChangeListener(this);
		
		sensorSwitch=(SwitchButton) findViewById(R.id.tuoluoyi);
		sensorSwitch.setOnCheckedChangeListener(this);
		
		sensorSwitch=(SwitchButton) findViewById(R.id.fangxiang);
		sensorSwitch.setOnCheckedChangeListener(this);

		// Listens on the same port the packets are sent to.
		responseThread = new UdpResponseThread(12305,
				"MouseControlSocket");
		responseThread.setListener(new UdpResponseThread.ResponseListener() {

			@Override
			public void onPacket(ReceivedPacket packet) {
				// Runs on the receive thread; the reply is only wrapped and its command logged.
				SensorDataPacket response = new SensorDataPacket(packet);
				Log.e("sensordebug", "receive ..................." + response.getCommand());
			}
		});

		responseThread.start();
	}

	/** Sensors stay on while the screen is in the background; they, and the port, end with it. */
	@Override
	protected void onDestroy() {
		sensorManager.unregisterListener(this);
		responseThread.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Sensors stay registered, so readings keep filling the queue, capped at 15, until
		// onResume starts a new sender.
		stopSending();
		super.onPause();
	}

	@Override
	protected void onResume() {
		startSending();
		super.onResume();
	}

	/**
	 * Only accelerometer events become packets, each tagged 0x101; gyroscope and orientation
	 * events arrive when switched on but are dropped.
	 */
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// drop the oldest event when the queue is full
			if (packetQueue.size() >= 15)
				packetQueue.poll();
			SensorDataPacket pkt = new SensorDataPacket(0x101);
			pkt.setFromEvent(event);
			packetQueue.offer(pkt);
			break;

		case Sensor.TYPE_GYROSCOPE:

			break;
		case Sensor.TYPE_ORIENTATION:

			break;

		}

	}

}
