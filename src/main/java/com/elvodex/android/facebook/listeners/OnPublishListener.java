package com.elvodex.android.facebook.listeners;

/**
 * Progress and result of a Facebook publish; override what is needed.
 */
public abstract class OnPublishListener {

    /**
     * The publish request has started.
     */
    public void onThinking() {
    }

    /**
     * @param response id of the new post
     */
    public void onComplete(String response) {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
