/*
 * Shows a confirmation dialog that previews a content item and, on the positive button, either
 * publishes it to Facebook as a feed post or asks the caller to log in. The constructor builds the
 * dialog with button callbacks that cast the dialog back to this class and hand it to the static
 * click handlers. post() checks FacebookHelper.isPublishableNow() once and then goes to
 * performPost or performLogin; performLogin reaches the outside only through the Callback set with
 * setCallback. The static performPostFeed can be used without the dialog: it builds a Feed from
 * the content, shows toasts for progress and results, and forwards each event to an optional
 * listener.
 */
package com.elvodex.android.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.dialogs.base.DialogLayer;
import com.elvodex.android.facebook.FacebookHelper;
import com.elvodex.android.facebook.SimpleFacebook;
import com.elvodex.android.facebook.entities.Feed;
import com.elvodex.android.facebook.listeners.OnPublishListener;
import com.elvodex.android.interfaces.corgi.ILDialogHost;
import com.elvodex.android.utils.Strings;
import com.elvodex.android.utils.toasts.ToastHelper;

import timber.log.Timber;

/**
 * The content is fixed at construction and is only read when posting; the callback may be set,
 * replaced or cleared at any time.
 */
public class FacebookShareDialog extends DialogLayer {
    @NonNull
    private final IContent mContent;
    @Nullable
    private Callback mCallback;

    /**
     * Joins title and URL with a space and appends " via Corgi", so a title "Cats" and URL "u"
     * give "Cats u via Corgi".
     */
    @NonNull
    public static String createPreviewText(@NonNull IContent content) {
        return String.format("%s %s via Corgi", content.getTitle(), content.getUrl());
    }

    @NonNull
    public static Feed createFeed(@NonNull IContent content) {
        // Html.fromHtml turns the content text into styled text, and toString keeps only its plain
        // characters, so the description carries no tags.
        final String description = Html.fromHtml(content.getText()).toString();
        return new Feed.Builder()
                .setName(Strings.truncateUtf8(content.getTitle(), 255))
                .setCaption("...via Corgi")
                .setDescription(description)
                .setPicture(content.getImage())
                .setLink(content.getUrl())
                .build();
    }

    /**
     * Same as the three-argument form with no listener, so only the toasts report the outcome.
     */
    public static boolean performPostFeed(@NonNull Context context, @NonNull IContent content) {
        return performPostFeed(context, content, null);
    }

    /**
     * Returns false without publishing when no publish is possible now; true only means the
     * request was handed to SimpleFacebook, and the real outcome arrives later through the
     * listener.
     */
    public static boolean performPostFeed(@NonNull Context context, @NonNull IContent content, @Nullable OnPublishListener opl) {
        if (!FacebookHelper.isPublishableNow()) {
            return false;
        } else {
            // Each override first runs the superclass method, then forwards the event to opl if
            // one was given, and ends by showing a toast.
            SimpleFacebook.getInstance().publish(createFeed(content), new OnPublishListener() {
                @Override
                public void onComplete(String response) {
                    super.onComplete(response);
                    if (opl != null) {
                        opl.onComplete(response);
                    }
                    showToast("Posting to Facebook has completed.");
                }

                @Override
                public void onException(Throwable throwable) {
                    super.onException(throwable);
                    Timber.e(throwable, "FB onException");
                    if (opl != null) {
                        opl.onException(throwable);
                    }
                    showFailToast(throwable.getMessage());
                }

                @Override
                public void onFail(String reason) {
                    super.onFail(reason);
                    Timber.d("FB onFail %s", reason);
                    if (opl != null) {
                        opl.onFail(reason);
                    }
                    showFailToast(reason);
                }

                @Override
                public void onThinking() {
                    super.onThinking();
                    if (opl != null) {
                        opl.onThinking();
                    }
                    showToast("Posting to Facebook...");
                }

                private void showFailToast(@Nullable String reason) {
                    // A null reason still builds a message, with "null" inside the brackets.
                    showToast("Posting to Facebook has failed[" + reason + "].");
                }

                @SuppressLint("ShowToast")
                private void showToast(@NonNull CharSequence message) {
                    ToastHelper.show(Toast.makeText(context, message, Toast.LENGTH_SHORT), 3000);
                }
            });
            return true;
        }
    }

    /**
     * The host is told to skip the next dismiss of this dialog before post() runs. Analytics is
     * sent last, so its event name reflects the publish state as read after post().
     */
    private static void onPositiveButtonClick(@NonNull FacebookShareDialog fsd) {
        fsd.mDialogHost.skipNextDismiss(fsd, true);
        fsd.post();
        sendButtonClickToAnalytics();
    }

    private static void onNegativeButtonClick(@NonNull FacebookShareDialog fsd) {
        fsd.dismiss();
    }

    public FacebookShareDialog(@NonNull Context context, @NonNull ILDialogHost host, @NonNull IContent content) {
        super(new MaterialDialog.Builder(context).theme(Theme.LIGHT)
                .iconRes(R.drawable.ic_facebook_box_grey600_24dp)
                .title(R.string.dialog_facebook_share_title)
                .content(createPreviewText(content))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The cast holds because this callback is only registered on the dialog
                        // this constructor builds.
                        onPositiveButtonClick((FacebookShareDialog) dialog);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        onNegativeButtonClick((FacebookShareDialog) dialog);
                    }
                })
                .positiveText(R.string.dialog_facebook_share_btn_post)
                .negativeText(android.R.string.cancel)
                , host);

        mContent = content;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view;
        // The label is picked at attach time: the post text when publishing is possible, otherwise
        // the login text. ViewUtils.findViewByType supplies the TextView inside the positive
        // button.
        view = getActionButton(DialogAction.POSITIVE);
        view = ViewUtils.findViewByType(view, TextView.class);
        final TextView tv = (TextView) view;
        assert tv != null;
        tv.setText(FacebookHelper.isPublishableNow() ? R.string.dialog_facebook_share_btn_post : R.string.dialog_facebook_share_btn_login);
    }

    public void setCallback(@Nullable Callback callback) {
        mCallback = callback;
    }

    /**
     * Because the publish check is done here first, performPost only runs when publishing was
     * possible a moment before.
     */
    public void post() {
        if (FacebookHelper.isPublishableNow()) {
            performPost();
        } else {
            performLogin();
        }
    }

    private void performPost() {
        // A false result means publishing stopped being possible between the check in post() and
        // this call; that case is turned into an IllegalStateException.
        final boolean posted = performPostFeed(getContext(), mContent);
        if (!posted) {
            throw new IllegalStateException();
        }
    }

    private void performLogin() {
        // Without a callback the login request goes nowhere and is only logged.
        if (mCallback != null) {
            mCallback.onLoginRequired();
        } else {
            Timber.d("Login is needed, but the callback is null.");
        }
    }

    private static void sendButtonClickToAnalytics() {
        final boolean isPublishable = FacebookHelper.isPublishableNow();
        AnalyticsManager.getInstance().trackEvent("UI", isPublishable ? "click_post_fb_dialog" : "click_login_fb_dialog");
    }

    public interface Callback {
        void onLoginRequired();
    }
}
