/*
 * Orders content by getDate in ascending order, returning 1, 0 or -1 from the sign of the date
 * difference, so older items sort first.
 */
package com.lantaro.core.api.feedly;

import com.lantaro.core.models.IContent;

import java.util.Comparator;

public class ContentComparator implements Comparator<IContent> {

    // comparing dates, older first
    @Override
    public int compare(IContent lc, IContent rc) {

        return (lc.getDate() - rc.getDate()) == 0 ? 0 :(lc.getDate() - rc.getDate()) > 0 ? 1 : -1;
    }
}
