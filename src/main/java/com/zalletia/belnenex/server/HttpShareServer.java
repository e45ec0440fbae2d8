package com.zalletia.belnenex.server;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files under a root folder over HTTP on a free port: a file as its bytes, a folder as
 * an HTML listing. Paths that lead outside the root are refused.
 */
public class HttpShareServer extends NanoHTTPD {

	private File root;

	/** The context is the owning service; the server itself needs nothing from it. */
	public HttpShareServer(Context context) {
		super(0);
	}

	/** Starts serving root on a free port; isRunning() tells whether it worked. */
	public void start(File root) {
		try {
			this.root = root.getCanonicalFile();
			start(SOCKET_READ_TIMEOUT, true);
		} catch (IOException e) {
			Log.e("HttpShareServer", "start failed: " + e.getMessage());
		}
	}

	public boolean isRunning() {
		return isAlive();
	}

	/** The listening port while running, else 0. */
	public int getPort() {
		return isAlive() ? getListeningPort() : 0;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		try {
			File file = new File(root, uri).getCanonicalFile();
			String base = root.getPath().endsWith("/") ? root.getPath() : root.getPath() + "/";
			if (!(file.getPath() + "/").startsWith(base)) {
				return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
			}
			if (file.isDirectory()) {
				return newFixedLengthResponse(Response.Status.OK, MIME_HTML, listing(file, uri));
			}
			if (file.isFile()) {
				return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
						new FileInputStream(file), file.length());
			}
		} catch (IOException e) {
			Log.e("HttpShareServer", uri + ": " + e.getMessage());
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}

	/** A page linking each entry of the folder; folders end with a slash. */
	private String listing(File dir, String uri) throws IOException {
		String path = uri.endsWith("/") ? uri : uri + "/";
		StringBuilder html = new StringBuilder("<html><body><h3>" + path + "</h3><ul>");
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String slash = f.isDirectory() ? "/" : "";
				html.append("<li><a href=\"").append(path)
						.append(URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20")).append(slash)
						.append("\">").append(f.getName()).append(slash).append("</a></li>");
			}
		}
		return html.append("</ul></body></html>").toString();
	}
}
