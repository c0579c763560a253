/*
 * Runs download requests one after another on IntentService's worker thread. Each request copies
 * an HTTP response into a .part file beside the target and then renames that file into place. Each
 * step is reported as a local broadcast that echoes the request's URI, path and cache file name.
 * Cancel requests are noted at once in onStartCommand, on the main thread, so a queued download of
 * that URI is skipped and a running one stops at its next buffer.
 */
package com.dralerio.lagureggaejawa;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads a file over HTTP for the audio cache, telling AudioCacheService how it goes. */
public class FileDownloader extends IntentService {
	/**
	 * Intent names are built from these prefixes, and senders and receivers must use the same
	 * strings.
	 */
	private static final String EXTRA = "com.exampledev.lagureggaejawa.extra.";
	private static final String BROADCAST = "com.exampledev.lagureggaejawa.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.exampledev.lagureggaejawa.FileDownloader.action.CANCEL";

	/**
	 * URIs with a pending cancel; concurrent because onStartCommand adds to it on the main thread
	 * while onHandleIntent removes from it on the worker thread.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The mark is made before the cancel is queued, so it takes effect even while the
			// worker is busy with that very download.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// the downloads queued before this cancel are done: a mark that none of them took is stale
			cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A cancel that arrived before this request ran skips the download and reports CANCELLED.
		if (cancelled.remove(fromUri)) {
			send(intent, "CANCELLED");
			return;
		}
		File part = new File(AudioCacheMap.partialPath(toPath));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				// Any status but 200 counts as a failure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
				}
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Parameters are stripped before the check: audio/mpeg; charset=x compares as
				// audio/mpeg.
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
					throw new IOException(fromUri + " is " + type);
				}
				send(intent, "DOWNLOADING");
				// getContentLength gives -1 when the server sends no length, and that -1 is passed
				// on as the total.
				long total = connection.getContentLength();
				long done = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream, and a read of 0 also ends the
					// loop.
					for (int n; (n = in.read(buffer)) > 0; ) {
						// Checked before each buffer is written, so a cancel stops the download
						// within one 8 KB read and the partial file is deleted.
						if (cancelled.remove(fromUri)) {
							out.close();
							part.delete();
							send(intent, "CANCELLED");
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						Intent progress = new Intent(BROADCAST + "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						send(intent, progress);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// The final name appears only after the whole body has been written to the .part file.
			if (!part.renameTo(new File(toPath))) {
				throw new IOException("Unable to write " + toPath);
			}
			Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
			downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.app.PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			send(intent, downloaded);
		} catch (IOException e) {
			// Any failure, including a bad status, a refused type or a failed rename, deletes the
			// partial file and reports the exception's message.
			part.delete();
			Intent error = new Intent(BROADCAST + "ERROR");
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			send(intent, error);
		}
	}

	private void send(Intent request, String broadcast) {
		send(request, new Intent(BROADCAST + broadcast));
	}

	/** Sends the broadcast with the download's URI, path and cache file. */
	private void send(Intent request, Intent broadcast) {
		// Every broadcast carries the request's URI, target path and cache file name, so receivers
		// can tell which download it concerns.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
