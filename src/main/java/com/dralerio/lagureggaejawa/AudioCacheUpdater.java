/*
 * Handles one intent that names a cache file, a track key and a local path. It takes the map
 * AudioCacheService holds under that filename, or else reads the file, or else starts an empty
 * map; it records the path, marks the item as kept and downloaded, and writes the whole map back.
 * It then broadcasts SAVED or ERROR, echoing back the key, the path, the AUTOPLAY flag and the
 * PendingIntent.
 */
package com.dralerio.lagureggaejawa;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/** Marks a finished download in a cache file that is not the one AudioCacheService has open, and saves that file. */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.exampledev.lagureggaejawa.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.fromJson(AudioCacheSaver.readFile(file), AudioCacheService.getDefaultCacheSize())
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			map.setFilePath(key, path);
			map.setDownloaded(key, true);
			// The status goes last because setStatus notifies the map's status listener, which
			// then already sees the new path and flag.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A failed read or parse skips this write, so the file keeps its old content and the
			// result is ERROR.
			AudioCacheSaver.writeFile(file, map.toJson());
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.exampledev.lagureggaejawa.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		broadcast.putExtra(EXTRA + "PATH", path);
		broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.app.PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
