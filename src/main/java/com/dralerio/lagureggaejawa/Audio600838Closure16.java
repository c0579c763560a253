package com.dralerio.lagureggaejawa;

final class Audio600838Closure16 implements StreamInfoTask.Listener {
	final Audio600838 owner;
	final AudioItem item;
	
	Audio600838Closure16(Audio600838 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onSuccess(StreamInfo info) {
		Audio600838.access$3300(owner, item, info);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			owner.lastErrorHtml = s;
	}
}
