/*
 * A status-bar panel that slides in and out, changes its message and background in power-save
 * mode, fades its clock, message and background children, and locks the screen on a double tap.
 * show and hide go through an Atomic whose start and stop callbacks run the enter and exit
 * animations, and its running state is read as "panel shown". Attaching starts the power-save
 * detector, applies the current mode and shows the panel; detaching stops the detector and
 * releases the clock. Registered callbacks are told about each show and hide after the Atomic is
 * started or stopped.
 */
package com.elvodex.android.views.statusbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.Atomic;
import com.lantaro.core.utils.animation.AnimUtils;
import com.lantaro.core.utils.animation.AnimateLayerUtils;
import com.lantaro.core.utils.power.PowerSaveDetector;
import com.lantaro.core.utils.tests.Check;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.views.TextClock;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DecorPanel extends RelativeLayout implements PowerSaveDetector.OnPowerSaveChanged, ISubscriptable<DecorPanel.Callback>
{

    /**
     * Guards init so its setup runs once per instance.
     */
    private boolean    mInitialized;

    private GestureDetector mGestureDetector;

    private View     mBackgroundView;
    private TextView mMessageView;
    private TextClock mTimeView;

    private PowerSaveDetector mPowerSaveDetector;
    private CharSequence      mMessagePowerSave;
    private CharSequence      mMessage;

    /**
     * The panel enters with a decelerating curve and leaves with an accelerating one; child fades
     * use the accelerating curve both ways.
     */
    @NonNull
    private final TimeInterpolator mAccelerateInter = new AccelerateInterpolator();
    @NonNull
    private final TimeInterpolator mDecelerateInter = new DecelerateInterpolator();

    private int mAnimDurationShow;
    private int mAnimDurationHide;
    /**
     * show and hide start and stop this object: onStart runs the enter animation, onStop runs the
     * exit animation, and isRunning tells whether the panel is shown.
     */
    @NonNull
    private final Atomic mAtomic = new Atomic(new Atomic.Callback()
    {
        @NonNull
        private final Animator.AnimatorListener mHideListener = new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                setVisibility(View.GONE);
            }
        };

        @Override
        public void onStart(Object... args)
        {
            setVisibility(View.VISIBLE);

            if(ViewUtils.isAnimatable(DecorPanel.this))
            {
                AnimateLayerUtils.animate(DecorPanel.this, null)
                        .alpha(1f)
                        .translationY(0)
                        .setListener(null)
                        .setInterpolator(mDecelerateInter)
                        .setDuration(AnimUtils.debbugable(mAnimDurationShow));
            }
            else
            {
                // Cancels a running animation so it cannot overwrite the values set directly
                // below.
                animate().cancel();
                setAlpha(1f);
                setTranslationY(0);
            }
        }

        @Override
        public void onStop(Object... args)
        {
            if(ViewUtils.isAnimatable(DecorPanel.this))
            {
                AnimateLayerUtils.animate(DecorPanel.this, mHideListener)
                        .alpha(0)
                        .translationY(-getHeight() / 2)
                        .setListener(mHideListener)
                        .setInterpolator(mAccelerateInter)
                        .setDuration(AnimUtils.debbugable(mAnimDurationHide));
            }
            else
            {
                animate().cancel();
                setAlpha(0f);
                setTranslationY(-getHeight() / 2);
                // Without animation the panel becomes GONE at once.
                setVisibility(View.GONE);
            }
        }
    });

    /**
     * All start true to match the children as inflated; the setters act only when the requested
     * state differs.
     */
    private boolean mTimeShown = true;
    private boolean mMessageShown = true;
    private boolean mBackgroundShown = true;

    @NonNull
    private final List<Callback> mCallbacks = new ArrayList<>();

    public DecorPanel(Context context)
    {
        super(context);

        init();
    }

    public DecorPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    private void init()
    {
        if(!mInitialized)
        {
            mInitialized = true;

            // Reads animation durations and the power-save message once, from whichever
            // constructor runs.
            mPowerSaveDetector = PowerSaveDetector.newInstance(getContext());

            mAnimDurationShow = getResources().getInteger(R.integer.anim_status_bar_show_duration);
            mAnimDurationHide = getResources().getInteger(R.integer.anim_status_bar_hide_duration);

            mMessagePowerSave = getResources().getString(R.string.status_bar_decor_message_power_save_mode);

        }
    }

    public void reset(boolean isCloaked)
    {
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mBackgroundView = findViewById(R.id.background);
        mMessageView = (TextView) findViewById(R.id.message);
        mTimeView = (TextClock) findViewById(R.id.time);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Registers before reading the current mode, so the panel reflects it immediately.
        mPowerSaveDetector.start();
        mPowerSaveDetector.registerListener(this);

        onPowerSaveChanged(mPowerSaveDetector.isPowerSaveMode());

        // Attaching always shows the panel and notifies the callbacks.
        show();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        mPowerSaveDetector.unregisterListener(this);
        mPowerSaveDetector.stop();

        if(mTimeView != null)
        {
            // mTimeView stays null afterwards, so later setClockShown calls return without any
            // change.
            mTimeView.unregister();
            mTimeView = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onPowerSaveChanged(boolean isPowerSaveMode)
    {
        if(mMessageView != null)
        {
            // In power-save mode the fixed message replaces the stored text, and mMessage is shown
            // again once the mode ends.
            mMessageView.setText(isPowerSaveMode ? mMessagePowerSave : mMessage);
        }

        // Power-save mode puts its background on the panel itself and clears the inner background
        // view; normal mode does the reverse.
        if(isPowerSaveMode)
        {
            setBackgroundResource(R.drawable.bg_statusbar_power_save);

            if(mBackgroundView != null)
            {
                ViewUtils.Compat.setBackground(mBackgroundView, null);
            }
        }
        else
        {
            if(mBackgroundView != null)
            {
                mBackgroundView.setBackgroundResource(R.drawable.bg_statusbar_normal);
            }
            ViewUtils.Compat.setBackground(this, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The gesture detector is created on the first touch event.
        if(mGestureDetector == null)
        {
            mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        }
        return mGestureDetector.onTouchEvent(event);
    }

    public void setImmersive(boolean immersive)
    {
        if(immersive)
        {
            hide();
        }
        else
        {
            show();
        }
    }

    public void setClockShown(boolean shown)
    {
        // Unlike the message and background setters, this one also requires the clock view, so
        // before inflation or after detaching the flag stays unchanged.
        if(mTimeShown != shown && mTimeView != null)
        {
            mTimeShown = shown;
            performShowOrHideView(mTimeView, shown);
        }
    }

    public void setMessageShown(boolean shown)
    {
        if(mMessageShown != shown)
        {
            mMessageShown = shown;
            performShowOrHideView(mMessageView, shown);
        }
    }

    public void setBackgroundShown(boolean shown)
    {
        if(mBackgroundShown != shown)
        {
            mBackgroundShown = shown;
            performShowOrHideView(mBackgroundView, shown);
        }
    }

    private void performShowOrHideView(@NonNull final View view, boolean shown)
    {
        if(view != null)
        {

            view.animate().cancel();

            // Children fade only while the panel is shown and animatable; otherwise alpha and
            // visibility jump straight to the end state.
            if(ViewUtils.isAnimatable(view) && mAtomic.isRunning())
            {
                if(shown)
                {
                    view.setVisibility(View.VISIBLE);
                    AnimateLayerUtils.animate(view, null)
                            .alpha(1f)
                            .setInterpolator(mAccelerateInter)
                            .setDuration(AnimUtils.debbugable(mAnimDurationShow));
                }
                else
                {
                    // Sets the child GONE after its fade ends, so it keeps its layout space until
                    // then.
                    AnimateLayerUtils.animate(view, new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                    view.setVisibility(View.GONE);
                                }
                            })
                            .setInterpolator(mAccelerateInter)
                            .setDuration(AnimUtils.debbugable(mAnimDurationHide))
                            .alpha(0f);
                }
            }
            else
            {
                final float alpha = shown ? 1f : 0f;
                final int visibility = shown ? View.VISIBLE : View.GONE;

                view.setAlpha(alpha);
                view.setVisibility(visibility);
            }
        }
    }

    public void setMessageText(@Nullable CharSequence text)
    {
        // Text is stored only once the message view exists; during power-save mode it is kept but
        // not displayed until the mode ends.
        if(mMessageView != null)
        {
            mMessage = text;
            if(mPowerSaveDetector.isNotPowerSaveMode())
            {
                mMessageView.setText(text);
            }
        }
    }

    public void show()
    {
        mAtomic.start();
        for(Callback cb : mCallbacks)
        {
            cb.onStatusBarShow();
        }
    }

    public void hide()
    {
        mAtomic.stop();
        for(Callback cb : mCallbacks)
        {
            cb.onStatusBarHide();
        }
    }

    /**
     * Immersive means the Atomic is not running, which is the state after hide.
     */
    final boolean isImmersive()
    {
        return !mAtomic.isRunning();
    }

    final int getPanelHeight()
    {
        // The layout height must be a fixed size, so MATCH_PARENT (-1) or WRAP_CONTENT (-2) fail
        // this check.
        Check.getInstance().isTrue(getLayoutParams().height >= 0);
        return getLayoutParams().height;
    }

    private boolean isInvisible()
    {
        return Cfg.getInstance().isSystemOverlay();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    public void registerListener(@NonNull Callback listener)
    {
        mCallbacks.add(listener);
    }

    @Override
    public void unregisterListener(@NonNull Callback listener)
    {
        mCallbacks.remove(listener);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true on down lets the detector keep receiving the gesture, which
            // double-tap detection needs.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Double tap locks the screen.
            final DevicePolicyManager dpm;
            // lockNow throws SecurityException unless the app is an active device admin allowed to
            // force a lock; that case is logged and reported as not handled.
            dpm = (DevicePolicyManager) getContext().getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            boolean submitted;

            try
            {
                dpm.lockNow();
                submitted = true;
            }
            catch(SecurityException ex)
            {
                Timber.w("Failed to turn the screen off, due to a security exception: e=" + ex);
                submitted = false;
            }

            return submitted;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Confirmed single taps are consumed but do nothing.
            return true;
        }

    }

    /**
     * Called after each show or hide, including the show triggered by attaching to a window.
     */
    public interface Callback
    {

        void onStatusBarShow();

        void onStatusBarHide();
    }
}
