package com.elvodex.android.views.statusbar.shade.tiles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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
     * Opens the settings behind the tile; does nothing unless {@link #isLongClickable()}.
     */
    public void clickLong() {
    }

    public boolean isLongClickable() {
        return false;
    }

    /**
     * False if the device has nothing to switch; the panel leaves such tiles out.
     */
    public boolean isSupported() {
        return true;
    }

    public void onResume() {
    }

    public void onPause() {
        mHandler.removeCallbacks(mUpdateRunnable);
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
