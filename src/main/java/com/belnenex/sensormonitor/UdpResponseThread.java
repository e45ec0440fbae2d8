/*
 * Receives datagrams on the socket owned by UdpServer in a background loop and hands each to the
 * registered listener on that loop's thread. start() names the thread after the tag plus the
 * socket's local address and port, then starts it; stop() closes the socket and clears the thread
 * field. The loop ends when receive() returns null or the field no longer refers to the running
 * thread.
 */
package com.belnenex.sensormonitor;

import android.os.Process;
import android.util.Log;

import java.net.DatagramSocket;

public class UdpResponseThread extends UdpServer implements Runnable {
	private Thread thread = null;

	private String tag;

	public UdpResponseThread(int port, String tag) {
		super(port);
		this.tag = tag;
	}

	public void start() {
		Log.d(this.tag, "responseThread start");

		StringBuffer threadName = new StringBuffer(this.tag + "/");

		DatagramSocket socket = getSocket();

		if (socket.getLocalAddress() != null) {
			threadName.append(socket.getLocalAddress());
			threadName.append(':');
			threadName.append(socket.getLocalPort());
		}

		Log.d(tag, "thread name:" + threadName.toString());

		thread = new Thread(this, threadName.toString());
		thread.start();
	}

	private ResponseListener listener;

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void stop() {
		close();
		thread = null;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		Thread currentThread = Thread.currentThread();
		// Comparing against the field lets stop() end the loop without an interrupt, once the
		// current receive returns.
		while (thread == currentThread) {
			Thread.yield();
			ReceivedPacket receivedPacket = receive();

			if (receivedPacket == null) {
				return;
			}
			
			if (this.listener != null) {
				this.listener.onPacket(receivedPacket);
			}
		}
	}

	public interface ResponseListener {
		public void onPacket(ReceivedPacket packet);
	}
}
