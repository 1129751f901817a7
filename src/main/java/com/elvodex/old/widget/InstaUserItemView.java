/*
 * Shows one InstaUser as a list row with a profile picture, a user name, a full name and a
 * show-on-lock checkbox. The constructor inflates insta_follower_item into the row itself. bind()
 * resets every child and then fills them from the user, loading the picture with Glide, so a
 * reused row never keeps the previous user's data.
 */
package com.elvodex.old.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.lantaro.core.api.insta.models.InstaUser;
import com.lantaro.core.base.mvp.BaseRelativeView;
import com.elvodex.android.R;

import timber.log.Timber;

public class InstaUserItemView extends BaseRelativeView<InstaUser> {
    private static final String TAG = "InstaUserItemView";

    @Bind(R.id.icon)
    ImageView iconView;
    @Bind(R.id.name)
    TextView nameView;
    @Bind(R.id.full_name)
    TextView fullNameView;
    @Bind(R.id.show_on_lock)
    CheckBox showOnLockView;

    public InstaUserItemView(Context context) {
        this(context, null);
    }

    public InstaUserItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InstaUserItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater localLayoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        localLayoutInflater.inflate(R.layout.insta_follower_item, this);

        bindViews();
    }

    /**
     * Accepts null; the row is then left in its cleared state, with no icon and empty texts.
     */
    @Override
    public void bind(@Nullable InstaUser n) {
        super.bind(n);
        Timber.tag(TAG).d("FLI  bind, n= %s", n);
        setTag(n);

        // Reset happens before filling, so fields the new user leaves out do not keep old values.
        clear();

        if (n != null) {

            nameView.setText(n.userName);
            fullNameView.setText(n.fullName);
            showOnLockView.setChecked(n.showOnLock);

            // The icon is made visible only for a non-empty picture URL; otherwise clear() has
            // left it GONE.
            if (!TextUtils.isEmpty(n.profilePicture) && getContext() != null) {
                iconView.setVisibility(VISIBLE);
                Glide.with(getContext())
                        .load(n.profilePicture)
                        .into(iconView);
            }
        }
    }

    private void clear() {
        iconView.setImageBitmap(null);
        iconView.setVisibility(GONE);
        showOnLockView.setChecked(false);
        nameView.setText("");
        fullNameView.setText("");
    }


    /**
     * Exposes the show-on-lock box so callers can attach a change listener; bind() sets its
     * checked state.
     */
    public CompoundButton getCheckBox() {
        return showOnLockView;
    }
}
