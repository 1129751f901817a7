package com.lantaro.core.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.lantaro.core.interfaces.INetworkConnection;
import com.lantaro.core.interfaces.ISubscriptable;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * NetworkDetector is a proxy class
 * Which can be used to depend on network connection without referencing Android object into classes
 * Allows to add/remove listeners for network changes
 */
public class NetworkDetector implements INetworkConnection, ISubscriptable<NetworkDetector.OnNetworkConnectionChanged> {

    /**
     * Single shared instance, created lazily by getInstance; every caller gets the same listener
     * list.
     */
    private static NetworkDetector sInstance;
    private static String[] PING_SERVER_IPs = new String[]{"google.com"};
    /**
     * Static, so online state is shared across all callers and read by isOnline/isOffline; it
     * changes only in the constructor, startPing and update.
     */
    private static boolean sIsOnline = false;

    final Object mLock = new Object();
    protected final Context mContext;
    protected final ConnectivityManager mCM;
    protected final ArrayList<OnNetworkConnectionChanged> mListeners;

    protected boolean mWiFiConected = false;
    protected boolean mMobileConected = false;

    protected NetworkDetector(@NonNull Context context) {
        assert context != null;

        // Guards only construction and update; registerListener, unregisterListener and onChanged
        // touch mListeners without this lock.
        synchronized (mLock) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an Activity.
            mContext = context.getApplicationContext();
            mCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            mListeners = new ArrayList<>();
            mMobileConected = isMobile();
            mWiFiConected = isWiFi();
            // Initial online state is just "some network connected"; no ping has confirmed it yet.
            sIsOnline = mMobileConected || mWiFiConected;
        }
    }

    /**
     * Return instance of NetworkDetector
     *
     * @param context - app context used to find ConnectivityManager
     * @return instance
     */
    public static NetworkDetector getInstance(Context context) {
        // Not synchronized: two threads calling at once can each build an instance, and the last
        // assignment wins.
        if (sInstance == null) {
            sInstance = new NetworkDetector(context);
        }

        return sInstance;
    }

    /**
     * Check is any network is connected
     *
     * @return true if any network is up
     */
    public boolean isNetworkConnected() {
        // Queries the ConnectivityManager on every call, unlike mWiFiConected and mMobileConected,
        // which hold the state cached at the last update.
        return isWiFi() || isMobile();
    }

    private void startPing() {
        if (isNetworkConnected()) {
            // Pings each host in PING_SERVER_IPs in order; with one host, the last result sets
            // sIsOnline.
            Observable.from(PING_SERVER_IPs)
                    .map(new Func1<String, Boolean>() {
                        @Override
                        public Boolean call(String ip) {
                            return Ping.ping(ip);
                        }
                    })
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                            Timber.d("Ping is success %b", sIsOnline);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, "Some error when ping");
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            // Listeners hear only real changes of state, so a repeated result
                            // causes no callback.
                            if (sIsOnline != aBoolean) {
                                sIsOnline = aBoolean;
                                onChanged(sIsOnline);
                            }
                        }
                    });
        } else {
            Timber.d("No network connected");
            // Listeners are notified here even when sIsOnline was already false.
            sIsOnline = false;
            onChanged(sIsOnline);
        }
    }

    /**
     * Cast current network to WiFi
     *
     * @return - true - mean network is connected and type is WIFI
     */
    public boolean isWiFi() {
        return NetworkUtil.isConnectionWiFi(mCM);
    }

    /**
     * Cast current network to Mobile
     *
     * @return - true - mean network is connected and type is Mobile
     */
    public boolean isMobile() {
        return NetworkUtil.isConnectionMobile(mCM);
    }

    /**
     * Check whether mobile data is enabled
     *
     * @return - true - mean mobile data is enabled
     */
    public boolean isMobileEnabled() {
        return NetworkUtil.isMobileEnabled(mContext);
    }

    /**
     * Find max Internet chance for current connection.
     * It could be GSM / GPRS, EDGE, UMTS, HSPA, 3G, 4G etc
     *
     * @return - String constants of possible mobile coverage during network connected
     */
    public String getMobile() {
        return NetworkUtil.getMobileType(mCM);
    }

    /**
     * check if network connection is online
     *
     * @return - online state
     */
    @Override
    public boolean isOnline() {
        // Returns cached state from the last update or ping, not a live check.
        return sIsOnline;
    }

    /**
     * check if network connection is offline
     *
     * @return - offline state
     */
    @Override
    public boolean isOffline() {
        return !sIsOnline;
    }

    /**
     * Register listener for network connection changes
     *
     * @param listener - listener object
     */
    @Override
    public void registerListener(@NonNull OnNetworkConnectionChanged listener) {
        // A listener already in the list is ignored, so it is never called twice per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            // A new listener gets the current state at once, so it need not wait for the next
            // change.
            listener.onChanged(sIsOnline);
        }
    }

    /**
     * Unregister listener for network connection changes
     *
     * @param listener - listener object
     */
    @Override
    public void unregisterListener(@NonNull OnNetworkConnectionChanged listener) {
        mListeners.remove(listener);
    }

    /**
     * Trigger listeners that network state has been changed
     *
     * @param online - current network state
     */
    public void onChanged(boolean online) {
        // Iterates the live list; a listener that registers or unregisters from inside its
        // callback will make the iterator throw ConcurrentModificationException.
        for (OnNetworkConnectionChanged l : mListeners) {
            l.onChanged(online);
        }
    }

    /**
     * This method allows to update Network status manually
     * If current connection state doesn't equal (like mobile to wifi or wifi to mobile)
     * It will update instance values mMobileConected and mWiFiConected
     * And trigger listeners with new network status approprietly
     */
    public void update() {

        synchronized (mLock) {
            // isMobile and isWiFi are queried again below, so a change between the compare and the
            // assignment is picked up as the new state.
            if (mMobileConected != isMobile() || mWiFiConected != isWiFi()) {
                mMobileConected = isMobile();
                mWiFiConected = isWiFi();

                // Online means either transport connected, e.g. mobile=false, wifi=true gives
                // true.
                if (!mMobileConected && !mWiFiConected) {
                    sIsOnline = false;
                    onChanged(false);
                } else {
                    sIsOnline = true;
                    onChanged(true);
                }
            } else {
                // With no change and mobile up, listeners are still told true; with no change and
                // only WiFi up, nobody is notified.
                if (mMobileConected) {
                    onChanged(true);
                }
            }

            Timber.d("connectivity changed: update mobile[%b]wifi[%b]", mMobileConected, mWiFiConected);
        }
    }

    public interface OnNetworkConnectionChanged {
        void onChanged(boolean online);
    }
}
