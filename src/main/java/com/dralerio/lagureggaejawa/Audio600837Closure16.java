package com.dralerio.lagureggaejawa;

final class Audio600837Closure16 implements StreamInfoTask.Listener {
    final Audio600837 activity;
    final AudioItem item;

    Audio600837Closure16(Audio600837 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamInfo streamInfo) {
        Audio600837.access$3300(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
