package com.zalletia.belnenex.tvremote;

import com.tv.gazer.ContextApp;
import com.tv.gazer.MimeUtils;
import com.tv.gazer.PayloadEncoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the TV, written on ContextApp's socket by one worker thread, in call order.
 */
public class RemoteControl {
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	private final ContextApp app;

	public RemoteControl(ContextApp app) {
		this.app = app;
	}

	/** Plays the file on the TV, as the players' Openfile request. */
	public void openFile(File file) {
		String path = file.getAbsolutePath();
		send("Openfile\r\nOpen " + PayloadEncoder.encode(path) + " " + MimeUtils.getMimeType(path) + "\r\n\r\n");
	}

	/** Asks the TV to fetch a copy of the file from the phone's web server. */
	public void saveFile(File file) {
		send("saveFile\r\n" + PayloadEncoder.encode(file.getAbsolutePath()) + "\r\n\r\n");
	}

	public void sendKey(int keyCode) {
		send("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
	}

	public void sendText(String text, int mode) {
		send("inputText\r\n" + mode + "\r\n" + PayloadEncoder.encode(text) + "\r\n\r\n");
	}

	public void setScale(float x, float y) {
		send("setScale\r\n" + x + " " + y + "\r\n\r\n");
	}

	public void sendCursorPosition(float x, float y, int state) {
		send("cursorPosition\r\n" + x + " " + y + " " + state + "\r\n\r\n");
	}

	public void sendAcceleration(float x, float y, int state) {
		send("acceleration\r\n" + x + " " + y + " " + state + "\r\n\r\n");
	}

	public void startAirMouse(int n) {
		send("startAirMouse\r\n" + n + "\r\n\r\n");
	}

	public void stopAirMouse(int n) {
		send("stopAirMouse\r\n" + n + "\r\n\r\n");
	}

	public void setVolume(int volume) {
		send("MediaControl\r\nsetVolume " + volume + "\r\n\r\n");
	}

	/** Queues the request; dropped when there is no connection or the write fails. */
	private void send(final String request) {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				Socket socket = app.getSocket();
				if (socket == null) {
					return;
				}
				try {
					OutputStream out = socket.getOutputStream();
					synchronized (socket) {
						out.write(request.getBytes("UTF-8"));
						out.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
