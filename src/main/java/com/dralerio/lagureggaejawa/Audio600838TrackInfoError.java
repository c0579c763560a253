/*
 * When run, removes dialog id 3 from the screen and shows a long toast that track info is
 * unavailable.
 */
package com.dralerio.lagureggaejawa;

import android.widget.Toast;

final class Audio600838TrackInfoError implements Runnable {
	final Audio600838 owner;
	
	Audio600838TrackInfoError(Audio600838 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
