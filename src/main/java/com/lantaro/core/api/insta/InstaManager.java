package com.lantaro.core.api.insta;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lantaro.core.Appz;
import com.lantaro.core.api.IStreamManager;
import com.lantaro.core.api.NetworkApiService;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.cfg.CfgBase;
import com.lantaro.core.models.IContent;
import com.lantaro.core.provider.ContentManager;
import com.lantaro.core.provider.IFeedsDAO;
import com.lantaro.core.provider.IUserDAO;
import com.lantaro.core.utils.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Lazily created singleton holding the Instagram stream state. Posts are loaded through
 * NetworkApiService.instaFeed, which stores them in the insta feeds DAO; this manager reads them
 * back from there. getInstance is not synchronized, so it must be reached from one thread.
 */
public class InstaManager implements IStreamManager {
    public static final String tag = "InstaManager";

    /**
     * Size of a refresh request and of the initial database read.
     */
    public static final int loadCount = 60;

    private static InstaManager sInstance = null;

    protected InstagramClient mApi;
    protected IFeedsDAO mFeedsDao;
    protected IUserDAO mUsersDao;

    protected Subscriber<List<IContent>> mUpdateSubs;
    protected Observable<List<IContent>> mUpdateObs;

    protected Observable<List<IContent>> mQuickObs;
    protected Subscriber<List<IContent>> mQuickSubs;

    IContent mHotFeed = null;

    protected InstaManager() {
        mApi = new InstagramClient();
        mFeedsDao = ContentManager.getInstance().instaFeed();
        mUsersDao = ContentManager.getInstance().instaUsers();
    }

    public static InstaManager getInstance() {
        if (sInstance == null) {
            sInstance = new InstaManager();
        }
        return sInstance;
    }

