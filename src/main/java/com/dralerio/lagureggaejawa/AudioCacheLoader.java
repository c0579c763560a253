/*
 * Handles one intent at a time: it reads the file named by the FILENAME extra from the files
 * folder, parses it as a cache map sized by AudioCacheService's default capacity and registers it
 * under that filename. It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR, carrying the filename and the caller's MERGE_AND_DELETE flag, which is false when
 * absent.
 */
package com.dralerio.lagureggaejawa;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache map file of the app's files folder and registers the map with AudioCacheService under its name. */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.exampledev.lagureggaejawa.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			String json = AudioCacheSaver.readFile(getFileStreamPath(filename));
			// Registration happens only when both the read and the parse succeed.
			AudioCacheService.registerCache(filename, AudioCacheMap.fromJson(json, AudioCacheService.getDefaultCacheSize()));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
