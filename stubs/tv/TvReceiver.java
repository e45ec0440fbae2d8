/*
 * Stand-in for the TV receiver program, which can't be had here. It speaks the TV side of the
 * wire protocols the app uses (control TCP port, discovery, frame, speaker and sensor UDP ports),
 * answers from its own state (a simulated player, app list, screen and password) and prints one
 * line per request or frame.
 *
 * Run: java stubs/tv/TvReceiver.java [--host 127.0.0.2] [--port 2012] [--discovery-port 2013]
 *      [--speaker-port 25123] [--name NAME] [--password PW] [--info "version=23 sn=0x40"]
 * stdin lines "keyboard" / "nokeyboard" send command 0x600 / 0x601 to the phone's UDP 12305.
 */
package tv;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TvReceiver {
	static final int FRAME_PORT = 48689, SENSOR_PORT = 12305, MAX_VOLUME = 15;
	static final int FB_WIDTH = 1920, FB_HEIGHT = 1080, CHUNK = 1024, FRAME_PAYLOAD = 1418;

	private final String host, name, password, info;
	private final int port, discoveryPort, speakerPort, version;
	private final List<String> lines = new ArrayList<String>();
	private final List<Closeable> sockets = new ArrayList<Closeable>();
	private final List<Thread> listeners = new ArrayList<Thread>();
	private Thread acceptThread;
	private DatagramSocket sensorSocket;

	/** Simulated player: the open file, its duration, position base, start time and volume. */
	private String mediaFile;
	private int duration, positionBase, volume = 7, idleStatus = 0;
	private long endReported;
	private long playStart;
	private boolean playing;

	/** Installed apps, the input field and the connections that asked for frames. */
	private final List<App> apps = new ArrayList<App>();
	private final StringBuilder inputField = new StringBuilder();
	private final Set<Conn> capturers = new CopyOnWriteArraySet<Conn>();
	private final Map<Integer, Frame> frames = new TreeMap<Integer, Frame>();
	private int lastWebPort;
	private String lastRoot;
	private long speakerBytes, speakerPrinted;

	private TvReceiver(Map<String, String> o) {
		host = opt(o, "--host", "127.0.0.1");
		port = Integer.parseInt(opt(o, "--port", "2012"));
		discoveryPort = Integer.parseInt(opt(o, "--discovery-port", "2013"));
		speakerPort = Integer.parseInt(opt(o, "--speaker-port", "25123"));
		name = opt(o, "--name", "TvReceiver");
		password = o.get("--password");
		info = opt(o, "--info", "version=23 sn=0x" + (password != null ? "40" : "0"));
		Matcher m = Pattern.compile("version=(\\d+)").matcher(info);
		version = m.find() ? Integer.parseInt(m.group(1)) : 23;
		apps.add(new App(1, "com.tv.launcher", "Launcher", 0x3F51B5));
		apps.add(new App(1, "com.tv.settings", "Settings", 0x607D8B));
		apps.add(new App(0, "com.tv.mediaplayer", "Media Player", 0xE91E63));
		apps.add(new App(0, "com.tv.browser", "Browser", 0x4CAF50));
		apps.add(new App(0, "com.tv.game.snake", "Snake", 0xFF9800));
	}

	private static String opt(Map<String, String> o, String key, String def) {
		String v = o.get(key);
		return v != null ? v : def;
	}

	/** Binds every port, starts the daemon threads and returns once all are bound. */
	public static TvReceiver start(String... args) throws IOException {
		Map<String, String> o = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			o.put(args[i], args[i + 1]);
		}
		TvReceiver tv = new TvReceiver(o);
		try {
			tv.bind();
		} catch (IOException e) {
			tv.stop();
			throw e;
		}
		return tv;
	}

	private void bind() throws IOException {
		InetAddress addr = InetAddress.getByName(host);
		final ServerSocket server = new ServerSocket();
		track(server);
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(addr, port));
		final DatagramSocket discovery = udp(addr, discoveryPort);
		final DatagramSocket framesIn = udp(addr, FRAME_PORT);
		final DatagramSocket speaker = udp(addr, speakerPort);
		sensorSocket = udp(addr, SENSOR_PORT);
		acceptThread = listen(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket s = server.accept();
						track(s);
						daemon(new Conn(s));
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		udpLoop(discovery, new Udp() {
			public void on(DatagramPacket p) throws IOException {
				onDiscovery(discovery, p);
			}
		});
		udpLoop(framesIn, new Udp() {
			public void on(DatagramPacket p) {
				onFramePacket(p);
			}
		});
		udpLoop(speaker, new Udp() {
			public void on(DatagramPacket p) {
				onSpeaker(p);
			}
		});
		udpLoop(sensorSocket, new Udp() {
			public void on(DatagramPacket p) {
				onSensor(p);
			}
		});
		print("listening on " + host + ": control " + port + ", discovery " + discoveryPort + ", frames "
				+ FRAME_PORT + ", speaker " + speakerPort + ", sensor " + SENSOR_PORT + "; name " + name
				+ ", info " + info + (password != null ? ", password set" : ""));
	}

	/** A UDP socket on this host's address only, with SO_REUSEADDR so the app can share 12305. */
	private DatagramSocket udp(InetAddress addr, int p) throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		track(s);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(addr, p));
		return s;
	}

	private synchronized void track(Closeable c) {
		sockets.add(c);
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "tv");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private interface Udp {
		void on(DatagramPacket p) throws IOException;
	}

	/** A daemon thread that stop() waits for, since a socket's port is freed when its blocked call ends. */
	private Thread listen(Runnable r) {
		Thread t = daemon(r);
		listeners.add(t);
		return t;
	}

	private void udpLoop(final DatagramSocket s, final Udp handler) {
		listen(new Runnable() {
			public void run() {
				byte[] buf = new byte[65536];
				while (!s.isClosed()) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						s.receive(p);
						handler.on(p);
					} catch (IOException e) {
						// closed by stop(), or a failed reply
					} catch (RuntimeException e) {
						print("bad datagram on " + s.getLocalPort() + ": " + e);
					}
				}
			}
		});
	}

	/** Closes every socket; the threads end with them. */
	public void stop() {
		List<Closeable> all;
		synchronized (this) {
			all = new ArrayList<Closeable>(sockets);
			sockets.clear();
		}
		for (Closeable c : all) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
		for (Thread t : listeners) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A copy of the lines printed so far. */
	public List<String> lines() {
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}

	/** Waits up to ms until a printed line contains text. */
	public boolean await(String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (lines) {
			while (true) {
				for (String l : lines) {
					if (l.contains(text)) {
						return true;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					lines.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
	}

	private void print(String line) {
		synchronized (lines) {
			System.out.println("tv: " + line);
			lines.add(line);
			lines.notifyAll();
		}
	}

	/** Sends a PacketBase datagram (command, empty payload) to the phone's 127.0.0.1:12305. */
	public void sendPhoneCommand(int command) {
		byte[] b = ByteBuffer.allocate(8).putInt(command).putInt(0).array();
		try {
			sensorSocket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), SENSOR_PORT));
			print("sent command 0x" + Integer.toHexString(command) + " to phone");
		} catch (IOException e) {
			print("send command failed: " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		TvReceiver tv = start(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String l;
		while ((l = in.readLine()) != null) {
			if (l.trim().equals("keyboard")) {
				tv.sendPhoneCommand(0x600);
			} else if (l.trim().equals("nokeyboard")) {
				tv.sendPhoneCommand(0x601);
			}
		}
		tv.acceptThread.join();
	}

	/** PayloadEncoder's form (URL-safe Base64 of UTF-8, no padding) decoded; other text as is. */
	static String decode(String s) {
		if (!s.matches("[A-Za-z0-9_-]+")) {
			return s;
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(Base64.getUrlDecoder().decode(s))).toString();
		} catch (Exception e) {
			return s;
		}
	}

	// ---- discovery ----

	private void onDiscovery(DatagramSocket s, DatagramPacket p) throws IOException {
		String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
		String from = p.getAddress().getHostAddress() + ":" + p.getPort();
		if (!text.startsWith("discover")) {
			print("discovery: unknown datagram from " + from + ": " + text.trim());
			return;
		}
		byte[] r = ("device\r\nname=" + name + "\r\nport=" + port + "\r\nspeaker=" + speakerPort + "\r\ninfo="
				+ info + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
		print("discover from " + from + " -> " + name);
	}

	// ---- frames ----

	/** One frame being reassembled from its datagrams. */
	private static class Frame {
		byte[] jpeg;
		boolean[] got;
		int have;
	}

	private void onFramePacket(DatagramPacket p) {
		ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
		b.getInt(); // flags
		b.getLong(); // time
		int count = b.getInt(), rotation = b.getInt(), total = b.getInt();
		int index = b.getShort() & 0xFFFF, packets = b.getShort() & 0xFFFF, len = b.getInt();
		Frame f;
		synchronized (frames) {
			f = frames.get(count);
			if (f == null) {
				f = new Frame();
				f.jpeg = new byte[total];
				f.got = new boolean[packets];
				frames.put(count, f);
			}
			if (index >= f.got.length || index * FRAME_PAYLOAD + len > f.jpeg.length || f.got[index]) {
				print("frame " + count + ": packet " + index + "/" + packets + " out of place");
				return;
			}
			System.arraycopy(p.getData(), 32, f.jpeg, index * FRAME_PAYLOAD, len);
			f.got[index] = true;
			if (++f.have < packets) {
				return;
			}
			// Whole: this and any older unfinished frame are dropped.
			Iterator<Integer> it = frames.keySet().iterator();
			while (it.hasNext()) {
				if (it.next() <= count) {
					it.remove();
				}
			}
		}
		boolean soi = total > 1 && (f.jpeg[0] & 0xFF) == 0xFF && (f.jpeg[1] & 0xFF) == 0xD8;
		print("frame " + count + ": " + total + " bytes in " + packets + " packets, rotation " + rotation
				+ (soi ? ", JPEG" : ", not JPEG"));
		for (Conn c : capturers) {
			c.send("ScreenCap\r\nnext\r\n\r\n");
		}
	}

	// ---- speaker and sensor ----

	private void onSpeaker(DatagramPacket p) {
		long now = System.currentTimeMillis();
		speakerBytes += p.getLength();
		if (now - speakerPrinted >= 1000) {
			speakerPrinted = now;
			print("speaker: " + speakerBytes + " bytes received");
		}
	}

	/** PacketBase datagram: int32 command, int32 payload length, payload. */
	private void onSensor(DatagramPacket p) {
		ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
		int cmd = b.getInt(), len = b.getInt();
		String line = "sensor command 0x" + Integer.toHexString(cmd) + ", payload " + len + " bytes";
		if (len == 20 && b.remaining() >= 20) {
			line += String.format(": x=%s y=%s z=%s accuracy=%d type=%d", b.getFloat(), b.getFloat(), b.getFloat(),
					b.getInt(), b.getInt());
		}
		print(line + " from " + p.getAddress().getHostAddress());
	}

	// ---- simulated player ----

	private synchronized void openMedia(String path) {
		mediaFile = path;
		// Each file gets its own length, 1 to 5 minutes, from its path.
		duration = 60000 + Math.abs(path.hashCode() % 240) * 1000;
		positionBase = 0;
		playStart = System.currentTimeMillis();
		playing = true;
	}

	private int currentPosition() {
		int pos = positionBase + (playing ? (int) (System.currentTimeMillis() - playStart) : 0);
		return Math.min(pos, duration);
	}

	/**
	 * The reported position, or the player's status code when idle: 0 nothing opened, -1 finished,
	 * -2 ended (to every query in the half second after the end was first reported, so to each
	 * query of one poll round), then -3 idle until a file opens.
	 */
	private int reportedPosition() {
		long now = System.currentTimeMillis();
		if (mediaFile != null && currentPosition() >= duration) {
			mediaFile = null;
			playing = false;
			idleStatus = -2;
			endReported = now;
		}
		if (idleStatus == -2 && now - endReported > 500) {
			idleStatus = -3;
		}
		return mediaFile == null ? idleStatus : currentPosition();
	}

	/** Runs one MediaControl request and returns its reply, or null when it has none. */
	private synchronized String media(String arg) {
		String[] p = arg.trim().split(" +");
		String op = p[0];
		if (op.equals("play") && mediaFile != null && !playing) {
			playStart = System.currentTimeMillis();
			playing = true;
		} else if (op.equals("pause") && mediaFile != null && playing) {
			positionBase = currentPosition();
			playing = false;
		} else if (op.equals("seekTo") && mediaFile != null) {
			positionBase = Math.max(0, Math.min(Integer.parseInt(p[1]), duration));
			playStart = System.currentTimeMillis();
		} else if (op.equals("setVolume")) {
			volume = Math.max(0, Math.min(Integer.parseInt(p[1]), MAX_VOLUME));
		} else if (op.equals("finish")) {
			mediaFile = null;
			playing = false;
			idleStatus = -1;
		} else if (op.equals("getCurrentPosition") || op.equals("getMediaDuration") || op.equals("getCurrentVolume")) {
			int pos = reportedPosition();
			return "CurrentPosition:" + pos + "\r\nCurrentVolume:" + volume + "/" + MAX_VOLUME + "\r\nMediaDuration:"
					+ (mediaFile == null ? 0 : duration) + "\r\n\r\n";
		} else if (op.equals("getCurrentPos")) {
			return String.valueOf(reportedPosition());
		} else if (op.equals("getDuration")) {
			return String.valueOf(mediaFile == null ? 0 : duration);
		} else if (op.equals("getVolume")) {
			return volume + "/" + MAX_VOLUME;
		}
		return null;
	}

	private synchronized String playerState() {
		return (mediaFile == null ? "idle " + idleStatus : (playing ? "playing " : "paused ") + currentPosition() + "/"
				+ duration + " ms") + ", volume " + volume + "/" + MAX_VOLUME;
	}

	private synchronized void keyVolume(int key) {
		if (key == 24 || key == 25) {
			volume = Math.max(0, Math.min(volume + (key == 24 ? 1 : -1), MAX_VOLUME));
		}
	}

	// ---- apps ----

	/** One installed app with a small generated PNG icon. */
	private static class App {
		final int type;
		final String pkg, label;
		final int color;
		boolean running;
		byte[] icon;

		App(int type, String pkg, String label, int color) {
			this.type = type;
			this.pkg = pkg;
			this.label = label;
			this.color = color;
		}

		byte[] icon() throws IOException {
			if (icon == null) {
				BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < 48; y++) {
					for (int x = 0; x < 48; x++) {
						boolean inner = x >= 12 && x < 36 && y >= 12 && y < 36;
						img.setRGB(x, y, inner ? 0xFFFFFF : color);
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				icon = out.toByteArray();
			}
			return icon;
		}
	}

	/** App-list packet: "APPS", int32 total length, int32 count, then per app type and three length-prefixed fields. */
	private synchronized byte[] appPacket() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeBytes("APPS");
		d.writeInt(0);
		d.writeInt(apps.size());
		for (App a : apps) {
			d.writeInt(a.type);
			byte[][] fields = { a.pkg.getBytes(StandardCharsets.UTF_8), a.label.getBytes(StandardCharsets.UTF_8), a.icon() };
			for (byte[] f : fields) {
				d.writeInt(f.length);
				d.write(f);
			}
		}
		byte[] packet = bytes.toByteArray();
		ByteBuffer.wrap(packet).putInt(4, packet.length);
		return packet;
	}

	private synchronized App findApp(String pkg) {
		for (App a : apps) {
			if (a.pkg.equals(pkg)) {
				return a;
			}
		}
		return null;
	}

	// ---- control connections ----

	/** One control connection: reads requests (command line, argument lines, empty line) and answers them. */
	private class Conn implements Runnable {
		final Socket socket;
		final String peer;
		InputStream in;
		OutputStream out;
		String root;
		int webPort;
		final StringBuilder images = new StringBuilder();

		Conn(Socket s) {
			socket = s;
			peer = s.getInetAddress().getHostAddress();
		}

		public void run() {
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				print("connection from " + peer + ":" + socket.getPort());
				String cmd;
				while ((cmd = line()) != null) {
					if (cmd.isEmpty()) {
						continue;
					}
					if (cmd.equals("OpenImages")) {
						openImages();
						continue;
					}
					List<String> args = new ArrayList<String>();
					String a;
					while ((a = line()) != null && !a.isEmpty()) {
						args.add(a);
					}
					try {
						handle(cmd, args);
					} catch (RuntimeException e) {
						print(cmd + ": bad request " + args + ": " + e);
					}
				}
			} catch (IOException e) {
				// connection reset
			} finally {
				capturers.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
					// closed
				}
				print("connection from " + peer + " closed");
			}
		}

		/** One line ended by \n (a \r before it dropped); null at end of stream. */
		String line() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				b.write(c);
			}
			if (c == -1 && b.size() == 0) {
				return null;
			}
			String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}

		void send(String reply) {
			try {
				synchronized (this) {
					out.write(reply.getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				print("reply to " + peer + " failed: " + e);
			}
		}

		/**
		 * OpenImages chunk as EMyLiveProActivity.sendOpenImages writes it: index and count lines, then
		 * 1024 payload characters and an empty line, or for the last chunk the rest of the payload,
		 * which ends with its own empty line.
		 */
		void openImages() throws IOException {
			int index = Integer.parseInt(line().trim()), count = Integer.parseInt(line().trim());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (index < count - 1) {
				for (int i = 0; i < CHUNK + 4; i++) {
					b.write(in.read());
				}
				images.append(new String(b.toByteArray(), 0, CHUNK, StandardCharsets.UTF_8));
			} else {
				int c;
				while (b.size() < 4 || !b.toString("UTF-8").endsWith("\r\n\r\n")) {
					if ((c = in.read()) == -1) {
						throw new IOException("end of stream");
					}
					b.write(c);
				}
				images.append(b.toString("UTF-8"));
			}
			print("OpenImages chunk " + (index + 1) + "/" + count);
			if (index < count - 1) {
				return;
			}
			// payload: dir, storage root, current index, file list (each encoded but the index)
			String[] p = images.toString().split("\r\n");
			images.setLength(0);
			String files = decode(p[3]);
			String list = files.replaceAll("^\\[|\\]$", "").trim();
			int n = list.isEmpty() ? 0 : list.split(", ").length;
			print("OpenImages " + n + " images, current " + p[2] + ", dir " + decode(p[0]) + ", root " + decode(p[1])
					+ ": " + (files.length() > 300 ? files.substring(0, 300) + "..." : files));
		}

		void handle(String cmd, List<String> args) {
			String arg = args.isEmpty() ? "" : args.get(0);
			if (cmd.equals("auth")) {
				Matcher m = Pattern.compile("^(.*) (-?\\d+)(?: (.*))?$").matcher(arg);
				if (m.find()) {
					root = m.group(1);
					webPort = Integer.parseInt(m.group(2));
					synchronized (TvReceiver.this) {
						lastWebPort = webPort;
						lastRoot = root;
					}
				}
				print("auth root=" + root + " webPort=" + webPort + " from " + peer + " (" + arg + ")");
			} else if (cmd.equals("sayHello") || cmd.equals("heartbeat")) {
				print(cmd + (arg.isEmpty() ? "" : " " + arg) + " from " + peer);
			} else if (cmd.equals("GETPASSWORDCONFIG")) {
				send(password != null ? "password\r\n\r\n" : "open\r\n\r\n");
				print("GETPASSWORDCONFIG -> " + (password != null ? "password" : "open"));
			} else if (cmd.equals("CHECKPASSWORD")) {
				boolean ok = password == null || password.equals(arg);
				send((ok ? "success" : "failed") + "\r\n\r\n");
				print("CHECKPASSWORD " + arg + " -> " + (ok ? "success" : "failed"));
			} else if (cmd.equals("serverinfo")) {
				send("version:" + version + "\r\n\r\n");
				print("serverinfo -> version:" + version);
			} else if (cmd.equals("MediaControl")) {
				String reply = media(arg);
				if (reply != null) {
					send(reply);
				}
				print("MediaControl " + arg.trim() + (reply != null ? " -> " + reply.trim().replace("\r\n", " ") : "")
						+ " [" + playerState() + "]");
			} else if (cmd.equals("Openfile")) {
				String[] p = arg.split(" ");
				int i = p[0].equals("Open") && p.length > 1 ? 1 : 0;
				String path = decode(p[i]);
				openMedia(path);
				print("Openfile " + path + (p.length > i + 1 ? " " + p[i + 1] : "") + " [" + playerState() + "]");
			} else if (cmd.equals("KEYEVENT")) {
				keyVolume(Integer.parseInt(arg.trim()));
				print("KEYEVENT " + arg.trim() + " [" + playerState() + "]");
			} else if (cmd.equals("GETFBINFO")) {
				send(FB_WIDTH + "\r\n" + FB_HEIGHT); // width and height, no line end after the height
				print("GETFBINFO -> " + FB_WIDTH + "x" + FB_HEIGHT);
			} else if (cmd.equals("GETAPPINFOSEVNET")) {
				byte[] packet;
				try {
					packet = appPacket();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				try {
					synchronized (this) {
						out.write(packet);
						out.flush();
					}
				} catch (IOException e) {
					print("reply failed: " + e);
				}
				print("GETAPPINFOSEVNET -> " + apps.size() + " apps, " + packet.length + " bytes");
			} else if (cmd.equals("STARTAPPEVNET")) {
				App a = findApp(arg);
				if (a != null) {
					a.running = true;
				}
				print("STARTAPPEVNET " + arg + (a != null ? " running" : " not installed"));
			} else if (cmd.equals("uninstallApp")) {
				App a = findApp(arg);
				synchronized (TvReceiver.this) {
					apps.remove(a);
				}
				print("uninstallApp " + arg + (a != null ? " removed, " + apps.size() + " apps left" : " not installed"));
			} else if (cmd.equals("ScreenCap")) {
				if (arg.equals("start")) {
					capturers.add(this);
					send("ScreenCap\r\nnext\r\n\r\n");
				} else if (arg.equals("finish")) {
					capturers.remove(this);
				}
				print("ScreenCap " + arg + " from " + peer);
			} else if (cmd.equals("inputText")) {
				String text = decode(args.get(1));
				String typed = text.substring(text.indexOf(' ') + 1);
				synchronized (inputField) {
					// mode 0 carries the whole field, mode 1 text to add
					if (arg.equals("0")) {
						inputField.setLength(0);
					}
					inputField.append(typed);
					print("inputText " + arg + " " + text + " -> field \"" + inputField + "\"");
				}
			} else if (cmd.equals("saveFile")) {
				final String path = decode(arg);
				print("saveFile " + path);
				daemon(new Runnable() {
					public void run() {
						fetch(path);
					}
				});
			} else if (cmd.equals("setScale") || cmd.equals("cursorPosition") || cmd.equals("acceleration")
					|| cmd.equals("startAirMouse") || cmd.equals("stopAirMouse")) {
				print(cmd + " " + arg);
			} else {
				print("unknown request " + cmd + " " + args);
			}
		}

		/** Fetches the file from the phone's web server and reports progress on this connection. */
		void fetch(String path) {
			String url = null;
			int web;
			String base;
			synchronized (TvReceiver.this) {
				web = root != null ? webPort : lastWebPort;
				base = root != null ? root : lastRoot;
			}
			try {
				// the phone's web server shares the storage root of the auth line: the URL path is
				// the file's path below it
				String shared = base != null && path.startsWith(base + "/") ? path.substring(base.length()) : path;
				StringBuilder u = new StringBuilder("http://" + peer + ":" + web);
				for (String seg : shared.split("/")) {
					if (!seg.isEmpty()) {
						u.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
					}
				}
				url = u.toString();
				HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
				long length = h.getContentLengthLong(), got = 0;
				InputStream body = h.getInputStream();
				send("saveFileProgress\r\n0\r\n\r\n");
				byte[] buf = new byte[8192];
				int n, percent = 0;
				while ((n = body.read(buf)) != -1) {
					got += n;
					int p = length > 0 ? (int) (got * 100 / length) : 0;
					if (p > percent && p < 100) {
						percent = p;
						send("saveFileProgress\r\n" + p + "\r\n\r\n");
					}
				}
				body.close();
				send("saveFileProgress\r\n100\r\n\r\n");
				print("saveFile " + path + ": fetched " + got + " bytes from " + url);
			} catch (IOException e) {
				print("saveFile " + path + ": fetch of " + url + " failed: " + e);
			}
		}
	}
}
