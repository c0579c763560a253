package com.dralerio.lagureggaejawa;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other pending intent of the app uses. */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
