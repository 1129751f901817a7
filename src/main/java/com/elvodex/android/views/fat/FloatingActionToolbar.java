/*
 * Hosts a floating action button and a toolbar container and morphs between them. A click on the
 * button fades it and slides it toward the container's vertical center, while a circular reveal
 * grows the container from the button's horizontal center; collapse() shrinks the reveal back to
 * zero and restores the button. show() and hide() scale the button in or out, but while the
 * toolbar is open they only record the wanted state and collapse, and the collapse end listener
 * applies that state. The start and end times of the latest reveal are kept, so a reversal partway
 * through starts from the current radius and takes a proportional share of the full duration.
 */
package com.elvodex.android.views.fat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lantaro.core.interfaces.IFloatingActionToolbar;
import com.lantaro.core.utils.FloatProperty;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.streams.Stream;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import timber.log.Timber;

public class FloatingActionToolbar extends RevealFrameLayout implements IFloatingActionToolbar {

	/**
	 * Toolbar row found by id fab_container; every child must be a FloatingActionToolbarItem,
	 * because updateStreamsNewCount and the expand listener cast them.
	 */
	private ViewGroup mContainer;
	private FloatingActionButton mFab;

	/**
	 * Uptime bounds of the latest reveal, with its start delay included, read by
	 * getCurRevealProgress; mAnimatorExpanding tells which direction that reveal ran.
	 */
	private long mAnimatorStart;
	private long mAnimatorEnd;
	private boolean mAnimatorExpanding;

	private ObjectAnimator mFabAnimator;
	private SupportAnimator mAnimator;

	/**
	 * Reveal geometry filled in by the step posted from onSizeChanged; it stays zero until that
	 * step runs.
	 */
	private int mFabCenterX;
	private int mFabCenterExpandingY;
	private int mFatCenterY;
	private float mFatExpandingRadius;

	/**
	 * Wanted button visibility; while the toolbar is expanded, mCollapseListener applies it once
	 * collapsing ends.
	 */
	private boolean mFabShown = true;
	private boolean mFatExpanded;
	private boolean mFabForceHidden;

	public FloatingActionToolbar(Context context) {
		super(context);
	}

	public FloatingActionToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Setting true hides the button at once and makes show() do nothing; clearing it does not show
	 * the button again, so the caller must call show().
	 */
	public void setForceHidden(boolean hidden) {

		mFabForceHidden = hidden;
		if( hidden ){
			hide();
		}

	}

