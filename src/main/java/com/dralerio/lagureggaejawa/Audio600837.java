/*
 * Shows a list of audio tracks and controls a bound AudioService through start-service intents,
 * while local broadcasts from that service and from Audio600837_PlaylistManager update the screen.
 * When the track resource arrays are expandable, the playlist comes from the manager service:
 * loadPlaylist or expandPlaylist starts it, and PlaylistManagerReceiver installs the result.
 * Otherwise onCreate builds the playlist straight from those arrays. Shuffle and repeat modes are
 * kept in SharedPreferences and read back through the getEffective methods. Row context menus
 * cover sound settings with a two-step permission flow, sharing, cache downloads and a track info
 * dialog. onStart binds the service and registers receivers; onStop undoes both and saves the
 * playlist.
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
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

import com.dralerio.lagureggaejawa.Playlist.PlaylistBuilder;
import com.dralerio.lagureggaejawa.Playlist.PlaylistSource;
import com.dralerio.lagureggaejawa.Playlist.RepeatMode;
import com.dralerio.lagureggaejawa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter rows call back into, so every user action on the list lands in
 * this class.
 */
public class Audio600837 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context menu group ids select the action, and the menu item id carries the playlist index
	 * (see onCreateItemContextMenu). The simple actions use 1 to 6, and the cache and playback
	 * actions use CONTEXT_MENU_BASE plus 1 to 9, which is 11 to 19, so the two ranges never
	 * overlap inside the onContextItemSelected switch.
	 */
	private final static int CONTEXT_MENU_BASE = 10;
	private final static int TRACK_INFO_GROUP = 6;
	private final static int SET_RINGTONE_GROUP = 1;
	private final static int SET_NOTIFICATION_GROUP = 2;
	private final static int SET_ALARM_GROUP = 3;
	private final static int SHARE_GROUP = 4;
	private final static int DOWNLOAD_GROUP = CONTEXT_MENU_BASE + 1;
	private final static int QUEUE_DOWNLOAD_GROUP = CONTEXT_MENU_BASE + 2;
	private final static int CANCEL_DOWNLOAD_GROUP = CONTEXT_MENU_BASE + 3;
	private final static int PLAY_GROUP = CONTEXT_MENU_BASE + 4;
	private final static int AUTOPLAY_GROUP = CONTEXT_MENU_BASE + 5;
	private final static int PAUSE_GROUP = CONTEXT_MENU_BASE + 6;
	private final static int STOP_GROUP = CONTEXT_MENU_BASE + 7;
	private final static int RESET_POSITION_GROUP = CONTEXT_MENU_BASE + 8;
	private final static int DELETE_FROM_CACHE_GROUP = CONTEXT_MENU_BASE + 9;

	/**
	 * These codes serve as runtime permission request codes and as the stored pendingRequestCode.
	 * setRingtoneWithPermission, onActivityResult and onRequestPermissionsResult all switch on
	 * them to choose ringtone, notification or alarm.
	 */
	private final static int REQUEST_SET_RINGTONE = 1;
	private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * cacheConnection selects CACHE_FILENAME as the active cache first and then merges
	 * STAGING_CACHE_FILENAME into it, so the staged entries land in the selected cache.
	 */
	private final static String CACHE_FILENAME = "audio_cache.dat";
	private final static String STAGING_CACHE_FILENAME = "Audio600837_cache.dat";
	/**
	 * Name of the file the playlist manager loads from, saves to and expands into; it is passed as
	 * the FILENAME extra on every manager request.
	 */
	private final static String PLAYLIST_FILENAME = "Audio600837_playlist.json";
	/**
	 * Holds the shuffle and repeat modes across launches. The list scroll position and current
	 * track are kept apart, in getPreferences, which is private to this activity.
	 */
	private final static String PREFS_NAME = "com.dralerio.lagureggaejawa.AudioActivity";
	private static final String PLAYLIST_TAG = "playlist_1";

	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String LIST_INDEX_KEY = "listIndex";
	private final static String PLAYER_STATE_KEY = "playerState";
	private final static String CURRENT_TRACK_KEY = "currentTrack";
	
	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
	 * They keep the track info dialog contents, the pending lookup, the status text and the
	 * refresh flags across recreation.
	 */
	private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	private final static String STATUS_TEXT_KEY = "StatusText";
	private final static String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private final static String REFRESH_NEEDED_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private final static String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	/**
	 * Used as the builder name for both the resource-built and the expanded playlist, so both ways
	 * of building produce the same playlist name.
	 */
	private final static String PLAYLIST_KEY = "Audio600837/" + PLAYLIST_TAG;

	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
	 * GET_TRACK_INFO_DIALOG is the progress spinner shown while a lookup runs, and
	 * TRACK_INFO_DIALOG shows its result.
	 */
	final static int TRACK_INFO_DIALOG = 2;
	final static int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Extras for the manager's expand request. The values sent are resource array ids, not the
	 * arrays, so the service reads the resources itself.
	 */
	private final static String FILES_KEY = "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILES_RES_ID";
	private final static String TITLES_KEY = "com.dralerio.lagureggaejawa.PlaylistManager.extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_KEY = "com.dralerio.lagureggaejawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_KEY = "com.dralerio.lagureggaejawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String FILENAME_KEY = "com.dralerio.lagureggaejawa.PlaylistManager.extra.FILENAME";
	private final static String SAVE_KEY = "com.dralerio.lagureggaejawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Broadcast actions the manager sends back. PlaylistManagerReceiver is registered for all five
	 * of them in onStart.
	 */
	private final static String PLAYLIST_BROADCAST_PREFIX = "com.dralerio.lagureggaejawa.Audio600837.PlaylistManager.broadcast";
	private final static String PLAYLIST_LOADED_INTENT = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED_INTENT = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED_INTENT = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED_INTENT = PLAYLIST_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private final static String PLAYLIST_ERROR_INTENT = PLAYLIST_BROADCAST_PREFIX + ".ERROR";

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static ParentChecker sParentChecker = new ParentChecker();

	private int toolbarColor;
	/**
	 * Background task that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's live player state. Its activity field must be set before execute, because
	 * doInBackground reads it on the worker thread. onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio600837 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean saying whether any cache flag or status was
			// written.
			Boolean changed = (Boolean)result;

			// The list is redrawn only when something changed and the task was not cancelled,
			// since a cancelled task may belong to an activity that is already stopping.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When auto-caching is not allowed, keepCache is false and every cached file is
				// treated as missing. Auto-cache flags are then cleared and DOWNLOADED entries are
				// reset to NONE in the loops below.
				boolean keepCache = ConnectivityUtils.isAutoCacheAllowed();
				boolean downloadQueued = ConnectivityUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					// isPlaying here means that the service holds this same playlist, not that
					// audio is sounding. The service's own isPlaying and isPaused are checked
					// further down.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is loaded, the empty item acts as a sentinel, so
					// isSameAs is false for every row and no row counts as the current track.
					AudioItem current = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();

					// isCancelled is checked on each pass, so a cancel from onStop ends the scan
					// part-way through a long playlist.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(current);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// An auto-cached entry whose file has vanished, or whose file is
								// ignored because keepCache is false, loses its auto-cache flag.
								if (cacheItem.autoCache) {
									boolean fileExists = keepCache && activity.isCachedFileAvailable(cacheItem.localPath);

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepCache && activity.isCachedFileAvailable(cacheItem.localPath);

									if (fileExists) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only when downloads are
								// currently allowed and the item is downloadable and not a live
								// stream. A PLAYING or STREAMING mark left on a row that is no
								// longer the service's current track becomes STOPPED.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaying || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. Any other player state leaves
							// the stored status unchanged.
							if (isPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(url, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only the flag and DOWNLOADED reconciliation runs; no
					// playback states are touched.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.autoCache) {
									boolean fileExists = keepCache && activity.isCachedFileAvailable(cacheItem.localPath);

									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
									} else {
										// A flagged entry whose file still exists needs no write,
										// so the loop moves on without marking a change.
										continue;
									}

									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepCache && activity.isCachedFileAvailable(cacheItem.localPath);

									if (fileExists) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}
	}

	/**
	 * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
	 * playlist goes through the manager: it is loaded in onCreate, saved in onStop and re-checked
	 * in onRestart. It is also kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected and refreshAdapter start track 0 once, and then clear it.
	 * onCreate resets it to false.
	 */
	private boolean playlistRefreshPending;
	/**
	 * Toggled on each blinker tick to flash the current-time text while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Updates the controls from AudioService broadcasts. Each broadcast is dropped unless the
	 * service holds this activity's playlist, so another screen's playback never shows up here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.dralerio.lagureggaejawa.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dralerio.lagureggaejawa.extra.STATE");
				intent.getIntExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry a PlayerState constant name, because Enum.valueOf
				// throws on null or on an unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state) {
					// A track that is preparing gets the service's now-playing text as its title,
					// the pause button, a steady time label and a position reset to 0:00.
					case Preparing: {
						if (Audio600837.this.audioService != null) {
							setTrackTitle(Audio600837.this.audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetBlink();

						if (Audio600837.this.seekBar != null) {
							Audio600837.this.seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}

					// The current-time label starts flashing while playback is paused; resetBlink
					// in the other states stops it.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					case Stopped: {
						// onStop clears the cached seekBar, so it is looked up again here before
						// the position is reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();

						// On stop the title is blanked, except when it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Every state broadcast redraws all rows, so each row reflects the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dralerio.lagureggaejawa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dralerio.lagureggaejawa.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dralerio.lagureggaejawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dralerio.lagureggaejawa.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. When the player has stopped and the
				// title shows something other than no-track, the new text is blanked instead,
				// matching what the Stopped case does.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (Audio600837.this.audioService != null && Audio600837.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.dralerio.lagureggaejawa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dralerio.lagureggaejawa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dralerio.lagureggaejawa.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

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
	 * Installs the playlists produced by Audio600837_PlaylistManager and drives the refresh
	 * spinner from its results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (PLAYLIST_LOADED_INTENT.equals(action)) {
				// Worked out before the playlist field is replaced, so it compares against the old
				// playlist. It is also true when the service holds no playlist at all.
				boolean isNowPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The effective modes are read before the swap, so the new playlist takes the
				// saved shuffle and repeat settings rather than whatever it carried in the file.
				RepeatMode repeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// The manager hands its result over through this static holder, not through the
				// intent.
				Playlist newPlaylist = Audio600837_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist moves the service's current-track index onto the new
					// list, and the explicit setPlaylist below covers the case where the service
					// was playing the old one.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// Saving straight after a load writes the list back with the modes just
					// applied.
					savePlaylist();

					if (isNowPlaying) {
						Audio600837.this.audioService.setPlaylist(playlist);
						Audio600837.this.audioService.retryCount = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if (PLAYLIST_NOT_LOADED_INTENT.equals(action)) {
				// When no saved playlist could be loaded, the list is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED_INTENT.equals(action)) {
				boolean isNowPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio600837_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (isNowPlaying) {
						Audio600837.this.audioService.setPlaylist(playlist);
						Audio600837.this.audioService.retryCount = 0;
					}
				}

				// The spinner is hidden whether or not a new playlist arrived.
				hideRefreshItem();
			} else if (PLAYLIST_SAVED_INTENT.equals(action)) {
			} else if (PLAYLIST_ERROR_INTENT.equals(action)) {
				String statusString = intent.getStringExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The STATUS extra must be a PlaylistManagerStatus constant name. Only an
					// expansion error acts here, by stopping the spinner.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING: {
							Audio600837.this.hideRefreshItem();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * On connect, the activity and the service settle on one shared playlist and any pending
	 * autoplay request is honoured.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service, and get() may give null, which is why
			// the code below checks audioService before using it.
			Audio600837.this.audioService = (AudioService)((LocalBinder)iBinder).serviceRef.get();
			Audio600837.this.serviceBound = true;
			updateSeekBar();

			if (Audio600837.this.audioService != null) {
				if (isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (Audio600837.this.playlist != null && Audio600837.this.audioService != null) {
				Playlist servicePlaylist = Audio600837.this.audioService.getPlaylist();

				// A service holding no playlist, or an empty one, is given this activity's list
				// without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio600837.this.audioService.setPlaylist(playlist);
					Audio600837.this.audioService.retryCount = 0;
					Audio600837.this.audioService.setAutoPlay(false);
				} else if (Audio600837.this.playlist.isSamePlaylist(servicePlaylist)) {
					Audio600837.this.playlist = servicePlaylist;
					Audio600837.this.audioService.retryCount = 0;
					Audio600837.this.audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack comes from the launch intent and is used once. It takes precedence
				// over a pending refresh, and both are cleared after either one plays.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					playTrackAt(0);
					playlistRefreshPending = false;
				}
			}

			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio600837.this.serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service selects the main cache and then merges the staging cache into
	 * it; this order makes the merge target the selected cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Audio600837.this.audioCacheService = (AudioCacheService)((LocalBinder)iBinder).serviceRef.get();
			Audio600837.this.cacheBound = true;
			Audio600837.this.audioCacheService.selectCache(CACHE_FILENAME);
			Audio600837.this.audioCacheService.loadAndMerge(STAGING_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio600837.this.cacheBound = false;
			Audio600837.this.cacheApi = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. resetBlink stops the
	 * timer and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio600837.this.currentTimeView != null) {
				Audio600837.this.currentTimeView.setVisibility(Audio600837.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio600837.this.blinkVisible = !Audio600837.this.blinkVisible;
			}
		}
	});

	/**
	 * Static entry point that outside listener classes use to show the dialog for a finished
	 * stream lookup.
	 */
	static void showStreamInfo(Audio600837 audio, AudioItem audioItem, StreamInfo metadata) {
		audio.showTrackInfo(audioItem, metadata);
	}

	/**
	 * Builds the share text for an item. With no title, the URI alone is used. Otherwise the title
	 * is followed by whatever artist, album and year exist, in brackets and comma-separated: title
	 * "Song", artist "A", album "B" gives "Song (A, B)". A shareable item then gets a space and
	 * its URI appended. A null item, or one with neither title nor URI, yields "", which callers
	 * replace with the app name.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String listeningTo = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title == null || title.length() <= 0) {
				String url = audioItem.uri;

				if (url != null && url.length() > 0) {
					listeningTo = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					listeningTo = title + " (";

					if (hasArtist) {
						listeningTo += artist;

						if (hasAlbum) {
							listeningTo += ", " + album;
						}

						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;

						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}

					listeningTo += ")";
				} else {
					listeningTo = title;
				}

				if (audioItem.isShareable()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}

					listeningTo += audioItem.uri;
				}
			}
		}

		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Records the request first, so the permission callback or the rationale dialog can finish it
	 * later. If storage write permission is missing, it shows a rationale or requests the
	 * permission and returns; the work then continues in onRequestPermissionsResult. With the
	 * permission held, it sets the sound at once and clears the pending pair.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio600837.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				return;
			}
		}

		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND: {
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_SET_ALARM_SOUND: {
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the manager to load the saved playlist file, passing ms as the maximum age extra.
	 * onCreate passes 0 while track info is involved and 24*60*60*1000 = 86,400,000 ms, one day,
	 * otherwise. The outcome arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long ms) {
		Intent intent = new Intent("com.dralerio.lagureggaejawa.Audio600837.PlaylistManager.action.LOAD", null, this, Audio600837_PlaylistManager.class);

		intent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		intent.putExtra("com.dralerio.lagureggaejawa.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
		startService(intent);
	}

	@Override
	public void onItemClick(int index) {
		// The adapter may report a negative index for a click that maps to no row, and that is
		// ignored.
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's menu. Each entry's item id is the row index, so onContextItemSelected can
	 * tell which track was chosen. The ringtone entry appears only on devices with telephony, and
	 * an invalid index produces an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem audioItem = playlist.getItem(itemIndex);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(TRACK_INFO_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneMenu && isPhoneCapable()) {
					menu.add(SET_RINGTONE_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}

				if (showNotificationMenu) {
					menu.add(SET_NOTIFICATION_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmMenu) {
					menu.add(SET_ALARM_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareMenu) {
					menu.add(SHARE_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio600837_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettingsPermission uses for the system
		// write-settings screen. If writing is now allowed, the stored request resumes through the
		// storage permission step; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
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
	 * The play button hands the current playlist to the service and starts it at the playlist's
	 * current index. Previous and next go through the service while it plays this playlist and
	 * otherwise only move the local index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio600837.this, audioService.getClass());

					intent.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio600837.this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio600837.this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					// isPlaylistPlaying being true guarantees that audioService is non-null here.
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio600837.this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio600837.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio600837.this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio600837.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getEffectiveRepeatMode();

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist index set in onCreateItemContextMenu. An id of -1 or an
		// unknown group goes to the superclass; every known group returns true, even when its show
		// flag turned the action off.
		int itemIndex = menuItem.getItemId();

		if (itemIndex != -1) {
			switch (menuItem.getGroupId()) {
				case SET_RINGTONE_GROUP: {
					// The sound is set only when the app may write system settings. Otherwise the
					// user is first asked to allow it, and the flow resumes in onActivityResult
					// with the stored code and index.
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
						}
					}
					break;
				}

				case SET_NOTIFICATION_GROUP: {
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
						}
					}
					break;
				}

				case SET_ALARM_GROUP: {
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
						}
					}
					break;
				}

				case SHARE_GROUP: {
					if (showShareMenu) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null) {
								String listeningTo = getListeningToText(audioItem);

								// Without a usable title or URI, the share text falls back to the
								// app's name.
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Downloads the track and plays it afterwards. A PLAY intent for AudioService,
				// carrying the index, playlist id, manager prefix, optional title and a
				// PendingIntent that reloads the playlist file, is wrapped in its own
				// PendingIntent. The cache service fires it when the download finishes. Each
				// PendingIntent gets a fresh request code from RequestCodes.next, so earlier ones
				// are not overwritten.
				case DOWNLOAD_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							// This local copy shadows the field for the rest of the block.
							Playlist playlist = this.playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.dralerio.lagureggaejawa.audio.action.PLAY", null, Audio600837.this, AudioService.class);

							playIntent.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_MANAGER_PREFIX", Audio600837_PlaylistManager.getKeyPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.dralerio.lagureggaejawa.extra.TITLE", trackTitle);
							}

							Intent playlistIntent = Audio600837_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

							playIntent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

							PendingIntent afterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (afterDownloadIntent != null) {
								// A bound cache service is called directly; without the binding,
								// the same request goes out as a start-service intent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, afterDownloadIntent);
								} else {
									Intent downloadIntent = new Intent("com.exampledev.lagureggaejawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY_INTENT", afterDownloadIntent);
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case QUEUE_DOWNLOAD_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						// A queued download is a plain download with autoplay off, through the
						// bound service when there is one and by intent otherwise.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.exampledev.lagureggaejawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.exampledev.lagureggaejawa.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				}

				case CANCEL_DOWNLOAD_GROUP: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case DELETE_FROM_CACHE_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.exampledev.lagureggaejawa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.exampledev.lagureggaejawa.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCache(audioItem.uri);
							}
						}
					}
					break;
				}

				case PLAY_GROUP:
				case AUTOPLAY_GROUP: {
					playTrackAt(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case PAUSE_GROUP: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service holds. A long-press on any other row does nothing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, Audio600837.this, audioService.getClass());

							startService(intent);
						}
					}
					break;
				}

				case STOP_GROUP: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, Audio600837.this, audioService.getClass());

							startService(intent);
						}
					}
					break;
				}

				case RESET_POSITION_GROUP: {
					if (audioService != null && playlist != null) {
						boolean isPlaylistSelected = false;

						// For the service's current track, resetting both seeks the player to 0
						// and zeroes the cache service's stored int for that URI. For any other
						// row, only the stored int is zeroed, which needs a bound cache service.
						// The rows are redrawn only if one of these ran.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemIntValue(playlist.getUri(itemIndex), 0);
							}

							isPlaylistSelected = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemIntValue(playlist.getUri(itemIndex), 0);
							isPlaylistSelected = true;
						}

						if (isPlaylistSelected) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case TRACK_INFO_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							// The item is remembered before the progress dialog opens, because
							// onPrepareDialog starts the lookup from pendingTrackInfoItem.
							pendingTrackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the control stub must be inflated before the buttons are looked up,
		// and the recycler and theme must be ready before the playlist is built or loaded.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio600837_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout,
			// which onToolbarSwatchReady later finds as R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme has been resolved yet.
		if (themeId == -1) {
			themeId = ResourceUtils.getThemeId(this);
		}

		boolean loadingTrackInfo = false;

		// After recreation, the track info dialog contents, any pending lookup, the status text
		// and the refresh flags are restored. A restored pending item means a lookup was under
		// way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			if (pendingTrackInfoItem != null) {
				loadingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();

		if (intent != null) {
			// The index of a track to play once the service connects; -1 means none. It is used by
			// onServiceConnected or refreshAdapter.
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistRefreshPending = false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved
		// file: with a maximum age of 0 when a track info dialog is shown or loading, and one day
		// otherwise. A plain one is built at once from the resource arrays. While the manager is
		// busy, as after a rotation, only the flags and the spinner are restored.
		if (!Audio600837_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600837_track_types, R.array.Audio600837_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((showingTrackInfo || loadingTrackInfo ? 0 : 24 * 60 * 60 * 1000));
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);

				builder.name = PLAYLIST_KEY;
				builder = builder.fromResources(this, R.array.Audio600837_track_files, R.array.Audio600837_track_titles, R.array.Audio600837_track_descriptions, R.array.Audio600837_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability here; after recreation the value
				// restored from the Bundle is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio600837_track_types, R.array.Audio600837_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio600837_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			// The display rotation is recorded at creation.
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// TRACK_INFO_DIALOG inflates the view that onPrepareDialog fills and onSaveInstanceState
		// reads; both ways of closing it clear showingTrackInfo. Cancelling the progress dialog
		// stops the running lookup and removes the dialog, so the next request builds a fresh one.
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio600837.this.removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar when enabled and removed otherwise.
		if (showOptionsShare) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for playlists that need refreshing. If expansion started
		// before the menu existed, progressPending asks for the spinner to be shown now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items set handled to false so the superclass still sees them after the mode
		// changes. The repeat items count as handled only when a playlist exists.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.share: {
				// The share text prefers the service's now-playing text, with the URI appended
				// when the current item is shareable. With no loaded track, it uses the local
				// current item through getListeningToText, and otherwise the app name.
				String listeningTo = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isShareable()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}

						listeningTo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = getListeningToText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio600837.this, audioService.getClass());

					startService(intent);
				}
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving list state on every pause keeps the scroll position, player state and current
		// index in sync with what is on screen.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the track info dialog from the trackInfo fields. Each section's heading, divider
		// and text are shown only when that field is non-empty and are hidden otherwise.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posting the scroll makes it run after the dialog has laid out its
							// text, so the restored offset is not lost.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// Starts the lookup for the progress dialog. A live stream whose URI equals
			// lastBadHtml is shown at once with empty stream info, and other live streams are
			// fetched by StreamInfoTask. Assets are read through AssetInfoTask and all other items
			// by URL. Every path reports back through a listener or a posted runnable.
			final AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (!hasNewHtml(audioItem.uri)) {
						showTrackInfo(audioItem, StreamInfo.empty());
						return;
					}

					pendingTrackInfoItem = audioItem;

					Audio600837StreamInfoListener callback = new Audio600837StreamInfoListener(this, audioItem);
					StreamInfoTask fetchTask = new StreamInfoTask(callback);

					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] { audioItem.uri });
				} else {
					pendingTrackInfoItem = audioItem;

					Audio600837AlbumInfoListener callback = new Audio600837AlbumInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);

						trackInfoTask = assetTask;

						try {
							String assetFilename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								// Assets in a playlist folder are opened by relative path: folder
								// "tracks" with URI "a.mp3" opens "tracks/a.mp3".
								assetFilename = folder + "/" + assetFilename;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);

							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is abandoned and the
							// dialog is shown without tags.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio600837TrackInfoWithoutTags(this, audioItem));
							}
						}
					} else {
						UrlInfoTask loadTask = new UrlInfoTask(callback);

						trackInfoTask = loadTask;
						loadTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				if (handler != null) {
					// With no pending item, for example after the lookup was cancelled, an error
					// runnable is posted instead.
					handler.post(new Audio600837TrackInfoError(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the effective shuffle and repeat modes, so the
		// radio state reflects the saved settings each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				MenuItem submenuItem = submenu.findItem((getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				RepeatMode repeatMode = getEffectiveRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}

					default: {
						break;
					}
				}

				MenuItem submenuItem = submenu.findItem(id);

				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The storage permission was requested for the ringtone flow, so a grant sets the sound
		// for the index stored in pendingItemIndex. The pending pair is cleared afterwards for
		// every code, granted or not.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When coming back to an expandable playlist, the manager's saved status decides the step:
		// a list that was only expanded is expanded again, and a saved one is reloaded with a
		// one-day maximum age.
		if (playlistExpandable) {
			AdHelper.notifyRestart();

			PlaylistManagerStatus status = Audio600837_PlaylistManager.readStatus(this);

			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist((24 * 60 * 60 * 1000));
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The dialog's scroll offset is read live from its scroll view only while the dialog is
		// showing; otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
		outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending stops a second bind while the first is still connecting; onStop unbinds in
		// either case.
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;

				Intent intent = new Intent("com.dralerio.lagureggaejawa.audio.action.START", null, Audio600837.this, AudioService.class);

				intent.putExtra("com.dralerio.lagureggaejawa.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered only if it is not already there. onStop
		// unregisters it and sets it back to null, keeping registrations paired with the start and
		// stop lifecycle.
		if (audioServiceReceiver == null) {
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

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dralerio.lagureggaejawa.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.dralerio.lagureggaejawa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_INTENT);

			intentFilter.addAction(PLAYLIST_NOT_LOADED_INTENT);
			intentFilter.addAction(PLAYLIST_SAVED_INTENT);
			intentFilter.addAction(PLAYLIST_EXPANDED_INTENT);
			intentFilter.addAction(PLAYLIST_ERROR_INTENT);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio600837_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while a bind is only pending also cancels that bind attempt.
		if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared so the next lookup fetches them again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 means no swatch colour came; the toolbar colour then also tints the control strip's
		// background.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1, the active colour comes from the toolbar theme's foreground, and it is left
	 * unchanged if that theme attribute is missing. The inactive colour is derived from the active
	 * one and applies only to the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (attr != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, attr));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}

		inactiveColor = activeColor;

		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (attr != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attr), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * The mode is applied to the local playlist, which is shuffled when turned on, and then to the
	 * service's playlist. It is saved to preferences, where getEffectiveShuffleMode reads it
	 * first.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service's list is reshuffled only when its order no longer matches the local
			// list. When both refer to the same shuffled list, it is not shuffled a second time.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no view is found, so the text survives into
		// onSaveInstanceState and later comparisons.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The task fields are cleared straight away, while the dialog work is posted to the handler,
	 * which was created on the thread that built the activity. It closes the spinner, copies the
	 * metadata, resets the scroll and opens the dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
		trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio600837.this.removeDialog(GET_TRACK_INFO_DIALOG);
					applyTrackMetadata(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and optional stream info. A non-empty stream title is
	 * added below the item title after a blank line. The stream block lists online status, current
	 * and unique listeners, peak, maximum and bitrate on five lines. Artist, album and year are
	 * always cleared.
	 */
	private void applyTrackMetadata(AudioItem audioItem, StreamInfo metadata) {
		String shoutcast;

		// The empty stream info is compared by identity, so only that shared instance counts as
		// having no stream data.
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			if (metadata.getTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			String status = getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));

			shoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// Hands the given playlist to the service, keeping the service's current track selected when it still belongs to it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Index recalculation is skipped when the service's list matches the current field. A
		// service list that is a different playlist altogether makes the method return without
		// handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as an item and then by URI, and -1 leaves the new list's index
					// unchanged.
					int newIndex = servicePlaylist.getCurrentIndex();

					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);

							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The new list inherits the live player state before the service receives it.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty name and a file at the path that
		// service resolves for it.
		return (audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists());
	}

	private boolean hasNewHtml(String html) {
		// False for null and for the URI stored as lastBadHtml, so the stream lookup is skipped
		// for that URI.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dralerio.lagureggaejawa.Audio600837.PlaylistManager.action.SAVE", null, this, Audio600837_PlaylistManager.class);

		intent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		// The playlist is put into the static holder before the service starts, because the
		// manager reads it from there, not from the intent.
		Audio600837_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, falling back to 0 when no row is fully
			// visible, together with the player state and the current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			// Scrolls back to the row index that saveListState stored, or 0 if none was saved.
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private ShuffleMode getEffectiveShuffleMode() {
		// loadSavedShuffleMode falls back to SEQUENTIAL whenever preferences exist, so the
		// playlist and service fallbacks only apply when getPrefs returns null.
		ShuffleMode mode = loadSavedShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();

		// Enum.valueOf throws if the stored string is not a ShuffleMode constant name.
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			// Only SHUFFLE gets the active tint, and it keeps whatever icon is already set. Every
			// other value shows the plain shuffle icon in the inactive colour.
			switch (mode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE : {
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The repeat mode goes to the service first and then to the local playlist, so both apply it
	 * even when they hold different instances. It is then saved, so getEffectiveRepeatMode reads
	 * it back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private RepeatMode getEffectiveRepeatMode() {
		// As with shuffle, the saved value with its OFF default wins whenever preferences exist.
		RepeatMode mode = loadSavedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	private RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();

		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null);
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			// OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in
			// the active colour, and ALL_TRACKS the plain icon in the active colour, set by the
			// later SRC_IN filter.
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The index is set before the service gets the playlist, so the service receives the list
	 * already pointing at the chosen track. Nothing is sent unless the adapter has an item at that
	 * index and a service is connected. An unbound service is bound again with the same play
	 * intent; a bound one gets its progress refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio600837.this, audioService.getClass());

			intent.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * When the service holds this playlist, the bar is enabled and its maximum set to the track's
	 * duration. Position and times are filled in, with -1 shown as 0:00, and the progress updater
	 * is scheduled one second out while playing. Otherwise every control falls back to its idle,
	 * no-track state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service when the view is not cached yet or
					// still shows the placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player, and only while it plays this playlist;
						// programmatic setProgress calls from the updater are ignored.
						if (fromUser) {
							if (Audio600837.this.audioService != null) {
								if (isPlaylistPlaying()) {
									Audio600837.this.audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds this activity's playlist, whether it is playing, paused or
		// stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean controllingPlaylist) {
		// Exactly one of play and pause is visible: pause only when the caller says playback is
		// active and the service holds this playlist, play in every other case.
		boolean playing = (controllingPlaylist && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetBlink() {
		// Does nothing until the time label has been looked up once by setCurrentTimeText.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other type.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId = 0;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}

		return getString(resourceId);
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index. Live
	 * streams are then refused for any type, and ringtones on devices without telephony. Only a
	 * request that passes all of these reaches SetRingtoneService, carrying the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.dralerio.lagureggaejawa.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dralerio.lagureggaejawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dralerio.lagureggaejawa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules it out.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 apps can always write system settings, so only newer devices need the
		// check.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Stores the request and asks the user to allow system settings changes. OK opens this
	 * package's settings screen with request code 50, handled in onActivityResult; cancel, back or
	 * any other button drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.dralerio.lagureggaejawa"));
						Audio600837.this.startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// OK and Cancel share one click listener, which tells them apart by the which argument.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The adapter is created on first use and otherwise given the new playlist, and then the saved
	 * scroll is restored. With a connected service, an autoplay index or a pending refresh plays a
	 * track only when the service is stopped, or paused on another playlist, so a paused session
	 * on this playlist is not interrupted.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600837));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!playlistRefreshPending) {
				return;
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}

			playlistRefreshPending = false;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so toggling modes quickly replaces its text instead of queueing
			// a stack of toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Expansion starts from an empty playlist that carries the name, owner and effective modes,
	 * placed in the static holder. The resource array ids and the save-after-expanding flag go in
	 * the intent. The spinner shows until an EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dralerio.lagureggaejawa.Audio600837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600837_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio600837_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(FILES_KEY, R.array.Audio600837_track_files);
		intent.putExtra(TITLES_KEY, R.array.Audio600837_track_titles);
		intent.putExtra(DESCRIPTIONS_KEY, R.array.Audio600837_track_descriptions);
		intent.putExtra(TRACK_TYPES_KEY, R.array.Audio600837_track_types);
		intent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		intent.putExtra(SAVE_KEY, true);
		startService(intent);
		showRefreshItem();
	}

	private void showRefreshItem() {
		// Without a menu yet, progressPending records the request, and onCreateOptionsMenu shows
		// the spinner once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The receiver fields are non-null exactly while they are registered, between onStart and
	 * onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBound is set by the connection callback. bindPending covers the time between
	 * bindService and that callback.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean bindPending = false;
	private LocalBroadcastManager broadcastManager;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showOptionsShare = true;

	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * Compared with track URIs by hasNewHtml; volatile so that a value written on another thread
	 * is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Created during construction, so it posts to the thread the activity was created on.
	 */
	private final Handler handler = new Handler();

	// Controls/indicators.
	private MenuItem refreshMenuItem;

	/**
	 * Set when the spinner was asked for before the refresh menu item existed.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	// The current playlist.
	private Playlist playlist;
	private AudioCacheApi cacheApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Play/pause buttons.
	private ImageButton playButton;
	private ImageButton pauseButton;

	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;

	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * -1 in both means no ringtone request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private int rotation = -1;
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Refreshes the position once and reschedules itself every 1000 ms while the service reports
	 * playing. Pausing or stopping ends the chain until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The last text given to setTrackTitle; it is saved in the instance state and compared with
	 * the no-track string.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no autoplay is requested.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingConfig = false;
}
