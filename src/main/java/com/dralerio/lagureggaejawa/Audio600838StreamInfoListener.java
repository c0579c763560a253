/*
 * Passes a StreamInfoTask's outcome for one track to its Audio600838 screen: success goes to
 * showStreamInfo, a bad page or unreachable error stores the URL in lastErrorHtml, and other
 * errors are ignored.
 */
package com.dralerio.lagureggaejawa;

final class Audio600838StreamInfoListener implements StreamInfoTask.Listener {
	final Audio600838 owner;
	final AudioItem item;
	
	Audio600838StreamInfoListener(Audio600838 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onSuccess(StreamInfo info) {
		Audio600838.showStreamInfo(owner, item, info);
	}

	@Override
	public final void onError(String streamUrl, int error) {
		if (error == StreamInfoTask.ERROR_BAD_PAGE || error == StreamInfoTask.ERROR_UNREACHABLE)
			owner.lastErrorHtml = streamUrl;
	}
}
