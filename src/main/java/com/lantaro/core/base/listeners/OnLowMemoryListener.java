package com.lantaro.core.base.listeners;

/**
 * Implemented by components that can release memory when the system asks for it.
 */
public interface OnLowMemoryListener
{
    /**
     * Callback to be invoked when the system needs memory.
     *
     */
    void onLowMemory();
}
