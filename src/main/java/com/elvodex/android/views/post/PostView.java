/*
 * A feed card that passes child lookup and binding to a PostViewHelper created with Theme.LIGHT,
 * and passes expand and collapse to a CardExpander. During an expand or collapse animation, the
 * body's LinearLayout params switch to height 0 with weight 1, so the body fills the height being
 * animated. When the animation ends or is cancelled, the params return to WRAP_CONTENT and a
 * collapsed body is limited to 3 lines again. bind decides from the stream whether the card can
 * expand, then applies the content's open state without animation.
 */
package com.elvodex.android.views.post;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import codetail.graphics.drawables.DrawableHotspotTouch;
import codetail.graphics.drawables.LollipopDrawable;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.RippleUtils;
import com.lantaro.core.utils.power.PowerSaveDetector;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.interfaces.corgi.IFeedCardItem;
import com.elvodex.android.utils.views.ViewExpander;
import com.elvodex.android.views.Theme;

import timber.log.Timber;

public class PostView extends FrameLayout implements IFeedCardItem, IRecyclable {

    /**
     * Stays false until bind runs. While it is false, expand and collapse do nothing, which is
     * always the case for the INSTAGRAM stream.
     */
    protected boolean mIsExpandable = false;

    @NonNull
    protected final PostViewHelper mPostViewHelper = new PostViewHelper(Theme.LIGHT);

    @NonNull
    protected final ViewExpander mViewExpander = new PostViewHelper.CardExpander(this) {

        @Override
        protected void onExpand(boolean animate) {
            TextView title = mPostViewHelper.getTitleTextView();
            TextView body = mPostViewHelper.getBodyTextView();
            assert body != null;

            // Restores WRAP_CONTENT height before the line limits are changed, in case an earlier
            // animation left the body using weight.
            makeLayoutSolid(body);

            // Expanding removes the line limit on both the title and the body.
            title.setMaxLines(Integer.MAX_VALUE);
            body.setMaxLines(Integer.MAX_VALUE);

            body.requestLayout();
        }

        @Override
        protected void onCollapse(boolean animate) {
            TextView body = mPostViewHelper.getBodyTextView();
            assert body != null;

            makeLayoutSolid(body);

            body.setMaxLines(3);
            body.requestLayout();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);

            TextView body = mPostViewHelper.getBodyTextView();
            assert body != null;

            // Simple line breaking is used only while the animation runs, and high-quality
            // breaking is restored in onAnimationCancelOrEnd.
            if (Device.hasMarshmallowApi())
                body.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);

            makeLayoutFluid(body);

            body.requestLayout();

            // While the card is not expanded, the 3-line limit is lifted so the body's text can
            // show as the height animates. The limit is put back at the end if the card is still
            // not expanded.
            if (!isExpanded()) {
                body.setMaxLines(Integer.MAX_VALUE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);

            onAnimationCancelOrEnd();
        }

        // End and cancel run the same cleanup.
        @Override
        public void onAnimationEnd(Animator animation) {
            onAnimationCancelOrEnd();
        }

        private void onAnimationCancelOrEnd() {
            TextView body = mPostViewHelper.getBodyTextView();
            assert body != null;

            makeLayoutSolid(body);
            // Resets the card's own height to WRAP_CONTENT so the card sizes to its content again.
            ViewUtils.setHeight(PostView.this, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (Device.hasMarshmallowApi())
                body.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);

            if (!isExpanded()) {
                body.setMaxLines(3);
            }
        }

    };

    public PostView(Context context) {
        super(context);
    }

    public PostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @NonNull
    public PostViewHelper getHelper() {
        return mPostViewHelper;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The helper's init must run here, before bind, so the helper has this view to work on.
        mPostViewHelper.init(this);

        View foregroundView = findViewById(R.id.foreground);

        // When power saving is on, the foreground view is removed from its parent, and no ripple
        // or touch listener is installed.
        if (PowerSaveDetector.isNotPowerSaving()) {

            LollipopDrawable drawable = RippleUtils.getRipple(getResources(), R.drawable.ripple_selector_light);
            ViewUtils.Compat.setBackground(foregroundView, drawable);

            DrawableHotspotTouch touch = new DrawableHotspotTouch(drawable);
            touch.setInsideScrollContainer(true, 200);
            setOnTouchListener(touch);

        } else {
            ViewUtils.removeViewParent(foregroundView);
        }
    }

    @Override
    public void expand(boolean animate) {
        if (mIsExpandable) {
            mViewExpander.expand(animate);
        }
    }

    @Override
    public void collapse(boolean animate) {
        if (mIsExpandable) {
            mViewExpander.collapse(animate);
        }
    }

    @Override
    public boolean isExpanded() {
        return mViewExpander.isExpanded();
    }


    private void makeLayoutFluid(@NonNull View view) {
        // Requires the view's parent to be a LinearLayout, or the cast throws ClassCastException.
        // The params are changed in place, so callers must request a layout afterwards.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.height = 0;
        lp.weight = 1f;
    }

    private void makeLayoutSolid(@NonNull View view) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.weight = 0f;
    }

    @Override
    public void setInternalOnClickListener(@Nullable OnClickListener listener) {
        setOnClickListener(listener);
    }

    @Override
    public void bind(@NonNull IContent content) {

        // This flag is set before expand or collapse is called, because both check it. For the
        // INSTAGRAM stream, both calls then leave the layout as it is.
        mIsExpandable = content.getStream() != ContentStream.INSTAGRAM.ordinal();
        mPostViewHelper.bind(content);

        expand(false);

        // Content marked open is shown expanded and all other content is shown collapsed, both
        // without animation.
        if (content.isOpen()) {
            Timber.d("bind: expand");
            expand(false);
        } else {
            Timber.d("bind: collapse");
            collapse(false);
        }
    }

    @Override
    public void recycle() {
        // The helper field is final and set when the object is built, so recycle passes the call
        // straight to it.
        if (mPostViewHelper != null) {
            mPostViewHelper.recycle();
        }
    }
}
