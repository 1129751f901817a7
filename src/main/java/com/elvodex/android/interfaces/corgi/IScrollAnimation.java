/*
 * A single hook that drives a scroll animation from a float progress value.
 */
package com.elvodex.android.interfaces.corgi;

public interface IScrollAnimation {

    void performScrollAnimation(float progress);
}
