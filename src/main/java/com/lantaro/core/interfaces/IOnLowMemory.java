/*
 * Callback contract for implementers that react to a low-memory signal.
 */
package com.lantaro.core.interfaces;

public interface IOnLowMemory {
	void onLowMemory();
}
