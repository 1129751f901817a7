/*
 * Contract for a feed source: cached and refreshed content lists as Rx Observables, a pinned hot
 * item and its unlocking, per-item saving, and a new-feed count.
 */
package com.lantaro.core.api;

import com.lantaro.core.models.IContent;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

public interface IStreamManager {

    Observable<List<IContent>> getCached();

    Observable<List<IContent>> update(Subscriber<List<IContent>> subscriber);

    Observable<List<IContent>> updateHot();

    void save(IContent content);

    long getNewFeedCount();

    IContent getHot();

    void unlockHot();

    Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> subscriber);
}
