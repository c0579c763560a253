/*
 * Operations on the audio cache, each addressed by a track's source URI: setting an item's state,
 * value and flag, downloading or cancelling it, deleting it, and looking up items and their full
 * and partial file paths.
 */
package com.dralerio.lagureggaejawa;

/** What a client of the audio cache may ask of it. */
interface AudioCacheApi {
	void setItemIntValue(String fromUri, int value);

	void setItemStatusWithValue(String fromUri, int value, CacheItem.CacheState status);

	void setItemStatus(String fromUri, CacheItem.CacheState status);

	void setItemFlag(String fromUri, boolean value);

	boolean downloadFile(String fromUri);

	String getCacheDirectory();

	void cancelDownload(String fromUri);

	boolean deleteCache(String fromUri);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);

	String getPartialPath(String fromUri);
}
