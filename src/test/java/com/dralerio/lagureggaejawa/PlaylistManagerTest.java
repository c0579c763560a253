/*
 * Drives three playlist managers, through the `Audio600838` screen or through intents handed to
 * `system.deliver`. A local receiver turns each manager broadcast into a short string in
 * `broadcasts`. Tests assert on that sequence, on the titles the screen's `RecyclerView` shows,
 * and on the saved JSON in the app's files directory. The `MediaHost` server, the static loaded
 * playlists and the saved file all outlive a single call, so setup resets the host and
 * `Audio600838`'s playlist before the receiver is registered.
 */
package com.dralerio.lagureggaejawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers as the screens drive them: expand, save, load and refresh. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.dralerio.lagureggaejawa.PlaylistManager.extra.";
	private AndroidSystem system;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		MediaHost.start();
		// Clears the statically held playlist, so a test does not start with a list left by
		// another.
		Audio600838_PlaylistManager.setLoadedPlaylist(null);
		system = new AndroidSystem();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				if (status == null) {
					status = intent.getStringExtra("com.example.lagureggaejawa.PlaylistManager.extra.STATUS");
				}
				// The greedy regex drops everything up to the last `broadcast.`. For example,
				// `...Audio600838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED` with status
				// `NOT_FOUND` is recorded as `PLAYLIST_NOT_LOADED NOT_FOUND`.
				broadcasts.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? " " + status : ""));
			}
		};
		IntentFilter filter = new IntentFilter();
		// Three managers times five names gives 15 actions. A broadcast with any other action is
		// not recorded, so the expected lists show only these.
		for (String manager : new String[] {"com.dralerio.lagureggaejawa.Audio600838", "com.dralerio.lagureggaejawa.Audio600837",
				"com.example.lagureggaejawa.Audio600835"}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(manager + ".PlaylistManager.broadcast." + name);
			}
		}
		// An intent's categories must all be in the filter to match. Adding `DEFAULT` lets
		// broadcasts that carry it be recorded too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(system.app).registerReceiver(receiver, filter);
	}

	@After
	public void restartHost() throws Exception {
		// Some tests stop the host. `start` creates a new one only when none is running, so this
		// is harmless after tests that left it up.
		MediaHost.start();
	}

	private Audio600838 openScreen() {
		Audio600838 screen = Robolectric.buildActivity(Audio600838.class).setup().get();
		// Titles and broadcasts are read only after `system.run()`, which follows `setup()`.
		system.run();
		return screen;
	}

	private static List<String> titles(Audio600838 screen) {
		PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list != null && i < list.getItemCount(); i++) {
			titles.add(((AudioItem) list.getItem(i)).title);
		}
		return titles;
	}

	private File savedPlaylist() {
		// The file the `Audio600838` manager saves to and later loads from, under the app's files
		// directory.
		return new File(system.app.getFilesDir(), "Audio600838_playlist.json");
	}

	@Test
	public void firstStartExpandsTheRemoteListAndSavesIt() {
		Audio600838 screen = openScreen();
		// `Session One` and `Session Two` are the two entries of `MediaHost`'s `/lists/live.m3u`,
		// so they prove the remote list was expanded.
		assertEquals("[Sunrise, Harbour, Session One, Session Two]", titles(screen).toString());
		// No saved file exists on a first start, so the load reports `NOT_FOUND` before the list
		// is expanded and saved.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertTrue(savedPlaylist().exists());
		assertEquals(PlaylistManagerStatus.SAVED, Audio600838_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aSavedPlaylistIsLoadedForADayThenExpandedAgain() throws Exception {
		openScreen();
		String json = new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8);
		// Renaming one entry in the saved JSON makes a loaded list distinguishable from a freshly
		// expanded one.
		Files.write(savedPlaylist().toPath(), json.replace("Session One", "Saved Session").getBytes(StandardCharsets.UTF_8));
		broadcasts.clear();
		Audio600838 second = openScreen();
		assertEquals("[Sunrise, Harbour, Saved Session, Session Two]", titles(second).toString());
		assertTrue(broadcasts.get(0).startsWith("PLAYLIST_LOADED"));

		// Backdating the file by 2 × 86,400,000 ms, which is 48 hours, makes it too old. The load
		// is refused as `STALE` and the remote list is expanded again, bringing `Session One`
		// back.
		assertTrue(savedPlaylist().setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		broadcasts.clear();
		Audio600838 third = openScreen();
		assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
		assertEquals("[Sunrise, Harbour, Session One, Session Two]", titles(third).toString());
	}

	@Test
	public void refreshExpandsTheListAnew() throws Exception {
		Audio600838 screen = openScreen();
		Files.write(savedPlaylist().toPath(), new byte[0]);
		broadcasts.clear();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		system.run();
		// Only the first two broadcasts are checked, because more may follow them.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.subList(0, 2).toString());
		assertTrue(savedPlaylist().length() > 0);
	}

	@Test
	public void theNotificationOpensTheScreenAfterExpandingAndAfterLoadingTheSavedFile() {
		for (int start = 0; start < 2; start++) {
			Audio600838 screen = openScreen();
			((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
			system.run();
			Notification notification = shadowOf(system.audioService).getLastForegroundNotification();
			Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(Audio600838.class.getName(), opened.getComponent().getClassName());
			assertTrue(opened.getBooleanExtra("fromNotification", false));
		}
		assertTrue(broadcasts.toString().contains("PLAYLIST_LOADED"));
	}

	@Test
	public void anUnreachableListFailsTheExpansion() {
		// With the host stopped, the first start finds no file and then fails to expand. The
		// screen's list stays empty, and `@After` restarts the host.
		MediaHost.stop();
		Audio600838 screen = openScreen();
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_EXPANDING]", broadcasts.toString());
		assertTrue(titles(screen).isEmpty());
	}

	@Test
	public void aLoadWithoutFilenameOrAfterCancelFails() {
		// A `LOAD` without a `FILENAME` extra fails with `ERROR_LOADING`. After `CANCEL`, even a
		// valid load is reported as `CANCELLED_LOADING` rather than `PLAYLIST_LOADED`.
		system.deliver(new Intent(Audio600838_PlaylistManager.getActionPrefix() + "action.LOAD", null, system.app,
				Audio600838_PlaylistManager.class));
		system.deliver(new Intent(Audio600838_PlaylistManager.getActionPrefix() + "action.CANCEL", null, system.app,
				Audio600838_PlaylistManager.class));
		system.deliver(Audio600838_PlaylistManager.createLoadIntent(system.app, "Audio600838_playlist.json"));
		assertEquals("[ERROR ERROR_LOADING, ERROR CANCELLED_LOADING]", broadcasts.toString());
	}

	@Test
	public void aFinishedDownloadPlaysItsTrackOnceThePlaylistIsLoaded() {
		openScreen();
		Intent play = new Intent("com.dralerio.lagureggaejawa.audio.action.PLAY", null, system.app, AudioService.class)
				.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", 1)
				.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_ID", "Audio600838/playlist_2")
				.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(system.app, 1,
						Audio600838_PlaylistManager.createLoadIntent(system.app, "Audio600838_playlist.json"), 0));
		// A second `AndroidSystem` receives the play request. The current item stays null until
		// `run()`, after which track index 1 of the loaded list is `Harbour`.
		AndroidSystem fresh = new AndroidSystem();
		fresh.deliver(play);
		assertNull(fresh.audioService.getCurrentItem());
		fresh.run();
		assertEquals("Harbour", fresh.audioService.getCurrentItem().title);
		assertTrue(fresh.audioService.isPlaying());
	}

	/** Expands, saves and loads the list; a service that waits for its last track plays it once the list is expanded. */
	private void runManager(String prefix, String extra, Class<?> manager, String playlistId) {
		system.deliver(new Intent("com.dralerio.lagureggaejawa.audio.action.PLAY", null, system.app, AudioService.class)
				.putExtra("com.dralerio.lagureggaejawa.extra.TRACK_INDEX", 3)
				.putExtra("com.dralerio.lagureggaejawa.extra.PLAYLIST_ID", playlistId));
		Intent expand = new Intent(prefix + "action.EXPAND", null, system.app, manager)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio600838_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio600838_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio600838_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio600838_track_types)
				.putExtra(extra + "FILENAME", "list.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		system.deliver(expand);
		assertEquals("Session Two", system.audioService.getCurrentItem().title);
		system.deliver(new Intent(prefix + "action.LOAD", null, system.app, manager).putExtra(extra + "FILENAME", "list.json"));
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
	}

	@Test
	public void audio600837sManagerExpandsSavesAndLoads() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
		// The same name is passed to `runManager` as `PLAYLIST_ID` for the waiting play request.
		builder.name = "Audio600837/playlist_1";
		Audio600837_PlaylistManager.setCurrentPlaylist(builder.build());
		runManager(Audio600837_PlaylistManager.getKeyPrefix(), EXTRA, Audio600837_PlaylistManager.class, builder.name);
		// After the load, the current playlist holds the four expanded tracks.
		assertEquals(4, Audio600837_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void audio600835sManagerExpandsSavesAndLoads() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
		builder.name = "Audio600835/playlist";
		Audio600835_PlaylistManager.setLoadedPlaylist(builder.build());
		runManager(Audio600835_PlaylistManager.getPrefix(), "com.example.lagureggaejawa.PlaylistManager.extra.",
				Audio600835_PlaylistManager.class, builder.name);
		assertEquals(4, Audio600835_PlaylistManager.getLoadedPlaylist().size());
	}

	@Test
	public void audio600838sManagerHandsTheServiceTheExpandedList() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
		builder.name = "Audio600838/playlist_2";
		Audio600838_PlaylistManager.setLoadedPlaylist(builder.build());
		// No size check is made here. This case relies only on the playback and broadcast
		// assertions inside `runManager`.
		runManager(Audio600838_PlaylistManager.getActionPrefix(), EXTRA, Audio600838_PlaylistManager.class, builder.name);
	}

	@Test
	public void anUnreadableSavedListIsAnErrorNotALoad() throws Exception {
		// A lone `{` is not valid JSON. The load is reported as `PLAYLIST_NOT_LOADED
		// ERROR_LOADING`, and that status is also what `readStatus` returns afterwards.
		Files.write(new File(system.app.getFilesDir(), "list.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
		system.deliver(Audio600837_PlaylistManager.createLoadIntent(system.app, "list.json"));
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts.toString());
		assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio600837_PlaylistManager.readStatus(system.app));
	}
}
