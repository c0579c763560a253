/*
 * Opens a screen and picks context group 6 on a row to show that row's track info dialog. Its
 * content arrives asynchronously, so `trackInfo` pumps the main looper and sleeps until a showing
 * dialog with a `title_text` view appears. `text` returns null for a hidden view, so a null
 * assertion means the dialog left that field out. Stream status comes from `MediaHost`'s `/7.html`
 * or from a local server created in the test. File tags come from metadata registered with
 * Robolectric's `ShadowMediaMetadataRetriever`.
 */
package com.dralerio.lagureggaejawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's track info: a stream's status page, the tags of an asset and of a remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private AndroidSystem system;

	@Before
	public void start() throws Exception {
		MediaHost.start();
		system = new AndroidSystem();
	}

	private <T extends Activity> T open(Class<T> type) {
		T screen = Robolectric.buildActivity(type).setup().get();
		system.run();
		return screen;
	}

	/** Picks "Track info" on the row, and waits for the track info dialog. */
	private static Dialog trackInfo(Activity screen, int row) throws InterruptedException {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// Gives up after 500 rounds of 10 ms, about five seconds plus idle time, and then fails
		// with an `AssertionError`.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog that is not showing, or has no `title_text` view, is not yet the track info
			// dialog, so polling continues.
			if (dialog != null && dialog.findViewById(R.id.title_text) != null && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aStreamShowsItsServersStatus() throws Exception {
		Dialog dialog = trackInfo(open(Audio600837.class), 2);
		// `MediaHost` reports a maximum of 100 listeners and a bitrate of 8000 × 8 / 1000 = 64,
		// which produces the two figures checked here.
		assertTrue(text(dialog, R.id.title_text).endsWith(MediaHost.STATION_TITLE));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Stream is online"));
		assertTrue(status, status.contains("Max listeners: 100") && status.contains("Bitrate: 64 kbps"));
		assertEquals("Live reggae around the clock", text(dialog, R.id.description_text));
	}

	@Test
	public void aBadStatusPageIsRememberedAndLeftOut() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port. The page has no status line, and `requests`
		// counts every hit.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			byte[] page = "<html><body>Server is busy</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			Audio600837 screen = open(Audio600837.class);
			String url = "http://localhost:" + server.getAddress().getPort() + "/radio";
			((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(2).uri = url;
			Dialog dialog = trackInfo(screen, 2);
			assertEquals(null, text(dialog, R.id.shoutcast_text));
			assertEquals(url, screen.lastBadHtml);
			dialog.dismiss();
			screen.removeDialog(2);
			trackInfo(screen, 2);
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anAssetShowsItsTags() throws Exception {
		Audio600837 screen = open(Audio600837.class);
		// The tags are registered under `asset@` plus the asset's start offset. The assertions
		// pass only when the screen reads the file under that same source.
		long offset = screen.getAssets().openFd("Audio600837/playlist_1/evening.wav").getStartOffset();
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jawa Roots");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		Dialog dialog = trackInfo(screen, 1);
		assertEquals("Evening", text(dialog, R.id.title_text));
		assertEquals("Jawa Roots", text(dialog, R.id.artist_text));
		// No album was registered, so the album view is hidden and `text` returns null.
		assertEquals(null, text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
	}

	@Test
	public void aRemoteFileShowsItsTags() throws Exception {
		Audio600838 screen = open(Audio600838.class);
		// Tags are keyed by the remote URL on `MediaHost`'s port 8737 for row 1, `Harbour`.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8737/audio/harbour.wav",
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour Songs");
		Dialog dialog = trackInfo(screen, 1);
		assertEquals("Harbour Songs", text(dialog, R.id.album_text));
		assertEquals("A song from the harbour", text(dialog, R.id.description_text));
	}

	@Test
	public void aScreenRestoredWhileItsListLoadsShowsTheAssetWithoutTags() {
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the asset's tags are still being read when the screen turns
		ActivityController<Audio600838> controller = Robolectric.buildActivity(Audio600838.class).setup();
		system.run();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		Bundle state = new Bundle();
		// State is saved after row 0 was picked but while its tags were never read, because the
		// executor above drops every task.
		controller.saveInstanceState(state);
		Audio600838 restored = Robolectric.buildActivity(Audio600838.class).setup(state).get();
		restored.showDialog(3); // Android restores the progress dialog; Robolectric keeps no managed dialogs, so show it
		shadowOf(Looper.getMainLooper()).idle();
		// The restored screen holds no pending item, yet it still shows row 0's title, `Sunrise`,
		// in the latest dialog.
		assertNull(restored.pendingItem);
		assertEquals("Sunrise", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void withoutAnItemThereIsNoTrackInfo() {
		Audio600837 screen = open(Audio600837.class);
		// Showing dialog 3 with no row picked has no item to describe, so a toast appears instead.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
