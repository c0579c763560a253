/*
 * Runs playlist work on IntentService's single worker thread: LOAD reads a stored playlist and
 * keeps it in the static currentPlaylist, EXPAND rebuilds that playlist with tracks from four
 * string-array resources, and SAVE writes it to a file. Each outcome goes out as a local
 * broadcast. Each status change is also written to SharedPreferences so that other components can
 * query it through the static is/read helpers. Cancel intents are handled in onStartCommand, so
 * they reach work already in progress. EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist having filled currentPlaylist.
 */
package com.dralerio.lagureggaejawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600837_PlaylistManager extends IntentService {
	private static final String INTENT_PREFIX = "com.dralerio.lagureggaejawa.Audio600837.PlaylistManager";
	private static final String PARENT_CLASS_INTENT_PREFIX = "com.dralerio.lagureggaejawa.PlaylistManager";
	public static final String ACTION_LOAD_INTENT = INTENT_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND_INTENT = INTENT_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL_INTENT = INTENT_PREFIX + ".action.CANCEL";
	public static final String ACTION_SAVE_INTENT = INTENT_PREFIX + ".action.SAVE"; 
	public static final String BROADCAST_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = INTENT_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_NOT_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = INTENT_PREFIX + ".broadcast.ERROR";
	public static final String BROADCAST_SAVED = INTENT_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = PARENT_CLASS_INTENT_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = PARENT_CLASS_INTENT_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PARENT_CLASS_INTENT_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PARENT_CLASS_INTENT_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PARENT_CLASS_INTENT_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PARENT_CLASS_INTENT_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PARENT_CLASS_INTENT_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PARENT_CLASS_INTENT_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = PARENT_CLASS_INTENT_PREFIX + ".extra.STATUS";
	public static final String PREFS_STATUS_TAG = "STATUS";
	private LocalBroadcastManager broadcastManager; 
	/**
	 * Replaced by each load and each save, so cancel and onDestroy act on the storage in use at
	 * that moment.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Kept in step with the stored preference by setStatus, and sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so it is shared by every instance and outlives this service until the process ends.
	 */
	private static Playlist currentPlaylist = null;

	public Audio600837_PlaylistManager() {
		super("Audio600837_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * max age is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_INTENT, null, context, Audio600837_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD_INTENT.equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading, because a cancel can arrive from onStartCommand while read is
			// still running.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
				// no playlist came back.
				Intent i = new Intent();
				i.setAction(BROADCAST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND_INTENT.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			// Copied to a local so that a concurrent setCurrentPlaylist cannot change the playlist
			// partway through the expand.
			Playlist rawPlaylist = currentPlaylist;
			if (rawPlaylist == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String plId = rawPlaylist.id; 
			// The four ids default to 0 when missing; getStringArray rejects 0 with
			// Resources.NotFoundException, so callers must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// A null filename passes this check, but savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename))
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylist.id);
			} else if (rawPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new builder copies the id, name and metadata of the loaded playlist and
					// takes its tracks from the resource arrays.
					expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = rawPlaylist.author;
						expander.artwork = rawPlaylist.artwork;
						expander.description = rawPlaylist.description;
						expander.category = rawPlaylist.category;
						expander.ownerClassName = rawPlaylist.ownerClassName;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// The builder can be cancelled during addTracks or build by a cancel intent or by
			// onDestroy.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistManagerStatus.EXPANDED);

				// AudioService is told before the broadcast, so receivers of BROADCAST_EXPANDED
				// find the expanded playlist already delivered.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving sets the status to SAVING, which overwrites EXPANDED.
				if (save) 
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
				return;
			}
		} else if (ACTION_SAVE_INTENT.equals(action)) {
			// If currentPlaylist is null, savePlaylist ends with ERROR_SAVING.
			setStatus(PlaylistManagerStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return status == PlaylistManagerStatus.LOADING || 
				status == PlaylistManagerStatus.EXPANDING;	
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return status == PlaylistManagerStatus.SAVING || 
				status == PlaylistManagerStatus.EXPANDING;	
	}

	/**
	 * Returns whatever setStatus last wrote, even from an earlier run of the service. valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
		if (prefs == null)
			return status;
		if (prefs.contains(PREFS_STATUS_TAG)) {
			return PlaylistManagerStatus.valueOf(
					prefs.getString(PREFS_STATUS_TAG, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return INTENT_PREFIX + '.';
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_INTENT.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Storage is not cancelled while saving, so a write in progress can finish. Reads, and
		// writes under any other status, are cancelled.
		if (status != PlaylistManagerStatus.SAVING && loader != null &&
				(loader.isReading() || loader.isWriting())) 
			loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, after setting a status for
	 * each case except cancel, which the caller detects through loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// Read before the read call, so the time the read takes does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				final long age = now - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms, a file written two days ago
				// has an age of 172,800,000 ms and is STALE. A timestamp in the future gives a
				// negative age, which is also STALE.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistManagerStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Broadcasts BROADCAST_SAVED on success. Bad arguments or an IOException give ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		loader = new Playlist.PlaylistStorage(playlist);
		if (loader == null)
			return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		saveStatusPref(PREFS_STATUS_TAG, newStatus);
	}
	
	/**
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatusPref(String key, PlaylistManagerStatus value) {
		SharedPreferences prefs = getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		editor.commit();
	}
	
}
