package com.dralerio.lagureggaejawa;

import java.util.Locale;

/** Formats a track position in milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
