/*
 * Fetches /7.html from the host of a stream URL on a background thread, reads the body as UTF-8
 * and parses it into a StreamInfo. doInBackground stores any failure in the error field, and
 * onPostExecute reads it. On failure the listener first gets onError with the URL and code, then
 * onSuccess with the empty StreamInfo, so onSuccess runs in both cases.
 */
package com.dralerio.lagureggaejawa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the status page (/7.html) of a live stream's Shoutcast server. */
class StreamInfoTask extends InfoTask<String, StreamInfo> {
	/**
	 * Passed to onError: this code means the connection or read failed, and the next one means a
	 * non-200 reply or a body that does not parse.
	 */
	static final int ERROR_UNREACHABLE = -1;
	static final int ERROR_BAD_PAGE = -3;

	interface Listener {
		void onSuccess(StreamInfo info);

		/** The stream's status page could not be had; the listener then gets an empty StreamInfo. */
		void onError(String streamUrl, int error);
	}

	private final Listener listener;
	private String streamUrl;
	/**
	 * Written on the background thread and read in onPostExecute; it stays 0 after a success.
	 */
	private int error;

	StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		streamUrl = urls[0];
		String page;
		try {
			// The absolute path keeps the stream URL's scheme, host and port but replaces its
			// path, so a stream at path /live on port 8000 is queried at /7.html on port 8000.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			// Shoutcast servers answer 7.html to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_BAD_PAGE;
					return null;
				}
				page = read(connection.getInputStream());
			} finally {
				// This also runs after the early return for a non-OK reply.
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
			return null;
		}
		StreamInfo info = StreamInfo.parse(page);
		if (info == null) {
			error = ERROR_BAD_PAGE;
		}
		return info;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4096-byte chunks until read reports the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(streamUrl, error);
			info = StreamInfo.empty();
		}
		listener.onSuccess(info);
	}
}
