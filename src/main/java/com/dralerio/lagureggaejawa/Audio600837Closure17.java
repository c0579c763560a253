package com.dralerio.lagureggaejawa;

final class Audio600837Closure17 implements AlbumInfoListener {
    final Audio600837 activity;
    final AudioItem item;

    Audio600837Closure17(Audio600837 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AlbumInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio600837.access$5300(this.activity);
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
        Audio600837.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio600837.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
