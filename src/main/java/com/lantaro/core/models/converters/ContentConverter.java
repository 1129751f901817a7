/*
 * Base for converters that map one feed item type to IContent. Subclasses supply the single-item
 * convert, and the list overload applies it to each element.
 */
package com.lantaro.core.models.converters;

import android.support.annotation.NonNull;

import com.lantaro.core.models.IContent;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentConverter<FeedType> {

    public abstract IContent convert(@NonNull FeedType ad);

    public List<IContent> convert(@NonNull List<FeedType> feeds) {
        List<IContent> res = new ArrayList<>(feeds.size());
        for (int i = 0; i < feeds.size(); i++) {
            // i always equals the current size here, so this appends and keeps the input order.
            res.add(i, convert(feeds.get(i)));
        }
        return res;
    }
}
