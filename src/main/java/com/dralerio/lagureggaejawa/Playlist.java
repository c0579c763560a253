package com.dralerio.lagureggaejawa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, with the current track, the order they play in and the repeat mode.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: the user asked for the next track, or the current one finished. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Where the playlist came from: built by the screen, or expanded and saved by a playlist manager. */
	public enum PlaylistSource { AUTOMATIC, EXPANDED }

	public String id;
	public String name;
	public String ownerClassName;
	public String folder;
	public String author;
	public String artwork;
	public String description;
	public String category;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	/** Publishes playlists built on a playlist manager's thread to the thread that calls this. */
	static synchronized void sync() {
	}

	/** True when the track types name a remote playlist file, which has to be expanded before it is played. */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, by id, whatever its tracks are now. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks. */
	public boolean matches(Playlist other) {
		if (!isSamePlaylist(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same tracks, played in the same order. */
	public boolean hasSameOrder(Playlist other) {
		return matches(other) && order.equals(other.order);
	}

	/** Puts the tracks in a new random order that starts with the current track. */
	public void shuffle() {
		Collections.shuffle(order);
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private void resetOrder() {
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/** Where the current track stands in the play order, which is the list's own order while shuffle is off. */
	private int position() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			resetOrder();
		}
		return order.indexOf(currentIndex);
	}

	private int step(int direction) {
		int position = position() + direction;
		return (position + order.size()) % order.size();
	}

	/** Moves to the track that plays before the current one, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			currentIndex = order.get(step(-1));
		}
	}

	/**
	 * Moves to the track that plays next. A finished track is played again when repeating one track; past the last
	 * track the playlist starts over, except after a finished track with repeat off. Returns false when it stops there.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int position = position() + 1;
		if (position >= order.size() && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
			return false;
		}
		currentIndex = order.get(step(1));
		return true;
	}

	/** Builds a playlist from the track resources of a screen, or by expanding the remote playlist files they name. */
	public static class PlaylistBuilder {
		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public String name;
		public String ownerClassName;
		public String author;
		public String artwork;
		public String description;
		public String category;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final String id;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			this.id = null;
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
			}
			return this;
		}

		/** Adds the tracks, replacing each playlist file by the tracks it lists; a list that can't be read fails the playlist. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			source = PlaylistSource.EXPANDED;
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					continue;
				}
				try {
					List<AudioItem> listed = readM3u(files[i], at(descriptions, i));
					if (listed.isEmpty()) {
						failed = true;
					}
					items.addAll(listed);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			if (state != State.CANCELLED) {
				state = State.FINISHED;
			}
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		private List<AudioItem> readM3u(String listUri, String description) throws IOException {
			List<AudioItem> listed = new ArrayList<AudioItem>();
			URL base = new URL(listUri);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				for (String line; (line = reader.readLine()) != null && state != State.CANCELLED; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(base, line).toString();
						if (title == null) {
							title = uri.substring(uri.lastIndexOf('/') + 1);
						}
						listed.add(new AudioItem(uri, title, description, AudioItem.TrackType.URL));
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return listed;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		/** The playlist, or null when it was cancelled or a playlist file could not be expanded. */
		public Playlist build() {
			if (state == State.CANCELLED || failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : name;
			playlist.name = name;
			playlist.folder = name;
			playlist.ownerClassName = ownerClassName;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.category = category;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.items.addAll(items);
			playlist.finish();
			return playlist;
		}
	}

	private void finish() {
		resetOrder();
		if (!items.isEmpty()) {
			currentIndex = 0;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
		sync();
	}

	/** Reads and writes a playlist as a JSON file in the app's files folder. */
	public static class PlaylistStorage {
		public enum CancelMode { NONE, CANCELLED }

		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the file read was last written. */
		public long timestamp;

		private Playlist playlist;
		private volatile boolean reading;
		private volatile boolean writing;
		private boolean failed;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		/** True when the file was read but holds no playlist. */
		public boolean hasFailed() {
			return failed;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}

		public void read(Context context, String filename) throws IOException {
			reading = true;
			try {
				File file = new File(context.getFilesDir(), filename);
				StringBuilder json = new StringBuilder();
				Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				try {
					char[] buffer = new char[4096];
					for (int n; !isCancelled() && (n = reader.read(buffer)) > 0; ) {
						json.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				timestamp = file.lastModified();
				if (!isCancelled()) {
					playlist = fromJson(new JSONObject(json.toString()));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				reading = false;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String filename) throws IOException {
			writing = true;
			try {
				String json = toJson(playlist).toString();
				Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
				try {
					writer.write(json);
				} finally {
					writer.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				writing = false;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("id", p.id).put("name", p.name).put("ownerClassName", p.ownerClassName)
					.put("author", p.author).put("artwork", p.artwork).put("description", p.description).put("category", p.category)
					.put("folder", p.folder).put("source", p.source.name()).put("repeatMode", p.repeatMode.name())
					.put("shuffleMode", p.shuffleMode.name()).put("tracks", tracks);
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.getString("id");
			p.name = json.optString("name", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			p.author = json.optString("author", null);
			p.artwork = json.optString("artwork", null);
			p.description = json.optString("description", null);
			p.category = json.optString("category", null);
			p.folder = json.optString("folder", null);
			p.source = PlaylistSource.valueOf(json.getString("source"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null), t.optString("description", null),
						AudioItem.TrackType.valueOf(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				p.items.add(item);
			}
			p.finish();
			return p;
		}
	}
}
