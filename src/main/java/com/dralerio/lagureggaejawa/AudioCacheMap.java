package com.dralerio.lagureggaejawa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of the audio cache, keyed by track URL, at most `capacity` of them: past that the item used least
 * recently goes, and its file with it. The files lie in the "audio" folder of the app's cache folder.
 */
public class AudioCacheMap {
	interface FileDeleteListener {
		void onFileDeleted(String filename, String path, boolean result);
	}

	static final AudioCacheMap NULL_CACHE = new AudioCacheMap(0, null);

	volatile StatusListener statusListener;
	volatile FileDeleteListener fileDeleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
		this.capacity = capacity;
		this.fileDeleteListener = fileDeleteListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				String path = eldest.getValue().localPath;
				if (path.length() > 0 && new File(path).exists()) {
					boolean deleted = new File(path).delete();
					FileDeleteListener listener = AudioCacheMap.this.fileDeleteListener;
					if (listener != null) {
						listener.onFileDeleted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	String getDirectory() {
		return new File(ConnectivityUtils.appContext.getCacheDir(), "audio").getPath();
	}

	/** A new file path in the cache folder for the track, keeping the extension of its URL. */
	String createFilePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? name.substring(dot) : "";
		return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + extension;
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			item(key).state = state;
		}
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	void setStatusWithValue(String key, int value, CacheItem.CacheState state) {
		setIntValue(key, value);
		setStatus(key, state);
	}

	synchronized void setIntValue(String key, int value) {
		item(key).value = value;
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).autoCache = downloaded;
	}

	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.autoCache;
	}

	synchronized String getFilePath(String key) {
		return getItem(key).localPath;
	}

	synchronized void setFilePath(String key, String path) {
		item(key).localPath = path;
	}

	/** Where the track's file lies while it downloads. */
	String getPartialPath(String key) {
		String path = getFilePath(key);
		return path.length() > 0 ? partialPath(path) : "";
	}

	/** Where a file of the cache lies while it downloads. */
	static String partialPath(String path) {
		return path + ".part";
	}

	/** Takes the other map's items, which replace those of the same key here. */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			array.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
					.put("autoCache", item.autoCache).put("localPath", item.localPath).put("value", item.value));
		}
		return array.toString();
	}

	static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = map.item(o.getString("key"));
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.autoCache = o.getBoolean("autoCache");
			item.localPath = o.getString("localPath");
			item.value = o.getInt("value");
		}
		return map;
	}
}