	public boolean isForceHidden() {

		return mFabForceHidden;

	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		mContainer = (ViewGroup) findViewById(R.id.fab_container);
		// The container starts hidden, and the expand listener makes it visible when the reveal
		// starts.
		mContainer.setVisibility(INVISIBLE);
		mFab = (FloatingActionButton) findViewById(R.id.fab);
		mFab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				expand();
			}
		});

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// compute the reveal center and radius once the children are laid out
		post(new Runnable() {
			@Override
			public void run() {

				// x is the button's horizontal center and y the container's vertical center, both
				// in this layout's coordinates. The radius is the largest distance from that point
				// to any of the four container corners, so the full circle covers the container: a
				// 0..400 by 0..100 container with x=350 and y=50 gives hypot(-350,-50) ≈ 353.6.
				int x = (mFab.getLeft() + mFab.getRight()) / 2;
				int y = (mContainer.getTop() + mContainer.getBottom()) / 2;
				double diagonal = 0;
				diagonal = Math.max( diagonal, Math.hypot( mContainer.getLeft() - x, mContainer.getTop() - y ) );
				diagonal = Math.max( diagonal, Math.hypot( mContainer.getLeft() - x, mContainer.getBottom() - y ) );
				diagonal = Math.max( diagonal, Math.hypot( mContainer.getRight() - x, mContainer.getTop() - y ) );
				diagonal = Math.max( diagonal, Math.hypot( mContainer.getRight() - x, mContainer.getBottom() - y ) );

				mFabCenterX = x;
				mFabCenterExpandingY = y;
				// The reveal y is half the container height measured from the container's own top,
				// while mFabCenterExpandingY stays in parent coordinates for the button's slide.
				mFatCenterY = mContainer.getHeight() / 2;
				mFatExpandingRadius = (float) diagonal;

			}
		});

	}

	// FloatingActionToolbar implementation
	// ------------------------------------------------------------------------

	@Override
	public void show() {

		show(true);

	}

	private void show(boolean animated) {

		Timber.v("show[%b] forceHidden[%b]", animated, mFabForceHidden);
		if (mFabForceHidden) {
			return;
		}

		// When expanded, the shown state is applied by mCollapseListener at the end of the
		// collapse rather than here.
		if (mFatExpanded) {
			mFabShown = true;
			collapse();
		} else if (!mFabShown) {
			mFabShown = true;
			if ( animated ) {
				performFabShow();
			} else {
				performFabShowImmediate();
			}
		}

	}

	private void performFabShowImmediate() {

		mFab.setScaleX(1.0f);
		mFab.setScaleY(1.0f);
		mFab.setAlpha(1.0f);
		mFab.setVisibility(View.VISIBLE);

	}

	private void performFabShow() {
		mFab.setVisibility(View.VISIBLE);
		mFab.animate()
				.scaleX(1.0f)
				.scaleY(1.0f)
				.alpha(1.0f)
				.setStartDelay(0)
				.setDuration(120);
	}

	@Override
	public void hide() {

		Timber.v("hide expanded[%b] shown[%b]", mFatExpanded, mFabShown);
		if (mFatExpanded) {
			mFabShown = false;
			collapse();
		} else if (mFabShown) {
			mFabShown = false;
			performFabHide();
		}

	}

	/**
	 * Hiding keeps the button VISIBLE and only shrinks it to scale 0 with alpha 0.4, so it can be
	 * scaled back without changing visibility.
	 */
	private void performFabHide() {
		mFab.setVisibility(View.VISIBLE);
		mFab.animate()
				.scaleX(0.0f)
				.scaleY(0.0f)
				.alpha(0.4f)
				.setStartDelay(0)
				.setDuration(120);
	}

	@Override
	public boolean isFabShown() {

		return mFabShown;

	}

	@Override
	public void expand() {
		expand(true);
	}

	@Override
	public void showExpand(boolean animated) {

		Timber.v("showExpand[%b]", animated);
		if (!mFatExpanded) {
			// If the button is force-hidden, show(false) returns early, mFabShown stays false, and
			// expand(animated) then does nothing.
			mFabShown = false; // force FAB to show
			show(false);
			expand(animated);
		}

	}

	private void expand(boolean animated) {

		Timber.v("expand expanded[%b] shown[%b]", mFatExpanded, mFabShown);
		// Expanding needs a shown, collapsed button, so repeated clicks while the toolbar is open
		// are ignored.
		if (!mFabShown || mFatExpanded) {
			return;
		}

		mFatExpanded = true;

		// The top and bottom sum is halved in integer arithmetic before the float conversion;
		// fabOffsetY is how far the button must move to sit on the container's center line.
		float fabCenterY = (mFab.getTop() + mFab.getBottom()) / 2;
		final float fabOffsetY = mFabCenterExpandingY - fabCenterY;

		mFab.animate().cancel();
		// Badge texts are refreshed before the expand listener hides them and later shows them
		// again.
		updateStreamsNewCount();
		// Without animation the end state is set directly and both listener callbacks are fired in
		// order, so container visibility and badges follow the same path; the timing fields are
		// left unchanged.
		if( !ViewUtils.isAnimatable(this)  ){

			mFab.setAlpha(0.6f);
			mFab.setTranslationY(fabOffsetY);
			mExpandListener.onAnimationStart();
			mExpandListener.onAnimationEnd();

		} else {

			if (mFabAnimator != null) {
				mFabAnimator.cancel();
			}

			// The property ignores its target and maps the animated value v in 0..1 to button
			// alpha 0.6-0.4v (0.6 down to 0.2) and translation fabOffsetY*v; mValue only serves
			// get().
			mFabAnimator = ObjectAnimator.ofFloat(this, new FloatProperty<Object>("no-one-cares") {

				private float mValue;

				@Override
				public Float get(Object object) {
					return mValue;
				}

				@Override
				public void setValue(Object object, float value) {
					mValue = value;
					mFab.setAlpha(0.6f - 0.4f * value);
					mFab.setTranslationY(fabOffsetY * value);
				}

			}, new float[]{0f, 1f});
			mFabAnimator.setDuration(animated ? 150 : 0);
			mFabAnimator.start();

			// The new reveal continues from the current one, starting at the current radius and
			// taking only the remaining share of 350 ms: progress 0.25 gives radius 0.25*R and
			// duration round(350*0.75)=263 ms.
			float progress = getCurRevealProgress();
			float radius = progress * mFatExpandingRadius;
			if (mAnimator != null) {
				mAnimator.cancel();
			}

			mAnimator = ViewAnimationUtils.createCircularReveal(
					mContainer,
					mFabCenterX, mFatCenterY,
					radius, mFatExpandingRadius);
			mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			mAnimator.addListener(mExpandListener);
			mAnimator.setStartDelay(animated ? 100 : 0);
			mAnimator.setDuration(Math.round((animated ? 350 : 0) * (1f - progress)));
			mAnimator.start();

			mAnimatorExpanding = true;
			// The recorded start includes the start delay, which is what getCurRevealProgress
			// compares against.
			mAnimatorStart = SystemClock.uptimeMillis() + mAnimator.getStartDelay();
			mAnimatorEnd = mAnimatorStart + mAnimator.getDuration();

		}

	}

	/**
	 * updates the new items notification bubble.
	 */
	private void updateStreamsNewCount() {

		// Each child's tag must be null or a Stream; children with a null tag are skipped and keep
		// their previous badge.
		int childCount = mContainer.getChildCount();
		for (int idx = 0; idx < childCount; idx++) {
			FloatingActionToolbarItem view = (FloatingActionToolbarItem) mContainer.getChildAt(idx);

			Stream stream = (Stream) view.getTag();

			if( stream != null ) {
				long newFeedsCount = stream.getStreamManager().getNewFeedCount();
				Timber.d(	"FAT updateStreamsNewCount stream[%s] view[%d] getNewFeedsCount[%d]",
							getContext().getString(stream.getResourceTitle()),
							idx,
							newFeedsCount
				);
				view.setNewCount( newFeedsCount );
			}
		}

	}

	@Override
	public void collapse() {

		Timber.v("collapse expanded[%b] shown[%b]", mFatExpanded, mFabShown);
		if (!mFatExpanded) {
			return;
		}

		mFatExpanded = false;

		mFab.animate().cancel();
		if( !ViewUtils.isAnimatable(this)  ){

			mFab.setAlpha(1f);
			mFab.setTranslationY(0);
			mCollapseListener.onAnimationStart();
			mCollapseListener.onAnimationEnd();

		} else {

			if (mFabAnimator != null) {
				mFabAnimator.cancel();
			}
			// The button returns to full alpha and its resting position after a 300 ms delay;
			// setListener(null) clears any listener previously set on the view's property
			// animator.
			mFab.animate()
					.alpha(1f)
					.translationY(0)
					.setStartDelay(300)
					.setDuration(150)
					.setListener(null);

			// The collapse shrinks from the current radius to zero in 350*progress ms, so a
			// collapse right after a half-finished expand takes about 175 ms.
			float progress = getCurRevealProgress();
			float radius = progress * mFatExpandingRadius;
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			mAnimator = ViewAnimationUtils.createCircularReveal(
					mContainer,
					mFabCenterX, mFatCenterY,
					radius, 0f);
			mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			mAnimator.addListener(mCollapseListener);
			mAnimator.setDuration(Math.round(350f * progress));
			mAnimator.start();

			mAnimatorExpanding = false;
			mAnimatorStart = SystemClock.uptimeMillis() + mAnimator.getStartDelay();
			mAnimatorEnd = mAnimatorStart + mAnimator.getDuration();

		}

	}

	/**
	 * Progress is the open fraction of the reveal at this moment. Before the start it is the
	 * direction's starting value, after the end its final value, and in between (now-start)/total
	 * when expanding or (end-now)/total when collapsing; a collapse from 1000 to 1350 read at 1100
	 * gives 250/350 ≈ 0.714. Before any reveal has run, both bounds are 0, so progress is 0.
	 */
	private float getCurRevealProgress() {

		float progress;
		long now = SystemClock.uptimeMillis();
		if (now <= mAnimatorStart) {
			progress = mAnimatorExpanding ? 0 : 1f;
		} else if (now >= mAnimatorEnd) {
			progress = mAnimatorExpanding ? 1f : 0;
		} else {
			double total = mAnimatorEnd - mAnimatorStart;
			double current = mAnimatorEnd - now;
			double ratio = current / total;
			if (mAnimatorExpanding) {
				ratio = 1.0 - ratio;
			}
			progress = (float) ratio;
		}
		return progress;

	}

	/**
	 * No-op base, so the two listeners below override only the callbacks they use.
	 */
	private static class SupportAnimListenerAdapter implements SupportAnimator.AnimatorListener {

		@Override
		public void onAnimationStart() {

		}

		@Override
		public void onAnimationEnd() {

		}

		@Override
		public void onAnimationCancel() {

		}

		@Override
		public void onAnimationRepeat() {

		}

	}

	@NonNull
	private final SupportAnimator.AnimatorListener mExpandListener = new SupportAnimListenerAdapter() {

		@Override
		public void onAnimationStart() {

			// The button stays unclickable while the toolbar is open; mCollapseListener re-enables
			// it.
			mFab.setClickable(false);
			mContainer.setVisibility(VISIBLE);

			// slide in menu items
			int count = mContainer.getChildCount();
			// idx counts down, so the last child moves first and each earlier one waits 60 ms
			// more; with three items the delays are 120, 60 and 0 ms. Each item fades in while
			// sliding from half its width to the right, with its badge hidden.
			int idx = count - 1;
			for (int i = 0; i < count; i++) {
				FloatingActionToolbarItem view = (FloatingActionToolbarItem) mContainer.getChildAt(i);
				view.hideNewCount();
				view.setAlpha(0);
				view.setTranslationX(view.getWidth() / 2);
				view.animate().alpha(1f).translationX(0).setStartDelay(idx * 60).setDuration(200L);
				idx--;
			}

		}

		@Override
		public void onAnimationEnd() {

			super.onAnimationEnd();
			// At the end the button is hidden and each item's badge pops in if it has text.
			mFab.setVisibility(INVISIBLE);

			int count = mContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				FloatingActionToolbarItem view = (FloatingActionToolbarItem) mContainer.getChildAt(i);

				view.showNewCount();
			}

		}

	};

	@NonNull
	private final SupportAnimator.AnimatorListener mCollapseListener = new SupportAnimListenerAdapter() {

		@Override
		public void onAnimationStart() {

			// The button becomes visible again as the reveal starts closing; collapse() animates
			// its alpha and position back.
			mFab.setVisibility(View.VISIBLE);

		}

		@Override
		public void onAnimationEnd() {

			mContainer.setVisibility(INVISIBLE);
			mFab.setClickable(true);

			// Applies the state recorded by show() or hide() during expansion, and restores the
			// button's scale after the expand.
			if (mFabShown) {
				performFabShow();
			} else {
				performFabHide();
			}

		}

	};

	@Override
	public boolean isExpanded() {

		return mFatExpanded;

	}

}
