/*
 * Base row type with a nullable database id; getId reports an unset id as 0.
 */
package com.elvodex.android.provider.cupboard;

import java.io.Serializable;

public class TableClass implements Serializable {
    public Long _id;

    public long getId() {
        return _id == null ? 0 : _id;
    }

    public void setId(long id) {
        this._id = id;
    }
}
