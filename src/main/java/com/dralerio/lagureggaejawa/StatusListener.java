/*
 * Callback that receives a file's name with its new cache state.
 */
package com.dralerio.lagureggaejawa;

interface StatusListener {
	void onStatusChanged(String filename, CacheItem.CacheState status);
}
