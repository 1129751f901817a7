/*
 * Abstraction over a service or activity host: its Context, stopping, and new-intent delivery with
 * a process state.
 */
package com.elvodex.android.services.lock;

import android.content.Context;
import android.content.Intent;

public interface Contexter {

	boolean isService();

	boolean isActivity();

	Context getContext();

	void stop();

	void onNewIntent(Intent intent, int procState);
}
