/*
 * Both static starters send ACTION_AUTOUPDATE to this IntentService, which handles intents one at
 * a time on its worker thread. update also attaches a source id, which the shown code only prints
 * in log lines. doAutoUpdate does nothing but log when offline. Otherwise it subscribes to
 * StreamManager's autoUpdate, and when at least one item arrives it sends a local
 * ACTION_REFRESH_DATA broadcast so in-app listeners can reload.
 */
package com.lantaro.core.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.lantaro.core.Appz;
import com.lantaro.core.api.StreamManager;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.network.NetworkUtil;

import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Runs automatic feed updates and notifies the lock service about new content.
 */
public class UpdateFeedService extends IntentService {
    public static String ACTION_AUTOUPDATE = "feed_autoupdate";
    public static final String ACTION_REFRESH_DATA = "network_service:refresh_data";

    public static String EXTRA_SOURCEID = "source_id";

    public static void autoUpdate(@NonNull Context context) {
        context.startService(new Intent(context, UpdateFeedService.class).setAction(ACTION_AUTOUPDATE));
    }

    public static void update(@NonNull Context context, String sourceId) {
        Intent intent = new Intent(context, UpdateFeedService.class).setAction(ACTION_AUTOUPDATE);
        intent.putExtra(EXTRA_SOURCEID, sourceId);
        context.startService(intent);
    }

    public UpdateFeedService() {
        super("Update Feed Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored. A null action throws NullPointerException
        // here.
        if (intent.getAction().equals(ACTION_AUTOUPDATE)) {
            doAutoUpdate(intent);
        }
    }

    private void doAutoUpdate(final Intent intent) {
        if (!NetworkUtil.isNetworkAvailable(Appz.getAppContext())) {
            Timber.i("AutoUpdate(No connection)" + intent.getExtras());
        } else {
            try {
                Handler handler = new Handler();
                StreamManager.getInstance()
                        .autoUpdate().doOnCompleted(new Action0() {
                    @Override
                    public void call() {

                    }
                }).subscribe(new Action1<List<IContent>>() {
                    @Override
                    public void call(List<IContent> contents) {
                        // For example, a result of 3 items logs "AutoUpdate(3 new messages)" and
                        // triggers the notification, while an empty list only logs 0.
                        int newMessages = contents.size();
                        if (newMessages > 0) {
                            // notify Lock service about new feeds
                            notifyLockServiceNewFeedsAdded(Appz.getAppContext());
                        }
                        String msg = String.format("AutoUpdate(%d new messages)", newMessages);
                        Timber.i("%s %s", msg, intent.getExtras());
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                Timber.e(e, "Some error loading feeds: %s", e.getMessage());
            }
        }

    }

    private static void notifyLockServiceNewFeedsAdded(Context context) {
        // Shows a toast each time new items arrive, in addition to the broadcast below.
        Appz.showToastError("Notify Lock Service");

        Timber.d("notifyLockServiceNewFeedsAdded");
        Intent localIntent = new Intent(ACTION_REFRESH_DATA);
        // The broadcast goes through LocalBroadcastManager, so only receivers registered with it
        // inside this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}
