/*
 * Queues toasts and shows them one at a time. show appends to mPairs and starts an LToastView only
 * when the queue was empty. onDismissed, called by that view once it is gone, drops the entry and
 * then starts the next head or hides the host. The host is VISIBLE while a toast shows and GONE
 * when idle, and queue changes run under this object's lock.
 */
package com.elvodex.android.views.layers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elvodex.android.interfaces.corgi.ILToast;
import com.elvodex.android.interfaces.corgi.ILToastHost;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class LToastHostView extends FrameLayout implements ILToastHost {
    /**
     * Holds a queued toast together with its display duration until it reaches the head of the
     * queue.
     */
    class Pair {
        Toast toast;
        int duration;
    }

    private final List<Pair> mPairs = new LinkedList<>();

    public LToastHostView(Context context) {
        super(context);
    }

    public LToastHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LToastHostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show(@NonNull Toast toast, int duration) {
        synchronized (this) {
            Pair pair = new Pair();
            pair.duration = duration;
            pair.toast = toast;

            mPairs.add(pair);

            // A size of 1 after the add means the queue was empty. For example, show(A) then
            // show(B) displays A and leaves B waiting until onDismissed(A).
            if (mPairs.size() <= 1) {
                performShow(toast, duration);
            }
        }
    }

    private void performShow(@NonNull Toast toast, int duration) {
        setVisibility(VISIBLE);

        LToastView tlv = new LToastView(getContext());
        addView(tlv.init(this, toast, true, duration));
    }

    @Override
    public void dismiss(@NonNull Toast toast) {
        dismiss(toast, true);
    }

    @Override
    public void dismiss(@NonNull Toast toast, boolean animate) {
        ILToast tl = findToastLayerView(toast);
        if (tl != null) {
            tl.dismiss(animate);
        }
    }

    @Override
    public void onDismissed(@NonNull Toast toast) {
        synchronized (this) {
            // Removes the first entry that matches by reference. Whatever its index, the toast
            // shown next is the new head at index 0.
            for (int i = 0, length = mPairs.size(); i < length; i++) {
                if (mPairs.get(i).toast != toast) {
                    continue;
                }

                mPairs.remove(i);

                if (!mPairs.isEmpty()) {
                    Pair pair = mPairs.get(0);
                    performShow(pair.toast, pair.duration);
                } else {
                    setVisibility(GONE);
                }
                return;
            }

            // Reached when no entry matches, for example on a second notification for the same
            // toast.
            setVisibility(GONE);
            Timber.w("Dismissing an unknown toast!");
        }
    }

    @Nullable
    private ILToast findToastLayerView(@NonNull Toast toast) {
        for (int i = 0, length = getChildCount(); i < length; i++) {
            ILToast tl = (ILToast) getChildAt(i);
            if (tl.getToast() == toast) {
                return tl;
            }
        }

        return null;
    }
}
