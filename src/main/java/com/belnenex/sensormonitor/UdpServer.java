package com.belnenex.sensormonitor;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * A UDP socket on a port of the wildcard address, with address reuse on so that other sockets
 * can share the port, that receives one datagram at a time.
 */
public class UdpServer {
	private DatagramSocket socket;

	public UdpServer(int port) {
		try {
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	/** Waits for the next datagram; null once the socket is closed. */
	public ReceivedPacket receive() {
		ReceivedPacket pkt = new ReceivedPacket(new byte[2048], 2048);
		try {
			socket.receive(pkt.getPacket());
		} catch (IOException e) {
			return null;
		}
		pkt.setSender(pkt.getPacket().getAddress().getHostAddress());
		pkt.setTimestamp(System.currentTimeMillis());
		return pkt;
	}

	public void close() {
		socket.close();
	}
}
