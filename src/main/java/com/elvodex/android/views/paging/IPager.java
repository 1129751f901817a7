package com.elvodex.android.views.paging;

/**
 * Defines the structure of {@link Page} transitions, and selections.
 */
public interface IPager {
    /**
     * Gets the current active page.
     */
    Page getCurrentPage();

    /**
     * Scroll state.
     *
     * @return scroll state.
     */
    int getSrcollState();

    /**
     * Called when a page is being scrolled.
     *
     * @param pageA the page that is being scrolled.
     * @param pageB the page that is adjacent to the page being scrolled.
     * @param positionOffset position offset of pageA.
     */
    void onPageScrolled(Page pageA, Page pageB, float positionOffset);

    /**
     * Called when a new page has been selected.
     */
    void onPageSelected(Page page);

    /**
     * Called when a page's state was changed.
     */
    void onPageStateChanged(Page page);

}
