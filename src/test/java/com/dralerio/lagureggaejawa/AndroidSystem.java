package com.dralerio.lagureggaejawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: creates each service that the app starts, hands it its
 * intents, binds the screens to AudioService, and plays every audio source for TRACK_MILLIS.
 */
final class AndroidSystem {
	/**
	 * Every track lasts 10 s, shown as 0:10, so playFor(TRACK_MILLIS) plays one track to its end.
	 */
	static final int TRACK_MILLIS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private int startId;

	AndroidSystem() {
		// each test has an application of its own, but LocalBroadcastManager would keep the first one's receivers
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every source, whatever it is, gets a TRACK_MILLIS track with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// asset tracks reach MediaPlayer and MediaMetadataRetriever as file descriptors, which Robolectric can't name
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Made before binding, so every screen that binds reaches this same instance.
		audioService = service(AudioService.class);
		// The intent must match the one the screens bind with: this action and the AudioService
		// component.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.dralerio.lagureggaejawa.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Hands the services the intents started for them, and runs the main thread, until nothing more is started. */
	void run() {
		for (Intent intent; (intent = next()) != null; ) {
			deliver(intent);
		}
	}

	private Intent next() {
		// Idling first lets posted work start more services before the next one is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/** Hands one intent to its service and waits until the service has handled it. */
	void deliver(Intent intent) {
		try {
			// The started intent must name its component.
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			service.onStartCommand(intent, 0, ++startId);
			// An IntentService handles intents on its own worker looper; idling it runs
			// onHandleIntent before the main looper delivers the broadcasts.
			if (service instanceof IntentService) {
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
