/*
 * The search box switches between a collapsed and an expanded state. Going to expanded shrinks the
 * layout's margins to zero and removes its elevation; going back to collapsed restores both, and
 * the margin change can be animated. The collapsed margins and elevation are captured in
 * onFinishInflate, and setMargins scales them during the animation. Keyboard display goes through
 * the supplied InputMethodCallbacks and is driven by focus changes on the search field. A one-shot
 * flag lets expand() give focus without raising the keyboard.
 */
package com.elvodex.old.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lantaro.core.base.utils.InputUtils;
import com.elvodex.android.R;
import com.elvodex.old.AnimUtils;

import timber.log.Timber;

/**
 * This Layout provides search input layout which animates when toggling between expanded to collapsed
 * states.
 */
public class SearchEditTextLayout extends FrameLayout {

    private static final int ANIMATION_DURATION = 200;

    /**
     * The animated expand starts with margins at 80% of the collapsed values and shrinks them to
     * zero.
     */
    private static final float EXPAND_MARGIN_FRACTION_START = 0.8f;

    private View.OnKeyListener mPreImeKeyListener;
    private OnBackButtonClickedListener mOnBackButtonClickedListener;
    private View mCollapsed;
    private View mExpanded;
    /**
     * Collapsed margins captured in onFinishInflate; setMargins scales all four by one fraction.
     */
    private int mTopMargin;
    private int mBottomMargin;
    private int mLeftMargin;
    private int mRightMargin;

    private EditText mSearchView;
    private View mSearchIcon;
    private View mCollapsedSearchBox;
    private View mExpandedSearchBox;
    private View mBackButtonView;
    private View mClearButtonView;
    private ValueAnimator mAnimator;
    private InputUtils.InputMethodCallbacks mInputMethodCallbacks;
    private float mCollapsedElevation;

    protected boolean mIsExpanded = false;
    protected boolean mIsFadedOut = false;
    /**
     * One-shot flag set by expand(..., false). The next focus gain keeps the keyboard down and
     * hides the cursor, and a touch or that focus gain clears the flag.
     */
    private boolean mNotShowInputMethod = false;

    public SearchEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing if called before onFinishInflate has found the collapsed box.
     */
    public void setOnColapsedClickListener(OnClickListener mSearchViewOnClickListener) {
        if (mCollapsedSearchBox != null) {
            mCollapsedSearchBox.setOnClickListener(mSearchViewOnClickListener);
        }
    }

