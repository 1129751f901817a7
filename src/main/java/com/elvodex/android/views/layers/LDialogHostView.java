/*
 * Stacks MaterialDialog content as in-window layers. Each show call wraps the dialog in a new
 * LDialogView child and adds it on top. Dismiss and skipNextDismiss calls find that child by
 * dialog identity and forward to it, and the child takes itself out of this host once its
 * dismissal finishes.
 */
package com.elvodex.android.views.layers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvodex.android.interfaces.corgi.ILDialog;
import com.elvodex.android.interfaces.corgi.ILDialogHost;

public class LDialogHostView extends FrameLayout implements ILDialogHost {
    public LDialogHostView(Context context) {
        super(context);
    }

    public LDialogHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LDialogHostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show(@NonNull MaterialDialog md) {
        show(md, true);
    }

    @Override
    public void show(@NonNull MaterialDialog md, boolean animate) {
        LDialogView dlv = new LDialogView(getContext());
        addView(dlv.init(this, md, animate));
    }

    @Override
    public void dismiss(@NonNull MaterialDialog md) {
        dismiss(md, true);
    }

    @Override
    public void dismiss(@NonNull MaterialDialog md, boolean animate) {
        ILDialog dl = findDialogLayerView(md);
        if (dl != null) {
            dl.dismiss(animate);
        }
    }

    @Override
    public void skipNextDismiss(@NonNull MaterialDialog md, boolean skip) {
        ILDialog dl = findDialogLayerView(md);
        if (dl != null) {
            dl.skipNextDismiss(skip);
        }
    }

    @Nullable
    private ILDialog findDialogLayerView(@NonNull MaterialDialog md) {
        for (int i = 0, length = getChildCount(); i < length; i++) {
            ILDialog dl = (ILDialog) getChildAt(i);
            if (dl.getDialog() == md) {
                return dl;
            }
        }

        return null;
    }
}
