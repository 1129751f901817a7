/*
 * Shows one Category as a square tile: an image, a name and a half-transparent tint overlay taken
 * from the category's tint color, all from the inflated category_view layout. The category comes
 * from XML attributes when inflated, or later through bind(), which also rebuilds the image's
 * background (a ripple on Lollipop and later, a plain tint fill before that). Click listeners are
 * wrapped so each click reaches the caller 150 ms late. A staggered scale-in animation, delayed by
 * the tile's position and switched off by setLockedAnimations(true), is also defined here.
 */
package com.elvodex.old.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewDebug;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.models.Category;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.views.SolidView;
import com.elvodex.android.views.SquareFrameLayout;

public class CategoryView extends SquareFrameLayout {

    private static String tag = CategoryView.class.getSimpleName();
    /**
     * Caller's listener, wrapped in setOnClickListener; read again when the delayed click runs, so
     * a later set or null takes effect.
     */
    private OnClickListener mOnClickListener;

    @ViewDebug.ExportedProperty
    private Category mCategory;

    /**
     * Set once the layout is inflated so a second init() call does not inflate category_view a
     * second time.
     */
    private boolean mAttached;
    private ImageView mImageView;
    private FrameLayout mLayout;
    private TextView mNameView;
    private SolidView mTintView;

    /**
     * Index of the tile, read from XML; each step adds 30 ms to the scale-in start delay.
     */
    private int position = 0;
    private boolean lockedAnimations = false;

    private static final int MAX_PHOTO_ANIMATION_DELAY = 600;
    private static final int USER_OPTIONS_ANIMATION_DELAY = 300;
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    public CategoryView(Context context) {
        super(context);
        init();
    }

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This TypedArray is recycled inside init(TypedArray), so it must not be used after that
        // call.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Category);
        init(a);
    }

    /**
     * Fills mCategory from the XML attributes, then inflates the views and binds them, so a tile
     * declared in a layout shows its category without any code call.
     */
    private void init(TypedArray a) {

        mCategory = new Category();
        try {
            // Attribute indices are positions in R.styleable.Category. The defaults are id 0,
            // image cat_news, tint red and position 0.
            mCategory.setId(a.getInteger(0, 0));
            mCategory.setName((String) a.getText(2));
            mCategory.setHashtag((String) a.getText(3));
            mCategory.setImageResId(a.getResourceId(1, R.drawable.cat_news));
            mCategory.setTintColor(a.getColor(4, getResources().getColor(R.color.red)));
            position = a.getInt(5, 0);

        } catch (Exception e) {
            // A failed read is only logged; mCategory keeps any fields already set and is still
            // bound below.
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the TypedArray is always returned.
            a.recycle();
        }

        init();
        bind(mCategory);
    }

    /**
     * Used by both constructors. The single-argument constructor calls only this method, so its
     * views stay empty until bind() is called.
     */
    private void init() {
        if (mCategory == null)
            mCategory = new Category();

        if (!mAttached) {
            LayoutInflater localLayoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            localLayoutInflater.inflate(R.layout.category_view, this);
            mAttached = true;
        }

        // Child 0 must be the FrameLayout root of category_view; the image, name and tint views
        // are looked up under it.
        mLayout = (FrameLayout) getChildAt(0);
        mImageView = (ImageView) mLayout.findViewById(R.id.image);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mNameView = (TextView) mLayout.findViewById(R.id.name);
        mTintView = (SolidView) mLayout.findViewById(R.id.tint);
    }

    /**
     * Stores the model only; bind() is what updates the views.
     */
    public void setCategory(Category category) {
        mCategory = category;
    }

    public Category getCategory() {
        return mCategory;
    }

    /**
     * Returns the first non-null argument, e.g. (null, "b", "c") gives "b".
     */
    private static CharSequence pickText(CharSequence c1, CharSequence c2, CharSequence def) {
        return (c1 != null ? c1 : (c2 != null ? c2 : def));
    }

    /**
     * Also stores the category as the view tag, so code holding only the View can read it back.
     */
    public void bind(Category icon) {
        setTag(icon);
        setCategory(icon);

        mImageView.setImageResource(icon.getImageResId());
        mNameView.setText(icon.getName());

        // Alpha 126 of 255 keeps only the RGB of the tint, e.g. 0xFFFF0000 becomes 0x7EFF0000.
        int color = icon.getTintColor();
        // setup color with 50% transparency
        mTintView.setColor(Color.argb(126, Color.red(color), Color.green(color), Color.blue(color)));

        // Must run after setCategory above, because the background reads its color from mCategory.
        setTintDrawable();
    }

    @SuppressLint("NewApi")
    void setTintDrawable() {
        // rectangle filled with the tint color, used as the ripple content
        RectShape shape = new RectShape();
        ShapeDrawable mask = new ShapeDrawable(shape);
        // Full-opacity tint, unlike the half-transparent overlay that bind() sets.
        mask.getPaint().setColor(mCategory.getTintColor());
        mask.getPaint().setStyle(Paint.Style.FILL);

        Drawable outer;

        // One state with an empty state set matches every state, so the ripple is always white.
        int[] colors = new int[]{0xffffffff};
        int[][] states = new int[][]{new int[]{}};
        if (Device.hasLollipopApi()) {
            outer = new RippleDrawable(new ColorStateList(states, colors), mask, null);
        } else {
            outer = mask;
        }

        ViewUtils.setBackground(mImageView, outer);
    }

    /**
     * Stores the listener and registers a wrapper that posts the real call 150 ms later. The
     * click's view is always this CategoryView.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        mOnClickListener = l;
        super.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mOnClickListener != null)
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again here because the listener can be cleared during the
                            // 150 ms delay.
                            if (mOnClickListener != null)
                                mOnClickListener.onClick(CategoryView.this);
                        }
                    }, 150);
            }
        });
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }

    /**
     * Scales the tile from 0 to 1 over 200 ms, unless animations are locked.
     */
    @TargetApi(14)
    private void animateCategory() {

        if (!lockedAnimations) {

            // currentTimeMillis() is wall-clock epoch time, far above 750, so the value is
            // negative. The delay then becomes position * 30, e.g. 90 ms for position 3.
            long duration = 750L - System.currentTimeMillis();

            if (duration < 0) {
                duration = position * 30;
            } else {
                duration += (long) (position * 30);
            }

            // Collapsed to zero size first, so the tile stays hidden until its start delay ends.
            mLayout.setScaleY(0f);
            mLayout.setScaleX(0f);
            mLayout.animate()
                    .scaleY(1f).scaleX(1f)
                    .setDuration(200)
                    .setInterpolator(INTERPOLATOR)
                    .setStartDelay(duration)
                    .start();
        }
    }

    public void setLockedAnimations(boolean lockedAnimations) {
        this.lockedAnimations = lockedAnimations;
    }


}
