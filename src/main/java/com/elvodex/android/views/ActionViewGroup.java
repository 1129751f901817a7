package com.elvodex.android.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elvodex.android.R;
import com.elvodex.android.interfaces.corgi.IScrollAnimation;
import com.elvodex.android.interfaces.corgi.IUnlockAnimation;

/**
 * The actions at the bottom of the keyguard: the dialer in the start corner, the unlock icon in
 * the middle and the camera in the end corner. The corner where a swipe starts is the active one:
 * it grows while the swipe goes on, the others fade. The group fades with the page scroll and
 * when the security view comes up.
 */
public class ActionViewGroup extends FrameLayout implements IScrollAnimation, IUnlockAnimation {

    /** Corner codes of the keyguard's swipe helper. */
    private static final int CORNER_NONE = 0;
    private static final int CORNER_CENTER = 1;
    private static final int CORNER_START = 2;
    private static final int CORNER_END = 4;

    @Nullable
    private View mStartView;
    @Nullable
    private View mCenterView;
    @Nullable
    private View mEndView;

    private int mActiveCorner = CORNER_NONE;
    /** 1 is fully locked, 0 fully swiped. */
    private float mPreProgress = 1f;
    /** How far the security view is shown. */
    private float mUnlockProgress;
    private float mPostProgress;
    /** 1 while the keyguard page is fully shown. */
    private float mScrollProgress = 1f;

    public ActionViewGroup(Context context) {
        super(context);
    }

    public ActionViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mStartView = findViewById(R.id.action_dialer);
        mCenterView = findViewById(R.id.unlock_icon);
        mEndView = findViewById(R.id.action_camera);
        apply();
    }

    public void setActiveCorner(int corner) {
        if (mActiveCorner != corner) {
            mActiveCorner = corner;
            apply();
        }
    }

    @Override
    public void performScrollAnimation(float progress) {
        mScrollProgress = clamp(progress);
        apply();
    }

    @Override
    public void performUnlockPreAnimation(float progress) {
        mPreProgress = clamp(progress);
        apply();
    }

    @Override
    public void performUnlockAnimation(float progress) {
        mUnlockProgress = clamp(progress);
        apply();
    }

    @Override
    public void performUnlockPostAnimation(float progress) {
        mPostProgress = clamp(progress);
        apply();
    }

    private void apply() {
        final float base = mScrollProgress * (1f - mUnlockProgress) * (1f - mPostProgress);
        setAlpha(base);
        setVisibility(base > 0.001f ? VISIBLE : INVISIBLE);
        applyChild(mStartView, CORNER_START);
        applyChild(mCenterView, CORNER_CENTER);
        applyChild(mEndView, CORNER_END);
    }

    private void applyChild(@Nullable View view, int corner) {
        if (view == null) {
            return;
        }
        final float swiped = 1f - mPreProgress;
        final boolean active = mActiveCorner == corner;
        final float scale;
        final float alpha;
        if (mActiveCorner == CORNER_NONE) {
            scale = 1f;
            alpha = 1f;
        } else if (active) {
            scale = 1f + 0.3f * swiped;
            alpha = 1f;
        } else {
            scale = 1f;
            alpha = Math.max(0f, 1f - 2f * swiped);
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(alpha);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(value, 1f));
    }
}
