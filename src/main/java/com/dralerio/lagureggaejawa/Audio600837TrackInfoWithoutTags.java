/*
 * Fills the activity's track-info fields from the audio item alone, with every tag field blank,
 * and replaces the progress dialog with the track info dialog.
 */
package com.dralerio.lagureggaejawa;

final class Audio600837TrackInfoWithoutTags implements Runnable {
    final Audio600837 activity;
    final AudioItem item;

    Audio600837TrackInfoWithoutTags(Audio600837 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio600837.GET_TRACK_INFO_DIALOG);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scrolling starts at the top for each item shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio600837.TRACK_INFO_DIALOG);
    }

}
