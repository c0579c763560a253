package com.dralerio.lagureggaejawa;

final class Audio600838Closure17 implements AlbumInfoListener {
	final Audio600838 owner;
	final AudioItem item;
	
	Audio600838Closure17(Audio600838 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(AlbumInfo albuminfo) {
		owner.removeDialog(3);
		Audio600838.access$5300(owner);
		owner.trackInfoTitle = item.title;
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
		Audio600838.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio600838.access$5500(owner);
		owner.showDialog(2);
	}
}
