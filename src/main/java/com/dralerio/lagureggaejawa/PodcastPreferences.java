/*
 * Reads the player type saved in the app's private preferences, and uses STREAM when none is
 * saved.
 */
package com.dralerio.lagureggaejawa;

import android.content.Context;

/** The user's audio settings. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("com.dralerio.lagureggaejawa.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
