/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier in onStartCommand on the main thread. A load reads a
 * stored playlist, checks its age and keeps it in the static loadedPlaylist. An expand builds a
 * larger copy of that playlist from four string-array resources and can then save it, and a save
 * writes loadedPlaylist to a file. Each outcome goes through setStatus into both a field and
 * shared preferences, so the static status queries can read it from any ContextWrapper. Results go
 * out as local broadcasts carrying the filename, playlist id or status name.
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

public class Audio600835_PlaylistManager extends IntentService {

	static final String EXTRA_PLAYLIST_ID = "com.example.lagureggaejawa.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.example.lagureggaejawa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagureggaejawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.example.lagureggaejawa.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.example.lagureggaejawa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.lagureggaejawa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagureggaejawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagureggaejawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagureggaejawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Broadcast and action names are all getPrefix() plus a suffix, so senders and receivers must
	 * use these exact strings.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/**
	 * The preferences file name is the prefix with its trailing dot removed (length minus one).
	 */
	private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";
	/**
	 * Static, so the playlist lasts across intents and service instances and other classes can
	 * read or replace it through getLoadedPlaylist and setLoadedPlaylist; a successful load or
	 * expand overwrites it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and checked after a load and before an expand; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	public Audio600835_PlaylistManager() {
		super("Audio600835_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.example.lagureggaejawa.Audio600835.PlaylistManager.";
	}

	/**
	 * Uses a max age of 0, which loadPlaylist treats as no age limit, so the stored file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio600835_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the read succeeded and the file is young enough; otherwise it
	 * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). A read
	 * that was cancelled without failing sets no status here, so status stays LOADING until
	 * onHandleIntent sees the cancellation.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {

		Playlist pl = null;
		if ((loader = new Playlist.PlaylistStorage()) != null) {
			try {

				// The age is measured from the moment before the read starts.
				long now = System.currentTimeMillis();

				loader.read(this, file);
				long fileModified = loader.timestamp;
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - fileModified;
					// Example: with the default one-day limit, a file written 2 hours ago gives
					// ageMillis 7,200,000, which is under 86,400,000, so it is FRESH; a file
					// written 25 hours ago is STALE. A timestamp in the future makes ageMillis
					// negative, which is also STALE unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(pl);
					} else
						setStatus(PlaylistManagerStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the status last persisted by setStatus and returns UNKNOWN when none has been stored
	 * yet.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper c) {

		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
			String s = prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS, PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus.valueOf(s);
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistManagerStatus s = readStatus(c);
		return s == PlaylistManagerStatus.LOADING || s == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistManagerStatus s = readStatus(c);
		return s == PlaylistManagerStatus.SAVING || s == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; reads, and writes made in any other state, are
		// flagged as cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the age limit defaults to one day; createLoadIntent always
				// supplies 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (file != null && !"".equals(file)) {
					Playlist pl = loadPlaylist(file, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a playlist read
					// before the cancel arrived is neither stored nor broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Loading cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						sendErrorBroadcast(file, null);
						return;
					}
					// The NOT_LOADED broadcast carries the status name, so receivers can tell
					// STALE, NOT_FOUND and ERROR_LOADING apart.
					if (pl == null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadCastIntent.putExtra(EXTRA_STATUS, status.name());
						broadCastIntent.putExtra(EXTRA_FILENAME, file);
						broadcaster.sendBroadcast(broadCastIntent);
						return;
					}
					if (pl != null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = pl;
						broadCastIntent.putExtra(EXTRA_FILENAME, file);
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(broadCastIntent);
					}

				} else {
					// A null or empty filename is reported as an error without any read attempt.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					sendErrorBroadcast(file, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist loaded via PlaylistManager
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expand left in the static
				// field.
				Playlist pl = loadedPlaylist;
				Playlist newPl = null;

				if (pl != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a missing filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						// Expanding cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the old playlist's id and name and copies
							// its metadata; addTracks then receives the four arrays read from the
							// given resource ids.
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = pl.description;
								expander.author = pl.author;
								expander.artwork = pl.artwork;
								expander.category = pl.category;
								expander.ownerClassName = pl.ownerClassName;
								newPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build is caught here, so even a finished
					// newPl is dropped.
					if ((expander != null && expander.isCancelled())) {
						// Expanding cancelled
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, pl.id);
						return;
					}
					// On success the order is: persist EXPANDED, notify AudioService, replace
					// loadedPlaylist and broadcast, and only then save, so any SAVED broadcast
					// follows the EXPANDED one.
					if (newPl != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPl);
						if (newPl != null) {
							// Send intent to signal expanding completed.
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPl;
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							broadcaster.sendBroadcast(broadCastIntent);
						}
						if (save)
							savePlaylist(newPl, filename);
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, pl.id);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist loaded via PlaylistManager
				setStatus(PlaylistManagerStatus.SAVING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; savePlaylist reports an error if none is loaded or
				// the filename is null or empty.
				savePlaylist(Audio600835_PlaylistManager.loadedPlaylist, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel any loading or expanding.
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes pl through a new PlaylistStorage kept in loader, so onDestroy and cancel can reach
	 * it. Sends SAVED with the filename on success, or ERROR_SAVING with the filename on a null
	 * playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !filename.equals("")) {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistStorage(pl);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status for broadcasts and persists it for the static readers. Callers
	 * set status before sending an error broadcast, because that broadcast reports the current
	 * value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		saveStatus(PREFS_PLAYLIST_MANAGER_STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String statusPrefName, PlaylistManagerStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(statusPrefName, status.name());
				// commit writes synchronously, so the status is in storage before any broadcast
				// that follows.
				prefsEd.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must check whether
	 * they are present.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