    /**
     * Needs onFinishInflate to have run, since mSearchView is set there.
     */
    public void setHitText(@StringRes int searchHintRes, int textSizeSp) {
        mSearchView.setHint(searchHintRes);
        mSearchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    /**
     * Adds normal on key listener for search input that will be listened only before ime gets
     * the event.
     *
     * @param keyListener key listener
     */
    public void setPreImeKeyListener(View.OnKeyListener keyListener) {
        mPreImeKeyListener = keyListener;
    }

    public void setOnBackButtonClickedListener(
        OnBackButtonClickedListener onBackButtonClickedListener) {
        mOnBackButtonClickedListener = onBackButtonClickedListener;
    }

    public void setInputMethodCallbacks(InputUtils.InputMethodCallbacks inputMethodListeners) {
        mInputMethodCallbacks = inputMethodListeners;
    }

    /**
     * Needs the layout params to be MarginLayoutParams when this runs, because they become the
     * collapsed margins.
     */
    @Override
    protected void onFinishInflate() {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) getLayoutParams();
        mTopMargin = marginLayoutParams.topMargin;
        mBottomMargin = marginLayoutParams.bottomMargin;
        mLeftMargin = marginLayoutParams.leftMargin;
        mRightMargin = marginLayoutParams.rightMargin;
        mCollapsedElevation = ViewCompat.getElevation(this);

        mCollapsed = findViewById(R.id.search_box_collapsed);
        mExpanded = findViewById(R.id.search_box_expanded);
        mSearchView = (EditText) mExpanded.findViewById(R.id.search_view);
        mSearchIcon = findViewById(R.id.search_magnifying_glass);
        mCollapsedSearchBox = findViewById(R.id.search_box_start_search);
        mBackButtonView = findViewById(R.id.search_back_button);
        mExpandedSearchBox = findViewById(R.id.search_box_expanded);
        mClearButtonView = findViewById(R.id.search_close_button);

        // Gaining focus shows the keyboard unless expand() suppressed it, and losing focus always
        // hides it.
        mSearchView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Timber.d("onFocusChange %b", hasFocus);
                if (hasFocus) {

                    if (!mNotShowInputMethod) {
                        mSearchView.setCursorVisible(true);
                        showInputMethod(v);
                    } else {
                        mSearchView.setCursorVisible(false);
                    }

                    // Cleared after one focus gain, so only that single focus change is affected.
                    mNotShowInputMethod = false;
                } else {
                    hideInputMethod(v);
                }
            }
        });

        mSearchView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mNotShowInputMethod = false;
                // Returns false so the EditText still handles the touch. A user tap therefore
                // brings the keyboard back.
                return false;
            }
        });

        findViewById(R.id.search_close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setText(null);
            }
        });

        findViewById(R.id.search_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBackButtonClickedListener != null) {
                    mOnBackButtonClickedListener.onBackButtonClicked();
                }
            }
        });

        super.onFinishInflate();
    }

    private void showInputMethod(View v) {
        if (mInputMethodCallbacks != null) {
            mInputMethodCallbacks.show(v);
        }
    }

    private void hideInputMethod(View v) {
        if (mInputMethodCallbacks != null) {
            mInputMethodCallbacks.hide(v);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The listener sees keys before the IME and gets this layout as the view. If it returns
        // true the key is consumed.
        if (mPreImeKeyListener != null && mPreImeKeyListener
            .onKey(SearchEditTextLayout.this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void fadeOut() {
        fadeOut(null);
    }

    public void fadeOut(AnimUtils.AnimationCallback animationCallback) {
        AnimUtils.fadeOut(this, ANIMATION_DURATION, animationCallback);
        // The flag changes at once, before the fade ends.
        mIsFadedOut = true;
    }

    public void fadeIn() {
        AnimUtils.fadeIn(this, ANIMATION_DURATION);
        mIsFadedOut = false;
    }

    /**
     * Applies the state at once with no animation, unlike fadeIn and fadeOut.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            setAlpha(1.0f);
            setVisibility(View.VISIBLE);
            mIsFadedOut = false;
        } else {
            setAlpha(0.0f);
            setVisibility(View.GONE);
            mIsFadedOut = true;
        }
    }

    /**
     * Expands search input, optionally animating and showing the soft keyboard. It changes input
     * elevation to zero.
     */
    public void expand(boolean animate, boolean focusAndShowKeyboard) {
        Timber.d("expand animate=%b, requestFocus=%b", animate, focusAndShowKeyboard);

        // The state flag and child visibility change before any animation, so isExpanded() is true
        // at once.
        mIsExpanded = true;
        updateVisibility(true);

        if (animate) {
            AnimUtils.crossFadeViews(mExpanded, mCollapsed, ANIMATION_DURATION);

            mAnimator = ValueAnimator.ofFloat(EXPAND_MARGIN_FRACTION_START, 0.0f);
            // Set to the animation's starting fraction at once, so the first frame does not jump
            // from full margins.
            setMargins(EXPAND_MARGIN_FRACTION_START);
            prepareAnimator(true);
        } else {
            mExpanded.setVisibility(View.VISIBLE);
            mExpanded.setAlpha(1.0f);
            setMargins(0.0f);
            mCollapsed.setVisibility(View.GONE);
        }

        // Padding is saved first because a background drawable that has its own padding replaces
        // the view's padding. It is set back below.
        int paddingTop = getPaddingTop();
        int paddingStart = ViewCompat.getPaddingStart(this);
        int paddingBottom = getPaddingBottom();
        int paddingEnd = ViewCompat.getPaddingEnd(this);
        setBackgroundResource(R.drawable.search_shadow);
        ViewCompat.setElevation(this, 0f);
        ViewCompat.setPaddingRelative(this, paddingStart, paddingTop, paddingEnd, paddingBottom);
        ViewCompat.setElevation(this, 0f);

        if (focusAndShowKeyboard) {
            // Clearing focus before requesting it makes the search field report a fresh focus
            // gain, which runs the focus listener.
            mSearchView.clearFocus();
            mSearchView.requestFocus();
            mSearchView.performClick();
            showInputMethod(mSearchView);
        } else {
            // The flag is set before clearFocus, so if the field regains focus the keyboard stays
            // down.
            mNotShowInputMethod = true;
            mSearchView.clearFocus();
            hideInputMethod(mSearchView);
        }

    }

    /**
     * Collapses search input, optionally animating, and hides the soft keyboard. It restores input
     * elevation to collapsed elevation.
     */
    public void collapse(boolean applyAnimation) {
        Timber.d("collapse animate=%b", applyAnimation);

        mIsExpanded = false;
        updateVisibility(false);

        if (applyAnimation) {
            AnimUtils.crossFadeViews(mCollapsed, mExpanded, ANIMATION_DURATION);

            // Margins grow from zero back to the full collapsed values.
            mAnimator = ValueAnimator.ofFloat(0.f, 1.f);
            prepareAnimator(false);
        } else {
            mCollapsed.setVisibility(View.VISIBLE);
            mCollapsed.setAlpha(1.0f);
            setMargins(1.0f);
            mExpanded.setVisibility(View.GONE);
        }

        ViewCompat.setElevation(SearchEditTextLayout.this, mCollapsedElevation);
        setBackgroundResource(R.drawable.rounded_corner);

        mSearchView.clearFocus();
        hideInputMethod(mSearchView);
    }

    private void updateVisibility(boolean isExpand) {
        // The magnifier and collapsed box show only when collapsed; the back button, expanded box
        // and clear button show only when expanded.
        int visibility = !isExpand ? View.VISIBLE : View.GONE;
        int expandVisibility = isExpand ? View.VISIBLE : View.GONE;
        mSearchIcon.setVisibility(visibility);
        mCollapsedSearchBox.setVisibility(visibility);
        mBackButtonView.setVisibility(expandVisibility);
        mExpandedSearchBox.setVisibility(expandVisibility);
        mClearButtonView.setVisibility(expandVisibility);
    }

    /**
     * Called after mAnimator has been assigned, with margins updated from its value on each frame.
     * For example, at 0.4 a 20 px top margin becomes 8 px.
     */
    private void prepareAnimator(final boolean isExpand) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }

        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                setMargins(value);
            }
        });

        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.start();
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public boolean isFadedOut() {
        return mIsFadedOut;
    }

    /**
     * The int cast truncates, e.g. 16 * 0.8 = 12.8 gives 12. requestLayout is needed because the
     * params are changed in place.
     */
    private void setMargins(float value) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
        layoutParams.topMargin = (int) (mTopMargin * value);
        layoutParams.bottomMargin = (int) (mBottomMargin * value);
        layoutParams.leftMargin = (int) (mLeftMargin * value);
        layoutParams.rightMargin = (int) (mRightMargin * value);

        requestLayout();
    }

    /**
     * This overrides setEnabled to enable/disable search edit text.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mSearchView.setEnabled(enabled);
        mExpanded.setEnabled(enabled);
    }

    /**
     * Called when the expanded box's back button is tapped, if a listener is set.
     */
    public interface OnBackButtonClickedListener {
        void onBackButtonClicked();
    }
}
