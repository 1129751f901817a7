/*
 * A PIN keypad view that feeds taps into a Pin and mirrors that Pin in a text view.
 * onFinishInflate turns every child of the pad container into a key, creates a Pin whose length
 * comes from configuration, and subscribes to it. Each Pin change redraws the text as bullets or
 * digits, resets the display mode to NORMAL and is forwarded to this view's own callbacks, so
 * listeners see every add, remove and clear. setDisplayMode signals a result by color and scale,
 * and setAnimationProgress staggers the keys in or out. Methods that touch mPin or mPinTextView
 * need inflation to have finished first.
 */
package com.elvodex.android.views.security.pin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import codetail.graphics.drawables.DrawableHotspotTouch;
import codetail.graphics.drawables.LollipopDrawable;
import codetail.graphics.drawables.LollipopDrawablesCompat;

import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.utils.CsUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class LockPinView extends LinearLayout implements View.OnClickListener, ISubscriptable<LockPinView.Callback>
{

	/**
	 * Result states for the pin text: CORRECT and WRONG tint it green or red and enlarge it to
	 * 1.3x, while NORMAL restores the inflated colors and scale 1.
	 */
	public static enum DisplayMode
	{

		CORRECT,
		WRONG,
		NORMAL
	}

	/**
	 * Written only by setAnimationProgress: whether the keys are animating out, and the progress
	 * within that direction (the raw value, or the raw value minus 1 when animating out).
	 */
	private boolean mAcIsAnimationOut;
	private float   mAcAnimation;

	/**
	 * Null until onFinishInflate, so onClick and clearPin need the view to be inflated.
	 */
	private Pin mPin;

	@NonNull
	private final List<Callback> mCallbacks = new ArrayList<>(2);

	/**
	 * Empty until inflation, so performAnimation has nothing to move if it runs earlier.
	 */
	private View[]       mPadViews = new View[0];
	private TextView     mPinTextView;
	/**
	 * Captured once at inflation so NORMAL mode can restore the layout's own colors after a green
	 * or red tint.
	 */
	private ColorStateList mPinTextViewColors;

	/**
	 * On by default, so entered digits show as bullets rather than their values.
	 */
	private boolean mStealthMode = true;
	private boolean mEnableHapticFeedback = true;

	public LockPinView(Context context)
	{
		super(context);
	}

	public LockPinView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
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

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		mPinTextView = (TextView) findViewById(R.id.text);
		mPinTextView.setText(null);
		mPinTextViewColors = mPinTextView.getTextColors();

		@SuppressWarnings("RedundantCast")
		final ViewGroup padView = (ViewGroup) findViewById(R.id.pad);
		// Every child of the pad container becomes a key; onClick tells them apart by view id.
		mPadViews = new View[padView.getChildCount()];

		for (int i = 0, len = mPadViews.length; i < len; i++)
		{
			mPadViews[i] = padView.getChildAt(i);
			mPadViews[i].setOnClickListener(this);
			// Each key gets its own ripple drawable, and the touch listener is bound to that same
			// instance.
			final LollipopDrawable drawable = (LollipopDrawable) LollipopDrawablesCompat.getDrawable(getResources(), R.drawable.ripple_circle_dark);
			ViewUtils.setBackground(mPadViews[i], drawable);
			mPadViews[i].setOnTouchListener(new DrawableHotspotTouch(drawable));
		}

		// Progress 1 shows every key fully: with the animation at 1 each key's delayed value is 1,
		// so its alpha and scale become 1 and its offset 0.
		setAnimationProgress(1f);

		// The pin length is read from the "keyguard_pin_size" setting; the layout editor preview
		// uses a fixed 4.
		mPin = new Pin(isInEditMode() ? 4 : Cfg.getInstance().getInt("keyguard_pin_size"));
		mPin.registerListener(new Pin.Callback()
		{
			@Override
			public void onPinChanged(@NonNull Pin pin, boolean full)
			{
				// Animates the text's bounds as its width grows or shrinks with the digit count.
				if (ViewUtils.isAnimatable(LockPinView.this))
				{
					TransitionManager.beginDelayedTransition(LockPinView.this,
							new ChangeBounds().addTarget(mPinTextView));
				}

				// Only the digits entered so far are drawn; an empty pin clears the text.
				if (pin.position() != 0)
				{
					final String[] numberStr = new String[pin.position()];
					if (mStealthMode)
					{
						// Example: three entered digits render as "• • •" in stealth mode, or as
						// "1 2 3" for digits 1, 2, 3 otherwise.
						Arrays.fill(numberStr, "\u2022");
					}
					else
					{
						for (int i = 0; i < numberStr.length; i++)
						{
							numberStr[i] = "" + pin.get(i);
						}
					}
					final CharSequence pinText = CsUtils.join(" ", numberStr);
					Timber.d("pinLength=%d", pin.position());
					mPinTextView.setText(pinText);
				}
				else
				{
					mPinTextView.setText(null);
				}

				// Any edit drops a previous CORRECT or WRONG look.
				setDisplayMode(DisplayMode.NORMAL);
				for (Callback callback : mCallbacks)
				{
					callback.onPinChanged(pin, full);
				}
			}
		});

	}

	@Override
	public void onClick(View v)
	{
		// Every key except the one with id pad__ vibrates, and the flags make it fire whatever the
		// view's or the system's haptic settings are.
		if (mEnableHapticFeedback && v.getId() != R.id.pad__)
		{
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}

		final int newNum;
		switch (v.getId())
		{
			case R.id.pad_1:
				newNum = 1;
				break;
			case R.id.pad_2:
				newNum = 2;
				break;
			case R.id.pad_3:
				newNum = 3;
				break;
			case R.id.pad_4:
				newNum = 4;
				break;
			case R.id.pad_5:
				newNum = 5;
				break;
			case R.id.pad_6:
				newNum = 6;
				break;
			case R.id.pad_7:
				newNum = 7;
				break;
			case R.id.pad_8:
				newNum = 8;
				break;
			case R.id.pad_9:
				newNum = 9;
				break;
			case R.id.pad_0:
				newNum = 0;
				break;
			// Backspace removes the last digit and returns before the add step.
			case R.id.pad_backspace:
				mPin.remove();
				return;
			// Ids other than the digit and backspace keys map to -1 and change nothing.
			default:
				newNum = -1;
				break;
		}

		if (newNum != -1)
		{
			// Pin.add ignores digits once the pin is full.
			mPin.add(newNum);
		}
	}

	public void clearPin()
	{
		// Clearing notifies the Pin listener, so the text empties and the display mode returns to
		// NORMAL.
		mPin.clear();
	}

	public void setDisplayMode(@NonNull DisplayMode displayMode)
	{
		switch (displayMode)
		{
			case CORRECT:
				mPinTextView.setTextColor(getResources().getColor(R.color.md_green_600));
				smoothScalePinTextTo(1.3f);
				break;
			case WRONG:
				mPinTextView.setTextColor(getResources().getColor(R.color.md_red_600));
				smoothScalePinTextTo(1.3f);
				break;
			case NORMAL:
				mPinTextView.setTextColor(mPinTextViewColors);
				smoothScalePinTextTo(1f);
				break;
		}
	}

	public void setTactileFeedbackEnabled(boolean enabled)
	{
		mEnableHapticFeedback = enabled;
	}

	/**
	 * Progress from 0 to 1 animates the pad in; values above 1 animate it out.
	 * @param progress animation progress
	 */
	public void setAnimationProgress(float progress)
	{
		// Example: 0.4 animates in at 0.4, while 1.4 animates out with internal progress 0.4.
		mAcIsAnimationOut = progress > 1f;
		mAcAnimation = mAcIsAnimationOut ? progress - 1f : progress;

		performAnimation();
		postCompatInvalidateOnAnimation();
	}

	private void performAnimation()
	{
		int index = 0;
		final int len = mPadViews.length;

		for (View v : mPadViews)
		{
			final float i = index++;
			// When animating out the index is reversed, so the keys are staggered from the last
			// one to the first.
			final float idx = mAcIsAnimationOut ? (len - i - 1f) : i;
			final float sector = (1f / len);
			// Key k gets a window of (k+1)/len, starts after half of it, and reaches full scale
			// once its rescaled progress covers the window. With 4 keys at progress 0.5: key 0 has
			// window 0.25 and delay 0.125, giving (0.375/0.875)/0.25 clamped to 1; key 1 has
			// window 0.5, giving 0.333/0.5 ≈ 0.67; key 3 has window 1 and delay 0.5, giving 0.
			final float animSector = sector * (1 + idx);
			final float delayedDuration = animSector / 2;
			final float delayedAnimation = Math.max(mAcAnimation - delayedDuration, 0f) / (1f - delayedDuration);
			final float vAnim = Math.min(delayedAnimation, animSector) / animSector;
			final float positionYDirection = mAcIsAnimationOut ? -1f : 1f;

			v.setAlpha(vAnim);
			v.setScaleX(vAnim);
			v.setScaleY(vAnim);
			// At vAnim 0 a key is transparent, scaled to zero and shifted by an eighth of this
			// view's height (down when animating in, up when out); at 1 it sits in place at full
			// size.
			v.setTranslationY(positionYDirection * (1f - vAnim) * ((float) getHeight() / 8f));
		}
	}

	private void postCompatInvalidateOnAnimation()
	{
		// postInvalidateOnAnimation exists only from API 16, so older devices fall back to a plain
		// invalidate.
		if (Build.VERSION.SDK_INT >= 16)
		{
			postInvalidateOnAnimation();
		}
		else
		{
			invalidate();
		}
	}

	private void smoothScalePinTextTo(final float scale)
	{
		// Animates the scale when ViewUtils allows animation and otherwise sets it at once.
		if (ViewUtils.isAnimatable(mPinTextView))
		{
			mPinTextView.animate()
					.scaleY(scale)
					.scaleX(scale);
		}
		else
		{
			mPinTextView.setScaleX(scale);
			mPinTextView.setScaleY(scale);
		}
	}

	public void setStealthMode(boolean enabled)
	{
		mStealthMode = enabled;
	}

	public static interface Callback
	{

		void onPinChanged(@NonNull Pin pin, boolean full);
	}
}
