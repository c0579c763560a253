/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. The playlist sits in a static field,
 * so it outlives the service instance; LOAD fills it, EXPAND replaces it with a version built from
 * string-array resources, and SAVE writes whatever it holds. Every step records a
 * PlaylistManagerStatus in private shared preferences, and the static query helpers read that
 * value back. CANCEL is handled on the main thread in onStartCommand, which flags the storage and
 * expander objects that the worker is using.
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

public class Audio600838_PlaylistManager extends IntentService {

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStorage storage;
	private volatile boolean cancelled;
	/**
	 * Static so the loaded playlist survives between service instances; other components reach it
	 * through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the value persisted under the
	 * STATUS preference key.
	 */
	private volatile PlaylistManagerStatus status =
			PlaylistManagerStatus.UNKNOWN;

	public Audio600838_PlaylistManager() {
		super("Audio600838_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist at any age; an intent without
	 * this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(
                "com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.LOAD", null,
				c, Audio600838_PlaylistManager.class);
		intent.putExtra(
                "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
                "com.dralerio.lagureggaejawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    /**
     * Returns null unless the read succeeds and the data is young enough; the reason for a null
     * result is left in status (STALE, NOT_FOUND, ERROR_LOADING), or status stays LOADING when the
     * read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();

        if (storage != null) {

            try {

                // The time is taken before the read, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();

                storage.read(this, filename);

                if (! (storage.isCancelled() || storage.hasFailed())) {
                    long ageMilliSecs = now - storage.timestamp;

                    // Example: with the default limit of 86,400,000 ms, a file stamped 2 hours ago
                    // has an age of 7,200,000 and is accepted. A timestamp in the future gives a
                    // negative age, which counts as stale whenever a limit is set.
                    if (maxAgeMilliSecs <= 0L
                            || (ageMilliSecs >= 0L
                                && ageMilliSecs <= maxAgeMilliSecs)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it
                        // and sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                    else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }

                }

                else if (storage.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }

            }

            catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

	/**
	 * Works from any ContextWrapper, so callers can query status without a running service
	 * instance.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper c) {

		SharedPreferences sp =
				c.getSharedPreferences(
                        "com.dralerio.lagureggaejawa.Audio600838.PlaylistManager",
						MODE_PRIVATE);

		// The stored name must match an enum constant; valueOf throws IllegalArgumentException
		// otherwise.
		return sp != null && sp.contains("STATUS")
                ? PlaylistManagerStatus.valueOf(
						sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()))
                : PlaylistManagerStatus.UNKNOWN;

	}

	public static String getActionPrefix() {
		return "com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.";
	}

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

	/**
	 * Validates the arguments, sets SAVING, writes, then broadcasts either PLAYLIST_SAVED or
	 * ERROR. Both a null playlist and a null or empty filename end in ERROR_SAVING.
	 */
	private void savePlaylist(
            Playlist playlist, String filename) {

		if (playlist == null) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        else if (filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing because onDestroy skips cancelling storage while status is SAVING,
        // which lets an in-progress write finish.
        setStatus(PlaylistManagerStatus.SAVING);

		storage = new Playlist.PlaylistStorage(playlist);

		if (storage == null) {
            return;
        }

        try {
            storage.write(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastSaved(filename);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

	}

    /**
     * Every status change goes through here so the field and the preference stay in step.
     */
    private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
    }

	private void broadcastSaved(String filename) {

        Intent intent = new Intent();
		intent.setAction("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(intent);

	}

	private void saveStatusPref(
            String key, PlaylistManagerStatus value) {

		SharedPreferences sp =
				getSharedPreferences(
                        "com.dralerio.lagureggaejawa.Audio600838.PlaylistManager",
						MODE_PRIVATE);

		if (sp == null) {
            return;
        }

		SharedPreferences.Editor e = sp.edit();

		if (e == null) {
            return;
        }

		e.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made right after setStatus already
        // sees the new value.
        e.commit();

	}

	/**
	 * Carries the current status name so receivers can tell which operation failed and why; the
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
                "com.dralerio.lagureggaejawa.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
            intent.putExtra(
                    "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME", filename);
        }

		if (playlistId != null) {
            intent.putExtra(
                    "com.dralerio.lagureggaejawa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

		localBroadcastManager.sendBroadcast(intent);

	}

	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	/**
	 * These helpers read the persisted status, so they report the last recorded state even when no
	 * service instance is alive.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistManagerStatus s = readStatus(c);
        return s == PlaylistManagerStatus.LOADING
               || s == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistManagerStatus s = readStatus(c);
        return s == PlaylistManagerStatus.SAVING
               || s == PlaylistManagerStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
        super.onCreate();
		// Must run before any intent is handled, because every broadcast path uses this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {

		// Reads and writes are flagged as cancelled unless a save is under way. The expander is
		// cancelled if it is pending or running.
		if (status != PlaylistManagerStatus.SAVING
            && storage != null
            && (storage.isReading() || storage.isWriting())) {
            storage.cancelMode =
					Playlist.PlaylistStorage.CancelMode.CANCELLED;
        }

		if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

	}

	/**
	 * Runs on the worker thread, so a long load, expand or save here does not block CANCEL, which
	 * onStartCommand handles on the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
            return;
        }

		String action = intent.getAction();

		if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistManagerStatus.LOADING);

            String filename = intent.getStringExtra(
                    "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME");

            // A missing extra falls back to one day, while intents from createLoadIntent pass 0
            // for no age limit.
            long maxAgeMilliSecs = intent.getLongExtra(
                    "com.dralerio.lagureggaejawa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Checked after loadPlaylist returns, so a cancel that arrives during the read turns
            // the result into CANCELLED_LOADING even if a playlist was read.
            if (cancelled
                || (storage != null && storage.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                if (playlist != null) {

                    Intent i = new Intent();
                    i.setAction(
                            "com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers can call getLoadedPlaylist
                    // straight away.
                    loadedPlaylist = playlist;
                    i.putExtra(
                            "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME",
                            filename);
                    i.putExtra(
                            "com.dralerio.lagureggaejawa.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                    localBroadcastManager.sendBroadcast(i);

                }

            }

            else {

                // The attached status tells receivers whether the file was stale, missing,
                // unreadable or still LOADING.
                Intent i = new Intent();
                i.setAction(
                        "com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(
                        "com.dralerio.lagureggaejawa.PlaylistManager.extra.STATUS",
                        status.name());
                i.putExtra(
                        "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(i);

            }

        }

		else if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistManagerStatus.EXPANDING);

            // This local copy shadows the static field, so the rest of this branch works on one
            // snapshot even if setLoadedPlaylist is called meanwhile.
            Playlist loadedPlaylist = Audio600838_PlaylistManager.loadedPlaylist;
            Playlist expandedPlaylist = null;

            if (loadedPlaylist != null) {

                String loadedPlaylistId = loadedPlaylist.id;

                // Each of the four ids must name a string-array resource; 0 is not a valid
                // resource id, so getStringArray throws Resources.NotFoundException when an extra
                // is missing.
                int filesResId = intent.getIntExtra(
                        "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILES_RES_ID",
                        0);

                int titlesResId = intent.getIntExtra(
                        "com.dralerio.lagureggaejawa.PlaylistManager.extra.TITLES_RES_ID", 0);

                int descriptionsResId = intent.getIntExtra(
                        "com.dralerio.lagureggaejawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);

                int trackTypesResId = intent.getIntExtra(
                        "com.dralerio.lagureggaejawa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                String saveAsFilename = intent.getStringExtra(
                        "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME");

                // Example: with no FILENAME extra, saveAsFilename is null, the empty-string test
                // is false, and the flag follows SAVE_AFTER_EXPANDING. If that flag is true,
                // savePlaylist then reports ERROR_SAVING for the null name.
                boolean saveAfterExpanding = ! ("".equals(saveAsFilename))
                        && intent.getBooleanExtra(
								"com.dralerio.lagureggaejawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                }

                else if (loadedPlaylist != null) {

                    Resources res = getResources();

                    if (res != null) {

                        expander = new Playlist.PlaylistBuilder(
                                loadedPlaylist.id,
                                loadedPlaylist.name);

                        if (expander != null) {

							String fileUrls[] = res.getStringArray(filesResId);

							String trackTitles[] = res.getStringArray(titlesResId);

                            String trackDescriptions[] = res.getStringArray(descriptionsResId);

                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the id, name and metadata of the loaded
                            // one; only the tracks come from the resources.
                            expander.author = loadedPlaylist.author;
                            expander.artwork = loadedPlaylist.artwork;
                            expander.description = loadedPlaylist.description;
                            expander.category = loadedPlaylist.category;
                            expander.ownerClassName = loadedPlaylist.ownerClassName;

                            expandedPlaylist =
								expander.addTracks(
                                        fileUrls, trackTitles, trackDescriptions, trackTypes)
                                        .build();

                        }

                    }

                }

                // A cancel during building counts as a cancelled expansion even when build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent i = new Intent();
                        i.setAction(
                                "com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later SAVE writes the expanded
                        // version.
                        Audio600838_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        i.putExtra(
                                "com.dralerio.lagureggaejawa.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(i);

                    }

					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then either SAVED or an error.
					if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveAsFilename);
                    }

                }

				else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }

            }

			else {
                // Expansion needs a loaded playlist; with none there is no id to report.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        }

		else if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistManagerStatus.SAVING);

			String filename = intent.getStringExtra(
                    "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME");

            // Saves whatever the static field holds; if no LOAD or setLoadedPlaylist call came
            // first, that is null and the result is ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);

		}

		else if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand()
        }

	}

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
     * earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.CANCEL".equals(action)) {

                // The cancelled flag is never cleared in this class, so later LOAD and EXPAND
                // intents handled by the same instance also report cancellation.
                cancelled = true;

                if (storage != null) {
                    storage.cancelMode =
							Playlist.PlaylistStorage.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service once the worker has finished the queued intents.
                stopSelf();

            }

        }

        // The CANCEL intent is still queued to onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

}
