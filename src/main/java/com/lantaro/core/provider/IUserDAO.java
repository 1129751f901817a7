/*
 * Storage contract for users or sources of a given UserType. It covers lookup, add, update,
 * removal, counts and a per-user show-on-lock setting that splits the lists.
 */
package com.lantaro.core.provider;

import com.lantaro.core.models.IContent;

import java.util.List;

public interface IUserDAO<UserType> {
    void destroy();

    List<UserType> getUsers();

    UserType get(String userId);

    boolean has(String userId);

    boolean add(UserType user);

    void update(UserType user);

    void clear();

    long getCount();

    long remove(UserType user);

    List<UserType> getShowOnLock();

    List<UserType> getNotShowOnLock();

    boolean showOnLock(String userId);

    boolean shouldAdd(IContent content);
}
