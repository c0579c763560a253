/*
 * Drives the Audio600837 screen through its views as a user would. AndroidSystem stands in for the
 * platform, so started services run and each audio source lasts TRACK_MILLIS (10000 ms). Each
 * helper that acts on the screen ends with system.run(), so the services the action started have
 * handled their intents before an assertion reads the views or AudioService. Playback time passes
 * only through playFor, which advances the main looper's clock.
 */
package com.dralerio.lagureggaejawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Audio600837 as its user sees it: its bundled tracks, played through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio600837Test {
	private AndroidSystem system;
	private Audio600837 screen;

	@Before
	public void open() {
		// AndroidSystem is built before the activity, because its constructor resets
		// LocalBroadcastManager and registers the AudioService binding that the screen's bind
		// receives.
		system = new AndroidSystem();
		ActivityController<Audio600837> controller = Robolectric.buildActivity(Audio600837.class).setup();
		screen = controller.get();
		// Delivers whatever services the screen started while it was being set up.
		system.run();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		system.run();
	}

	private void tapRow(int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.getChildAt(index).performClick();
		system.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void playFor(long millis) {
		// Advancing the clock lets delayed work such as a track's end fall due; run() then
		// delivers whatever that work started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		system.run();
	}

	private String playing() {
		// This is the item AudioService holds, not what the screen shows.
		return system.audioService.getCurrentItem().title;
	}

	@Test
	public void listsItsTracks() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Sunrise", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Reggae Jawa Radio", ((TextView) list.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
		// Before any tap nothing is selected, so the title view shows its placeholder.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void tappingARowPlaysIt() {
		tapRow(1);
		assertTrue(system.audioService.isPlaying());
		assertEquals("Evening", text(R.id.track_title));
		// TRACK_MILLIS of 10000 ms is 10 seconds, shown as minutes:seconds, 0:10.
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void pauseResumesWherePlayStopsAndStopEnds() {
		tapRow(0);
		playFor(3000);
		tap(R.id.pause);
		assertTrue(system.audioService.isPaused());
		assertTrue(shown(R.id.play));
		int position = system.audioService.getPosition();
		tap(R.id.play);
		assertTrue(system.audioService.isPlaying());
		// The position may not go back and may have moved by less than a second, which shows play
		// resumed instead of restarting.
		assertTrue(system.audioService.getPosition() >= position && system.audioService.getPosition() < position + 1000);
		// Stop is a menu item, not a view, so it is reached through onOptionsItemSelected with a
		// fake item.
		screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
		system.run();
		assertTrue(system.audioService.isStopped());
		assertEquals(-1, system.audioService.getDuration());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void nextAndPreviousMoveThePlayingTrackOrTheSelection() {
		// With nothing playing, next moves only the selection: two taps from the first row select
		// the third row, and play starts that one.
		tap(R.id.next);
		tap(R.id.next);
		tap(R.id.play);
		assertEquals("Reggae Jawa Radio", playing());
		// Next from the last row wraps to the first, and prev from the first row wraps back to the
		// last.
		tap(R.id.next);
		assertEquals("Sunrise", playing());
		tap(R.id.prev);
		assertEquals("Reggae Jawa Radio", playing());
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() {
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Repeat cycles from off to one track, to all, and back to off, so the fourth tap leaves
		// it on one track, as the saved preference shows.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// Both modes are read back from the preferences file named after AudioActivity, so they
		// outlast this screen.
		android.content.SharedPreferences prefs = screen.getSharedPreferences("com.dralerio.lagureggaejawa.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
		tapRow(1);
		// With repeat off, Evening ends and the next row plays; when the last row ends, playback
		// stops instead of wrapping.
		playFor(AndroidSystem.TRACK_MILLIS);
		assertEquals("Reggae Jawa Radio", playing());
		playFor(AndroidSystem.TRACK_MILLIS);
		assertTrue(system.audioService.isStopped());

		// One tap sets repeat to one track, so Sunrise starts again after it ends.
		tap(R.id.indicator_repeat);
		tapRow(0);
		playFor(AndroidSystem.TRACK_MILLIS);
		assertEquals("Sunrise", playing());

		// The second tap sets repeat to all, so the last row wraps to Sunrise and playback keeps
		// going.
		tap(R.id.indicator_repeat);
		tapRow(2);
		playFor(AndroidSystem.TRACK_MILLIS);
		assertEquals("Sunrise", playing());
		assertTrue(system.audioService.isPlaying());
	}

	@Test
	public void shufflePlaysAPickedTrackFirstThenEachOtherOnceAndOffPlaysTheListsOrder() {
		String[] titles = {"Sunrise", "Evening", "Reggae Jawa Radio"};
		tap(R.id.indicator_shuffle);
		// For each starting row the tapped track plays first, all three tracks play once each, and
		// the service stops after the third one ends.
		for (int row = 0; row < 3; row++) {
			tapRow(row);
			assertEquals(titles[row], playing());
			java.util.Set<String> played = new java.util.HashSet<String>();
			for (int i = 0; i < 3; i++) {
				played.add(playing());
				playFor(AndroidSystem.TRACK_MILLIS);
			}
			assertEquals(3, played.size());
			assertTrue(system.audioService.isStopped());
		}
		// With shuffle off again, starting from the first row plays the list in order and then
		// stops.
		tap(R.id.indicator_shuffle);
		tapRow(0);
		for (String title : titles) {
			assertEquals(title, playing());
			playFor(AndroidSystem.TRACK_MILLIS);
		}
		assertTrue(system.audioService.isStopped());
	}

	@Test
	public void aTrackThatWontPlayIsReported() throws Exception {
		// AndroidSystem names an asset source "asset@" plus its start offset, so a key built from
		// evening.wav's offset makes ShadowMediaPlayer fail just that track.
		long offset = screen.getAssets().openFd("Audio600837/playlist_1/evening.wav").getStartOffset();
		ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new java.io.IOException("unreadable"));
		tapRow(1);
		assertTrue(system.audioService.isStopped());
		// A retryCount of 0 shows the failure was reported without any retry.
		assertEquals(0, system.audioService.retryCount);
		assertEquals("Unable to play Evening", text(R.id.track_title));
	}

	@Test
	public void theSeekBarSeeks() {
		tapRow(0);
		android.widget.SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a drag by the user would (fromUser true), and 6000 ms shows as
		// 0:06.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		system.run();
		assertEquals(6000, system.audioService.getPosition());
		assertEquals("0:06", text(R.id.time_current));
	}

	@Test
	public void aScreenWithoutItsPlaylistSaysSo() {
		// Audio600838 has no playlist here, so tapping next shows a toast instead of selecting a
		// track.
		Audio600838 other = Robolectric.buildActivity(Audio600838.class).setup().get();
		other.findViewById(R.id.next).performClick();
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}
}
