/*
 * Carries one three-axis sensor reading, with its accuracy and sensor type, as a 20-byte body
 * under a command code set through the base class. A reading is filled from a platform event
 * before sending, or decoded from a received packet.
 */
package com.belnenex.sensormonitor;

import android.hardware.SensorEvent;

public class SensorDataPacket extends PacketBase {

	private float valueX;
	private float valueY;
	private float valueZ;
	private int accuracy;
	private int sensorType;

	public SensorDataPacket(int cmd) {
		setCommand(cmd);
	}

	public SensorDataPacket(ReceivedPacket pkt) {
		super(pkt);
	}

	/**
	 * Reads values[0] to values[2], so the event must carry at least three values, as
	 * accelerometer events do.
	 */
	public void setFromEvent(SensorEvent event) {
		valueX = event.values[0];
		valueY = event.values[1];
		valueZ = event.values[2];
		accuracy = event.accuracy;
		sensorType = event.sensor.getType();
	}

	/**
	 * Fixed layout with inclusive byte ranges: floats at 0–3, 4–7 and 8–11, accuracy at 12–15,
	 * sensor type at 16–19; encode writes the same layout, so both must change together.
	 */
	@Override
	protected void decode(byte[] data) {
		valueX = ByteConverter.toFloat(subBytes(data, 0, 3));
		valueY = ByteConverter.toFloat(subBytes(data, 4, 7));
		valueZ = ByteConverter.toFloat(subBytes(data, 8, 11));
		accuracy = ByteConverter.toInt(data, 12, 15);
		sensorType = ByteConverter.toInt(data, 16, 19);
	}

	@Override
	protected byte[] encode() {
		byte[] data = new byte[20];
		putBytes(data, ByteConverter.toBytes(valueX), 0, 3);
		putBytes(data, ByteConverter.toBytes(valueY), 4, 7);
		putBytes(data, ByteConverter.toBytes(valueZ), 8, 11);
		putBytes(data, ByteConverter.toBytes(accuracy, 4), 12, 15);
		putBytes(data, ByteConverter.toBytes(sensorType, 4), 16, 19);
		return data;
	}

}
