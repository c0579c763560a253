/*
 * Fills the owner's track-info fields from the item alone, with empty tag fields, clears the
 * pending state and swaps dialog 3 for dialog 2.
 */
package com.dralerio.lagureggaejawa;

final class Audio600838TrackInfoWithoutTags implements Runnable {
	final Audio600838 owner;
	final AudioItem item;
	
	Audio600838TrackInfoWithoutTags(Audio600838 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Cleared before the dialog is shown.
		owner.pendingItem = null;
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