    @Override public void save(IContent feed) {
        Observable.just(feed)
            .map(new Func1<IContent, Boolean>() {
                @Override public Boolean call(IContent feed) {
                    mFeedsDao.update(feed);
                    return true;
                }
            })
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<Boolean>() {
                @Override public void onCompleted() {
                    Timber.d("saveFeed complete");
                }

                @Override public void onError(Throwable e) {
                    Timber.e(e, "saveFeed e");
                }

                @Override public void onNext(Boolean aBoolean) {
                    Timber.d("saveFeed next %b", aBoolean);
                }
            });
    }

    /**
     * Likes or unlikes the post on the server. The content itself is not changed here; the caller
     * updates and saves it once the server answers 200. Offline, the observable completes empty.
     */
    public Observable<Response> like(@NonNull IContent content, boolean like) {
        Timber.d("like[%b] %s", like, content);
        if (isOffline()) {
            return Observable.empty();
        }
        return mApi.like(content.getServerId(), like);
    }

    @Override public long getNewFeedCount() {
        return mFeedsDao.getNewFeedsCount();
    }

    private boolean isOffline() {
        return !NetworkUtil.isNetworkAvailable(Appz.getAppContext());
    }

    /**
     * Returns Observable.empty() when offline, without touching sub. Otherwise the caller's
     * subscriber is subscribed here and also kept in mUpdateSubs, so cancelAllRequests can
     * unsubscribe it. Subscribing again to the returned observable would run the fetch a second
     * time.
     */
    @Override public Observable<List<IContent>> update(Subscriber<List<IContent>> sub) {
        if (isOffline()) {
            return Observable.empty();
        }
        mUpdateSubs = sub;
        mUpdateObs = Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override public void call(Subscriber<? super List<IContent>> sub) {
                loadFeed(sub, loadCount);
                sub.onCompleted();
                mUpdateObs = null;
            }
        });
        mUpdateObs.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.immediate())
            .subscribe(mUpdateSubs);
        return mUpdateObs;
    }

    @Override public Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> sub) {
        return quickLoad(sub, 10);
    }

    /**
     * Same as update with a smaller page. Offline, the empty observable is returned without
     * subscribing sub.
     */
    public Observable<List<IContent>> quickLoad(Subscriber<List<IContent>> subs, final int count) {
        if (isOffline()) {
            return Observable.empty();
        }
        mQuickSubs = subs;
        mQuickObs = Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override public void call(Subscriber<? super List<IContent>> sub) {
                loadFeed(sub, count);
                sub.onCompleted();
            }
        });
        mQuickObs.subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.immediate())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mQuickSubs);
        return mQuickObs;
    }

    /**
     * Loads the posts newer than the newest stored one (a fresh page when none are stored) and
     * emits the newly stored posts, newest first. With no stored Instagram users the load counts
     * as a first load, as in NetworkApiService, and pages on until 60 posts are stored.
     */
    private void loadFeed(Subscriber<? super List<IContent>> sub, int count) {
        final Context context = Appz.getAppContext();
        final boolean isFirstLoading = mUsersDao.getCount() == 0;
        final int newCount = NetworkApiService.instaFeed(context, null, count, 1, null, isFirstLoading);
        Timber.d("loadFeed count=%d first=%b new=%d", count, isFirstLoading, newCount);
        List<IContent> res;
        if (newCount > 0) {
            res = mFeedsDao.getFeeds(0, newCount);
        } else {
            res = new ArrayList<IContent>(0);
        }
        if (!sub.isUnsubscribed()) {
            sub.onNext(res);
        }
    }

    /**
     * Emits the first 60 stored posts on the main thread.
     */
    @Override public Observable<List<IContent>> getCached() {
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override public void call(Subscriber<? super List<IContent>> sub) {
                List<IContent> contents = mFeedsDao.getFeeds(0, loadCount);
                sub.onNext(contents);
                sub.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override public IContent getHot() {
        return mHotFeed;
    }

    @Override public void unlockHot() {
    }

    /**
     * mHotFeed is set only when this is subscribed. If the DAO returns null, the list still holds
     * that single null element.
     */
    @Override public Observable<List<IContent>> updateHot() {
        return Observable.create(new Observable.OnSubscribe<List<IContent>>() {
            @Override public void call(Subscriber<? super List<IContent>> sub) {
                mHotFeed = mFeedsDao.getHot();
                List<IContent> res = new ArrayList<IContent>(1);
                res.add(mHotFeed);
                sub.onNext(res);
                sub.onCompleted();
            }
        });
    }

    /**
     * Cancels pending work and wipes the stored posts and users of the previous account. The
     * unselect-all flag is reset too: with the users wiped, a set flag would hide every post.
     */
    public void signedIn() {
        Timber.d("signedIn");
        Cfg.getInstance().put(Appz.getAppContext(), Cfg.KEY_INSTAGRAM_UNSELECT_ALL, false);
        mHotFeed = null;
        cancelAllRequests();
        mFeedsDao.clearAll();
        mUsersDao.clear();
    }

    /**
     * Blanks the stored token and user, then does what signedIn does.
     */
    public void singOut() {
        Timber.d("singOut");
        CfgBase.Change[] changes = new CfgBase.Change[] {
            new CfgBase.Change(Cfg.KEY_INSTAGRAM_ACCESS_TOKEN, "", null),
            new CfgBase.Change(Cfg.KEY_INSTAGRAM_USER_ID, "", null),
            new CfgBase.Change(Cfg.KEY_INSTAGRAM_USER_NAME, "", null),
            new CfgBase.Change(Cfg.KEY_INSTAGRAM_USER_FULLNAME, "", null),
            new CfgBase.Change(Cfg.KEY_INSTAGRAM_USER_PIC, "", null),
        };
        Cfg.getInstance().put(Appz.getAppContext(), changes);
        signedIn();
    }

    /**
     * Unsubscribes the kept quick-load and update subscribers, then asks NetworkApiService to drop
     * its queued requests.
     */
    private void cancelAllRequests() {
        Timber.d("cancelAllRequests");
        if (mQuickSubs != null) {
            mQuickSubs.unsubscribe();
            mQuickSubs = null;
        }
        if (mUpdateSubs != null) {
            mUpdateSubs.unsubscribe();
            mUpdateSubs = null;
        }
        Appz.getAppContext().startService(NetworkApiService.cancelAllRequestsIntent(Appz.getAppContext()));
    }
}
