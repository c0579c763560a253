package com.dralerio.lagureggaejawa;

/** What the audio cache knows of one remote track, keyed by its URL. */
public final class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** The track's file is in the cache and is kept there. */
	public boolean autoCache;
	public String localPath = "";
	/** A number kept with the track, such as where to resume it. */
	public int value;

	static CacheItem empty() {
		return EMPTY;
	}
}
