/*
 * Exercises AudioCacheService through direct calls, started intents and its local broadcasts, with
 * downloads served from localhost:8737 after MediaHost.start(). Setup clears the static
 * cachesByName, selects audio_cache.dat and records each broadcast as its action suffix plus any
 * STATUS extra, such as "STATUS_CHANGE QUEUED". The work the cache starts, in FileDownloader and
 * in the cache itself, runs when AndroidSystem delivers the intents. waitFor polls for outcomes
 * that run() alone does not settle.
 */
package com.dralerio.lagureggaejawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** AudioCacheService through its intents and binder, downloading from the media host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String PREFIX = "com.exampledev.lagureggaejawa.";
	private static final String TRACK = "http://localhost:8737/audio/harbour.wav";
	private AndroidSystem system;
	private AudioCacheService cache;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		MediaHost.start();
		// cachesByName is static, so without this reset the service would reuse a cache loaded by
		// an earlier test in the same JVM.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
		system = new AndroidSystem();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The AndroidSystem constructor has just reset LocalBroadcastManager, so this receiver
		// hears only this test's broadcasts.
		LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(PREFIX + "extra.STATUS");
				// The common prefix is stripped, so a STATUS_CHANGE action with status DOWNLOADING
				// is stored as "STATUS_CHANGE DOWNLOADING".
				broadcasts.add(intent.getAction().replace(PREFIX + "AudioCache.broadcast.", "") + (status != null ? " " + status : ""));
			}
		}, filter);
		cache = system.service(AudioCacheService.class);
		cache.selectCache("audio_cache.dat");
		system.run();
		// Broadcasts from selecting the cache are dropped, so each test checks only its own.
		broadcasts.clear();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, and idles the main looper on each
		// pass so posted work runs; it fails if the condition never holds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private Intent cacheIntent(String action) {
		return new Intent(PREFIX + "AudioCache.action." + action, null, system.app, AudioCacheService.class);
	}

	@Test
	public void aDownloadEndsInTheCache() throws Exception {
		assertTrue(cache.download(TRACK, false, false, null));
		system.run();
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
		assertTrue(cache.isCached(TRACK));
		// The file on disk must be exactly as long as the bytes served for harbour.
		assertEquals(MediaHost.wav("harbour", 2).length, new File(cache.getFilePath(TRACK)).length());
		// Only the first four broadcasts are checked, in order: queued, downloading, the
		// downloaded state, then the DOWNLOADED event.
		assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]",
				broadcasts.subList(0, 4).toString());
		// Asking again for a track that is already cached still returns true.
		assertTrue(cache.download(TRACK, false, false, null));
		assertTrue("a track already in the cache leaves no download notification", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		String page = "http://localhost:8737/index.html";
		// A page that is not audio must end in ERROR with no file kept.
		cache.downloadFile(page);
		system.run();
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
		assertFalse(new File(cache.getFilePath(page)).exists());
	}

	@Test
	public void aCancelledDownloadStops() {
		cache.download(TRACK, false, false, null);
		// The cancel comes before run() has delivered anything, so the download intent is still
		// pending.
		cache.cancelDownload(TRACK);
		// the download is queued when the cancel comes
		system.service(FileDownloader.class).onStartCommand(shadowOf(system.app).getNextStartedService(), 0, 0);
		// deliver hands the next started intent to its service and idles the service's worker,
		// after which the item must be CANCELLED and not cached.
		system.deliver(shadowOf(system.app).getNextStartedService());
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
		assertFalse(cache.isCached(TRACK));
	}

	@Test
	public void aDeletedDownloadLeavesTheCache() throws Exception {
		cache.download(TRACK, false, false, null);
		system.run();
		File file = new File(cache.getFilePath(TRACK));
		// DELETE names the track in the FROM_URI extra, and the DELETED broadcast is awaited; the
		// item then returns to READY.
		system.deliver(cacheIntent("DELETE").putExtra(PREFIX + "extra.FROM_URI", TRACK));
		waitFor(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(TRACK));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
	}

	@Test
	public void aSavedCacheLoadsInANewService() {
		cache.download(TRACK, false, false, null);
		system.run();
		system.deliver(cacheIntent("SAVE_CACHE"));
		system.run();
		String path = cache.getFilePath(TRACK);
		// With the service destroyed and cachesByName cleared, the fresh service has no in-memory
		// cache to reuse and must read audio_cache.dat.
		cache.onDestroy();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.selectCache("audio_cache.dat");
		system.run();
		assertTrue(fresh.isCached(TRACK));
		assertEquals(path, fresh.getFilePath(TRACK));
	}

	@Test
	public void aStagingCacheIsMergedAndDeleted() throws Exception {
		File staging = system.app.getFileStreamPath("Audio600838_cache.dat");
		// The staging file holds one entry in the cache's JSON form with state DOWNLOADED; after
		// the merge that entry counts as cached, and the staging file is removed.
		Files.write(staging.toPath(), ("[{\"key\":\"http://localhost:8737/audio/old.wav\",\"state\":\"DOWNLOADED\","
				+ "\"autoCache\":true,\"localPath\":\"/cache/old.wav\",\"value\":0}]").getBytes(StandardCharsets.UTF_8));
		cache.loadAndMerge("Audio600838_cache.dat");
		system.run();
		assertTrue(cache.isCached("http://localhost:8737/audio/old.wav"));
		waitFor(() -> !staging.exists());
	}

	@Test
	public void nothingDownloadsOffline() {
		ConnectivityManager manager = (ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, download must refuse at once and leave no foreground
		// notification.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(cache.download(TRACK, false, false, null));
		assertTrue("a refused download leaves no download notification", shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aFinishedDownloadPlaysItsTrack() {
		Audio600838 screen = Robolectric.buildActivity(Audio600838.class).setup().get();
		system.run();
		RoboMenuItem item = new RoboMenuItem(1);
		// Item 1 in group 11 is taken as it stands; the test expects it to end with Harbour cached
		// and playing.
		item.setGroupId(11);
		screen.onContextItemSelected(item);
		system.run();
		assertTrue(cache.isCached(TRACK));
		assertEquals("Harbour", system.audioService.getCurrentItem().title);
		assertTrue(system.audioService.isPlaying());
	}
}
