/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService. The screen
 * has a transport bar with play, pause, previous, next, seek, shuffle and repeat controls, plus a
 * context menu on each track row. onCreate builds the playlist from resource arrays, or asks
 * Audio600838_PlaylistManager to load or expand it. The manager replies with local broadcasts to
 * PlaylistManagerReceiver, which installs the new playlist and syncs it into the service. onStart
 * binds the audio service and registers the receivers, and onStop undoes both. In between,
 * AudioServiceReceiver updates the controls from state, position and title broadcasts. Shuffle and
 * repeat modes persist in shared preferences and override the modes the playlist or service carry.
 */
package com.dralerio.lagureggaejawa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. The adapter therefore reports taps and long-presses through
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio600838 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance. isParentReachable passes it this activity together
     * with the fixed string "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means the theme has not been resolved yet. onCreate resolves it once through
     * ResourceUtils, and it is later used to look up the app name for fallback share text.
     */
    int themeId = -1;
    private static boolean sFirstRun = true;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog. onSaveInstanceState also reads
     * it to capture the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is written on save, restored in onCreate, and
     * reapplied after the description text is set. showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the last track-info result built by setTrackInfo. They are saved and
     * restored with the instance state, so dialog 2 can be refilled after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to start the task, and cleared by showTrackInfo or by cancelling. It is
     * saved as a parcelable, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Background metadata fetch that is running now, or null. Cancelling the progress dialog and
     * onDestroy both cancel it and drop the reference.
     */
    InfoTask metadataTask;

    /**
     * Together with pendingItemIndex, this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) waits on a permission result, and for which track. -1 means nothing
     * is pending, and every permission outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so rapid mode changes replace the visible text instead
     * of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Tint colors for the transport controls. applyToolbarColors overwrites both of these initial
     * values during onCreate, and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * hasNewErrorHtml compares a live stream's uri against this value, and it is saved under
     * "LastBad7Html". Because it is volatile, a write on one thread is visible to reads on
     * another.
     */
    volatile String lastErrorHtml;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate, so it exists before onStart registers or onStop unregisters the three
     * local receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Service instance taken from the local binder. It is null until the connection completes and
     * is cleared in onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set only by audioConnection on connect and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection has not arrived yet. Together with
     * serviceBound, it stops onStart binding twice and tells onStop that an unbind is needed.
     */
    private boolean serviceBindPending = false;

    /**
     * Tracks the cache service connection, and is cleared again when that service disconnects.
     */
    private boolean cacheServiceBound;

    /**
     * True when the playlist must be built or loaded by the playlist manager rather than straight
     * from resources. It is computed in onCreate and kept in the saved state. It decides whether
     * onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null check
     * lets onStart register it only once.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Controls
    private SeekBar seekBar;

    /**
     * The three text views are looked up lazily by their setters. onStop nulls trackTitleView, so
     * the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Uses a LinearLayoutManager. Its adapter is created by refreshPlaylistView the first time a
     * playlist is available.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags gates one context-menu entry or the share toolbar action. Every one
     * starts true and no shown code changes it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Set only when the options menu keeps the refresh item. showRefreshAction expands its action
     * view to show progress, and hideRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that refresh progress must be shown once the options menu exists.
     * showRefreshAction sets it when the menu item is missing, and onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It becomes true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * When set, track 0 starts once both the playlist and the service are available. It is cleared
     * after use so a later rebind does not start playback again.
     */
    private boolean autoPlayPending;

    /**
     * Flipped on each blink tick. It decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from background metadata
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance on connect, or
     * by a loaded or expanded playlist from the manager. autoPlayTrack, below, holds the track
     * index from the "AutoPlayTrack" intent extra, with -1 meaning none.
     */
    private Playlist playlist;

    // Intent extras
    private int autoPlayTrack = -1;

    // Saved instance state
    boolean showingTrackInfo;
    /**
     * Last toolbar color reported by onToolbarSwatchReady; it is also used as the controls
     * background. showingTrackInfo, above, is true while the result dialog is visible and is
     * cleared by its OK and cancel handlers.
     */
    private int toolbarColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * restart caused by a configuration change.
     */
    private boolean retainingConfig;
    /**
     * Display rotation captured in onCreate; -1 means the display was unavailable.
     */
    private int lastRotation = -1;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved with the
     * instance state, and it lets updateControls avoid overwriting a status message with the
     * service's title.
     */
    private String statusText;

    private AudioCacheService cacheService;

    private AudioCacheApi cacheApi;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * activity's playlist, then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceRef. audioService can still be
            // null afterwards, which is why every later step checks it.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Run first so the seek bar, times and buttons reflect the service before playlists
            // are reconciled.
            updateControls();

            // Start the blink timer if paused
            if ((audioService != null) && isPlayingCurrentPlaylist()
                && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                // A paused service on this playlist starts the time label blinking immediately,
                // matching what the Paused broadcast would do.
                startTimeBlink();
            }

            // Connect to the service
            if ((playlist != null) && (audioService != null)) {
                // If the service already holds a non-empty playlist for the same list, the
                // activity adopts the service's instance, so the current index and state are
                // shared. Otherwise the activity's playlist is handed to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Service has a valid playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlist matches our activity
                        playlist = servicePlaylist;

                        // Adopting the service's playlist still resets the retry count and turns
                        // auto-play off, the same as the branch that hands over the activity's
                        // playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Update the playlist to be displayed
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter exists only after refreshPlaylistView has run. Until then
                        // there is nothing to redraw.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service does not have a valid playlist. Send our playlist to the service.
                    audioService.setPlaylist(playlist);
                    // Same reset as the adopting branch, so both paths leave the service with a
                    // retry count of 0 and auto-play off.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Play via a service intent
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack from the launch intent takes priority over autoPlayPending.
                    // Both are cleared so a later rebind does not replay.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshes the shuffle and repeat icons now that the service can supply modes.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared "audio_cache.dat" cache,
     * then calls loadAndMerge with this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Set the cache file
            cacheService.selectCache("audio_cache.dat");
            // Runs after selectCache, so the merge targets the cache that was just selected.
            cacheService.loadAndMerge("Audio600838_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears cacheApi too, so neither reference looks usable after a disconnect.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the visibility chosen on the previous tick and then flips the
            // flag, so the label alternates between visible and invisible. stopTimeBlink forces it
            // back to visible.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reposts itself through the seek bar every 1000 ms for as long as the service reports
     * playing, so it stops by itself on pause or stop. A position of -1 means unknown and shows
     * "0:00". The chain also ends once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Repeat update every second while the track is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static entry point used by the stream-info listener callbacks to deliver a result back to
     * this activity.
     */
    static void showStreamInfo(Audio600838 audio, AudioItem item, StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible. It also stores the playlist's player state and current index. commit
     * writes synchronously, so the values are on disk before a refresh or onPause continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name defaults to OFF, so this returns null only when no preferences object is
     * available. valueOf throws if the stored string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return (preferences != null)
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Fallback order is saved preference, then the local playlist, then the service, then OFF.
     * Because the saved value defaults to OFF, the later fallbacks apply only when getPrefs gives
     * no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getSavedRepeatMode, using the "PLAYLIST_MODE" key with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return (preferences != null)
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Same fallback chain as getRepeatMode: preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Started when playback pauses on this playlist.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stopping always leaves the label visible, whichever phase the blink was in.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as the activity's.
     * Controls, seeking and broadcast handling are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
            && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only while playing this activity's
     * playlist; if the service plays another list, play stays visible. Missing button references
     * are looked up first.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisTrack = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            // Obtain control references
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Zeroes the bar and the current-time label, looking up the seek bar if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ringtone setting requires external storage in the MEDIA_MOUNTED state; read-only media does
     * not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when no TelephonyManager is available, or when the phone type is anything but
     * NONE. For example, a tablet with no radio reports PHONE_TYPE_NONE and gets false, which
     * hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 the app needs Settings.System.canWrite before it may change system sounds. On
     * older versions the check always passes.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise the path is
     * mapped through the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null)
            && (path != null)
            && (path.length() > 0)
            && new File(cacheService.getFilePath(path)).exists();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which
     * onContextItemSelected decodes. For example, Share on row 5 is group 4 with id 5. The info
     * entry is added only when the row has an item; otherwise the header falls back to a generic
     * title.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so devices without a phone never see it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track number and the group id selects the action. An id of -1 and
     * unknown groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNum = item.getItemId();
        if (trackNum != -1) {
            // Valid item ID, execute requested operation
            switch (item.getGroupId()) {
                // The ringtone, notification and alarm paths share one flow. If the app may write
                // settings, the storage permission is requested or used directly. Otherwise the
                // settings screen is opened first, and onActivityResult retries with the stored
                // request.
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackNum);
                        } else {
                            requestWriteSettingsPermission(1, trackNum);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackNum);
                        } else {
                            requestWriteSettingsPermission(2, trackNum);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackNum);
                        } else {
                            requestWriteSettingsPermission(3, trackNum);
                        }
                    }
                    break;

                // Share sends the item's description as plain text. When the description is empty,
                // it falls back to "listening to" with the app name.
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String errorMsg = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNum);
                            if (audioItem != null) {
                                String shareText = buildTrackDescription(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorMsg = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errorMsg = getString(R.string.error_no_playlist);
                        }
                        if (errorMsg != null) {
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads a non-live, downloadable track and plays it afterwards. The play
                // intent is wrapped in a PendingIntent and handed to the cache service, which
                // fires it once the download is done.
                case 11: // Streaming play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if ((audioItem != null) && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream())) {
                            // Generate a unique pending intent ID
                            int pendingServiceRequestCode = RequestCodes.next();
                            // Each PendingIntent uses a fresh request code from
                            // RequestCodes.next(). PendingIntent identity ignores extras, so
                            // distinct codes keep these intents from replacing one another.
                            Playlist playlistCopy = playlist;
                            String itemTitle = audioItem.title;

                            Intent playerIntent = new Intent("com.dralerio.lagureggaejawa.audio.action.PLAY", null,
                                this, AudioService.class);
                            playerIntent.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", trackNum);
                            playerIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                playerIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            playerIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600838_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playerIntent.putExtra("com.dralerio.lagureggaejawa.extra.TITLE", itemTitle);
                            }

                            // A PendingIntent that reloads the playlist file is embedded in the
                            // play intent, so the service can rebuild the playlist named by
                            // PLAYLIST_ID.
                            Intent playlistLoadIntent = Audio600838_PlaylistManager.createLoadIntent(this,
                                "Audio600838_playlist.json");
                            playerIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent playerServiceIntent = PendingIntent.getService(this,
                                pendingServiceRequestCode, playerIntent, 0);

                            // A toast reports failure when no service PendingIntent was produced.
                            if (playerServiceIntent != null) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with a DOWNLOAD intent that carries
                                // the same autoplay PendingIntent.
                                if (cacheService != null) {
                                    // Download the file first
                                    cacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        playerServiceIntent);
                                } else {
                                    // Start the download service
                                    Intent downloadIntent = new Intent("com.exampledev.lagureggaejawa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY_INTENT",
                                        playerServiceIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same eligibility as streaming play, but the download is not followed by
                // playback.
                case 12: // Streaming Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if ((audioItem != null) && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream())) {
                            if (cacheService == null) {
                                // Start the download service
                                Intent downloadIntent = new Intent("com.exampledev.lagureggaejawa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; with no binding the request is dropped.
                case 13: // Streaming cancel
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups just play the track, leaving any download to the service.
                case 14: // Play
                case 15: // Download + Play
                    playTrack(trackNum);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and Stop act only when the row is the current track of the playlist the
                // service is playing, so a long-press on another row cannot pause unrelated
                // playback.
                case 16: // Pause - current playlist only
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackNum)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackNum)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the row is the track playing now, the service seeks back to 0 first. In
                // both cases the cache entry's int value is set to 0 when the cache service is
                // bound, and the list is redrawn only if something changed.
                case 18: // Reset cache item
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNum)) {
                            // Stop the track, since we are currently playing it
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemIntValue(playlist.getUri(trackNum), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemIntValue(playlist.getUri(trackNum), 0);

                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, either directly through the bound cache service or by
                // starting it with a DELETE intent.
                case 19: // Streaming delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.exampledev.lagureggaejawa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // The item is parked in pendingItem before showDialog(3), because
                // onPrepareDialog(3) reads it to pick and start the metadata task.
                case 6: // Audio track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;

                default: // Unknown
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing "material" as its second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If writing is now allowed,
     * the stored sound request is retried. Otherwise the pending values are cleared, so a later
     * permission result cannot act on them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    // Retry the request
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need a bound service, and prev and
     * next fall back to moving the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                // Play the track
                if (audioService != null) {
                    Intent intent;

                    // The activity's playlist is pushed into the service before the play intent,
                    // so playback starts on this list. The index comes from
                    // playlist.getCurrentIndex(), or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Normal play - send intent to the audioService
                    intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", trackPosition);
                    intent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                // Pause the track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                // Stop the track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // Previous track
                if (isPlayingCurrentPlaylist()) {
                    // Send intent to the audioService
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    // The service is on this playlist, so it moves to the previous track itself.
                    startService(intent);
                } else {
                    // Just update the local playlist of the list view (do not update the service)
                    String errorMsg = null;
                    // The service is idle or on another list, so only the local current index
                    // moves and the rows are redrawn. Nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        errorMsg = getString(R.string.error_no_playlist);
                    }
                    if (errorMsg != null) {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                // Next track
                if (isPlayingCurrentPlaylist()) {
                    // Send intent to the audioService
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    // The service is on this playlist, so it advances itself.
                    startService(intent);
                } else {
                    // Just update the local playlist of the list view (do not update the service)
                    String errorMsg = null;
                    if (playlist != null) {
                        // Advances only the local selection, marked as a manual advance.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        errorMsg = getString(R.string.error_no_playlist);
                    }
                    if (errorMsg != null) {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles between SEQUENTIAL and SHUFFLE, and shows a toast with the new
                    // state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat Mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then builds the playlist or starts the
     * manager. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the local receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600838_activity_title);

        // The controls layout sits in a ViewStub. setInflatedId(NO_ID) lets the inflated layout
        // keep its own root id instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate only if the stub view was found
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                // Inflation failed, disable the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Obtain control references
        if (playButton == null) {
            // Play and pause are cached fields. The other four buttons only need listeners, so
            // they are not kept.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Optimize the RecyclerView, since its size won't change
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its content, so the list skips that extra layout
        // work.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme lookup runs only while themeId is still unresolved.
        if (themeId == -1) {
            themeId = ResourceUtils.getThemeId(this);
        }

        // Set when track info was being shown or fetched before the restart
        boolean trackInfoRestored;
        // trackInfoRestored ends up true when the info dialog was showing or a fetch was in
        // flight. That makes the playlist load below use a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem makes onPrepareDialog(3) restart the fetch when the dialog
            // system re-shows the progress dialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put back in the title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-related flags are restored here. They are only recomputed below on a fresh
            // start while the manager is busy, or when the manager is idle.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        // Reads the optional auto-play track index, which defaults to -1 for none.
        if (intent != null) {
            // Optional auto-play track number
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so only an explicit request later can trigger auto-play of
        // track 0.
        autoPlayPending = false;

        // Initialize the playlist or have the user refresh it. Notice this is done even if the
        // activity is being restored from a previous state.
        if (!Audio600838_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded from the saved file. The max
            // age is DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 while track info is being
            // restored. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio600838_track_types, R.array.Audio600838_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays: files, titles, descriptions and types. It takes the saved shuffle and
                // repeat modes and this class as owner.
                builder.name = "Audio600838/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio600838_track_files,
                    R.array.Audio600838_track_titles,
                    R.array.Audio600838_track_descriptions,
                    R.array.Audio600838_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Built before refreshPlaylistView, which creates the adapter and may auto-play.
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent; its
            // broadcast will deliver the playlist. On a fresh start the flags are computed, while
            // a restore keeps the saved ones.
            if (savedInstanceState == null) {
                // This is a new start, not a restore, so set these flags
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio600838_track_types, R.array.Audio600838_track_files);
            }
            // An expansion in progress is shown as refresh progress, deferred until the menu
            // exists if necessary.
            if (Audio600838_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the properties for the hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the last rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored only when the default display was obtained.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the track-info result and dialog 3 shows progress while it is fetched.
        // Other ids go to the superclass.
        switch (id) {
            case 2: // Track info result
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent and kept in a field, so onPrepareDialog can fill its
                // views each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int buttonId) {
                            // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: // Track info pending
                // Indeterminate progress dialog. Its content is prepared and the fetch is started
                // in onPrepareDialog(3).
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;

                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);

                // Add a cancel handler
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and removes the dialog rather than dismissing
                        // it. A later showDialog(3) then builds a new one and onPrepareDialog
                        // starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Handle custom menu/actions
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, then removes or reconfigures items according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon. When sharing is disabled, it
        // is removed entirely.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Handle refresh action separately
        if (needRefreshAction) {
            // The refresh item is kept only when the playlist can be refreshed. Deferred progress
            // from showRefreshAction is replayed now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulling the reference makes showRefreshAction defer instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content ad is loaded again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the item and service references before the
        // superclass tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items. Anything that returns false, including the shuffle items,
     * also reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean returnCode;
        Intent intent;
        switch (itemId) {
            // Always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                returnCode = true;
                break;

            // Saves the list position before expanding, so the rows can be scrolled back once the
            // new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                returnCode = true;
                break;

            case R.id.share:
                String shareText = "";
                // With a track in the service, the share text is "listening to" plus the
                // now-playing text, unless that equals the "no track" string. A shareable item's
                // uri is appended after a space. For example, a now-playing text "Song A" on a
                // shareable item gives the formatted text, a space, then the uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a service track, the local current item's description is used,
                    // provided an index is selected.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildTrackDescription(audioItem);
                    }
                }
                // An empty result falls back to "listening to" with the app name, so the text is
                // never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        ResourceUtils.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                returnCode = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                returnCode = true;
                break;

            // The shuffle items return false so the superclass also sees the selection. The repeat
            // items return true only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnCode = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnCode = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnCode = true;
                } else {
                    returnCode = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnCode = true;
                } else {
                    returnCode = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnCode = true;
                } else {
                    returnCode = false;
                }
                break;

            default:
                returnCode = false;
                break;
        }

        // The superclass is consulted only when this method did not handle the item.
        return returnCode || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so restoreListPosition
        // has a recent row.
        saveListPosition();

        // Clearing the flag after the pause marks that the earlier configuration-change restart is
        // over.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each optional section (artist, album, year, stream status, description)
        // shows its heading, divider and text together when the value is non-empty. Otherwise all
        // three are set to GONE.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;

                // An empty or missing title shows a "no title" placeholder instead of a blank
                // line.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View divider;
                View layoutItem;
                layoutItem = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layoutItem = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layoutItem = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layoutItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layoutItem = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // scrollTo clamps to the current content height, so an immediate call
                            // could end at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (layoutItem != null) {
                        layoutItem.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the fetch matching the pending item starts: a stream-info task for
            // live streams, an asset task for bundled files, or a URL task for anything else.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // If the stream's uri equals lastErrorHtml, no request is made and an empty
                // StreamInfo result is shown at once.
                if (audioItem.type.isLiveStream()) {
                    // Ignore shoutcast HTML that is the same as the last bad one that was processed
                    if (!hasNewErrorHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingItem = audioItem;

                    // The listener delivers the stream info back through showStreamInfo.
                    Audio600838StreamInfoListener callback = new Audio600838StreamInfoListener(this, audioItem);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    metadataTask = task;
                    task.execute(new String[]{audioItem.uri});
                } else {
                    this.pendingItem = audioItem;

                    Audio600838AlbumInfoListener callback = new Audio600838AlbumInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        // Local asset track
                        AssetInfoTask task = new AssetInfoTask(callback);
                        // The task is stored before opening the asset, and cleared again if
                        // opening fails.
                        metadataTask = task;

                        // Open the asset resource
                        try {
                            String urlStr = audioItem.uri;
                            String basePath = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3", while an
                            // empty or null folder gives plain "a.mp3".
                            String assetPath = (basePath != null) && (!("").equals(basePath))
                                ? basePath + "/" + urlStr
                                : urlStr;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the task and pending item are
                            // cleared. A runnable is posted that shows the info without tags.
                            metadataTask = null;

                            // Hide dialog and clear pending item
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio600838TrackInfoWithoutTags(this, audioItem));
                            }
                        }
                    } else {
                        // Assume a remote URL
                        UrlInfoTask task = new UrlInfoTask(callback);
                        // Any item that is neither a live stream nor an asset is fetched by URL.
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // There is no pending item, for example after a cancel, so an error runnable
                    // is posted instead.
                    handler.post(new Audio600838TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checks for some menu items
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the current shuffle mode.
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                // Unknown repeat values fall through to the "off" entry, like OFF.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 were passed as the requestCode when asking for storage
        // permission, so each maps straight to a ringtone type. The sound is set only when the
        // first result is granted.
        switch (requestCode) {
            case 1: {
                // Ringtone request
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // Notification request
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // Alarm request
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending values
        pendingRequestCode = -1;
        // The pending request is cleared whatever the outcome, including unrelated codes forwarded
        // to the superclass.
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reconsidered on restart. EXPANDED triggers a new
        // expansion, and SAVED triggers a load with a one-day max age.
        if (playlistExpandable) {
            AdHelper.notifyRestart();

            PlaylistManagerStatus status = Audio600838_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only for configuration-change restarts. The flag stays set until the next onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we are being restarted because of a configuration change
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys written here are the same ones onCreate reads back.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is showing. Otherwise
        // the last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh flags and the status text are saved so onCreate can restore the menu and title
        // state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers three local receivers, for service events, ringtone
     * results and playlist manager results. The controls are then refreshed from whatever state is
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to LocalService
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags together keep repeated onStart calls from binding a second time.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The bind intent carries a START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.dralerio.lagureggaejawa.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive audio service messages
        if (audioServiceReceiver == null) {
            // Each filter also requires CATEGORY_DEFAULT, so the senders must include that
            // category for delivery.
            IntentFilter intentFilter = new IntentFilter("com.dralerio.lagureggaejawa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive ringtone status messages
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralerio.lagureggaejawa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dralerio.lagureggaejawa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive playlist manager messages
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so with no service the bar shows the idle state.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters the receivers, drops view references and hides
     * refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio600838_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache task if it is running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Service no longer needed
        if (serviceBound || serviceBindPending) {
            // Disconnect from the service
            unbindService(audioConnection);
            // Unbinds even when only a bind is pending, so a connection still on its way is
            // released too.
            serviceBound = false;
            serviceBindPending = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering, so the next onStart creates and
            // registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear associated views
        trackTitleView = null;
        // Nulling the seek bar also ends the progress updater chain, because the runnable checks
        // seekBar before reposting.
        seekBar = null;

        // Collapsing also clears startProgressWhenReady, so progress is not replayed on the next
        // menu build.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
        // A real color also becomes the background of the controls layout. The foreground color
        // tints the controls in every case.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Overrides the base hook with an empty body.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The request is stored first, because the permission result and the rationale dialog both
     * read it back. With storage permission already granted, the sound is set at once.
     */
    private void requestRingtonePermission(int requestType, int trackNumber) {
        // Store the request for later permission callback
        pendingRequestCode = requestType;
        pendingItemIndex = trackNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user is asked first.
            // Confirming requests the permission, while declining or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int buttonId) {
                            switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingRequestCode, which is the sound
                                    // type 1 to 3, so onRequestPermissionsResult can tell which
                                    // sound to set.
                                    ActivityCompat.requestPermissions(Audio600838.this, new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Reset the pending values
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Reset the pending values
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the permission is requested directly with the sound
                // type as the request code.
                ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // We already have the required permissions, process request immediately
            switch (requestType) {
                // The type maps to the matching RingtoneManager constant, and unknown types do
                // nothing.
                case 1:
                    // Ringtone
                    setAsRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Notification
                    setAsRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm
                    setAsRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the pending values
            pendingRequestCode = -1;
            // Cleared here because no permission callback will follow on this path.
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The request
     * is kept pending, and onActivityResult with code 50 retries it or clears it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackNumber) {
        // Store the request for later permission callback
        pendingRequestCode = requestType;
        pendingItemIndex = trackNumber;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dralerio.lagureggaejawa"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Reset the pending values
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Reset the pending values
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * The same click listener serves both buttons, and the listener tells them apart by button id.
     * A cancel, such as the back key, goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Resets the bar to the idle state when the service is missing or playing another list.
     * Otherwise it syncs the bar with the service's track, position and duration, and attaches the
     * seek listener.
     */
    private void updateControls() {
        // Obtain control references
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up again on every call because onStop clears the reference.
        if (seekBar != null) {
            // In the idle state, seeking is disabled, times read "0:00", the title shows "no
            // track" and blinking stops. The rows are redrawn to drop any playing marker.
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The duration becomes the bar's maximum, so positions and seek progress share the
                // service's units.
                if (audioService.hasTrack()) {
                    // Set the seek bar max
                    seekBar.setMax(audioService.getDuration());

                    // Update the title if it was not set by an in-progress caching message
                    if ((trackTitleView == null)
                        || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                        // The service title replaces the label only when there is no view yet, no
                        // status text, or the status is "no track". A caching message stays
                        // visible otherwise.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update progress
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows as 0 and "0:00". Otherwise the
                    // position is formatted with TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update total time
                    int totalTime = audioService.getDuration();
                    // An unknown duration (-1) shows as "0:00".
                    setTotalTimeText((totalTime != -1)
                        ? TimeFormatter.format(totalTime)
                        : "0:00");

                    // Start the progress update runnable if we are currently playing
                    if (audioService.isPlaying()) {
                        // Starts the progress updater while playing; it then keeps reposting
                        // itself once a second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Register a listener for tracking the user dragging the progress slider
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are handled. The service seeks only when it plays
                        // this playlist, but the time label follows the drag either way.
                        if (fromUser) {
                            // User is dragging the progress slider, so update time and seek
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Selects the track locally, then asks the service to play it. The item is read from the
     * adapter, so a missing adapter or service leaves only the local index changed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track from the playlist
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // The playlist is pushed to the service with retries reset and auto-play off before the
        // play intent, so the index refers to this list.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Send intent to the audioService
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear the title view reference since this is a new track
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it, so the
            // connection callback syncs the controls. Otherwise the controls are updated at once.
            if (!serviceBound) {
                // Connect to the service
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already connected to the service
                updateControls();
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use and updated afterwards, then the saved scroll
        // position is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio600838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play needs both a playlist and a service. For example, with the service paused on
        // another list, the track plays, while a pause on this list is left alone. Operator
        // precedence reads the test as stopped OR (paused AND different list).
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request this returns early, leaving autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a new playlist to the service while keeping the track that is playing. If the service
     * holds a different list, this returns early and the service keeps it. If it already matches
     * the activity's playlist field, no index is carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.sync() is called before any playlist comparison.
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only while its item is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by identity, then by uri. For example, a re-ordered list finds
                    // the playing uri at its new index; not found gives -1 and the index is left
                    // alone.
                    if ((index == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist, and the service then
                // receives it with its retry count reset.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds the dialog strings. With stream info, the title becomes the item title, two line
     * breaks, then the stream title, and the status block lists status, listeners, peak, maximum
     * and bitrate. Artist, album and year are always cleared, and the description comes from the
     * item.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // The shared empty StreamInfo is recognised by identity and treated like no stream info.
        if ((streamInfo != null)
            && (streamInfo != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (streamInfo.getTitle().length() > 0)
                ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getTitle()
                : audioItem.title;

            trackInfoShoutcast = getString(streamInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                streamInfo.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Task and pending item are cleared at once, so a save taken before the posted runnable
        // runs no longer records a fetch in progress.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the handler, so removing and showing dialogs happens on the UI thread even
            // when a background callback calls this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 also drops its instance, so the next info request builds a
                    // new progress dialog.
                    removeDialog(3);

                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the views only while it is true.
                    showDialog(2);

                    hasNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns "listening to" plus a description, or "" when there is nothing to describe. A titled
     * item becomes title plus a bracketed list of artist, album and year. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". Shareable items get a space and
     * the uri appended, and an untitled item uses its uri alone.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The brackets appear only when at least one detail is present, and the details
                // are comma-separated in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else if (hasYear) {
                            details += year;
                        }
                    }
                    title = details + ")";
                }

                if (item.isShareable()) {
                    // The title is never empty here, so the uri always follows a space.
                    trackDescription = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    trackDescription = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }

        // An empty description returns "", which lets callers swap in their own fallback.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    private void setTrackTitle(String title) {
        // The status is stored before the view lookup, so onSaveInstanceState keeps it even
        // without a view.
        statusText = title;
        if (trackTitleView == null) {
            // Obtain control references
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * setCurrentTimeText and setTotalTimeText look up their view on first use and do nothing if it
     * is missing.
     */
    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            // Obtain control references
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            // Obtain control references
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Empty or null messages are ignored. One Toast instance is reused, with its text replaced
     * before each show.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return ringtoneName;
    }

    /**
     * Preferences holding the shuffle and repeat settings of this activity.
     */
    private SharedPreferences getPrefs() {
        // A file shared by name across activities that use the same name, separate from the
        // per-activity getPreferences store that holds list position.
        return getSharedPreferences("com.dralerio.lagureggaejawa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts.
     * The manager then reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.SAVE", null,
            this, Audio600838_PlaylistManager.class);
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME", "Audio600838_playlist.json");
        Audio600838_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds; callers pass 0 or one day. The manager replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.LOAD", null,
            this, Audio600838_PlaylistManager.class);
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME", "Audio600838_playlist.json");
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records that
     * onCreateOptionsMenu must do so later.
     */
    private void showRefreshAction() {
        boolean deferred;
        if (refreshMenuItem != null) {
            // Menu is ready, start the progress action
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        } else {
            // Menu is not ready, defer until it is ready
            deferred = true;
        }
        startProgressWhenReady = deferred;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Do not show the progress action the next time the menu is accessed
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager's static slot with a playlist that has no tracks but carries the name,
     * modes and owner. The intent passes the four resource array ids and asks for a save after
     * expanding. Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio600838_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio600838/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio600838_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio600838_track_files);
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio600838_track_titles);
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio600838_track_descriptions);
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio600838_track_types);
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME", "Audio600838_playlist.json");
        intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * False for null and for a value equal to lastErrorHtml, so only a different, non-null value
     * counts as new.
     */
    private boolean hasNewErrorHtml(String html) {
        return (html != null) && (!html.equals(lastErrorHtml));
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon with
     * the active tint, and any other value resets to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and, when present, to the service's playlist. The
     * choice is persisted under "PLAYLIST_MODE", and the message is shown as a toast if non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on also reorders the local playlist right away.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if its order differs from the local
            // playlist, or if there is no local playlist.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain
     * icon. OFF gets the inactive tint and the others the active tint, applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, then the local playlist, then the indicator. It is persisted
     * under "REPEAT_MODE", and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A color of -1 means derive the active tint from the toolbar theme's foreground. Without a
     * toolbar theme, activeColor keeps its previous value. The inactive tint is derived from the
     * active one, or equals it when no toolbar theme resolves.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and both time and title texts take the active tint. Shuffle
        // and repeat start inactive until updateIndicators re-tints them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Setting any sound requires mounted external storage and a valid item in the playlist. Live
     * streams are refused, and the ringtone type also needs telephony. The work is done by
     * SetRingtoneService, which is given the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackNumber, int ringtoneType) {
        boolean ringtoneIsValid = true;
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // Get the track from the playlist
                audioItem = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
                // An invalid or out-of-range index gives a toast and stops here.
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    ringtoneIsValid = false;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                ringtoneIsValid = false;
            }

            if (ringtoneIsValid) {
                // Live streams cannot be used as sounds
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony()
                    || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    // Set as specified ringtone type
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The playlist folder goes along with the item, so the service can resolve
                    // relative asset paths.
                    intent.putExtra("com.dralerio.lagureggaejawa.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dralerio.lagureggaejawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dralerio.lagureggaejawa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    // Ringtones need a device with telephony
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // External storage is required
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process this intent if we are playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist are dropped, so they cannot disturb this
                // screen's controls.
                return;
            }

            if ("com.dralerio.lagureggaejawa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dralerio.lagureggaejawa.extra.STATE");
                intent.getIntExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlayerState constant. A missing extra throws
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop, the bar resets and blinking ends. The title is cleared unless it
                    // already shows "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full updateControls, which also restarts the once-a-second
                    // progress updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Pausing shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.lagureggaejawa.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label jump to the broadcast position, which is 0 if the extra is
                // missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dralerio.lagureggaejawa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dralerio.lagureggaejawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackDescription = intent.getStringExtra("com.dralerio.lagureggaejawa.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is playing and shows "no track". While the service is
                // stopped, a status message other than "no track" is replaced by "", matching the
                // Stopped case.
                if ((trackDescription == null) || (trackDescription.length() == 0)) {
                    // An empty or null description indicates that we are not playing anything
                    trackDescription = getString(R.string.no_track);
                } else if ((audioService != null)
                    && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    && (statusText != null)
                    && (!statusText.equals(getString(R.string.no_track)))) {
                    trackDescription = "";
                }

                setTrackTitle(trackDescription);
            } else if ("com.dralerio.lagureggaejawa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dralerio.lagureggaejawa.broadcast.ERROR".equals(action)) {
                // A non-null error message from the service replaces the track title.
                String errorMsg = intent.getStringExtra("com.dralerio.lagureggaejawa.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results by installing loaded or expanded playlists, re-expanding
     * when a load fails, and ending refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist if it has none or is using the same one
                boolean updateService = true;
                // Computed before the playlist is replaced, so the comparison uses the old
                // playlist. The service is updated only when it has no playlist or already uses
                // this one.
                if ((audioService == null)
                    || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Preserve the current repeat/shuffle settings
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Modes are read before the swap, so the loaded playlist's own modes are replaced
                // by the persisted ones.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The playlist is read from the manager's static slot, not from the intent. A null
                // there means nothing changes.
                Playlist loadedPlaylist = Audio600838_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set the new active playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // The service sync runs before the view refresh, so auto-play in
                    // refreshPlaylistView sees the updated service playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // A freshly loaded playlist is written straight back through the manager.
                    savePlaylist();

                    // updateService implies audioService was non-null when it was computed.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update relevant controls
                    updateControls();
                    // Blinking resumes if the service is paused on this newly installed playlist.
                    if ((audioService != null)
                        && isPlayingCurrentPlaylist()
                        && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it again
                expandPlaylist();
            } else if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover rules as PLAYLIST_LOADED, except that the playlist is not saved
                // here.
                boolean updateService = true;
                if ((audioService == null)
                    || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Preserve the current repeat/shuffle settings
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio600838_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set the new active playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden whether or not an expanded playlist was available.
                hideRefreshAction();
            } else if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dralerio.lagureggaejawa.Audio600838.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.dralerio.lagureggaejawa.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf requires the extra to name a PlaylistManagerStatus constant. Only
                    // ERROR_EXPANDING has a visible effect, which ends refresh progress.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache entry with the current network policy and playback state, off
     * the UI thread. It reports whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio600838 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlistNow;
            AudioCacheService cacheServiceNow;
            AudioService audioServiceNow;
            boolean updateTrackListView;

            // Snapshots the three references once, so the loop works on consistent objects even if
            // the fields change meanwhile.
            playlistNow = activity.playlist;
            cacheServiceNow = activity.cacheService;
            audioServiceNow = activity.audioService;

            updateTrackListView = false;
            if ((playlistNow != null)
                && (cacheServiceNow != null)) {
                int trackCount;
                int trackIndex;
                AudioItem playingTrack;
                boolean networkAllowsAutocache;
                boolean networkAllowsDownload;

                // Both network checks are read once per run. Policy changes during the loop are
                // not picked up.
                networkAllowsAutocache = ConnectivityUtils.isAutoCacheAllowed();
                networkAllowsDownload = ConnectivityUtils.isDownloadAllowed();

                if (audioServiceNow != null) {
                    // On a playlist the service is not playing, the empty item is used so no track
                    // counts as playing.
                    boolean currentPlaylist = playlistNow.isSamePlaylist(audioServiceNow.getPlaylist());
                    if (currentPlaylist) {
                        playingTrack = audioServiceNow.getCurrentItem();
                    } else {
                        playingTrack = AudioItem.empty();
                    }

                    trackCount = playlistNow.size();
                    for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Cancellation is checked before each track, so onStop's cancel ends the
                        // loop at the next item.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem track = playlistNow.getItem(trackIndex);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean playingThisTrack = track.isSameAs(playingTrack);
                            if (cacheServiceNow.hasItem(fromUri)) {
                                // Track is loaded in the cache, so check its state
                                CacheItem cacheItem = cacheServiceNow.getItem(fromUri);
                                // An autocached entry loses the autocache flag when autocaching is
                                // not allowed now or its file is gone from disk.
                                boolean nowAutocache = cacheItem.autoCache;
                                if (nowAutocache) {
                                    if (!(networkAllowsAutocache
                                        && activity.cachedFileExists(cacheItem.localPath))) {
                                        // Autocaching is not allowed now or the file is missing
                                        cacheServiceNow.setItemFlag(fromUri, false);
                                        updateTrackListView = true;
                                    }
                                } else {
                                    // A downloaded entry whose file exists and may be autocached
                                    // becomes autocached. Otherwise its state drops to NONE.
                                    boolean downloadedTrack = (cacheItem.state == CacheItem.CacheState.DOWNLOADED);
                                    if (downloadedTrack) {
                                        boolean allowAutocache = networkAllowsAutocache
                                            && activity.cachedFileExists(cacheItem.localPath);
                                        if (allowAutocache) {
                                            // Switch from download to autocache mode
                                            cacheServiceNow.setItemFlag(fromUri, true);
                                        } else {
                                            cacheServiceNow.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        updateTrackListView = true;
                                    }
                                }

                                // The state is re-read from cacheItem after the flag and status
                                // updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded again when the network allows it,
                                // for downloadable, non-live tracks only.
                                if (networkAllowsDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Re-queue the download if the track can be downloaded
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            cacheServiceNow.downloadFile(track.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Stop tracks that are not the one currently playing
                                    if (!(currentPlaylist && playingThisTrack)) {
                                        // A PLAYING or STREAMING state left on a track that is not
                                        // playing now is reset to STOPPED.
                                        cacheServiceNow.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                        updateTrackListView = true;
                                    }
                                }
                            }

                            // The playing track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (currentPlaylist && playingThisTrack) {
                                if (audioServiceNow.isPlaying()) {
                                    // Set to cache playing state
                                    if (audioServiceNow.isStreaming()) {
                                        cacheServiceNow.setItemStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheServiceNow.setItemStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    updateTrackListView = true;
                                } else if (audioServiceNow.isPaused()) {
                                    // Set to cache paused state
                                    cacheServiceNow.setItemStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                    updateTrackListView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no playing track, so only the autocache and
                    // downloaded checks run.
                    trackCount = playlistNow.size();
                    for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem track = playlistNow.getItem(trackIndex);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (cacheServiceNow.hasItem(fromUri)) {
                                // Track is loaded in the cache, so check its state
                                CacheItem cacheItem = cacheServiceNow.getItem(fromUri);
                                boolean nowAutocache = cacheItem.autoCache;
                                if (nowAutocache) {
                                    boolean switchToDownload = !(networkAllowsAutocache
                                        && activity.cachedFileExists(cacheItem.localPath));
                                    if (switchToDownload) {
                                        // Switch from autocache to download
                                        cacheServiceNow.setItemFlag(fromUri, false);
                                        updateTrackListView = true;
                                    }
                                } else {
                                    boolean downloadedTrack = (cacheItem.state == CacheItem.CacheState.DOWNLOADED);
                                    if (downloadedTrack) {
                                        boolean allowAutocache = networkAllowsAutocache
                                            && activity.cachedFileExists(cacheItem.localPath);
                                        if (allowAutocache) {
                                            // Switch from download to autocache mode
                                            cacheServiceNow.setItemFlag(fromUri, true);
                                        } else {
                                            cacheServiceNow.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        updateTrackListView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is autoboxed to a Boolean for the raw AsyncTask result.
            return updateTrackListView;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updateTrackListView = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if ((!this.isCancelled())
                && updateTrackListView) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancelling triggers no extra work.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts. Both branches are empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.lagureggaejawa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dralerio.lagureggaejawa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
