/*
 * Keeps a map from feed id to a flag, where "1" means subscribed, "0" not subscribed and
 * "==DELETE==" marks a removal. Alongside it sits a list of source ids rebuilt from that map.
 * Removing only rewrites the value, so removed ids remain as keys.
 */
package com.lantaro.core.api.feedly.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class FeedlyPreferences {
  private boolean isLoaded = false;
  public HashMap<String,String> mPrefs;
  public HashMap<String,String> mGeneralIds;
  public List<String> mSourcesIds;

  public FeedlyPreferences() {
    mPrefs = new HashMap<>(30);
    mGeneralIds = new HashMap<>(10);
    mSourcesIds = new ArrayList<>(20);
  }

  /**
   * Entries only marked for removal do not count.
   */
  public boolean isEmpty() {
    for ( final String v : mPrefs.values() ) {
      if ( !v.equals( "==DELETE==" ) ) return false;
    }
    return true;
  }

  public void put(String feedId, String v) {
    mPrefs.put(feedId,v);
  }

  public void put(SubscriptionFeedly sub) {
    Timber.d("prefs put[%s]",sub);
    // Stores the flag under getServerId(), which never returns null, as "1" when subscribed and
    // "0" otherwise.
    put(sub.getServerId(), sub.isSubsribed ? "1" : "0");
  }

  public boolean feed(String feedId) {
    boolean hasFeed = (mPrefs.get(feedId) != null && mPrefs.get(feedId).equals("1"));
    Timber.d("prefs feed[%s]=%b", feedId,hasFeed);
    return hasFeed;
  }

  public void removeAll() {
    // Only replaces the values of existing keys, so calling remove() while iterating the key set
    // does not change the map's structure.
    for ( final String feedId : mPrefs.keySet() ) {
      remove(feedId);
    }
  }

  public void remove(final String feedId) {
    mPrefs.put(feedId, "==DELETE==");
  }

  public List<String> getSources() {
    // Clears and refills the same list on each call, so a list returned earlier changes too. Only
    // keys starting with "feed" whose value is "1" are added, in hash map order.
    mSourcesIds.clear();

    for ( final String feedId : mPrefs.keySet() ) {
      if ( feedId.startsWith( "feed" ) &&
          feed(feedId) ) {
        mSourcesIds.add( feedId );
      }
    }
    return mSourcesIds;
  }

  public boolean isLoaded() {
    return isLoaded;
  }

  public void setLoaded( final boolean isLoaded ){
    this.isLoaded = isLoaded;
  }

  public void clear() {
    mPrefs.clear();
    mSourcesIds.clear();
    mGeneralIds.clear();
  }
}
