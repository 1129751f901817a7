/*
 * Keeps SubscriptionFeedly records in their own table through a Cupboard compartment and decides
 * whether a source's items should be shown. get, has and add look records up by serverId, and add
 * skips a serverId that is already stored. showOnLock and shouldAdd combine a record's isSubsribed
 * field with the Cfg unselect-all setting. destroy nulls the compartment, so all other calls must
 * come before it.
 */
package com.lantaro.core.provider.cupboard;

import android.database.sqlite.SQLiteDatabase;

import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.IContent;
import com.lantaro.core.provider.IUserDAO;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import timber.log.Timber;

public class FeedlySourceDAO implements IUserDAO<SubscriptionFeedly> {

    private static final Object INIT_LOCK = new Object();
    DatabaseCompartment dataCompartment;

    protected void initDB(SQLiteDatabase database ) {
        synchronized (INIT_LOCK) {
            dataCompartment = CupboardFactory.cupboard().withDatabase(database);
        }
    }

   public FeedlySourceDAO(SQLiteDatabase database) {
        initDB(database);
    }

    @Override
    public SubscriptionFeedly get(String serverId)
    {
        return (SubscriptionFeedly ) dataCompartment.query(getTableClass()).withSelection(
                "serverId = ?", serverId).limit(1).get();
    }

    @Override
    public boolean add(SubscriptionFeedly source) {
        boolean res = false;
        boolean has = has( source.getServerId() );
        Timber.d("addSource id=%s %s has=%b", source.getServerId(), source, has);

        if(has) {
            Timber.w("addSource already has this source");
        } else {
            final long rowId = dataCompartment.put(source);
            if(rowId<0) {
                Timber.w("addSource failed");
            } else {
                res = true;
            }
        }
        return res;
    }

    @Override
    public long remove(SubscriptionFeedly source) {
        return dataCompartment.delete(getTableClass(), "serverId = ?", source.getServerId());
    }

    @Override
    public void update(SubscriptionFeedly user) {
        // Cupboard's put inserts or replaces by _id, with no serverId check.
        dataCompartment.put(user);
    }

    @Override
    public List<SubscriptionFeedly> getUsers() {
        return dataCompartment.query(getTableClass()).list();
    }

    @Override
    public boolean has(String serverId) {
        return get(serverId)!=null;
    }

    @Override
    public boolean showOnLock(String serverId) {

        final SubscriptionFeedly user = get(serverId);
       Timber.d("showOnLock(%s) = %s", serverId, user);

        if(user==null) {
            // For a source with no record, the answer is the inverse of the unselect-all setting.
            return !Cfg.getInstance().getInstaUnselectAll();
        }
        // For a stored source, only its isSubsribed field decides, whatever the config says.
        return  user.isSubsribed;
    }

    @Override
    public long getCount() {
       // Counts by loading every record.
       return getUsers().size();
    }

    @Override
    public boolean shouldAdd(IContent content) {
        // Always false while unselect-all is set. Otherwise it is true when no records exist, or
        // when showOnLock allows the source. In that case an unknown source also passes, since
        // showOnLock returns true for it when unselect-all is off.
        boolean res = !Cfg.getInstance().getInstaUnselectAll() && (getCount()==0 || showOnLock(content.getSourceId()));
       Timber.d("shouldAdd(%s) = %b", content.getSourceId(), res);
        return res;
    }

    @Override
    public void destroy() {
        dataCompartment  = null;
    }

    @Override
    public void clear() {
        // "_id >= 0" matches every row.
        dataCompartment.delete(getTableClass(), "_id >= 0"); // Full delete
    }

    @Override
    public List<SubscriptionFeedly> getShowOnLock() {
        // Matches rows whose showOnLock column equals the bound text "true"; getNotShowOnLock does
        // the same with "false".
        return dataCompartment.query(getTableClass()).
                withSelection("showOnLock = ?", "true").list();
    }

    @Override
    public List<SubscriptionFeedly> getNotShowOnLock() {
        return dataCompartment.query(getTableClass()).
                withSelection("showOnLock = ?", "false").list();
    }

    private Class getTableClass() {
        return SubscriptionFeedly.class;
    }

}
