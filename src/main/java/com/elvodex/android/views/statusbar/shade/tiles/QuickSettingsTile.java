package com.elvodex.android.views.statusbar.shade.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.elvodex.android.views.statusbar.shade.QuickSettingsHost;

/**
 * One tile of the quick settings: a view made by the subclass that shows the tile's state, a
 * click that switches it and (optionally) a long click that opens the system settings. The panel
 * calls {@link #onResume()} / {@link #onPause()} while it is attached.
 *
 * @param <State> what the tile shows
 */
public abstract class QuickSettingsTile<State> implements View.OnClickListener, View.OnLongClickListener {

    @NonNull
    protected final Context mContext;
    @NonNull
    protected final QuickSettingsHost mHost;
    protected View mView;

    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mView != null) {
                onUpdateView();
            }
        }
    };

    /**
     * Show the state again on a change of a setting or on a broadcast; registered by
     * {@link #observeSetting(Uri)} / {@link #observeBroadcasts(IntentFilter)} and kept until
     * {@link #onPause()}.
     */
    @NonNull
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            notifyStateChanged();
        }
    };
    @NonNull
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyStateChanged();
        }
    };
    private boolean mObserving = false;
    private boolean mReceiving = false;

    public QuickSettingsTile(@NonNull Context context, @NonNull QuickSettingsHost host) {
        mContext = context;
        mHost = host;
    }

    /**
     * The tile's view, made and bound on the first call.
     */
    @NonNull
    public View getTileView() {
        if (mView == null) {
            mView = onCreateView();
            mView.setOnClickListener(this);
            if (isLongClickable()) {
                mView.setOnLongClickListener(this);
            }
            onUpdateView();
        }
        return mView;
    }

    @NonNull
    protected abstract View onCreateView();

    /**
     * Shows the current state in {@link #mView}.
     */
    protected abstract void onUpdateView();

    @NonNull
    public abstract State getState();

    /**
     * Switches the tile.
     */
    public abstract void click();

    /**
     * The action of the system settings behind the tile, or null if it has none.
     */
    @Nullable
    protected String getSettingsAction() {
        return null;
    }

    /**
     * Opens the settings behind the tile; does nothing unless {@link #isLongClickable()}.
     */
    public void clickLong() {
        final String action = getSettingsAction();
        if (action != null) {
            mHost.openApp(new Intent(action));
        }
    }

    public boolean isLongClickable() {
        return getSettingsAction() != null;
    }

    /**
     * False if the device has nothing to switch; the panel leaves such tiles out.
     */
    public boolean isSupported() {
        return true;
    }

    public void onResume() {
    }

    /**
     * Also unregisters what {@link #observeSetting(Uri)} and {@link #observeBroadcasts(IntentFilter)}
     * registered.
     */
    public void onPause() {
        mHandler.removeCallbacks(mUpdateRunnable);
        if (mObserving) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
        if (mReceiving) {
            mContext.unregisterReceiver(mReceiver);
            mReceiving = false;
        }
    }

    /**
     * Shows the state again whenever the setting at uri changes, until {@link #onPause()}; called
     * from {@link #onResume()}.
     */
    protected void observeSetting(@NonNull Uri uri) {
        mContext.getContentResolver().registerContentObserver(uri, false, mObserver);
        mObserving = true;
    }

    /**
     * Shows the state again on every broadcast that matches filter, until {@link #onPause()};
     * called from {@link #onResume()}.
     */
    protected void observeBroadcasts(@NonNull IntentFilter filter) {
        mContext.registerReceiver(mReceiver, filter);
        mReceiving = true;
    }

    /**
     * Shows the state again; may be called from any thread.
     */
    public void notifyStateChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mUpdateRunnable.run();
        } else {
            mHandler.post(mUpdateRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        click();
    }

    @Override
    public boolean onLongClick(View v) {
        if (isLongClickable()) {
            clickLong();
            return true;
        }
        return false;
    }
}
