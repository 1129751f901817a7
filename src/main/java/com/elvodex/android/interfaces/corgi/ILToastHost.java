/*
 * Host that shows platform Toasts for an explicit duration, dismisses them, and is told through
 * onDismissed once one is gone.
 */
package com.elvodex.android.interfaces.corgi;

import android.support.annotation.NonNull;
import android.widget.Toast;

public interface ILToastHost {

    void show(@NonNull Toast toast, int duration);

    void dismiss(@NonNull Toast toast);

    void dismiss(@NonNull Toast toast, boolean isAnimate);

    void onDismissed(@NonNull Toast toast);
}
