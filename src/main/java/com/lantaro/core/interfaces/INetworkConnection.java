/*
 * Two queries reporting connectivity: one for offline, one for online.
 */
package com.lantaro.core.interfaces;

public interface INetworkConnection {
    boolean isOffline();
    boolean isOnline();
}
