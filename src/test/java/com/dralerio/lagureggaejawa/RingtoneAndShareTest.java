/*
 * Opens `Audio600837` with external storage mounted, `WRITE_EXTERNAL_STORAGE` granted and the
 * `WRITE_SETTINGS` app op allowed, since the sound and share actions depend on these. `pick`
 * simulates a context-menu choice, where the group selects the action and the item id selects the
 * row. Results are read back from `RingtoneManager`, the media content provider, the latest toast
 * or dialog, and the next started activity.
 */
package com.dralerio.lagureggaejawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/** The context menu's sound items and share, and the options menu's share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
	private AndroidSystem system;
	private Audio600837 screen;

	@Before
	public void open() {
		system = new AndroidSystem();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		screen = Robolectric.buildActivity(Audio600837.class).setup().get();
		system.run();
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) system.app.getSystemService(Context.APP_OPS_SERVICE);
		// The mode is set for this process's uid and the app's package, which is the pair a check
		// by the app itself would use.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(), mode);
	}

	private void pick(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		system.run();
	}

	private byte[] asset(String path) throws Exception {
		return read(screen.getAssets().open(path));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops when `read` returns -1 at end of stream and closes the stream itself, so callers
		// pass streams they will not reuse.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void aTrackBecomesEachKindOfDefaultSound() throws Exception {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		// For each kind, row 1 (`Evening`) must become the default URI. Its media row must carry
		// that kind's flag set to 1, and its stored bytes must equal the asset exactly.
		for (int group = 1; group <= 3; group++) {
			pick(group, 1);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]);
			Cursor row = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE, flags[group - 1]}, null, null, null);
			assertTrue(row.moveToFirst());
			assertEquals("Evening", row.getString(0));
			assertEquals(1, row.getInt(1));
			row.close();
			InputStream in = screen.getContentResolver().openInputStream(sound);
			assertArrayEquals(asset("Audio600837/playlist_1/evening.wav"), read(in));
		}
	}

	@Test
	public void aTrackThatCanNotBeFetchedLeavesNoSoundEntry() throws Exception {
		MediaHost.start();
		Audio600838 remote = Robolectric.buildActivity(Audio600838.class).setup().get();
		system.run();
		// The list is loaded while the host runs and the host is stopped before the pick. Choosing
		// row 1 as a notification sound then cannot fetch the file, and `finally` restarts the
		// host for later tests.
		MediaHost.stop();
		try {
			RoboMenuItem item = new RoboMenuItem(1);
			item.setGroupId(2);
			remote.onContextItemSelected(item);
			system.run();
		} finally {
			MediaHost.start();
		}
		Cursor rows = remote.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// A failed fetch must leave no row behind in the external audio table.
		assertEquals(0, rows.getCount());
	}

	@Test
	public void aLiveStreamIsNoSound() {
		// Row 2 is the live stream, so choosing it as a ringtone only shows a toast.
		pick(1, 2);
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutWriteSettingsTheAppAsksForIt() {
		// With the op in `MODE_ERRORED`, picking row 0 as a notification sound must show a dialog
		// asking for the permission.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		pick(2, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aRowAndThePlayingTrackAreShared() {
		pick(4, 2);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Reggae Jawa Radio http://localhost:8737/radio", share.getStringExtra(Intent.EXTRA_TEXT));

		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		system.run();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Sunrise", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
