/*
 * A toolbar entry that inflates view_item_fat into itself, showing an icon and a white balloon
 * badge for a new-item count, over a dark circular ripple whose hotspot follows touches. Clicks on
 * the item are forwarded, with the item as the view, to the listener given to setCallback. The
 * toolbar drives the badge: setNewCount sets its text and visibility, hideNewCount hides it during
 * slide-in, and showNewCount animates it back when it has text.
 */
package com.elvodex.android.views.fat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import codetail.graphics.drawables.DrawableHotspotTouch;
import codetail.graphics.drawables.LollipopDrawable;
import codetail.graphics.drawables.LollipopDrawablesCompat;

import com.lantaro.core.utils.StringUtils;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.drawables.BaloonDrawable;

import timber.log.Timber;

public class FloatingActionToolbarItem extends FrameLayout {

	/**
	 * Shared by all items and set on each badge's property animator in initViews, so the pop-in in
	 * startShowAnimation eases.
	 */
	private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

	ImageView mIconView;
	TextView mNewCountView;
	OnClickListener mCallback;
	private boolean mAttached = false;
	private CharSequence mNewCountTxt = null;
	/**
	 * -1 means no icon attribute was given.
	 */
	private int mImageResId = -1;

	public FloatingActionToolbarItem( Context context ) {

		super( context );

		init();

	}

	public FloatingActionToolbarItem( Context context, AttributeSet attrs, int style ) {

		super( context, attrs, style );
		TypedArray attributeArray =
				context.obtainStyledAttributes(
						attrs,
						R.styleable.FloatingActionToolbarItem,
						style, 0 );

		init( attributeArray );

	}

	/**
	 * Delegates to the three-argument constructor, which already reads the attributes and inflates
	 * the layout. The attributes are then read, and initViews run, a second time, while mAttached
	 * keeps the layout from being inflated twice.
	 */
	public FloatingActionToolbarItem( Context context, AttributeSet attrs ) {

		this( context, attrs, 0 );

		TypedArray attributeArray =
				context.obtainStyledAttributes(
						attrs,
						R.styleable.FloatingActionToolbarItem );

		init( attributeArray );

	}

	public void setCallback( OnClickListener listener ) {

		mCallback = listener;

	}

	private void init( TypedArray attributeArray ) {

		try {
			// Index 1 of the styleable holds the badge text and index 0 the icon resource; the
			// array is recycled even when reading fails.
			mNewCountTxt = attributeArray.getText( 1 );
			mImageResId = attributeArray.getResourceId( 0, -1 );
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			attributeArray.recycle();
		}

		init();
	}

	private void init() {

		// Guards against inflating view_item_fat again when init runs more than once for one item.
		if (!mAttached) {
			LayoutInflater inflater =
					(LayoutInflater) getContext()
							.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

			inflater.inflate(R.layout.view_item_fat, this);

			mAttached = true;
		}

		initViews();
	}

	private void initViews() {

		mIconView = (ImageView) findViewById( R.id.icon );
		if( mImageResId != -1 ) {
			mIconView.setImageResource( mImageResId );
		}

		mNewCountView = (TextView) findViewById( R.id.new_count );
		mNewCountView.setBackground(new BaloonDrawable(Color.WHITE));
		mNewCountView.animate().setInterpolator(INTERPOLATOR);
		if( mNewCountTxt != null ) {
			mNewCountView.setText( mNewCountTxt );
		}

		// The ripple must be a LollipopDrawable, both for the cast and so DrawableHotspotTouch can
		// move its hotspot.
		final LollipopDrawable draw = (LollipopDrawable) LollipopDrawablesCompat.getDrawable(getContext().getResources(), R.drawable.ripple_circle_dark);
		ViewUtils.Compat.setBackground(this, draw);
		this.setOnTouchListener(new DrawableHotspotTouch(draw));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCallback != null) {
					mCallback.onClick(view);
				}
			}
		});

	}

	/**
	 * Finalise inflating a view from XML.  This is called as the last phase
	 * of inflation, after all child views have been added.
	 *
	 * <p>Even if the subclass overrides onFinishInflate, they should always be
	 * sure to call the super method, so that we get called.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setImageDrawable( @NonNull Drawable image ) {

		mIconView.setImageDrawable(image);

	}
	public void setImageResource( @DrawableRes int imageResId ) {

		mIconView.setImageResource( imageResId );

	}

	/**
	 * A count of 0 gives empty text and hides the badge, -1 gives "new", 100 or more gives "99+",
	 * and any other value its digits: 150 shows 99+ and 7 shows 7.
	 */
	public void setNewCount( long newCount ) {

		mNewCountView.setText(
				(newCount == 0 ) ? ""
						: (newCount == -1) ? "new"
						: (newCount >= 100) ? "99+" : ""+newCount );

		Timber.d(	"setNewCount getNewFeedsCount[%d]txt[%s]",
					newCount,
					mNewCountView.getText() );

		ViewUtils.setVisible(mNewCountView, (newCount != 0));

	}

	/**
	 * Empty text, as set for a count of 0, leaves the badge hidden.
	 */
	public void showNewCount() {

		if ( StringUtils.isNotEmpty( mNewCountView.getText() ) ) {
			startShowAnimation();
		}

	}

	/**
	 * The badge starts at alpha 0 and scale 0.1 and grows to full size over 300 ms after a 100 ms
	 * delay.
	 */
	private void startShowAnimation() {

		mNewCountView.setAlpha(0.0f);
		mNewCountView.setScaleX(0.1f);
		mNewCountView.setScaleY(0.1f);
		ViewUtils.setVisible( mNewCountView, true );
		mNewCountView.animate().setDuration(300).setStartDelay(100)
				.alpha(1.0f)
				.scaleX(1.0f)
				.scaleY(1.0f);

	}

	public void hideNewCount() {
		ViewUtils.setVisible(mNewCountView, false);
	}

}
