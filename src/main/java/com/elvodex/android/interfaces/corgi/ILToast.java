/*
 * Wraps a platform Toast, exposing it and allowing dismissal with or without animation.
 */
package com.elvodex.android.interfaces.corgi;

import android.support.annotation.NonNull;
import android.widget.Toast;

public interface ILToast {

    @NonNull
    Toast getToast();

    void dismiss();

    void dismiss(boolean isAnimate);
}
