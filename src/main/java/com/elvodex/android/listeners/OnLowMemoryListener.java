package com.elvodex.android.listeners;

/**
 * Notified when the system reports memory pressure, so holders can free caches.
 */
public interface OnLowMemoryListener {

	/**
	 * Callback to be invoked when the system needs memory.
	 */
	public void onLowMemory();
}
