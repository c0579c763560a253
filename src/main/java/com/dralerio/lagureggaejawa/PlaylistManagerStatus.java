package com.dralerio.lagureggaejawa;

/** What a playlist manager last did with its playlist, as it saves it in its preferences. */
public enum PlaylistManagerStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
