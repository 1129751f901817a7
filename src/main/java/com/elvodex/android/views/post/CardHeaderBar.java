/*
 * Shows the header of a feed card: author name, relative timestamp, optional location, avatar and
 * a stream icon. onFinishInflate looks up the child views, and bind fills text, time and location
 * from IContent, then starts an avatar load through Images.loadSource. Both setTheme and
 * setStreamIconResource end in refreshStreamIcon, which picks the dark or light resource by mTheme
 * and hides the icon when that resource is 0. recycle clears the avatar and stream icon drawables
 * and drops those references, after which setAvatarDrawable only logs a warning and returns.
 */
package com.elvodex.android.views.post;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantaro.core.Appz;
import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.IContentLocation;
import com.lantaro.core.utils.views.ViewUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.elvodex.android.Binfo;
import com.elvodex.android.R;
import com.elvodex.android.drawables.CircleDrawable;
import com.elvodex.android.images.glide.Images;
import com.elvodex.android.views.Theme;
import com.elvodex.android.views.TimestampView;

import timber.log.Timber;

public class CardHeaderBar extends LinearLayout implements IRecyclable {
    private final static boolean CLICKABLE_STREAM_ICON = Binfo.EDITION != Appz.Edition.ACHEP;

    private TextView mAuthorTextView, mLocationTextView;
    private RoundedImageView mAvatarImageView;

    /**
     * Created on the first brand color other than -1, then reused for later colors.
     */
    private CircleDrawable mDrawable;
    private TimestampView mTimestampTextView;
    private ImageView mStreamIconImageView;
    /**
     * Both ids stay 0 until setStreamIconResource is called, and 0 keeps the stream icon hidden.
     */
    private int mStreamIconResDark;
    private int mStreamIconResLight;
    /**
     * Stays null until setTheme is called. Because null is not DARK, the light stream icon
     * resource is used until then.
     */
    private Theme mTheme;

    public CardHeaderBar(Context context) {
        super(context);
    }

    public CardHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTimestampTextView = (TimestampView) findViewById(R.id.timestamp);
        mTimestampTextView.setShortFormating(true);
        // placeholder time until bind() sets the real one
        mTimestampTextView.setSinceTime(System.currentTimeMillis() - Math.round(6E07 * Math.random()));
        mStreamIconImageView = (ImageView) findViewById(R.id.streamicon);

