/*
 * Fills the activity's track-info fields from an audio item and its album lookup result, then
 * replaces the progress dialog with the track info dialog; a null result leaves artist, album and
 * year blank.
 */
package com.dralerio.lagureggaejawa;

final class Audio600837AlbumInfoListener implements AlbumInfoListener {
    final Audio600837 activity;
    final AudioItem item;

    Audio600837AlbumInfoListener(Audio600837 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AlbumInfo trackInfo) {
        this.activity.removeDialog(Audio600837.GET_TRACK_INFO_DIALOG);
        // Clearing the pending item and the task marks the lookup as finished before the info
        // dialog opens.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        this.activity.showDialog(Audio600837.TRACK_INFO_DIALOG);
    }
}
