package com.zalletia.media;

import com.tv.gazer.ContextApp;
import com.tv.gazer.PayloadEncoder;

import java.io.IOException;
import java.net.Socket;

/** Plays URLs on the TV over the app's connection. Both calls return -6 when not connected. */
public class RemoteConnection {
	private final ContextApp app;

	public RemoteConnection(ContextApp app) {
		this.app = app;
	}

	/** 0 while the app's socket to the TV is open, else -6. */
	public int getStatus() {
		Socket socket = app.getSocket();
		return socket != null && socket.isConnected() && !socket.isClosed() ? 0 : -6;
	}

	/**
	 * Sends the players' Openfile request for url with the given MIME type (the request has no
	 * place for the title). The write runs on a worker thread; the caller waits for it.
	 */
	public int play(String url, String mime, String title) {
		final Socket socket = app.getSocket();
		if (getStatus() < 0) {
			return -6;
		}
		final byte[] request = ("Openfile\r\n" + "Open " + PayloadEncoder.encode(url) + " " + mime
				+ "\r\n\r\n").getBytes();
		final int[] result = {-6};
		Thread writer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket.getOutputStream().write(request);
					result[0] = 0;
				} catch (IOException e) {
				}
			}
		});
		writer.start();
		try {
			writer.join(3000);
		} catch (InterruptedException e) {
		}
		return result[0];
	}
}
