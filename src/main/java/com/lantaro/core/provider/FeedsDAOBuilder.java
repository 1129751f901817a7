/*
 * Chooses the IFeedsDAO for Feedly feeds, opening the app database when db is null. Both type
 * constants, and any unknown value through the null check, end with a FeedlyFeedsDAO.
 */
package com.lantaro.core.provider;

import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.Appz;
import com.lantaro.core.models.IContent;
import com.lantaro.core.provider.content_providers.FeedsCP;
import com.lantaro.core.provider.cupboard.DBOpenHelper;
import com.lantaro.core.provider.cupboard.FeedlyFeedsDAO;

public class FeedsDAOBuilder {
    public static final int CONTENT_PROVIDER = 0;
    public static final int CUPBOARD = 1;
    /**
     * Default for the no-argument constructor, which ContentManager uses.
     */
    private int type = CUPBOARD;

    public FeedsDAOBuilder() {
    }

    public FeedsDAOBuilder(int type) {
        this.type = type;
    }

    public IFeedsDAO build(SQLiteDatabase db) {
        IFeedsDAO<IContent> dao = null;
        if (db == null) {
            db = new DBOpenHelper(Appz.getAppContext()).getWritableDatabase();
        }
        switch (type) {
            case CONTENT_PROVIDER:
                // falls through: the cupboard DAO is used in the end
                dao = new FeedsCP(Appz.getAppContext());
            case CUPBOARD:
                dao = new FeedlyFeedsDAO(db);
                break;
        }
        if (dao == null) {
            dao = new FeedlyFeedsDAO(db);
        }
        return dao;
    }

}
