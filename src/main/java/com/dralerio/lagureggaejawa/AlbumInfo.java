package com.dralerio.lagureggaejawa;

/** The tags of an audio file. */
final class AlbumInfo {
	final String artist;
	final String album;
	final String year;

	AlbumInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
