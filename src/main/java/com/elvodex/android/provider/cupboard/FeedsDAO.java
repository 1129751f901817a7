/*
 * Implements IFeedsDAO without storing or reading anything. Every method ignores its arguments and
 * either returns a fixed value (null, false or 0) or does nothing. Callers going through the
 * interface therefore always get the same empty answers, and no call affects any other call.
 */
package com.elvodex.android.provider.cupboard;

import com.elvodex.android.models.IContent;
import com.elvodex.android.provider.IFeedsDAO;

import java.util.List;

public class FeedsDAO implements IFeedsDAO {

    @Override
    public IContent getFeed(String idHash) {
        // A caller that looks up a feed must handle null here; there is no not-found exception.
        return null;
    }

    @Override
    public boolean addFeed(IContent feed) {
        // Always false, even for a non-null feed, so a caller cannot tell success from a rejected
        // add.
        return false;
    }

    @Override
    public long removeFeed(IContent feed) {
        return 0;
    }

    @Override
    public List<IContent> getFeeds(int offset, int feedsLimit) {
        // Returns null, not an empty list, whatever offset and feedsLimit are passed, so iterating
        // the result without a null check throws.
        return null;
    }

    @Override
    public boolean hasFeed(String idHash) {
        return false;
    }

    @Override
    public void markRead(List<IContent> removedFeeds) {

    }

    @Override
    public void removeSourceFeeds(String sourceId) {

    }

    @Override
    public void updateLoadedTime(long time) {

    }

    @Override
    public List<IContent> getReadContents() {
        return null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public long clearOldContents() {
        return 0;
    }

    @Override
    public long getNotSeenCount() {
        return 0;
    }

    @Override
    public long getAllCount() {
        return 0;
    }

    @Override
    public long getFromLastLoaded() {
        return 0;
    }

    @Override
    public void updateContent(IContent feed) {

    }
}
