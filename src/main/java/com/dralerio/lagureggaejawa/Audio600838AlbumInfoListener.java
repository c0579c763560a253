/*
 * Fills the owner's track-info fields from the loaded album info and the item's title and
 * description, clears the pending item and metadata task, removes dialog 3 and shows dialog 2.
 */
package com.dralerio.lagureggaejawa;

final class Audio600838AlbumInfoListener implements AlbumInfoListener {
	final Audio600838 owner;
	final AudioItem item;
	
	Audio600838AlbumInfoListener(Audio600838 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(AlbumInfo albuminfo) {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty.
		if(albuminfo != null) {
			owner.trackInfoArtist = albuminfo.artist;
			owner.trackInfoAlbum = albuminfo.album;
			owner.trackInfoYear = albuminfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.metadataTask = null;
		owner.showDialog(2);
	}
}
