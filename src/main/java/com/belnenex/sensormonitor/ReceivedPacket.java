/*
 * Holds one UDP datagram received into a caller-supplied buffer and gives its payload as a copy
 * cut to the received length, made once and cached.
 */
package com.belnenex.sensormonitor;

import java.net.DatagramPacket;

public class ReceivedPacket {
	private DatagramPacket packet = null;
	private long timestamp;
	private String sender = "";
	private byte[] data = null;

	protected ReceivedPacket() {
	}

	public ReceivedPacket(byte[] buffer, int len) {
		this.packet = new DatagramPacket(buffer, len);
	}

	public DatagramPacket getPacket() {
		return this.packet;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Copies only getLength() bytes from offset 0, so a 20-byte datagram in a 1024-byte buffer
	 * yields 20 bytes; later calls return that same array.
	 */
	public byte[] getData() {
		if (this.data != null) {
			return this.data;
		}
		
		DatagramPacket packet = getPacket();
		int size = packet.getLength();
		this.data = new byte[size];
		System.arraycopy(packet.getData(), 0, this.data, 0, size);
		return this.data;
	}

	@Override
	public String toString() {
		return new String(getData());
	}
}
