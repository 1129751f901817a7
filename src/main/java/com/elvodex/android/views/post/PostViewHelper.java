package com.elvodex.android.views.post;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantaro.core.api.StreamManager;
import com.lantaro.core.api.insta.InstagramClient;
import com.lantaro.core.models.AdContent;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.network.NetworkUtil;
import com.lantaro.core.utils.views.ViewUtils;
import com.elvodex.android.R;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.corgi.WebPanel;
import com.elvodex.android.images.glide.Images;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.streams.Stream;
import com.elvodex.android.utils.FeedbackHelper;
import com.elvodex.android.utils.views.ViewExpander;
import com.elvodex.android.views.Theme;

import retrofit.client.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Binds one content item to the views of a feed card layout: header bar, image, title, body and
 * action bar, each optional (ids header_bar, image, title, body, action_bar). Feedback and streams
 * cards keep the texts of their layouts; the feedback card's chat button (feedback_chat) and the
 * streams card's items (one view per stream, with the stream's resource id) are wired here. Ad
 * cards also show their call to action (cta).
 */
public class PostViewHelper {

    @NonNull
    private final Theme mTheme;

    @Nullable
    private View mRoot;
    @Nullable
    private CardHeaderBar mHeaderBar;
    @Nullable
    private ImageView mImageView;
    @Nullable
    private TextView mTitleTextView;
    @Nullable
    private TextView mBodyTextView;
    @Nullable
    private CardActionBar mActionBar;
    @Nullable
    private TextView mCtaTextView;

    @Nullable
    private IContent mContent;

    private final int[] mClickLocation = new int[2];

    /**
     * Routes the action bar's buttons for the bound content.
     */
    private final CardActionBar.Callback mActionCallback = new CardActionBar.Callback() {
        @Override
        public void onCommentButtonClick(View v) {
            // Comments are not supported; the button stays hidden.
        }

        @Override
        public void onLikeButtonClick(View v) {
            like((CardActionLikeView) v);
        }

        @Override
        public void onShareButtonClick(View v) {
            if (mContent != null) {
                Presenter.getInstance().share(mContent);
            }
        }

        @Override
        public void onOpenButtonClick(View v) {
            openWebPanel(v);
        }

        @Override
        public void onPostButtonClick(View v) {
            // Posting to Facebook is not supported; the button stays hidden.
        }

        @Override
        public void onChromeButtonClick(View v) {
            if (mContent != null) {
                Presenter.getInstance().postSecureOpenAppBrowser(ICorgi.App.Browser.CHROME, mContent);
            }
        }
    };

    public PostViewHelper(@NonNull Theme theme) {
        mTheme = theme;
    }

