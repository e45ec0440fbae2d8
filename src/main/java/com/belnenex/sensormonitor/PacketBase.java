package com.belnenex.sensormonitor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One UDP datagram of the sensor and air-mouse link, big-endian: int32 command, int32 payload
 * length, then the payload that the subclass encodes.
 */
public abstract class PacketBase {

	/** Sends the datagrams one after another, off the callers' threads. */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();

	private int command;
	private String address;
	private int port;

	protected PacketBase() {
	}

	/** Decodes the header of a received datagram, then its payload when it has one. */
	protected PacketBase(ReceivedPacket pkt) {
		byte[] data = pkt.getData();
		command = ByteConverter.toInt(data, 0, 3);
		int length = ByteConverter.toInt(data, 4, 7);
		if (length > 0) {
			decode(subBytes(data, 8, 7 + length));
		}
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Sends the packet as one datagram to the address and port set. */
	public void send() {
		final byte[] payload = encode();
		final byte[] data = new byte[8 + payload.length];
		putBytes(data, ByteConverter.toBytes(command, 4), 0, 3);
		putBytes(data, ByteConverter.toBytes(payload.length, 4), 4, 7);
		putBytes(data, payload, 8, data.length - 1);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					DatagramSocket socket = new DatagramSocket();
					socket.send(new DatagramPacket(data, data.length,
							InetAddress.getByName(address), port));
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Bytes start..end of data, both inclusive. */
	protected byte[] subBytes(byte[] data, int start, int end) {
		return Arrays.copyOfRange(data, start, end + 1);
	}

	/** Copies src into data at start..end, both inclusive. */
	protected void putBytes(byte[] data, byte[] src, int start, int end) {
		System.arraycopy(src, 0, data, start, end - start + 1);
	}

	protected abstract void decode(byte[] data);

	protected abstract byte[] encode();
}
