/*
 * One playlist track, passed between components as a Parcelable. Its type decides what the track
 * allows: only URL tracks download, URL and STREAM tracks can be shared, and ASSET tracks are
 * bundled. Artist, album and year are not set by the constructor, but they travel through the
 * parcel too.
 */
package com.dralerio.lagureggaejawa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is (uri), what kind of source it is (type) and what is shown of it.
 */
public class AudioItem implements Parcelable {

	/** The track types named by the R.array.*_track_types resources. */
	public enum TrackType {
		ASSET, URL, STREAM, PLAYLIST;

		static TrackType fromName(String name) {
			// A null name gives URL. Otherwise the name is trimmed and upper-cased in Locale.US,
			// so " stream " gives STREAM in any device language, and an unknown name makes valueOf
			// throw IllegalArgumentException.
			return name != null ? valueOf(name.trim().toUpperCase(java.util.Locale.US)) : URL;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Every call to empty() returns this one instance, so a change to its public fields shows
	 * through all of them.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

	public String uri;
	public String title;
	public String description;
	public TrackType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.URL;
	}

	public boolean isShareable() {
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	public boolean isSameAs(AudioItem other) {
		// Two tracks match on type, uri and title only; description and tags are ignored. uri must
		// not be null on this side.
		return other != null && type == other.type && uri.equals(other.uri) && equal(title, other.title);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same track.
		return a == null ? b == null : a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads the fields back in exactly this order, so the two must change
		// together. type must not be null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the three string reads and the type
			// read follow the order in which they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
