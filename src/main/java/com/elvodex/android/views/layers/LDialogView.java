/*
 * Renders one MaterialDialog as a full-size layer. init moves the dialog's view into a centred,
 * elevated card over a translucent backdrop and wires the buttons that close the dialog, and the
 * dismiss methods fade the layer out and then detach it from its parent. Touches on the backdrop
 * can close the dialog, while the card swallows its own touches. init must run before the view is
 * attached, and skipNextDismiss lets the owner cancel exactly one upcoming dismiss call.
 */
package com.elvodex.android.views.layers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.lantaro.core.utils.DialogUtils;
import com.lantaro.core.utils.animation.AnimateLayerUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.interfaces.corgi.ILDialog;
import com.elvodex.android.interfaces.corgi.ILDialogHost;

public class LDialogView extends FrameLayout implements ILDialog {
    private ILDialogHost mDialogHost;
    private MaterialDialog mDialog;
    /**
     * When set, the next dismiss(boolean) call only clears this flag and leaves the layer shown.
     */
    private boolean mSkipNextDismiss;

    public LDialogView(Context context) {
        super(context);
    }

    public LDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    public LDialogView init(@NonNull ILDialogHost host, @NonNull MaterialDialog dialog, boolean animate) {
        mDialogHost = host;
        mDialog = dialog;

        // The dialog's view goes through ViewUtils.removeViewParent before it joins the card,
        // because Android's addView rejects a child that already has a parent.
        View view = ViewUtils.removeViewParent(mDialog.getView());

        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        int verticalMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin_vertical);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(
                horizontalMargin,
                verticalMargin,
                horizontalMargin,
                verticalMargin);
        lp.gravity = Gravity.CENTER;

        DialogHolderView dhv = new DialogHolderView(getContext());
        dhv.addView(view);
        // The card colour follows the dialog theme, with a light fill for Theme.LIGHT and a dark
        // one otherwise.
        dhv.setBackgroundColor(DialogUtils.getTheme(mDialog) == Theme.LIGHT ? 0xfffafafa : 0xff050505);
        // Elevation reuses the vertical margin in pixels, so the card's shadow depth scales with
        // that dimension.
        ViewCompat.setElevation(dhv, verticalMargin);

        addView(dhv, lp);

        setBackgroundColor(0x64000000);

        // Only for auto-closeable dialogs does pressing an action button also dismiss the layer,
        // with animation.
        if (DialogUtils.isAutoCloseable(mDialog)) {
            initActionButtonCloseable(DialogAction.NEGATIVE);
            initActionButtonCloseable(DialogAction.POSITIVE);
            initActionButtonCloseable(DialogAction.NEUTRAL);
        }

        // The entrance starts at 0.75 alpha rather than zero and reaches full opacity in 120 ms.
        if (animate) {
            setAlpha(0.75f);
            animate()
                    .alpha(1.f)
                    .setDuration(120);
        }

        return this;
    }

    /**
     * Buttons the dialog lacks come back null and are skipped. Present buttons get a click handler
     * merged in that calls dismiss().
     */
    private void initActionButtonCloseable(@NonNull DialogAction action) {
        View btn = mDialog.getActionButton(action);
        if (btn != null) {
            ViewUtils.mergeOnClickListener(btn, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        if (mDialog == null) {
            throw new IllegalStateException();
        }

        super.onAttachedToWindow();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (super.onTouchEvent(event)) {
            return true;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && DialogUtils.isCloseable(mDialog)) {
            dismiss();
        }

        return true;
    }

    @Override
    public void dismiss() {
        dismiss(true);
    }

    @Override
    public void dismiss(boolean animate) {
        if (mSkipNextDismiss) {
            mSkipNextDismiss = false;
        } else if (!animate) {
            ViewUtils.removeViewParent(this);
        } else {
            AnimateLayerUtils.animate(this, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dismiss(false);
                }
            })
                    .alpha(0.2f)
                    .setDuration(150);

            AnimateLayerUtils.animate(getChildAt(0))
                    .alpha(0.2f)
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(150);
        }
    }

    @Override
    public void skipNextDismiss(boolean skip) {
        mSkipNextDismiss = skip;
    }

    @Override
    @NonNull
    public MaterialDialog getDialog() {
        return mDialog;
    }

    /**
     * Card wrapper that consumes every touch, so taps inside the dialog never reach the backdrop
     * handler in onTouchEvent and never close it.
     */
    private class DialogHolderView extends FrameLayout {
        public DialogHolderView(Context context) {
            super(context);
        }

        public DialogHolderView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DialogHolderView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            return true;
        }
    }
}