        mAvatarImageView = (RoundedImageView) findViewById(R.id.avatar);
        mAuthorTextView = (TextView) findViewById(R.id.author);
        mLocationTextView = (TextView) findViewById(R.id.location);
    }


    /**
     * Needs onFinishInflate to have run, because the stream icon view is used directly.
     */
    public void setStreamIconClickListener(final View.OnClickListener clickListener) {
        mStreamIconImageView.setOnClickListener(clickListener);
    }


    @NonNull
    public TextView getTitleTextView() {
        return mAuthorTextView;
    }

    public void setTheme(@NonNull Theme theme) {
        mTheme = theme;
        refreshStreamIcon();

        // The timestamp uses the secondary text color and the author uses the primary text color,
        // each in the dark or light variant.
        mTimestampTextView.setTextColor(getResources().getColor(theme == Theme.DARK ? R.color.secondary_text_default_material_dark : R.color.secondary_text_default_material_light));
        mAuthorTextView.setTextColor(getResources().getColor(theme == Theme.DARK ? R.color.primary_text_default_material_dark : R.color.primary_text_default_material_light));
    }

    /**
     * Favicons are drawn square with padding, and all other images are drawn as ovals.
     */
    public void setAvatarDrawable(@Nullable Drawable drawable, boolean isFavicon) {
        setAvatarDrawable(drawable, isFavicon, !isFavicon);
    }

    public void setAvatarDrawable(@Nullable Drawable drawable, boolean isFavicon, boolean oval) {
        if (mAvatarImageView == null) {
            Timber.w("setAvatarDrawable avatarImage is null");
            return;
        }

        mAvatarImageView.setImageDrawable(drawable);

        mAvatarImageView.setOval(oval);

        // The padding centers a favicon inside the avatar box. For example, an avatar of 40px and
        // a favicon of 24px gives (40-24)/2 = 8px on each side. Integer division drops odd
        // remainders, so 41 and 24 also give 8px.
        int padding;
        if (isFavicon) {
            Resources res = getResources();
            int avatarSize = res.getDimensionPixelSize(R.dimen.corgi_feed_card_avatar_size);
            int faviconSize = res.getDimensionPixelSize(R.dimen.corgi_feed_card_favicon_size);
            padding = (avatarSize - faviconSize) / 2;
        } else {
            padding = 0;
        }

        mAvatarImageView.setPadding(padding, padding, padding, padding);
    }

    public ImageView getAvatarImageView() {
        return mAvatarImageView;
    }

    public void setAuthorText(@NonNull CharSequence cs) {
        mAuthorTextView.setText(cs);
    }

    public void setAuthorColor(@ColorInt @NonNull int color) {
        mAuthorTextView.setTextColor(color);
    }

    public void setLocation(IContentLocation location) {
        // A null location or an empty name clears the text and hides the view.
        boolean show = location != null && !TextUtils.isEmpty(location.getName());
        if (show)
            mLocationTextView.setText(location.getName());
        else
            mLocationTextView.setText("");
        ViewUtils.setVisible(mLocationTextView, show);
    }

    public void setTime(long time) {
        // A time of -1 means there is no date, so the timestamp is hidden instead of showing a
        // value.
        if (time == -1) {
            mTimestampTextView.setSinceTime(-1);
            mTimestampTextView.setVisibility(View.GONE);
        } else {
            mTimestampTextView.setVisibility(View.VISIBLE);
            mTimestampTextView.setSinceTime(time);
        }
    }

    public void setStreamIconResource(@DrawableRes int drawableResDark, @DrawableRes int drawableResLight) {
        mStreamIconResDark = drawableResDark;
        mStreamIconResLight = drawableResLight;
        refreshStreamIcon();
    }

    public void setBrandColor(int brandColor) {
        // -1 removes the circle background. Because opaque white as an int is also -1
        // (0xFFFFFFFF), passing it removes the background rather than drawing a white circle.
        if (brandColor == -1) {
            ViewUtils.Compat.setBackground(mAvatarImageView, null);
        } else {
            if (mDrawable == null) {
                mDrawable = new CircleDrawable();
            }
            // The shared CircleDrawable is attached before its color is set, so repeated calls
            // only recolor one drawable.
            ViewUtils.Compat.setBackground(mAvatarImageView, mDrawable);
            mDrawable.setColor(brandColor);
        }
    }

    private void refreshStreamIcon() {
        if (mStreamIconImageView != null) {
            int icon = mTheme == Theme.DARK ? mStreamIconResDark : mStreamIconResLight;
            // A resource of 0 for the current theme clears the image and removes the icon from
            // layout with GONE.
            if (icon == 0) {
                mStreamIconImageView.setImageDrawable(null);
                mStreamIconImageView.setVisibility(GONE);
            } else {
                mStreamIconImageView.setImageResource(icon);
                mStreamIconImageView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void recycle() {
        // After this, setAvatarDrawable logs and returns, and getAvatarImageView returns null.
        if (mStreamIconImageView != null) mStreamIconImageView.setImageDrawable(null);
        if (mAvatarImageView != null) {
            ViewUtils.Compat.setBackground(mAvatarImageView, null);
            mAvatarImageView.setImageDrawable(null);
            mAvatarImageView = null;
        }

        mStreamIconImageView = null;
        mDrawable = null;
    }

    public void bind(IContent content) {
        setAuthorText(content.getSource());
        setTime(content.getDate());
        setLocation(content.getLocation());

        // Clears the previous avatar before the asynchronous load, with favicon padding applied.
        // The oval shape is used only for the INSTAGRAM stream.
        setAvatarDrawable(null, true, content.getStream() == ContentStream.INSTAGRAM.ordinal());

        // A null or empty source icon leaves the avatar empty and only logs a debug message.
        if (!TextUtils.isEmpty(content.getSourceIcon())) {
            Images.loadSource(this.getContext(), content.getSourceIcon(), this.getAvatarImageView());
        } else {
            Timber.d("bind() NoSourceImage! content=%s, contentImage=%s", content, content.getSourceIcon());
        }
    }
}
