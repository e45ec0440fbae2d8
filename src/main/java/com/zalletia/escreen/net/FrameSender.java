package com.zalletia.escreen.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tv.gazer.ContextApp;
import com.zalletia.escreen.util.ActivityCallback;
import com.zalletia.escreen.util.FrameReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The control link of one stream: its own TCP connection to the TV's control port. send() writes
 * requests such as "ScreenCap start/finish" on a worker thread, in call order. The TV's requests
 * on the same connection are passed to the context: "ScreenCap next" to
 * FrameReceiver.queueFrame(0), "ScreenCap stop" to ActivityCallback.stopCapture() on the main
 * thread.
 */
public class FrameSender {
    private final Context context;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;

    public FrameSender(Context context, ContextApp app) {
        this.context = context;
        final String host = app.getServerIp();
        final int port = app.getServerPort();
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket(host, port);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readRequests(socket);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void send(final byte[] data) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.getOutputStream().write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Closes the connection after what was sent before. */
    public void stop() {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        });
        writer.shutdown();
    }

    private void run(Runnable task) {
        try {
            writer.execute(task);
        } catch (Exception e) {
            // stopped already
        }
    }

    private void readRequests(Socket connection) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                    continue;
                }
                if (lines.size() > 1 && "ScreenCap".equals(lines.get(0))) {
                    if ("next".equals(lines.get(1)) && context instanceof FrameReceiver)
                        ((FrameReceiver) context).queueFrame(0);
                    else if ("stop".equals(lines.get(1)) && context instanceof ActivityCallback)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ActivityCallback) context).stopCapture();
                            }
                        });
                }
                lines.clear();
            }
        } catch (Exception e) {
            // closed
        }
    }
}
