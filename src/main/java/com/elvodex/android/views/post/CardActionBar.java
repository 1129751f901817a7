/*
 * Builds the action row under a feed card and forwards its button clicks to registered listeners.
 * After inflation, onFinishInflate finds the six child buttons and sets this bar as the click
 * listener on each of them. onClick matches the clicked view by identity and calls the matching
 * Callback method on every registered listener. setTheme picks the DARK or grey600 icon for the
 * share, web and post buttons and passes the theme to the like and comment child views. bind uses
 * the content's stream to choose which buttons are visible and sets the like count, and it does
 * nothing once the views have been released by recycle.
 */
package com.elvodex.android.views.post;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.interfaces.ISubscriptable;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.views.Theme;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CardActionBar extends LinearLayout implements
  View.OnClickListener,
  ISubscriptable<CardActionBar.Callback>,
  IRecyclable {


    private CardActionLikeView mLikeButton;
    private CardActionCommentView mCommentButton;
    private ImageView mOverflowButton;
    private ImageView mShareButton;
    private ImageView mPostButton;
    private ImageView mChromeButton;

    /**
     * Listeners are kept in registration order, and duplicates are allowed, so a listener
     * registered twice gets each click twice. Calling unregisterListener removes only one copy.
     */
    @NonNull
    private final List<Callback> mCallbacks = new ArrayList<>(2);
    /**
     * Every icon choice compares against DARK, so any other value, including null after recycle,
     * selects the grey600 drawables.
     */
    private Theme mTheme = Theme.DARK;

    public CardActionBar(Context context) {
        super(context);
    }

    public CardActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void registerListener(@NonNull Callback listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void unregisterListener(@NonNull Callback listener) {
        mCallbacks.remove(listener);
    }

    @Override
    public void recycle() {
        // Clearing mOverflowButton turns bind into a no-op, and clearing mLikeButton makes
        // setLikes skip. Clearing the listener list stops clicks from reaching old callers.
        mOverflowButton = null;
        mShareButton = null;
        mCommentButton = null;
        mLikeButton = null;
        mCallbacks.clear();
        mTheme = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each cast assumes the layout declares these ids with these view types. A wrong type
        // throws ClassCastException, and a missing id throws NullPointerException when the
        // listener is set below.
        mCommentButton = (CardActionCommentView) findViewById(R.id.comment);
        mLikeButton = (CardActionLikeView) findViewById(R.id.like);
        mShareButton = (ImageView) findViewById(R.id.share);
        mOverflowButton = (ImageView) findViewById(R.id.overflow);
        mPostButton = (ImageView) findViewById(R.id.post_fb);
        mChromeButton = (ImageView) findViewById(R.id.chrome);

        // All six buttons share this bar as their listener, and onClick tells them apart only by
        // reference.
        mCommentButton.setOnClickListener(this);
        mLikeButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mOverflowButton.setOnClickListener(this);
        mPostButton.setOnClickListener(this);
        mChromeButton.setOnClickListener(this);
    }

    /**
     * Must run after onFinishInflate and before recycle, because the child views are used without
     * null checks. mTheme is assigned first because each refresh method reads it. The chrome
     * button icon is not refreshed here, so it follows the new theme only on the next bind.
     */
    public void setTheme(@NonNull final Theme theme) {
        mTheme = theme;
        mCommentButton.setTheme(mTheme);
        mLikeButton.setTheme(mTheme);
        refreshOpenIcon();
        refreshPostIcon();
        refreshShareIcon();
    }


    public void bind(@NonNull IContent content) {
        Timber.d("bind(%s) stream[%d]", content, content.getStream());

        // A null overflow button means the views were never inflated or were released by recycle,
        // so nothing is bound.
        if (mOverflowButton != null) {

            // The stream is stored as an int and compared with the enum ordinal.
            if (content.getStream() == ContentStream.INSTAGRAM.ordinal()) {
                // In this branch only like, share and the chrome button stay visible. The chrome
                // button shows the instagram icon, and comment and overflow are hidden.
                setActionCommentEnabled(false);
                setActionLikeEnabled(true);
                setActionOverflowEnabled(false);
                refreshInstaIcon();

            } else {
                // In this branch the like button is hidden, and the overflow button is shown with
                // the web icon.
                setActionCommentEnabled(false);
                setActionLikeEnabled(false);
                setActionOverflowEnabled(true);
                refreshChromeIcon();
                refreshOpenIcon();
            }

            // Runs for both branches. The like view rejects a negative quantity with
            // IllegalArgumentException, so the engagement count must be zero or more.
            setLikes(content.getEngagement(), content.hasLiked());
            // In every stream, share and chrome are shown and post is hidden.
            setActionShareEnabled(true);
            setActionChromeEnabled(true);
            setActionPostEnabled(false);

        }
    }

    private void refreshShareIcon() {
        int iconRes = mTheme == Theme.DARK ? R.drawable.ic_share_variant_white_24dp : R.drawable.ic_share_variant_grey600_24dp;
        mShareButton.setImageResource(iconRes);
    }

    private void refreshOpenIcon() {
        int iconRes = mTheme == Theme.DARK ? R.drawable.ic_web_white_24dp : R.drawable.ic_web_grey600_24dp;
        mOverflowButton.setImageResource(iconRes);
    }

    private void refreshInstaIcon() {
        int iconRes = mTheme == Theme.DARK ? R.drawable.ic_instagram_white_24dp : R.drawable.ic_instagram_grey600_24dp;
        mChromeButton.setImageResource(iconRes);
    }

    private void refreshOverflowIcon() {
        int iconRes = mTheme == Theme.DARK ? R.drawable.ic_dots_vertical_white_24dp : R.drawable.ic_dots_vertical_grey600_24dp;
        mOverflowButton.setImageResource(iconRes);
    }

    private void refreshPostIcon() {
        int iconRes = mTheme == Theme.DARK ? R.drawable.ic_facebook_white_24dp : R.drawable.ic_facebook_box_grey600_24dp;
        mPostButton.setImageResource(iconRes);
    }

    private void refreshChromeIcon() {
        int iconRes = mTheme == Theme.DARK ? R.drawable.ic_chrome_white_24dp : R.drawable.ic_google_chrome_grey600_24dp;
        mChromeButton.setImageResource(iconRes);
    }

    /**
     * A click on the overflow button is reported as onOpenButtonClick, and a view that matches no
     * button is ignored. A listener that registers or unregisters during dispatch changes the list
     * being iterated, which makes the ArrayList iterator throw ConcurrentModificationException.
     */
    @Override
    public void onClick(View v) {
        if (mCommentButton == v) {
            for (Callback callback : mCallbacks) {
                callback.onCommentButtonClick(v);
            }
        } else if (mLikeButton == v) {
            for (Callback callback : mCallbacks) {
                callback.onLikeButtonClick(v);
            }
        } else if (mShareButton == v) {
            for (Callback callback : mCallbacks) {
                callback.onShareButtonClick(v);
            }
        } else if (mPostButton == v) {
            for (Callback callback : mCallbacks) {
                callback.onPostButtonClick(v);
            }
        } else if (mOverflowButton == v) {
            for (Callback callback : mCallbacks) {
                callback.onOpenButtonClick(v);
            }
        } else if (mChromeButton == v) {
            for (Callback callback : mCallbacks) {
                callback.onChromeButtonClick(v);
            }
        }
    }

    /**
     * These setters change visibility through ViewUtils.setVisible, not the views' enabled state.
     */
    public void setActionCommentEnabled(boolean enabled) {
        ViewUtils.setVisible(mCommentButton, enabled);
    }

    public void setActionLikeEnabled(boolean enabled) {
        ViewUtils.setVisible(mLikeButton, enabled);
    }

    public void setActionOverflowEnabled(boolean enabled) {
        ViewUtils.setVisible(mOverflowButton, enabled);
    }

    public void setActionPostEnabled(boolean enabled) {
        ViewUtils.setVisible(mPostButton, enabled);
    }

    public void setActionShareEnabled(boolean enabled) {
        ViewUtils.setVisible(mShareButton, enabled);
    }

    public void setActionChromeEnabled(boolean enabled) {
        ViewUtils.setVisible(mChromeButton, enabled);
    }

    public void setLikes(int quantity, boolean hasLiked) {
        // The check makes this call skip quietly after recycle has cleared the like button.
        if (mLikeButton != null) {
            mLikeButton.setQuantity(quantity);
            mLikeButton.setLiked(hasLiked);
        }
    }

    /**
     * Each button has its own method, and each method receives the view that was clicked.
     */
    public interface Callback {

        void onCommentButtonClick(View v);

        void onLikeButtonClick(View v);

        void onShareButtonClick(View v);

        void onOpenButtonClick(View v);

        void onPostButtonClick(View v);

        void onChromeButtonClick(View v);
    }
}
