/*
 * Opens a remote audio URL with MediaMetadataRetriever on a background thread, reads its tags
 * through AssetInfoTask.readTags and passes the result, or null, to the listener.
 */
package com.dralerio.lagureggaejawa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
class UrlInfoTask extends InfoTask<String, AlbumInfo> {
	private final AlbumInfoListener listener;

	UrlInfoTask(AlbumInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected AlbumInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released after both success and failure.
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(AlbumInfo albumInfo) {
		listener.onLoaded(albumInfo);
	}
}