    /**
     * Finds the card's views under root; call once the layout is inflated.
     */
    public void init(@NonNull View root) {
        mRoot = root;
        mHeaderBar = (CardHeaderBar) root.findViewById(R.id.header_bar);
        mImageView = (ImageView) root.findViewById(R.id.image);
        mTitleTextView = (TextView) root.findViewById(R.id.title);
        mBodyTextView = (TextView) root.findViewById(R.id.body);
        mActionBar = (CardActionBar) root.findViewById(R.id.action_bar);
        mCtaTextView = (TextView) root.findViewById(R.id.cta);

        if (mHeaderBar != null) {
            mHeaderBar.setTheme(mTheme);
        }
        if (mActionBar != null) {
            mActionBar.setTheme(mTheme);
            mActionBar.registerListener(mActionCallback);
        }

        View chat = root.findViewById(R.id.feedback_chat);
        if (chat != null) {
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Messenger is another app, so the lock must be passed first.
                    Presenter.getInstance().postSecureAction(new Runnable() {
                        @Override
                        public void run() {
                            FeedbackHelper.startFBConversation(v.getContext());
                        }
                    }, true);
                }
            });
        }

        for (final Stream stream : Stream.STREAMS) {
            View item = root.findViewById(stream.getResourceId());
            if (item != null) {
                initStreamItem(item, stream);
            }
        }
    }

    private void initStreamItem(@NonNull View item, @NonNull final Stream stream) {
        final Context context = item.getContext();
        item.setBackgroundResource(stream.getResourceBackground());
        if (item instanceof TextView) {
            TextView tv = (TextView) item;
            tv.setText(context.getString(stream.getResourceTitle()) + "\n"
                    + context.getString(stream.getResourceSummary()));
            tv.setCompoundDrawablesWithIntrinsicBounds(stream.getResourceIconDark(), 0, 0, 0);
        }
        item.setEnabled(stream.isSupported());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("stream item click [%s]", stream);
                // The login screen is an activity, so the lock must be passed first.
                Presenter.getInstance().postSecureAction(new Runnable() {
                    @Override
                    public void run() {
                        stream.startLoginActivity(context);
                    }
                }, true);
            }
        });
    }

    public void bind(@NonNull IContent content) {
        mContent = content;
        int stream = content.getStream();
        if (stream == ContentStream.FEEDBACK.ordinal() || stream == ContentStream.STREAMS.ordinal()) {
            // These cards carry no content of their own; their layouts hold the texts.
            return;
        }

        Context context = mRoot != null ? mRoot.getContext() : null;

        if (mHeaderBar != null) {
            mHeaderBar.bind(content);
            Stream s = Stream.forContentStream(stream);
            if (s != null) {
                mHeaderBar.setStreamIconResource(s.getResourceIconDark(), s.getResourceIconLight());
            } else {
                mHeaderBar.setStreamIconResource(0, 0);
            }
        }

        if (mTitleTextView != null) {
            String title = content.getTitle();
            mTitleTextView.setText(title);
            ViewUtils.setVisible(mTitleTextView, !TextUtils.isEmpty(title));
        }

        if (mBodyTextView != null) {
            CharSequence body = toPlainText(content.getText());
            mBodyTextView.setText(body);
            ViewUtils.setVisible(mBodyTextView, body.length() > 0);
        }

        if (mImageView != null && context != null) {
            if (content.hasImage()) {
                ViewUtils.setVisible(mImageView, true);
                Images.loadPost(context, content.getImage(), mImageView);
            } else {
                Images.clear(mImageView);
                mImageView.setImageDrawable(null);
                ViewUtils.setVisible(mImageView, false);
            }
        }

        if (mActionBar != null) {
            mActionBar.bind(content);
        }

        if (mCtaTextView != null) {
            final String cta = content instanceof AdContent ? ((AdContent) content).ctaText : null;
            mCtaTextView.setText(cta);
            ViewUtils.setVisible(mCtaTextView, !TextUtils.isEmpty(cta));
            mCtaTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPanel(v);
                }
            });
        }
    }

    /**
     * The body as plain text: images are dropped and the HTML markup removed.
     */
    @NonNull
    private static CharSequence toPlainText(@Nullable String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        String text = html.replaceAll("(?is)<img[^>]*>", "");
        return Html.fromHtml(text).toString().trim();
    }

    private void openWebPanel(@NonNull View v) {
        if (mContent == null) {
            return;
        }
        // The web panel's reveal starts from the middle of the tapped view.
        v.getLocationOnScreen(mClickLocation);
        mClickLocation[0] += v.getWidth() / 2;
        mClickLocation[1] += v.getHeight() / 2;
        WebPanel.getInstance().show(mContent, mClickLocation);
    }

    /**
     * The button flips at once, so a second tap before the answer undoes the first; the model
     * follows only when the server accepts, and the button is put back on an error or without a
     * connection.
     */
    private void like(@NonNull final CardActionLikeView likeView) {
        final IContent content = mContent;
        if (content == null) {
            return;
        }
        final boolean like = !likeView.isChecked();
        likeView.setLiked(like);

        if (!NetworkUtil.isNetworkAvailable(likeView.getContext())) {
            likeView.setLiked(content.hasLiked());
            Presenter.getInstance().getProvider().getLToastHost()
                    .show(Toast.makeText(likeView.getContext(), "No connection.", Toast.LENGTH_SHORT), 1000);
            return;
        }

        StreamManager.getInstance()
                .like(content, like)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {
                        Timber.d("like onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        String msg = e.getMessage();
                        InstagramClient.ErrorResponce error = InstagramClient.getError(e);
                        if (error != null) {
                            msg = error.error_message;
                        }
                        Timber.e(e, "like[%b] failed for [%s]: %s", like, content, msg);
                        likeView.setLiked(content.hasLiked());
                        Presenter.getInstance().getProvider().getLToastHost()
                                .show(Toast.makeText(likeView.getContext(), "Some error:" + msg, Toast.LENGTH_SHORT), 3000);
                    }

                    @Override
                    public void onNext(Response response) {
                        if (response.getStatus() == 200) {
                            content.setHasLiked(like);
                            content.setEngagement(content.getEngagement() + (like ? 1 : -1));
                            StreamManager.getInstance().save(content);
                        } else {
                            likeView.setLiked(content.hasLiked());
                        }
                    }
                });
    }

    @Nullable
    public CardHeaderBar getHeaderBar() {
        return mHeaderBar;
    }

    @Nullable
    public ImageView getImageView() {
        return mImageView;
    }

    @Nullable
    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    @Nullable
    public TextView getBodyTextView() {
        return mBodyTextView;
    }

    @Nullable
    public CardActionBar getActionBar() {
        return mActionBar;
    }

    /**
     * Releases the image and the bars; the text views stay, so a recycled card can still expand
     * and collapse.
     */
    public void recycle() {
        if (mImageView != null) {
            Images.clear(mImageView);
            mImageView.setImageDrawable(null);
        }
        if (mHeaderBar != null) {
            mHeaderBar.recycle();
        }
        if (mActionBar != null) {
            mActionBar.recycle();
        }
        mContent = null;
    }

    /**
     * Expander of a feed card; the card starts collapsed, as its layout shows the body in
     * collapsed form.
     */
    public static class CardExpander extends ViewExpander {

        public CardExpander(@NonNull View card) {
            super(card, false);
        }
    }
}
