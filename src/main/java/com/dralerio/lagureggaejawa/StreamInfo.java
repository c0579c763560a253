package com.dralerio.lagureggaejawa;

/** The status of a Shoutcast stream, from the server's 7.html line "current,status,peak,max,unique,bitrate,title". */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String title;

	private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
					   int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	/** The title that the stream is playing now. */
	String getTitle() {
		return title;
	}

	/** Reads the status line out of the page's body; null when the page holds none. */
	static StreamInfo parse(String html) {
		String text = html.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
