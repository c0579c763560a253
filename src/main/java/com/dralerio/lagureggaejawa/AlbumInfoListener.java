package com.dralerio.lagureggaejawa;

interface AlbumInfoListener {
	/** The tags of the track, or null when they could not be read. */
	void onLoaded(AlbumInfo albumInfo);
}
