// Stand-in for the app's remote media host (stubs/): a small HTTP server on this machine that serves what the
// remote track URLs of the app's resources name. Audio files are made on request (a tone of the file's name), the
// live list names two session files, /radio streams audio while it counts its listeners, and /7.html reports that
// count in the Shoutcast status line. The tests and the README's start commands run it; it is not part of the app.
package com.dralerio.lagureggaejawa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

final class MediaHost {
	static final int PORT = 8737;
	static final String STATION_TITLE = "Reggae Jawa Radio";
	private static final int SAMPLE_RATE = 8000;
	private static final int MAX_LISTENERS = 100;
	private static MediaHost running;

	private final HttpServer server;
	private final Set<String> listenerAddresses = new HashSet<String>();
	private int listeners;
	private int peakListeners;

	private MediaHost(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "media-host");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Starts the host on PORT, once per JVM. */
	static synchronized MediaHost start() throws IOException {
		if (running == null) {
			running = new MediaHost(PORT);
		}
		return running;
	}

	/** Stops the host, as when the media host can't be reached. */
	static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/audio/") && path.endsWith(".wav")) {
				send(exchange, 200, "audio/x-wav", wav(path.substring(7, path.length() - 4), 2));
			} else if (path.equals("/lists/live.m3u")) {
				send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Session One\n/audio/session-one.wav\n"
						+ "#EXTINF:-1,Session Two\n/audio/session-two.wav\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/radio")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/") || path.equals("/index.html")) {
				send(exchange, 200, "text/html", ("<html><body><a href=\"/radio\">" + STATION_TITLE
						+ "</a> <a href=\"/lists/live.m3u\">Live sessions</a></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	/** current,status,peak,max,unique,bitrate,title as a Shoutcast server reports them. */
	private synchronized String status() {
		// Stream status is always 1 here, and unique counts every address served since start,
		// while Shoutcast reports 0 without a source and counts unique listeners now connected.
		return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
				+ SAMPLE_RATE * 8 / 1000 + "," + STATION_TITLE;
	}

	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			// Sends one 30-second WAV and ends, unlike a Shoutcast stream, which runs until the
			// listener leaves.
			send(exchange, 200, "audio/x-wav", wav("radio", 30));
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A mono 8-bit WAV file of a tone whose pitch comes from the name. */
	static byte[] wav(String name, int seconds) {
		int samples = SAMPLE_RATE * seconds;
		double pitch = 220 + Math.abs(name.hashCode() % 440);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		int32(out, 36 + samples);
		for (char c : "WAVEfmt ".toCharArray()) {
			out.write(c);
		}
		int32(out, 16);
		int16(out, 1);
		int16(out, 1);
		int32(out, SAMPLE_RATE);
		int32(out, SAMPLE_RATE);
		int16(out, 1);
		int16(out, 8);
		for (char c : "data".toCharArray()) {
			out.write(c);
		}
		int32(out, samples);
		for (int i = 0; i < samples; i++) {
			out.write((int) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE)));
		}
		return out.toByteArray();
	}

	private static void int16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		int16(out, v & 0xffff);
		int16(out, (v >> 16) & 0xffff);
	}
}
