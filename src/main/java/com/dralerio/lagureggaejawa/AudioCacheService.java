/*
 * Keeps one in-memory AudioCacheMap as the current cache, tied to the name in currentFilename, and
 * drives helper services (AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater, FileDownloader) by
 * starting them with intents. It then follows their local broadcasts through four inner receivers
 * and republishes the outcomes as AudioCache.broadcast.* local broadcasts. Every item status
 * change stamps lastChangeTime and every successful save stamps lastSaveTime, and comparing the
 * two decides whether a save is due. Each download raises a foreground counter with a progress
 * notification, and each outcome lowers it; at zero the service saves if needed and leaves the
 * foreground. A static registry keyed by file name holds maps handed to the saver and loader, and
 * onCreate must run before any command because it creates the broadcast manager and registers the
 * receivers.
 */
package com.dralerio.lagureggaejawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that is both started, through the actions handled in onStartCommand, and bound, through
 * LocalBinder. It implements AudioCacheApi by delegating item reads and writes to the current map,
 * and each of those methods becomes a no-op or returns a default once onDestroy has cleared cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Current map. The constructor creates it so it is non-null before onCreate, switchToCache and
     * mergeAndDelete replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cache;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name the current map is saved and loaded under. It is empty until switchToCache sets it, and
     * SAVE_CACHE and LOAD_CACHE fall back to it when no file name is given.
     */
    private String currentFilename = "";
    /**
     * Millisecond time of the last item change or merge, compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of a load to start once the in-flight save ends. Each saver outcome starts it when it
     * is non-empty, and startLoader clears it when it loads that name.
     */
    private String pendingFilename = "";
    /**
     * URIs whose download outcome is still awaited. It is created lazily and reset to null when it
     * empties, so isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set only when the saver reports SAVED for savingFilename; cancelled or failed saves leave it
     * unchanged.
     */
    private long lastSaveTime;
    /**
     * Optional extra listener; statusBroadcaster forwards each status change to it after
     * broadcasting.
     */
    private StatusListener statusListener;
    /**
     * Number of downloads holding the service in the foreground. showForeground raises it, and
     * decrementForeground lowers it and clamps it at 0.
     */
    private int foregroundCount;
    /**
     * Name of the load in flight, or empty. startLoader uses it to skip duplicate requests, and
     * the loader receiver ignores outcomes for other names.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty. startSaver skips a second save of the same name, and
     * the saver receiver only reacts to outcomes for this name.
     */
    private String savingFilename;
    /**
     * Static registry shared by every instance, created lazily as a ConcurrentHashMap. startSaver
     * registers the map here before starting a saver whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Given to every AudioCacheMap this service creates. A successful delete broadcasts DELETED
     * with the file name and path; a failure broadcasts ERROR with a formatted message naming the
     * path.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean result) {
            if (result) {
                broadcastDeleted(filename, path);
            } else {
                final String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(filename, message);
            }
        }
    };
    /**
     * Installed as the status listener of whichever map becomes current. It stamps the change
     * time, broadcasts STATUS_CHANGE with the state's enum name and the file, then notifies
     * statusListener if one is set.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            // Stamping here makes hasUnsavedChanges true after any status change. For example, a
            // change at 5000 following a save at 4000 gives 5000 > 4000, so a save is due.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.exampledev.lagureggaejawa.extra.STATUS", status.name());
            intent.putExtra("com.exampledev.lagureggaejawa.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * First constructor argument for every AudioCacheMap created here, in the constructor, in
     * onCreate and in switchToCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    public AudioCacheService() {
        super();
        // The map exists before onCreate, but it gets no status listener until onCreate attaches
        // statusBroadcaster.
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // download and deleteCache later call ConnectivityUtils.isConnected, so the static
        // application context is set before any command can reach them.
        ConnectivityUtils.appContext = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need a channel, and getNotificationBuilder posts to
        // this "audio_cache" channel. Low importance, no lights, no vibration and no badge keep
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the NULL_CACHE sentinel, so the listener attached next always
        // lands on a real map.
        if (cache == null || cache == AudioCacheMap.NULL_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusBroadcaster;
        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register it twice; onDestroy unregisters each one and resets its field to null.
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader outcomes: DOWNLOADED, DOWNLOADING, PROGRESS,
            // CANCELLED and ERROR.
            final IntentFilter filter = new IntentFilter("com.exampledev.lagureggaejawa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev.lagureggaejawa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev.lagureggaejawa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev.lagureggaejawa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.lagureggaejawa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registering the saver receiver also resets savingFilename, so no earlier save blocks a
        // new one.
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.exampledev.lagureggaejawa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.exampledev.lagureggaejawa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.exampledev.lagureggaejawa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        // Registering the loader receiver also resets loadingFilename, so startLoader does not
        // skip a first load.
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        // Receives the updater's outcomes for downloads handed over by sendSetDownloaded.
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.exampledev.lagureggaejawa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.exampledev.lagureggaejawa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.exampledev.lagureggaejawa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no callback reaches a service being torn down. Their
        // in-flight names are cleared as well, which lets the saveIfChanged call below start a
        // save even if one was already running.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, because startSaver returns without doing anything
        // when the map is null.
        saveIfChanged();
        // The map may stay in the static registry after this instance is gone, so its callbacks
        // are detached to stop them reaching this service.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action. Unknown actions and SET_ITEM do nothing, and every path
     * returns START_NOT_STICKY, so Android does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.exampledev.lagureggaejawa.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.exampledev.lagureggaejawa.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. For example, SAVE_CACHE
            // with no name while "a" is current saves "a"; if both are empty, startSaver returns
            // without starting anything.
            if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                file = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // Always writes the current map, even when the name given differs from
                // currentFilename.
                saveCacheFile(file);
            }
        } else if (action.equals("com.exampledev.lagureggaejawa.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
            if ((file == null || file.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                file = currentFilename;
            }
            // startLoader ignores an empty name or one already loading. The loader receiver
            // applies a load only if its name still equals currentFilename.
            startLoader(file);
        } else if (action.equals("com.exampledev.lagureggaejawa.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.exampledev.lagureggaejawa.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", false);
            // Download options come straight from the intent extras, and download's result is
            // discarded here.
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.exampledev.lagureggaejawa.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FROM_URI");
            // Removes the downloaded file for the URI through deleteCache, which returns false
            // without doing anything when offline or when the URI is not cached.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles saver outcomes for the name in savingFilename only. SAVED, CANCELLED and ERROR each
     * clear savingFilename and then start the load queued in pendingFilename, so a queued load
     * starts after the save ends whatever the result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.exampledev.lagureggaejawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only success stamps lastSaveTime. After a cancel or an error,
                    // hasUnsavedChanges stays true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.exampledev.lagureggaejawa.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.exampledev.lagureggaejawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.exampledev.lagureggaejawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Intents flagged MERGE_AND_DELETE come from loadAndMerge and go
     * through mergeAndDelete; the others apply only when their name matches currentFilename or
     * loadingFilename, so outcomes for a file that is no longer current just clear the flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge changes the current map's contents, so on success the change
                        // time is stamped, which makes a later save write the merged items.
                        // loadingFilename is neither set nor cleared on this path.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Transfers the current map's items into the map registered under this
                        // name, if the registry has one, and makes it current. If none is
                        // registered, a fresh map is created and another load is started.
                        switchToCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In merge mode, a missing file is recorded in preferences so loadAndMerge
                    // will not request it again.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.exampledev.lagureggaejawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; only a failure of the tracked
                // non-merge load broadcasts ERROR.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the updater's outcomes, keyed by the URI in KEY. SAVED fires any autoplay intent and
     * broadcasts DOWNLOADED. All three outcomes release the foreground hold only when the URI is
     * still pending, so each hold is released at most once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.exampledev.lagureggaejawa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its creator throws here; the
                                // exception is caught so the downloaded broadcast below still goes
                                // out.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.exampledev.lagureggaejawa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    decrementForeground();
                }
            } else if ("com.exampledev.lagureggaejawa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    decrementForeground();
                }
            }
        }
    }

    /**
     * Handles FileDownloader outcomes. isCurrentFile compares the AUDIO_CACHE_FILENAME extra,
     * which download() fills with the name current at start, against currentFilename. Events are
     * applied when they belong to the current file or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String forFilename = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = forFilename != null && forFilename.equals(currentFilename);
            if ("com.exampledev.lagureggaejawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FROM_URI");
                // Marks the item as downloading and records it as pending; adding a URI already in
                // the set leaves the set unchanged.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
                    final String path = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.exampledev.lagureggaejawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item downloaded and DOWNLOADED, fires any autoplay intent, then
                    // broadcasts DOWNLOADED.
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        final String path = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePendingDownload, because removing the URI makes
                        // isPendingDownload false. Without this order the foreground hold for a
                        // pending download from another file would never be released.
                        final boolean decrement = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (decrement) {
                            decrementForeground();
                        }
                    }
                    // A download started under a different cache file is handed to
                    // AudioCacheUpdater so that file's record is updated. This also runs when the
                    // current map holds the same URI.
                    if (!isCurrentFile) {
                        final String forPath = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.TO_PATH");
                        sendSetDownloaded(forFilename, fromUri, forPath, intent);
                    }
                }
            } else if ("com.exampledev.lagureggaejawa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
                    // Missing byte counts default to 0. With total and progress both 0,
                    // setProgress(0, 0, false) shows no progress bar.
                    final long progress = intent.getLongExtra("com.exampledev.lagureggaejawa.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.exampledev.lagureggaejawa.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Shows only the last path segment; for example, "/files/audio/song.mp3"
                        // gives "song.mp3".
                        fileName = getFileName(path);
                    }
                    final Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id that showForeground passes to startForeground, so this
                    // replaces the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.exampledev.lagureggaejawa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
                    // The status is updated for any matching URI, but the foreground hold is
                    // released only for the current file or for a URI still pending.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementForeground();
                    }
                }
            } else if ("com.exampledev.lagureggaejawa.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.exampledev.lagureggaejawa.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded along with the URI; without one, the
                    // generic ERROR broadcast goes out with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.exampledev.lagureggaejawa.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.exampledev.lagureggaejawa.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/'. Only when the path has no '/' does it use the last '\\'
     * instead. Examples: "a/b.mp3" gives "b.mp3", "C:\\x\\y.mp3" gives "y.mp3", "name" stays
     * "name", and null gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            path = path.substring(separatorIndex + 1);
        }
        return path;
    }

    /**
     * Adds or replaces the map under the name, or removes the entry when the map is null. Empty or
     * null names are ignored, and the registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap file) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName == null) {
            return;
        }
        if (file != null) {
            cachesByName.put(filename, file);
        } else {
            cachesByName.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cachesByName == null) {
            return null;
        }
        return cachesByName.get(filename);
    }

    /**
     * Returns early for an empty name, a null map, or a name already being saved. It registers the
     * map first because the saver's intent carries only the name. Starting a save for a different
     * name replaces savingFilename, so outcomes for the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FILENAME", filename);
        savingFilename = filename;
        // ContextCompat calls startForegroundService on API 26 and later, and startService on
        // earlier versions.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveCacheFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Re-registers the current map under its name before saving, so the name looked up by the
     * saver resolves to this exact map.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCacheFile(currentFilename);
    }

    /**
     * Compares millisecond timestamps; equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses currentFilename, so with no current name startSaver returns and nothing is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Makes the map registered under filename current. If none is registered, it creates,
     * registers and loads a fresh one. When LOADED later arrives for that name, the loader
     * receiver calls this again and finds the registered map. currentFilename is updated last in
     * both branches.
     */
    private void switchToCache(String filename, boolean transferItems) {
        AudioCacheMap oldCache = getCache(filename);
        if (oldCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusBroadcaster;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            oldCache.fileDeleteListener = deleteCallback;
            oldCache.statusListener = statusBroadcaster;
            // With transferItems set, the outgoing map's items are merged into the registered map;
            // the same map is never merged into itself.
            if (transferItems && cache != null && oldCache != cache) {
                oldCache.mergeFrom(cache);
            }
            cache = oldCache;
        }
        currentFilename = filename;
    }

    /**
     * Asks the loader to load another file in merge mode. This is skipped for an empty name, a
     * name flagged as not found, or the current file. A successful merge leads to mergeAndDelete
     * via the loader receiver.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampledev.lagureggaejawa.extra.FILENAME", filename);
            intent.putExtra("com.exampledev.lagureggaejawa.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns false for an empty name, the current file, or a name with no registered map.
     * Otherwise it merges the current map into the loaded one, makes that map current under
     * currentFilename, deletes the file on disk asynchronously, flags the name as not found and
     * drops it from the registry. It returns true so the receiver stamps the change and broadcasts
     * LOADED.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap oldCache = getCache(filename);
        if (oldCache == null) {
            return false;
        }
        if (oldCache != null) {
            oldCache.fileDeleteListener = deleteCallback;
            oldCache.statusListener = statusBroadcaster;
            if (oldCache != cache && cache != null) {
                oldCache.mergeFrom(cache);
            }
            cache = oldCache;
            // The merged map now stands for the current file, so later saves of currentFilename
            // write it.
            registerCache(currentFilename, cache);
        }
        // The file name is resolved inside the app's private files directory.
        final File cacheFile = this.getFileStreamPath(filename);
        final String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            final DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    if (result) {
                        broadcastDeleted(filename, path);
                    } else {
                        final String message = getString(R.string.unable_to_delete_file, path);
                        broadcastErrorMessage(filename, message);
                    }
                }
            };
            final DeleteFileTask deleteTask = new DeleteFileTask(callback);
            deleteTask.execute(path);
        }
        // The name is flagged whether or not the file existed or its deletion succeeds, so
        // loadAndMerge never requests it again.
        markNotFound(AudioCacheService.this, filename);
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            cachesByName.remove(filename);
        }
        return true;
    }

    /**
     * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences;
     * for example, "old.cache" gives the key "notfound_old.cache". apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for an empty name or an unset key, so names never marked count as loadable.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename == null || filename.length() <= 0) {
            return result;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = prefs.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Does nothing when the name is already current. If a current name exists, it saves that file
     * first and switches without transfer, so the new file does not take the old one's items. With
     * no current name yet, items gathered so far are carried over; with a null cache, it just
     * switches.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrentCache();
                    switchToCache(filename, false);
                } else {
                    switchToCache(filename, true);
                }
            } else {
                switchToCache(filename, false);
            }
        }
    }

    /**
     * Requires all three values to be non-empty. It copies every extra of the downloader intent,
     * including the autoplay ones, then sets the cache file name, KEY and PATH, which the updater
     * receiver reads back.
     */
    private void sendSetDownloaded(String filename, String fromUri, String toPath, Intent originalIntent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }
        final Intent intent = new Intent("com.exampledev.lagureggaejawa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.exampledev.lagureggaejawa.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.KEY", fromUri);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ignores an empty name or one already loading. loadingFilename is set before the start, so a
     * repeat call right after is skipped, and a matching queued pendingFilename is cleared because
     * this load satisfies it.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.exampledev.lagureggaejawa.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Built once and reused, so progress updates change the same ongoing notification.
     * setOnlyAlertOnce keeps those updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on the first add.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * An empty set is reset to null, matching the null check in isPendingDownload.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Each call adds one hold; startForeground with the same id replaces the notification rather
     * than adding another.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping guards against extra decrements. For example, two downloads give a count of 2; the
     * first outcome leaves 1, so the service stays in the foreground; the second reaches 0, saves
     * pending changes and removes the notification.
     */
    private void decrementForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The item setters below all forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public final void setItemIntValue(String fromUri, int value) {
        if (cache != null) {
            cache.setIntValue(fromUri, value);
        }
    }

    @Override
    public final void setItemStatusWithValue(String fromUri, int value, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatusWithValue(fromUri, value, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean value) {
        if (cache != null) {
            cache.setDownloaded(fromUri, value);
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true at once for a URI already pending, without adding a second hold. Otherwise it
     * takes a foreground hold first, and every early return releases it, so the count stays
     * balanced. A queued download keeps its hold until a downloader or updater outcome releases
     * it.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        final Notification notification = getNotificationBuilder().setContentText("").build();
        showForeground(notification);
        if (cache == null) {
            decrementForeground();
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            decrementForeground();
            return false;
        }
        // A cached entry is reused only if its file is still on disk. If the file is missing, the
        // code falls through and downloads it again.
        if (!overwrite && cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            final File file = new File(path);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                decrementForeground();
                return true;
            }
        }
        // When offline, false is returned before any status or path change.
        if (!ConnectivityUtils.isConnected()) {
            decrementForeground();
            return false;
        }
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory if needed; the result of mkdirs is not checked.
        final File cacheFolder = new File(cache.getDirectory());
        cacheFolder.mkdirs();
        // The new path is stored on the item before the intent is built, and TO_PATH reads it back
        // from the map.
        final String path = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, path);
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.TO_PATH", cache.getFilePath(fromUri));
        downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", autoPlay);
        // Tags the download with the file current at start, so FileDownloaderReceiver can tell
        // later whether the file is still current.
        downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.exampledev.lagureggaejawa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(downloadIntent);
        // Recorded as pending only after the downloader is started; the later DOWNLOADING
        // broadcast adds the same URI again without creating a duplicate.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" when no map is current.
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * The broadcast helpers below send local broadcasts with CATEGORY_DEFAULT and the same extra
     * keys the receivers above read.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE, so listeners cannot tie this error to a particular file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.lagureggaejawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.exampledev.lagureggaejawa.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other states are ignored. The result returns
     * as a FileDownloader CANCELLED broadcast, tagged with the current file name.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        final CacheItem.CacheState state = cache.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.exampledev.lagureggaejawa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", fromUri);
            intent.putExtra("com.exampledev.lagureggaejawa.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.exampledev.lagureggaejawa.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false when offline or not cached. It returns true once deletion is under way, even
     * if the stored path is empty. An existing file is deleted asynchronously and the item is
     * reset only on success; a missing file resets the item immediately.
     */
    @Override
    public final boolean deleteCache(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }
        if (!cache.isCached(fromUri)) {
            return false;
        }
        final String path = cache.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                final DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        if (result) {
                            // On success the item is marked not downloaded and READY, so a later
                            // download() fetches it again.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            final String error = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorMessage(fromUri, error);
                        }
                    }
                };
                final DeleteFileTask deleteTask = new DeleteFileTask(callback);
                deleteTask.execute(path);
            } else {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when no map is current.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        // These queries return false or "" when no map is current.
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getPartialPath(String fromUri) {
        return cache != null ? cache.getPartialPath(fromUri) : "";
    }
}
