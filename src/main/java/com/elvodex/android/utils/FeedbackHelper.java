package com.elvodex.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.Binfo;
import com.elvodex.android.R;

import timber.log.Timber;

/**
 * The feedback actions of the main screen and the feed: rate in the store, share the app, help
 * translate, the Facebook page and chat, the community. Each opens the app or page that handles
 * its intent.
 */
public class FeedbackHelper {

    private static final String MARKET_URI = "market://details?id=";
    private static final String MESSENGER_URI = "fb-messenger://user/";

    /**
     * Opens the app's store page for a rating; the result comes back with requestCode.
     */
    public static void googlePlay(@NonNull Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // No store app: the store page in a browser.
            Timber.w("No store app, opening %s", Binfo.GOOGLE_PLAY_URL);
            try {
                activity.startActivityForResult(viewIntent(Binfo.GOOGLE_PLAY_URL), requestCode);
            } catch (ActivityNotFoundException e1) {
                showNoApp(activity);
            }
        }
    }

    public static void shareApp(@NonNull Context context) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, Binfo.GOOGLE_PLAY_URL));
        start(context, Intent.createChooser(send, context.getString(R.string.share_via)));
    }

    public static void helpTranslate(@NonNull Context context) {
        start(context, viewIntent(Binfo.HELP_TRANSLATE_URL));
    }

    public static void likeFacebookPage(@NonNull Context context) {
        start(context, viewIntent(Binfo.FB_PAGE));
    }

    public static void joinGooglePlus(@NonNull Context context) {
        start(context, viewIntent(Binfo.GOOGLE_PLUS_COMMUNITY));
    }

    /**
     * Opens a Messenger chat with the app's feedback account, or the Facebook page without
     * Messenger. The click is counted, which ends the feedback card in the feed.
     */
    public static void startFBConversation(@NonNull Context context) {
        Cfg cfg = Cfg.getInstance();
        cfg.put(context, "internal_feedback_click", cfg.getInternalFeedbackClickedCount() + 1, null);

        Intent intent = viewIntent(MESSENGER_URI + Binfo.FB_FEEDBACK_USER_ID);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w("No Messenger, opening %s", Binfo.FB_PAGE);
            start(context, viewIntent(Binfo.FB_PAGE));
        }
    }

    /**
     * The feed shows the feedback card once the feed was opened
     * FEEDBACK_CHAT_PANEL_FIRST_SHOW_AFTER_COUNT times, and again after
     * FEEDBACK_CHAT_PANEL_SECOND_SHOW_AFTER_COUNT times if the chat was opened only once; never
     * after two chats.
     */
    public static boolean isFeedbackChatBadgeTime() {
        Cfg cfg = Cfg.getInstance();
        int clicks = cfg.getInternalFeedbackClickedCount();
        int opens = cfg.getInternalOpenFeedCount();
        if (clicks == 0) {
            return opens >= Binfo.FEEDBACK_CHAT_PANEL_FIRST_SHOW_AFTER_COUNT;
        } else if (clicks == 1) {
            return opens >= Binfo.FEEDBACK_CHAT_PANEL_SECOND_SHOW_AFTER_COUNT;
        }
        return false;
    }

    @NonNull
    private static Intent viewIntent(@NonNull String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static void start(@NonNull Context context, @NonNull Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w("No app for %s", intent);
            showNoApp(context);
        }
    }

    private static void showNoApp(@NonNull Context context) {
        Toast.makeText(context, R.string.feedback_no_app, Toast.LENGTH_SHORT).show();
    }
}
