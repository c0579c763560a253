/*
 * Handles one intent at a time: it looks up the cache map AudioCacheService holds under the
 * FILENAME extra, writes its JSON to the file of that name in the files folder, and broadcasts
 * SAVED or ERROR with the filename. While alive, the service stays in the foreground with the
 * download notification. readFile and writeFile are the UTF-8 file helpers that AudioCacheLoader
 * and AudioCacheUpdater also call.
 */
package com.dralerio.lagureggaejawa;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes the cache map that AudioCacheService registered under a name to the file of that name. */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.exampledev.lagureggaejawa.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService has to call startForeground soon after it
		// starts, so this is done in onCreate, before any intent is handled.
		startInForeground(this);
	}

	/** Started with startForegroundService, a cache helper shows the audio cache's notification while it works. */
	static void startInForeground(android.app.Service service) {
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.status_downloading))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// When no map is registered, the result is ERROR and nothing is written, so any existing
		// file stays as it was.
		String result = map != null ? "SAVED" : "ERROR";
		try {
			if (map != null) {
				writeFile(getFileStreamPath(filename), map.toJson());
			}
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.exampledev.lagureggaejawa.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static String readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the file, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// All the bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two reads still decodes whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static void writeFile(File file, String text) throws IOException {
		// Opened without append, so the stream truncates the file and the text replaces its whole
		// content.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
