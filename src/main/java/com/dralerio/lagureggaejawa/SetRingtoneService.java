/*
 * Handles each request on the IntentService worker thread. It reads the track, its asset folder
 * and the sound kind from the extras, then inserts a MediaStore audio row flagged for that kind.
 * It copies the track's bytes into that row and makes it the system default for the kind. It
 * always ends by sending a local broadcast whose action is the prefix plus RINGTONE_SET or ERROR,
 * so a listener learns the outcome only from the action.
 */
package com.dralerio.lagureggaejawa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Adds a track to the MediaStore in the public sounds folder of its kind and makes it the default sound of that kind. */
public class SetRingtoneService extends IntentService {
	/**
	 * The extra names and both result actions share this prefix, so a receiver must match the full
	 * action, such as PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.dralerio.lagureggaejawa.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means ringtone, and any value other than notification or alarm also
		// lands in the ringtones folder below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The display name is the URI's last segment, so "a/b/song.mp3" gives "song.mp3"; a
			// URI with no '/' is kept whole, because lastIndexOf gives -1 and the substring starts
			// at 0.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type comes from the name's extension, and an extension that MimeTypeMap
			// doesn't know gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The MediaStore did not take " + name);
			}
			// An asset is opened under the folder extra when that is non-empty, so folder "x" and
			// uri "y.mp3" open "x/y.mp3"; any other track is fetched from its URL.
			try (InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
					OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} catch (IOException | RuntimeException e) {
				getContentResolver().delete(uri, null, null); // a track that was not copied leaves no sound entry
				throw e;
			}
			// This line runs only after the copy succeeded, so a failed copy never changes the
			// default sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + result);
		// The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
