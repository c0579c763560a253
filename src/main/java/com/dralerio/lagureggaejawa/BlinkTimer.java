package com.dralerio.lagureggaejawa;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread until it is stopped, as for the blinking time while paused. */
final class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
