/*
 * Splits the unlock animation into pre, main and post phases, each driven by its own progress
 * value.
 */
package com.elvodex.android.interfaces.corgi;

public interface IUnlockAnimation {

    void performUnlockPreAnimation(float progress);

    void performUnlockAnimation(float progress);

    void performUnlockPostAnimation(float progress);
}
