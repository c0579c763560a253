/*
 * Reads the artist, album and year tags of a track from a byte range of an asset file descriptor
 * with MediaMetadataRetriever, and onPostExecute hands the result of doInBackground to the
 * listener. A read that throws yields null, and a missing tag yields an empty string.
 */
package com.dralerio.lagureggaejawa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled track. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, AlbumInfo> {
	private final AlbumInfoListener listener;

	AssetInfoTask(AlbumInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected AlbumInfo doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length pick the track's bytes out
			// of the file that holds it.
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// On both paths the retriever is released and the descriptor closed.
			release(retriever);
			try {
				fds[0].close();
			} catch (java.io.IOException e) {
				// nothing left to do with it
			}
		}
	}

	static AlbumInfo readTags(MediaMetadataRetriever retriever) {
		return new AlbumInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", so the AlbumInfo fields are never null.
		return value != null ? value : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// already released
		}
	}

	@Override
	protected void onPostExecute(AlbumInfo albumInfo) {
		listener.onLoaded(albumInfo);
	}
}
