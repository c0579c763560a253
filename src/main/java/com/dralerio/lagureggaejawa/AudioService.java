/*
 * Plays a playlist's tracks with one MediaPlayer at a time, driven by action intents sent to
 * onStartCommand and by the player's prepared, completion and error callbacks. A play request for
 * a playlist the service does not hold records the wanted id and index and fires the caller's load
 * intent. Playback then starts when setPlaylist or the static loaded and expanded hooks deliver a
 * matching playlist. Every state change is mirrored into the playlist and broadcast locally;
 * Playing moves the service into the foreground with a notification, and Stopped takes it out. A
 * failing track is tried again up to three times before the service stops.
 */
package com.dralerio.lagureggaejawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/** Plays the playlist that a screen hands it, in the background, and tells the screens what it is doing. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Preparing follows setting a data source, Playing follows onPrepared or a resume, Paused
	 * follows pause, and Stopped follows release.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.dralerio.lagureggaejawa.";
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * The number of extra attempts fail() makes on the current track, so a track is tried at most
	 * four times in a row.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * Set in onCreate and cleared in onDestroy so the static playlist hooks can reach the running
	 * service; it is null while no service exists.
	 */
	private static AudioService instance;

	/** How many times the current track has been tried again after an error. */
	public int retryCount;

	/**
	 * Bound to the main looper, so work posted by the static hooks runs on the main thread
	 * whatever thread called them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/**
	 * autoPlay and the two fields after it hold a play request that waits for a playlist to
	 * arrive; see waitForPlaylist.
	 */
	private boolean autoPlay;
	private String autoPlayPlaylistId;
	private int autoPlayIndex;

	/** A playlist manager has loaded a playlist: the service plays it when it was waiting for it. */
	static void onPlaylistLoaded(Playlist playlist) {
		postToInstance(playlist);
	}

	/** A playlist manager has expanded a playlist: the service plays it when it was waiting for it. */
	static void onPlaylistExpanded(Playlist playlist) {
		postToInstance(playlist);
	}

	private static void postToInstance(final Playlist playlist) {
		// Read once into a local, so an onDestroy that clears instance cannot make it null between
		// the check and the post.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// a playlist that does not hold the awaited track is not taken
					if (service.autoPlay && playlist.id.equals(service.autoPlayPlaylistId)
							&& playlist.size() > Math.max(service.autoPlayIndex, 0)) {
						service.setPlaylist(playlist);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android O on, and this one must exist before
		// startForeground posts on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The static reference is cleared only if it still points here, so a newer instance is not
		// forgotten.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients read the service through the binder's weak reference.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches no branch below.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// -1 means no index was given; play() then keeps the playlist's current track.
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// A playlist other than the one held has to load first, so the request waits and plays
			// later through setPlaylist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT"));
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// Previous wraps from the first track to the last; next is MANUAL here, so it also
			// wraps past the last track.
			if (playlist != null) {
				playlist.previous();
				startTrack();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		}
		// If the system kills the service it is not restarted, and no play request is delivered
		// again.
		return START_NOT_STICKY;
	}

	private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
		autoPlay = true;
		autoPlayPlaylistId = playlistId;
		autoPlayIndex = index;
		if (loadIntent != null) {
			try {
				// Sending asks the caller to load the playlist; when the intent was cancelled the
				// wait is dropped, so a later arrival of that playlist does not start playing.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				autoPlay = false;
			}
		}
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; one that the service was waiting for starts playing at the track asked for. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// autoPlay is cleared before play so that the same wait cannot start playback twice.
		if (autoPlay && newPlaylist != null && newPlaylist.id.equals(autoPlayPlaylistId)) {
			autoPlay = false;
			play(autoPlayIndex);
		}
	}

	/** Whether a playlist that the service waits for starts playing when it arrives. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return currentItem != null && state != PlayerState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null && state != PlayerState.Stopped ? currentItem.title : "";
	}

	/** The length of the track in milliseconds, or -1 when it is not known yet. */
	public int getDuration() {
		// The player is asked only once prepared; Preparing and Stopped give -1.
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
	}

	public int getPosition() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			player.seekTo(position);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Plays the track at the index (the current one for -1); the paused current track resumes. */
	private void play(int index) {
		// With no playlist or no tracks, play does nothing and the state is left unchanged.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index < 0) {
			// Index -1 with current index 3 plays track 3; with no current track it plays track 0.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// setCurrentIndex ignores an out-of-range index, so the track that was current plays
		// instead.
		playlist.setCurrentIndex(index);
		// The paused track that is asked for again resumes where it was instead of restarting.
		if (state == PlayerState.Paused && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle(); // the picked track plays first, then each other one once
		}
		startTrack();
	}

	private void startTrack() {
		// Each track gets a new MediaPlayer, and the old one is released first so only one player
		// holds the audio.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset tracks are looked up under the playlist's folder when it has one: folder x
				// and uri a.mp3 open x/a.mp3.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + currentItem.uri : currentItem.uri);
				try {
					// The descriptor's offset and length pick the asset's bytes out of the
					// package; MediaPlayer allows closing the descriptor once setDataSource
					// returns.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			// The broadcasts go out before prepareAsync so that screens show the new track while
			// it buffers; onPrepared then starts playback.
			setState(PlayerState.Preparing);
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
			broadcastNowPlaying();
			player.prepareAsync();
		} catch (IOException e) {
			// Opening the asset or setting the source failed; fail() retries the track or stops.
			fail();
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		broadcastNowPlaying();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as preparation is done, with no separate start request.
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished track resets the retry count, so earlier errors do not count against the next
		// track.
		retryCount = 0;
		// advance returns false after the last track with repeat off, which stops the service;
		// with ONE_TRACK it returns true without moving, so the same track plays again.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true tells MediaPlayer that the error is handled, so onCompletion is not
		// called as well.
		return true;
	}

	/** Tries the current track again, up to MAX_RETRIES times, then stops and tells the screens. */
	private void fail() {
		// With MAX_RETRIES at 3, errors one to three restart the track, and the fourth stops
		// playback and broadcasts ERROR.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			startTrack();
			return;
		}
		retryCount = 0;
		// The title is read from currentItem, because getNowPlayingText returns an empty string
		// once the state is Stopped.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Keeps the playlist's copy of the state in step, so code that holds the playlist sees
			// the player's state.
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		broadcastManager.sendBroadcast(intent);
		// The service is in the foreground only from Playing on; Paused keeps the notification,
		// and Stopped removes it.
		if (newState == PlayerState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification());
		} else if (newState == PlayerState.Stopped) {
			stopForeground(true);
		}
	}

	private void broadcastNowPlaying() {
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		// Each action is PREFIX plus broadcast. plus the name, with the default category added.
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** The notification that keeps playback in the foreground; tapping it opens the playlist's own screen. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		// Without an owner class, tapping the notification opens nothing.
		if (playlist != null && playlist.ownerClassName != null) {
			// The fromNotification extra marks intents that come from this notification.
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), intent, 0));
		}
		return builder.build();
	}
}
