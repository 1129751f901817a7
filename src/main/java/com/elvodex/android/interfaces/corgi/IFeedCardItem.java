/*
 * Contract for a feed card that is expandable, is bound to one IContent, and carries an internal
 * click listener that can be cleared by passing null.
 */
package com.elvodex.android.interfaces.corgi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lantaro.core.models.IContent;
import com.elvodex.android.interfaces.IExpandable;

public interface IFeedCardItem extends IExpandable {

    void bind(@NonNull IContent content);

    void setInternalOnClickListener(@Nullable View.OnClickListener listener);
}
