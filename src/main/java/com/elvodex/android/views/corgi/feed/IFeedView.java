package com.elvodex.android.views.corgi.feed;

import com.lantaro.core.models.IContent;
import com.elvodex.android.views.paging.IPager;

public interface IFeedView {

    void onRefreshData();

    void onOpenHotView(IContent hot);

    boolean hasHotView();

    /**
     * Listeners added here receive the page events this feed view relays.
     */
    void addPager(IPager pager);

    void removePager(IPager pager);

    void onHide(boolean justHide);

    /**
     * Reset old status.
     * @param isFullReset full reset (clear webpanel) if true else just reset keyguard view status.
     */
    void reset(boolean isFullReset);
}
