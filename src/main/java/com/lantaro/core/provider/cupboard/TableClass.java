/*
 * Base entity with Cupboard's nullable _id key; getId reports 0 while _id is unset.
 */
package com.lantaro.core.provider.cupboard;

import java.io.Serializable;

public class TableClass implements Serializable{

    public Long _id;

    public long getId() {
        return _id == null ? 0 : _id;
    }

    public void setId(long id) {
        this._id = id;
    }
}
