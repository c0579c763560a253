package com.dralerio.lagureggaejawa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells what the current network allows; AudioCacheService hands it the application context when it is created. */
final class ConnectivityUtils {
	static Context appContext;

	private ConnectivityUtils() {
	}

	private static ConnectivityManager manager() {
		return appContext != null ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	}

	static boolean isConnected() {
		ConnectivityManager manager = manager();
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}

	/** Tracks may be kept in the cache as they play only on a network that is not metered. */
	static boolean isAutoCacheAllowed() {
		return isConnected() && !manager().isActiveNetworkMetered();
	}

	static boolean isDownloadAllowed() {
		return isConnected();
	}
}
