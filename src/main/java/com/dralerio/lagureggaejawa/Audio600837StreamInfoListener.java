/*
 * Passes a StreamInfoTask's outcome for one track back to the Audio600837 screen and item it was
 * made for.
 */
package com.dralerio.lagureggaejawa;

final class Audio600837StreamInfoListener implements StreamInfoTask.Listener {
    final Audio600837 activity;
    final AudioItem item;

    Audio600837StreamInfoListener(Audio600837 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamInfo streamInfo) {
        Audio600837.showStreamInfo(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String streamUrl, int error) {
        // Only these two error codes record the URL; any other error code is ignored.
        if (error == StreamInfoTask.ERROR_BAD_PAGE || error == StreamInfoTask.ERROR_UNREACHABLE) {
            this.activity.lastBadHtml = streamUrl;
        }
    }
}
