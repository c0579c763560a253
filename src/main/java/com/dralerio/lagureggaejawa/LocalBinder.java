package com.dralerio.lagureggaejawa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, when both run in the app's own process. */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
