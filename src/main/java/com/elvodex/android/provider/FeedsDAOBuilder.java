/*
 * Picks the IFeedsDAO implementation from an integer type: CONTENT_PROVIDER, the default, gives a
 * FeedsCP on the application context, CUPBOARD gives a FeedsDAO, and any other value falls back to
 * FeedsCP.
 */
package com.elvodex.android.provider;

import com.elvodex.android.Appz;
import com.elvodex.android.provider.content_providers.FeedsCP;
import com.elvodex.android.provider.cupboard.FeedsDAO;

public class FeedsDAOBuilder {

    public static final int CONTENT_PROVIDER = 0;
    public static final int CUPBOARD = 1;
    /**
     * 0 equals CONTENT_PROVIDER, so the no-argument constructor builds a FeedsCP.
     */
    private int type = 0;

    public FeedsDAOBuilder() {
    }

    public FeedsDAOBuilder(int value) {
        this.type = value;
    }

    public IFeedsDAO build() {
        IFeedsDAO feedsDAO;
        switch (type) {
            case CONTENT_PROVIDER:
                feedsDAO = new FeedsCP(Appz.getAppContext());
                break;
            case CUPBOARD:
                feedsDAO = new FeedsDAO();
                break;
            default:
                feedsDAO = new FeedsCP(Appz.getAppContext());
                break;
        }
        return feedsDAO;
    }
}
