package com.elvodex.android.views.overlay.cover;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Specifies general transition structures for our keyguard pages.
 */
public interface ICover {
    /**
     * Assigns the given view to this holder.
     * @param view the new Cover that will be displayed on our overlay.
     */
    void setCover(@NonNull View view);

    /**
     * Performs a transition based on the definitions within the implementing class.
     */
    void setTransaction();
}
