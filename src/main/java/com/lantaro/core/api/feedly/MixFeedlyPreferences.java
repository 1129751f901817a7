/*
 * Provides a fixed, read-only set of feed subscriptions chosen by the device language, used in
 * place of preferences loaded from the server. The constructor picks the Russian list when the
 * locale's ISO 3 language is "rus" and the English list otherwise. It then marks each id as
 * subscribed in the inherited map and seeds the source list. The put(SubscriptionFeedly), remove,
 * removeAll and setLoaded overrides do nothing, and isLoaded() is always true, so callers see a
 * permanently loaded set that only clear() can empty.
 */
package com.lantaro.core.api.feedly;

import com.lantaro.core.Appz;
import com.lantaro.core.api.feedly.models.FeedlyPreferences;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MixFeedlyPreferences extends FeedlyPreferences {

  private static final String [] sEnglishMix = new String[]{
      "feed/http://www.ozy.com/XmlServers/DailyDoseRSS.aspx"
      , "feed/http://www.theverge.com/rss/full.xml"
      , "feed/http://feeds.wired.com/wired/index"
      , "feed/http://feeds2.feedburner.com/businessinsider"
      , "feed/http://feeds.mashable.com/Mashable"
      , "feed/http://www.nytimes.com/services/xml/rss/nyt/HomePage.xml"
      , "feed/http://feeds.feedburner.com/Techcrunch"
      , "feed/http://www.iflscience.com/rss.xml"
      , "feed/http://www.psfk.com/feed"
      , "feed/http://feeds.gawker.com/lifehacker/vip"
      , "feed/http://venturebeat.com/feed/"

  };

  private static final String [] sRussiaMix = new String[]{
        "feed/http://lenta.ru/rss/"
      , "feed/http://www.vesti.ru/vesti.rss"
      , "feed/http://russian.rt.com/rss/"
      , "feed/http://www.inmyroom.ru/?format=atom"
      , "feed/http://www.pufikhomes.com/feed/"
      , "feed/http://feeds.feedburner.com/www-zr-ru"
      , "feed/http://www.drive.ru/export/rss.xml"
      , "feed/http://static.feed.rbc.ru/rbc/internal/rss.rbc.ru/rbc.ru/economics.rss"
      , "feed/http://secretmag.ru/rss/rambler.xml"
      , "feed/http://www.maximonline.ru/main.rss"
      , "feed/http://spletnik.ru/rss/main"
      , "feed/http://www.wday.ru/rss/"
  };

  /**
   * Points at one of the two static arrays rather than a copy, so getSources() can rebuild the
   * list from it after clear().
   */
  final String [] mMix;

  public MixFeedlyPreferences() {
    super();

    // Reads the locale once, at construction, so a later language change does not switch the mix
    // of an existing instance.
    Locale current = Appz.getAppContext().getResources().getConfiguration().locale;
    String langIso = current.getISO3Language();
    Timber.i("MixFeedlyPreferences create lang[%s]",langIso);

    // Case-insensitive match on the three-letter code: a Russian locale gives "rus", while "eng"
    // or any other code falls through to the English list.
    if (langIso.equalsIgnoreCase("rus")) {
      // try Russian preferences
      Timber.i("MixFeedlyPreferences Russian detected");
      mMix = sRussiaMix;
    } else {
      Timber.i("MixFeedlyPreferences English default");
      mMix = sEnglishMix;
    }

    for (String feedId : mMix) {
      // Calls the inherited put(String, String), which is not overridden here, so each id is
      // stored as "1" and feed(id) reports it as subscribed.
      put(feedId,"1");
      mSourcesIds.add(feedId);
    }
  }

  @Override
  public void put(SubscriptionFeedly sub) {
    // skip
  }

  @Override
  public boolean feed(String feedId) {
    boolean hasFeed = (mPrefs.get(feedId) != null && mPrefs.get(feedId).equals("1"));
    Timber.d("prefs feed[%s]=%b", feedId,hasFeed);
    return hasFeed;
  }

  @Override
  public void removeAll() {
    //skip
  }

  @Override
  public void remove(String feedId) {
    // skip
  }

  /**
   * Unlike the base version, this does not rebuild the list from mPrefs; it returns the seeded
   * list, or after clear() refills it from mMix. mPrefs is not refilled in that case, so feed()
   * then returns false for those ids.
   */
  @Override
  public List<String> getSources() {
    // install mix
    if (mSourcesIds.size() > 0) {
      return mSourcesIds;
    }
    // if no preferences assign mix ones
    for (String feedId : mMix) {
      mSourcesIds.add(feedId);
    }
    return mSourcesIds;
  }

  @Override
  public boolean isLoaded() {
    return true;
  }

  @Override
  public void setLoaded(boolean isLoaded) {
    // skip
  }

  @Override
  public void clear() {
    mPrefs.clear();
    mSourcesIds.clear();
    mGeneralIds.clear();
  }
}
