/*
 * Stores per-account InstaUser rows in SQLite through a Cupboard compartment, keyed by userId, and
 * answers whether an account's content should be shown. Lookups, counts and membership tests all
 * go through get or a full query on the InstaUser table. showOnLock checks each stored row against
 * the global unselect-all flag from Cfg and deletes rows whose flag disagrees with it. shouldAdd
 * combines the row count with that answer. The compartment is created in the constructor and
 * cleared by destroy.
 */
package com.lantaro.core.provider.cupboard;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.api.insta.models.InstaUser;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.lantaro.core.provider.IUserDAO;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import timber.log.Timber;

public class InstaUserDAO implements IUserDAO<InstaUser> {
    /**
     * Static, so initDB calls from every instance of this class serialize on one lock.
     */
    private static final Object INIT_LOCK = new Object();
    DatabaseCompartment dataCompartment;

    protected void initDB(SQLiteDatabase database) {
        synchronized (INIT_LOCK) {
            dataCompartment = CupboardFactory.cupboard().withDatabase(database);
        }
    }

    public InstaUserDAO(SQLiteDatabase database) {
        initDB(database);
    }

    @Override
    public InstaUser get(String userId) {
        // Returns the first row matching userId, or null when none exists; has builds on this null
        // result.
        return (InstaUser) dataCompartment.query(getTableClass()).withSelection("userId = ?", userId).limit(1).get();
    }

    @Override
    public boolean add(InstaUser instaUser) {
        // Duplicates are refused by userId, so add returns false and leaves the existing row
        // unchanged.
        if (has(instaUser.userId)) {
            return false;
        } else {
            dataCompartment.put(instaUser);
            return true;
        }
    }

    @Override
    public long remove(InstaUser instaUser) {
        return dataCompartment.delete(getTableClass(), "userId = ?", instaUser.userId);
    }

    @Override
    public void update(InstaUser instaUser) {
        // Unknown users are inserted whole; known users get only their showOnLock column
        // rewritten, so other changed fields are not saved here.
        if (!has(instaUser.userId)) {
            add(instaUser);
        } else {
            ContentValues values = new ContentValues(1);
            values.put("showOnLock", instaUser.showOnLock);
            dataCompartment.update(getTableClass(), values, "userId = ?", instaUser.userId);
        }
    }

    @Override
    public List<InstaUser> getUsers() {
        // Rows with showOnLock set come first.
        return dataCompartment.query(getTableClass()).orderBy("showOnLock DESC;").withSelection("userId IS NOT NULL").list();

    }

    @Override
    public boolean has(String userId) {
        return get(userId) != null;
    }

    @Override
    public boolean showOnLock(String userId) {
        InstaUser user = get(userId);
        boolean unSelectedAllInsta = Cfg.getInstance().getInstaUnselectAll();

        Timber.d("showOnLock(%s) = [%s], unselectAll[%b]", userId, user, unSelectedAllInsta);

        // Trace: with unselect-all true, a stored row with showOnLock true is kept and returns
        // true, while one with false is deleted and the absent case returns false; with
        // unselect-all false the roles flip, so a surviving row always answers the opposite of the
        // default.
        if (user != null && user.showOnLock != unSelectedAllInsta) {
            Timber.e("showOnLock(%s) showOnLock != unselectAll[%b]", userId, unSelectedAllInsta);
            remove(user);
            user = null;
        }

        return user == null ? !unSelectedAllInsta : user.showOnLock;
    }

    @Override
    public long getCount() {
        // Loads every row with a userId and counts the list.
        return getUsers().size();
    }

    @Override
    public boolean shouldAdd(IContent content) {
        // Without unselect-all an empty table lets every source in; otherwise the source's
        // showOnLock answer decides.
        boolean res = (getCount() == 0 && !Cfg.getInstance().getInstaUnselectAll()) || showOnLock(content.getSourceId());
        Timber.d("shouldAdd(%s) = %b", content.getSourceId(), res);
        return res;
    }

    @Override
    public void destroy() {
        // Every other method dereferences dataCompartment, so any call after destroy throws a
        // NullPointerException.
        dataCompartment = null;
    }

    @Override
    public void clear() {
        final long before = getCount();
        // before and after are read only for the log line.
        final int res = dataCompartment.delete(getTableClass(), "userId IS NOT NULL");
        final long after = getCount();
        Timber.d("clear all [%d] before[%d],after[%d]", res, before, after);
    }

    @Override
    public List<InstaUser> getShowOnLock() {
        // The boolean flag is stored as an integer, so it is matched against the strings 1 and 0.
        return dataCompartment.query(getTableClass()).withSelection("showOnLock = ?", "1").list();
    }

    @Override
    public List<InstaUser> getNotShowOnLock() {
        return dataCompartment.query(getTableClass()).withSelection("showOnLock = ?", "0").list();
    }

    private Class getTableClass() {
        return InstaUser.class;
    }
}
