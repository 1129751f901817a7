package com.elvodex.android.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Share sheet host wrapped around the feed. Back closes an open sheet; every other key event (and
 * Back while no sheet is open) goes to the key listeners, in the order they were added, until one
 * consumes it. It takes focus when attached, so the overlay's key events reach it.
 */
public class SharerView extends BottomSheetLayout {

    private final List<View.OnKeyListener> mKeyListeners = new ArrayList<>(1);

    public SharerView(Context context) {
        super(context);
        init();
    }

    public SharerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void addKeyListener(@NonNull View.OnKeyListener listener) {
        mKeyListeners.add(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getState() != State.HIDDEN) {
            // Both halves of the key press are consumed; the sheet closes on release.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                Timber.d("dispatchKeyEvent: back closes the sheet");
                dismissSheet();
            }
            return true;
        }
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        for (View.OnKeyListener listener : mKeyListeners) {
            if (listener.onKey(this, event.getKeyCode(), event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!hasFocus()) {
            requestFocus();
        }
    }
}
