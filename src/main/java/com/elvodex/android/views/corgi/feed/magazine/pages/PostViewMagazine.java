/*
 * Shows one feed item as a magazine-style page: a title fitted into a header box, a photo with
 * tinted overlays, and an HTML body that slides up over the image. bind fills the views from an
 * IContent and starts a Glide bitmap load; the bitmap's size then sets the open image height, and
 * if the item has no colour, a background task picks one from the bitmap. A SlidingScrollHelper
 * holds the slide progress p, from 0 (header state) to 1 (open), and onSlide turns p into image,
 * overlay and header heights, overlay alpha and the header flag, reporting header flips through
 * IHeaderCallbacks. init must run after inflation because it reads the bound views and creates the
 * helper that bind and onSlide call; recycle tears this down, and a later reattach runs init
 * again. The like, share, open and browser buttons of both action bars share one callback that
 * calls the Presenter and StreamManager singletons.
 */
package com.elvodex.android.views.corgi.feed.magazine.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.lantaro.core.api.StreamManager;
import com.lantaro.core.api.insta.InstagramClient;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.lantaro.core.base.mvp.BaseRelativeView;
import com.lantaro.core.base.utils.CommonUtils;
import com.lantaro.core.base.utils.ImageUtils;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.ResUtils;
import com.lantaro.core.utils.StringUtils;
import com.lantaro.core.utils.colors.MaterialColorPopulator;
import com.lantaro.core.utils.colors.MaterialColors;
import com.lantaro.core.utils.network.NetworkUtil;
import com.lantaro.core.utils.views.ViewUtils;
import com.lantaro.core.widget.URLSpanNoUnderline;
import com.elvodex.android.R;
import com.elvodex.android.corgi.Presenter;
import com.elvodex.android.corgi.WebPanel;
import com.elvodex.android.images.glide.Images;
import com.elvodex.android.interfaces.corgi.ICorgi;
import com.elvodex.android.streams.Stream;
import com.elvodex.android.views.SolidAlphaView;
import com.elvodex.android.views.Theme;
import com.elvodex.android.views.TimestampView;
import com.elvodex.android.views.corgi.feed.magazine.autofit.AutofitHelper;
import com.elvodex.android.views.corgi.feed.magazine.autofit.AutofitTextView;
import com.elvodex.android.views.corgi.feed.magazine.sliding.SlidingScroll;
import com.elvodex.android.views.corgi.feed.magazine.sliding.SlidingScrollHelper;
import com.elvodex.android.views.paging.Page;
import com.elvodex.android.views.pinterest.CircleImageView;
import com.elvodex.android.views.pinterest.PinterestView;
import com.elvodex.android.views.post.CardActionBar;
import com.elvodex.android.views.post.CardActionLikeView;
import com.elvodex.android.views.post.CardHeaderBar;
import com.elvodex.old.widget.TriangleView;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class PostViewMagazine extends BaseRelativeView<IContent> {
	public static final String tag = "PostViewMagazine";

	@Bind(R.id.image) ImageView image;
	@Bind(R.id.image_overlay) View imageOverlay;
	@Bind(R.id.post_background) SolidAlphaView background;
	@Bind(R.id.image_overlay_background) SolidAlphaView imageOverlayBackground;
	@Bind(R.id.triangle) TriangleView triangle;
	@Bind(R.id.header_box) RelativeLayout headerBox;
	@Bind(R.id.header_solid_background) SolidAlphaView headerBackgound;

	@Bind(R.id.source) TextView source;
	@Bind(R.id.feed_title_layout) View titleLayout;
	@Bind(R.id.title_header) AutofitTextView titleHeader;
	@Bind(R.id.title_header_end) TextView titleHeaderEnd;
	@Bind(R.id.title) TextView title;
	@Bind(R.id.title_end_tint) SolidAlphaView titleEndTint;
	@Bind(R.id.titleBottom) View titlePadding;
	@Bind(R.id.date) TimestampView timestampView;

	@Bind(R.id.action_bar_top) CardActionBar actionBarTop;
	@Bind(R.id.action_bar_bottom) CardActionBar actionBarBottom;

	@Bind(R.id.header_bar) CardHeaderBar headerBar;

	@Bind(R.id.scroll) SlidingScroll scroll;

	@Bind(R.id.body) TextView body;

	/**
	 * init replaces isImageTintColor and isBlur with config values. isHeaderTintColor is only read
	 * in the shown code, so it stays false, and every branch that tests it takes the non-tint
	 * path.
	 */
	private boolean isImageTintColor = true;
	private boolean isHeaderTintColor = false;
	private boolean isBlur = false;
	private int errorPhotoRes = R.drawable.ic_corgi_front_56dp;
	private int noPhotosColor = Color.BLACK;

    boolean isHeader = true;
    /**
     * Holds the ordinal of the item's ContentStream and is overwritten by feed.getStream() on each
     * bind.
     */
    int mContentStream = ContentStream.FEEDLY.ordinal();

	private int height = 0;
	private int width = 0;

    /**
     * These values apply only until computeViewMetrics sets imageHeightClose from the view height.
     * imageHeightOpen is 0 without a photo and the scaled bitmap height once one loads.
     */
    private int imageHeightClose = 600;
	private int imageHeightOpen = 0;
	private int imageHeight = 0;
	private int headerHeightClose = 0;
	private int headerHeightOpen = 0;
	private int headerBarHeight = 0;
	private int triangleHeight;
	private int headerMaxLines = 5;
	/**
	 * This is a field initializer, so getResources() runs inside construction, after the
	 * superclass constructor. checkTitleEnd compares the fitted text size against this value.
	 */
	private float minFontSize = getResources().getDimension(R.dimen.font_min_feed_header_size);

	/**
	 * onResourceReady replaces this with ImageUtils.getMaxTextureSize() for each bitmap. It bounds
	 * both the bitmap's sides and the open image height.
	 */
	private int maxTextureSize = 2048;
	private static final boolean INSTAGRAM_STYLE_FOR_ALL = true;

	private int layerType = View.LAYER_TYPE_NONE;

	private boolean mFocusHasChanged = false;
	private boolean mHasFocus;
	private ViewGroup.LayoutParams params;

	private SlidingScrollHelper mSlidingScrollHelper;
	private boolean isImageLoading = false;

	/**
	 * This is the overlay alpha at p=0; getImageAlpha fades it linearly to 0 at p=1. init loads
	 * the real value from a fraction resource.
	 */
	private float tintMaxAlpha = .6f;
	private BitmapImageViewTarget imageTarget;
	private boolean recycled = false;
    /**
     * Starts true, so body link taps are ignored until onSlide sees p above 0. setDisabled acts
     * only on a change, so the setDisabled(true) call in init leaves the helper's intercept flag
     * untouched.
     */
    private boolean mDisabled = true;
	private GlideBitmapDrawable bitmapDrawable;
	private GifDrawable gifDrawable;
	/**
	 * updateIsHeader clears this so the next header flip seen in onSlide is not reported. Each
	 * onSlide call that passes its height check sets it back to true.
	 */
	private boolean isNotifyHeader = true;

    /**
     * Maintain proper share/like/facebook state of the bottom
     */
    CardActionBar.Callback mActionCallback = new CardActionBar.Callback() {

        @Override public void onCommentButtonClick(View v) {
            //TODO Implement
        }

		@Override public void onShareButtonClick(View v) {
			if(getModel()!=null) {
				Presenter.getInstance().share(getModel());
			}
		}

        @Override public void onLikeButtonClick(View v) {
            final IContent mContent = getModel();
            final CardActionLikeView likeView = (CardActionLikeView) v;

            // The button flips before the request, and the request follows the button, so a second
            // tap before the answer undoes the first. The model keeps its value until the server
            // answers.
            likeView.setLiked(!likeView.isChecked()); //optimistic UI - change it here first

            // With no network, the flip is undone from the model and a toast is shown. Otherwise
            // the request sends the button's new state, runs on the io scheduler and delivers its
            // results on the main thread.
            if (NetworkUtil.isNetworkAvailable(likeView.getContext())) {
				StreamManager.getInstance()
						.like(mContent, likeView.isChecked())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeOn(Schedulers.io())
						.subscribe(new Subscriber<Response>() {
							@Override public void onCompleted() {
								Timber.d("like onCompleted");
							}

							// The button returns to the model's value, which only a successful
							// response changes. A message parsed from the error body, when one is
							// found, replaces the exception text in the log and the toast.
							@Override public void onError(Throwable e) {
								String msg = e.getMessage();
								InstagramClient.ErrorResponce errorResponce = InstagramClient.getError(e);
								if (errorResponce!=null) {
									msg = errorResponce.error_message;
								}
								Timber.e(e, "onError post like[%b] content[%s], msg[%s], resp[%s]", !mContent.hasLiked(), mContent, msg, errorResponce);
								likeView.setLiked(mContent.hasLiked());
								Presenter.getInstance().getProvider().getLToastHost()
										.show(Toast.makeText(likeView.getContext(), "Some error:"+msg, Toast.LENGTH_SHORT), 3000);
							}

							@Override public void onNext(Response response) {
								Timber.d("onNext post resp[%s] like[%b] content[%s]", response, !mContent.hasLiked(), mContent);
								// Only status 200 commits the change: the liked flag flips,
								// engagement moves one step in the same direction, and the item is
								// saved. Example: engagement 10 and not liked becomes liked with
								// 11.
								if (response.getStatus() == 200) {
									mContent.setHasLiked(!mContent.hasLiked());
									mContent.setEngagement(mContent.getEngagement() + (mContent.hasLiked() ? 1 : -1));
									StreamManager.getInstance().save(mContent);
								}
							}
						});
            } else {
                likeView.setLiked(mContent.hasLiked()); //optimistic UI - change back here
				Presenter.getInstance().getProvider().getLToastHost()
						.show(Toast.makeText(likeView.getContext(), "No connection.", Toast.LENGTH_SHORT), 1000);
            }
        }

        @Override public void onOpenButtonClick(View view) {
            openWebView(view);
        }

        @Override public void onPostButtonClick(View v) {
            postFB();
        }

		@Override
		public void onChromeButtonClick(View v) {
			if(getModel()!=null) {
				Presenter.getInstance()
						.postSecureOpenAppBrowser(ICorgi.App.Browser.CHROME, getModel());
			}
		}
	};

    int[] startingLocation = new int[2];
	View.OnTouchListener bodyTextOnTouchListener =  new View.OnTouchListener() {
		long t;
		@Override
		public boolean onTouch(View v, MotionEvent event) {

            if (mDisabled) {
                return false;
            }

			boolean ret = false;
			CharSequence text = ((TextView) v).getText();
			Spannable stext = Spannable.Factory.getInstance().newSpannable(
					text);
			TextView widget = (TextView) v;
			int action = event.getAction();

			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_DOWN) {
				// The touch point becomes a text offset: subtract the total padding to reach
				// layout coordinates, add the scroll for scrolled text, then find the line and the
				// offset within it.
				int x = (int) event.getX();
				int y = (int) event.getY();

				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				ClickableSpan[] link = stext.getSpans(
						off, off, ClickableSpan.class);

				// A link fires only when UP follows DOWN on a link within 200 ms, and resetting t
				// stops a later UP from firing it again. Both DOWN and UP on a link return true,
				// so only touches off a link fall through.
				if (link.length != 0) {
					if (action == MotionEvent.ACTION_DOWN) {
						t = System.currentTimeMillis();
					} else if (action == MotionEvent.ACTION_UP && System.currentTimeMillis() - t < 200) {
						// startingLocation becomes the view's screen position plus the adjusted
						// touch offset, and onUrlSpanClicked passes it on to the web panel.
						v.getLocationOnScreen(startingLocation);
						startingLocation[0] += x;
						startingLocation[1] += y;
						Timber.d("onClick = %d-%y");
						link[0].onClick(widget);
						t = 0;
					}
					ret = true;
				}
			}
			return ret;
		}
	};

	private Spannable mHtmlSpan;

    /**
     * Method executed when urlSpan is clicked
     * */
	URLSpanNoUnderline.OnUrlSpanClickedListener mOnUrlSpanClickListener =
            new URLSpanNoUnderline.OnUrlSpanClickedListener() {
                // Opens the URL in the web panel from startingLocation as last set by the body
                // touch listener or openWebView.
                @Override public void onUrlSpanClicked(String url) {
                    if (getContext() != null) {
                        Timber.d("openWebView onUrlSpanClicked=%s", url);
                        WebPanel.getInstance().show(url, startingLocation);
                    }
                }
            };

	/**
	 * Shows the part of the title that doesn't fit into the header, then updates the share buttons
	 * */
	AutofitHelper.OnTextSizeChangeListener mOnTextSizeChangeListener = new AutofitHelper.OnTextSizeChangeListener()
	{
		@Override
		public void onTextSizeChange(float newTextSize, float oldTextSize){
			// Fitting is switched off before the views below change, and setTitle switches it on
			// again for the next title.
			titleHeader.getAutofitHelper().setEnabled(false);

			checkTitleEnd(newTextSize);

			// When overflow text exists, the end view appears, the bottom spacer hides and the
			// title block wraps its content. Without overflow, the block returns to the fixed
			// closed header height.
			if (titleHeaderEnd.getText() != null && titleHeaderEnd.getText().length() > 0)
			{
				if (titleHeaderEnd.getVisibility() == View.GONE) {
					titleHeaderEnd.setVisibility(View.VISIBLE);

					titlePadding.setVisibility(View.GONE);

					titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					titleLayout.setLayoutParams(titleLayout.getLayoutParams());
				}

				// The overflow text becomes opaque only once the page has slid more than 1% open;
				// near p=0 it stays transparent.
				if (mSlidingScrollHelper.getProgress() > 0.01f) {
					if (titleHeaderEnd.getAlpha() < 1.f) {
						ViewUtils.setAlpha(titleHeaderEnd, 1.f);
					}
				} else {
					if (titleHeaderEnd.getAlpha() > 0.f) {
						ViewUtils.setAlpha(titleHeaderEnd, 0.f);
					}
				}
			}

			else {
				titleHeaderEnd.setVisibility(View.GONE);

				titlePadding.setVisibility(View.VISIBLE);

				titleLayout.getLayoutParams().height = headerHeightClose;
				titleLayout.setLayoutParams(titleLayout.getLayoutParams());
			}

            updateShareButtons();
		}
	};

	private int mStreamToolbarSize;
	private PinterestView mStreamToolbar;
    private final PinterestView.PinMenuClickListener mStreamListener = new PinterestView.PinMenuClickListener() {
        @Override
        public void onMenuItemClick(int position) {
	        // The Stream read here is the tag initStreamToolbar set on the pin at that position;
	        // it is only logged.
	        View view = mStreamToolbar.getChildAt(position);
	        Stream stream = (Stream)view.getTag();
            Timber.d("onMenuItemClick %d stream(%s)", position, stream);
        }

        @Override
        public void onPreViewClick() {
            Timber.d("onPreViewClick");
        }
    };

	/**
	 * Constructors
	 * */

	public PostViewMagazine(Context context) {
		super(context);
		init(context);
	}

	public PostViewMagazine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PostViewMagazine(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Method that permits to initialize view
	 * */

	public void init(Context context) {
		// init runs from the constructors and again from onAttachedToWindow after recycle. The
		// inherited mAttached flag stops a second inflation, while ButterKnife.bind repeats so
		// fields recycle nulls, such as timestampView, are bound again.
		if (!mAttached) {
			((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.view_post_magazine, this);
			mAttached = true;
		}
		ButterKnife.bind(this);

		isImageTintColor = Cfg.getInstance().getBoolean("ui_images_color_tint");
		isBlur = Cfg.getInstance().getBoolean("ui_images_blur");

		setLayerType();

		headerMaxLines = getResources().getInteger(R.integer.header_max_lines);
		triangleHeight = getResources().getDimensionPixelSize(R.dimen.triangle_height);
		// getFraction with base 1 returns the fraction as written. Tint mode takes the tint alpha;
		// otherwise the dim alpha is used for the black overlay set below.
		tintMaxAlpha = getResources().getFraction(isImageTintColor ? R.fraction.tint_color_alpha : R.fraction.dim_alpha, 1, 1);

		headerHeightClose = getResources().getDimensionPixelSize(R.dimen.feed_title);
		// The open header is the closed title height less one action-button size.
		headerHeightOpen = headerHeightClose - getResources().getDimensionPixelSize(R.dimen.kg_action_size);
		headerBarHeight = getResources().getDimensionPixelSize(R.dimen.corgi_feed_card_header_bar_height);

        setVisibleContent(false);

		timestampView.setShortFormating(true);
		timestampView.setTextColor(getResources().getColor(R.color.semi_white));

		int defaultColor = MaterialColors.getColor(MaterialColors.MDC_GREY).color;
		background.setColor(0xffffffff, 1f);

		// A random user colour is chosen once per init and shown behind the image whenever there
		// is no bitmap.
		noPhotosColor = MaterialColors.getUserColorRandom().color;
		if (!isImageTintColor) {
			imageOverlayBackground.setColor(Color.BLACK, tintMaxAlpha);
		}
		if (isHeaderTintColor) {
			ViewUtils.setVisible(triangle, true);
			headerBackgound.setColor(triangle.getTriangleColor(), 1f);
		} else {
			headerBackgound.setColor(defaultColor, 0.5f);
			ViewUtils.setVisible(triangle, false);
		}
		image.setBackgroundColor(defaultColor);

		List<View> buttons = new ArrayList<>();
		ViewUtils.setVisible(headerBar, false);
		imageHeightOpen = 0;
		isHeader = true;
		// The helper gets an empty button list. It must exist before computeViewMetrics, onSlide
		// and setDisabled, which all call it without a null check.
		mSlidingScrollHelper = new SlidingScrollHelper(this, null, scroll, image, buttons);
		mSlidingScrollHelper.setImageSize(imageHeightOpen, imageHeightClose);

		width = Cfg.getInstance().getScreenWidth();
		height = Cfg.getInstance().getScreenHeight();

		// The screen size from Cfg is used until layout. If it is unknown, the header box is moved
		// up out of view and onLayout later computes metrics from the real size.
		if (height <= 0) {
			Timber.e("init() height is 0!!!");
			headerBox.setTranslationY(-headerHeightClose);
		} else {
			computeViewMetrics(true, width, height);
		}
		Timber.d("init() size[%d,%d] headerSize[%d-%d] imageColor[%b]-headerColor[%b]-blur[%b]",
				width, height,
				headerHeightClose, headerHeightOpen,
				isImageTintColor, isHeaderTintColor, isBlur);
        setDisabled(true);
        // Lays out the header state; it has no effect while height is still 0.
        onSlide(0f);

        mStreamToolbar = (PinterestView) findViewById(R.id.pinterest_menu);
		mStreamToolbarSize = (int) getResources().getDimension(R.dimen.fab_size);
        initStreamToolbar();

        super.init();
	}

    private void setVisibleContent(boolean isVisible) {
        if (scroll!=null) {
            ViewUtils.setVisible(scroll, isVisible);
            ViewUtils.setVisible(image, isVisible);
            ViewUtils.setVisible(background, isVisible);
        }
    }

    private void setPreDrawListener() {
		//Just an extra method to make sure you update the view after its first layout.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				computeViewMetrics(true, getWidth(), getHeight());
				return false;
			}
		});
	}

	private void setLayerType() {
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// recycle sets this flag, so a view reattached after recycling rebuilds its views, helper
		// and metrics through init.
		if (recycled) {
			recycled = false;
			init(getContext());
		}
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Timber.v("onLayout height[%d]", height);
		// While height is unknown, super.onLayout is skipped. Once the view has a real height,
		// computeViewMetrics stores it, and later passes lay out the children normally.
		if (height<=0) {
			if (getHeight() == 0) {
				Timber.w("onLayout height is 0");
			} else {
				Timber.w("onLayout height is 0 compute metrics");
				computeViewMetrics(true, getWidth(), getHeight());
			}
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Recomputes on reset, or when the size changed and both sides exceed 10 px, so tiny interim
	 * sizes are ignored. Without header tint, the closed image fills the view height, so h=1920
	 * gives imageHeightClose=1920. Returns whether anything was recomputed.
	 */
	boolean computeViewMetrics(boolean reset, int w, int h) {
		boolean res = false;
		if (reset || ((width != w || height != h) && (w > 10 && h > 10))) {
			res = true;
			width = w;
			height = h;
			Timber.d("computeViewMetrics: view[%d,%d]", width, height);
			imageHeightClose = height - (isHeaderTintColor ? headerHeightClose : 0);
			if (reset) {
				// imageHeight is reset only on reset; otherwise onResourceReady sets it.
				imageHeight = imageHeightClose;
			}
			Timber.d("computeViewMetrics: image[%d,%d] progress[%f]", imageHeightOpen, imageHeightClose, mSlidingScrollHelper.getProgress());
			mSlidingScrollHelper.setImageSize(imageHeightOpen, imageHeightClose);
			onSlide(mSlidingScrollHelper.getProgress());
			if (imageOverlay != null) {
				imageOverlay.invalidate();
			}
			invalidate();
		}
		return res;
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setLayerType(View.LAYER_TYPE_NONE, null);
        invalidate();
	}

    public void bind(IContent feed, boolean isHeader) {
        // Binds first, then sets the header state without reporting the change to callbacks, then
        // shows the content init hid.
        bind(feed);
        updateIsHeader(isHeader);
        setVisibleContent(true);
    }

    @Override public void bind(IContent feed) {
		super.bind(feed);
		// A reused page still shows the previous item's texts, so they are cleared before filling.
		// initActionBars hands the callback to both bars again.
		clearView();
		initActionBars();
		actionBarTop.bind(feed);
		actionBarBottom.bind(feed);

		mContentStream = feed.getStream();

		headerBar.bind(feed);

		if (titleHeader != null && feed != null) {
			// An item whose id is -4 is bound with its content hidden and nothing else filled.
			if (feed.getId()==-4) {
                setVisibleContent(false);
			} else {
				setTitle(feed);
				String titleEnd = "";
				Timber.d("bind feed: titleHeader=%s, titleHeaderEnd=%s", CommonUtils.choppedStr(feed.getTitle(), 30), titleEnd);

				int color = feed.getColor();
				// An item without a colour (0) starts grey; onBitmapLoaded may later pick a colour
				// from the photo.
				if (feed.getColor() == 0) {
					color = getResources().getColor(R.color.grey_mat);
				}
				setContentColor(color, mSlidingScrollHelper.getProgress());
				setTime(feed.getDate());
				setTextHtml(feed);
				source.setText(feed.getSource());

				if (feed.hasImage()) {
					String url = feed.getImage();
			        mSlidingScrollHelper.setImageSize(imageHeightOpen, imageHeightClose);
			        onSlide(mSlidingScrollHelper.getProgress());
					Timber.d("image load: start url=%s", url);
					titleLayout.setVisibility(View.VISIBLE);
					actionBarBottom.setVisibility(View.VISIBLE);
					// Clearing the earlier target cancels its request, so a slow response for the
					// previous item cannot land in this image.
					if (imageTarget != null) {
						Glide.clear(imageTarget);
					}
					isImageLoading = true;
					loadImageTarget(url);
				} else {

					// An empty item disables sliding and hides content. An item with text but no
					// image gets the no-photo state, with an open image height of 0.
					if ((feed.isEmpty())) {
						mSlidingScrollHelper.setEnabled(false);
                        setVisibleContent(false);
					} else {
						Timber.w("image load no image. url[%s]", feed.getImage());
						setImageNoPhoto(false);
					}
				}

				// Force everything to redraw to card properly animate if needed
				requestLayout();

				// The share buttons depend on the body's line count, which may not exist before
				// layout; in that case the text length decides.
				updateShareButtons();
			}
		}
	}

	private void setTitle(IContent feed) {
		String titleStart = feed.getTitle();
		titleHeaderEnd.setText("");
		// Populate title views

		if (!TextUtils.isEmpty(titleStart))
		{
			titleHeader.setText(titleStart);

			// Adding the listener and enabling autofit makes the fitted size reach
			// mOnTextSizeChangeListener, which splits off any overflow text.
			titleHeader.getAutofitHelper().addOnTextSizeChangeListener(mOnTextSizeChangeListener);
			titleHeader.getAutofitHelper().setEnabled(true);

			title.setText(titleStart);
			ViewUtils.setVisible(title, true);
		}

		else {
			titleHeader.setText(null);
			title.setText(null);

			ViewUtils.setVisible(title, false);
		}
	}

	public void setTime(long date) {
		Timber.d("setTime[%d]", date);
		// -1 means no date, so the timestamp is cleared and hidden.
		if (date == -1) {
			timestampView.setSinceTime(-1);
			timestampView.setVisibility(View.GONE);
		} else {
			timestampView.setVisibility(View.VISIBLE);
			timestampView.setSinceTime(date);
		}
	}

	private void loadImageTarget(final String imageUrl) {
		// The target keeps imageUrl for logging and for onResourceReady. The load uses the
		// application context, so it is not bound to an activity's lifecycle.
		imageTarget = new BitmapImageViewTarget(image) {
			@Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
				super.onLoadFailed(e, errorDrawable);
				Timber.e(e, "image load error : onLoadFailed: url=%s", imageUrl);
				setImageNoPhoto(true);
			}

			@Override public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
				super.onResourceReady(bitmap, anim);
				// isImageLoading is cleared here on success and in setImageNoPhoto on failure.
				// While it is set, setImageHeight gives the image 10 px whenever the computed
				// height is 0.
				isImageLoading = false;
				if (bitmap!=null) {
					PostViewMagazine.this.onResourceReady(bitmap, imageUrl);
				} else {
					Timber.e("image load error : bitmap is null: url=%s",imageUrl);
					setImageNoPhoto(true);
				}
			}
		};
		Glide.
				with(getContext().getApplicationContext())
				.load(imageUrl)
				.asBitmap()
				.into(imageTarget);
	}

	private void onResourceReady(Object obj, String imageUrl) {
		if (obj == null) {
			Timber.e("onResourceReady obj is null image[%s]", imageUrl);
			setImageNoPhoto(true);
		}
		int bH = 0, bW = 0;

		Timber.d("onResourceReady obj[%s] image[%s]", obj, imageUrl);
		Bitmap bitmap;

		// Accepts a Bitmap, a Glide bitmap drawable, or the first frame of a GIF; any other type
		// throws.
		if (obj instanceof Bitmap) {
			bitmap = (Bitmap)obj;
		} else
		if (obj instanceof GlideBitmapDrawable) {
			GlideBitmapDrawable bitmapDrawable = (GlideBitmapDrawable) obj;
			bitmap = bitmapDrawable.getBitmap();
		} else
		if (obj instanceof GifDrawable) {
			GifDrawable gifDrawable = (GifDrawable)obj;
			bitmap = gifDrawable.getFirstFrame();
		} else {
			throw new IllegalArgumentException(String.format("onResourceReady obj wrong type [%s]", obj));
		}

		if (bitmap!=null) {
			bH = bitmap.getHeight();
			bW = bitmap.getWidth();
			Timber.d("onResourceReady size[%d,%d] bitmap[%s] image[%s]", bW, bH, bitmap, imageUrl);
		} else {
			Timber.e("onResourceReady bitmap is null image[%s]", imageUrl);
			setImageNoPhoto(true);
		}


		maxTextureSize = ImageUtils.getMaxTextureSize();
		// If either side is above the GPU texture limit, the bitmap is scaled with maxTextureSize
		// as the bound for both sides, and the new size is read back.
		if (bH > maxTextureSize || bW > maxTextureSize) {
			bitmap = ImageUtils.scaleBitmap(bitmap, maxTextureSize, maxTextureSize, true);
			Timber.e("image load error: bitmap size is more then maxTextureSize");
			bH = bitmap.getHeight();
			bW = bitmap.getWidth();
		}

		// The open height keeps the bitmap's aspect ratio at the view width, capped by the texture
		// limit. Example: width 1080 and a bitmap of 800x600 give 1080*600/800 = 810.
		imageHeight = width * bH / bW;
		imageHeightOpen = Math.min(maxTextureSize, imageHeight);
		Timber.d("image load onResourceReady: bitmap[%d,%d], image[%d,%d], maxTextureSize=%d",
				bW, bH,
				width, imageHeight,
				maxTextureSize);

		if (image != null) {
			setImageBitmap(bitmap);
			// The helper gets the new open height, and onSlide reapplies the current progress so
			// the image takes its new size at once.
			mSlidingScrollHelper.setImageSize(imageHeightOpen, imageHeightClose);
			onSlide(mSlidingScrollHelper.getProgress());
			onBitmapLoaded(imageUrl, bitmap, image);
		}
	}

	private void loadImage(final String imageUrl) {
		loadImageTarget(imageUrl);

		Glide.
				with(getContext())
				.load(imageUrl)
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						Timber.e(e, "image load failed image[%s]", imageUrl);
						setImageNoPhoto(true);
						return false;
					}
					@Override public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						if (resource instanceof GifDrawable) {
							gifDrawable = (GifDrawable)resource;
						} else {
							gifDrawable = null;
							bitmapDrawable = (GlideBitmapDrawable)resource;
						}
						if (resource != null) {
							ViewUtils.setVisible(image, true);
						} else {
							setImageNoPhoto(true);
						}
						return false;
					}
				})
				.into(image);

		Images.load(getContext(), imageUrl, image);
	}

	private void initActionBars() {
		initActionBar(actionBarBottom);
		initActionBar(actionBarTop);
	}

	private void initActionBar(CardActionBar mActionBar) {
		mActionBar.setTheme(Theme.LIGHT);
		// bind() runs again when a page is refilled; the callback must be on the bar only once.
		mActionBar.unregisterListener(mActionCallback);
		mActionBar.registerListener(mActionCallback);
	}

	private void setImageNoPhoto(boolean isError) {
		if (image != null) {
			// An open height of 0 collapses the image as the page opens. The cleared bitmap shows
			// noPhotosColor, and onSlide redraws at the current progress.
			imageHeightOpen = 0;
			setImageBitmap(null);
			isImageLoading = false;
			if (isHeaderTintColor | isHeaderTintColor) {
				setContentColor(noPhotosColor);
			}
			mSlidingScrollHelper.setImageSize(imageHeightOpen, imageHeightClose);
			onSlide(mSlidingScrollHelper.getProgress());
		}
	}

	private void setImageBitmap(Bitmap bitmap) {
		if (image != null) {
			image.setImageBitmap(bitmap);
			boolean hasBitamp = bitmap != null;
			// White sits behind a bitmap, and noPhotosColor when there is none.
			image.setBackgroundColor(hasBitamp ? Color.WHITE : noPhotosColor);
		}
	}

	/**
	 * Methods that permits to change header on double tap
	 * */

	public void setHeader(boolean isHeader, boolean animate) {
		// isHeader true means the closed header state, p=0, in which body links and interception
		// are off. The helper is told in both cases; only without animation does this jump
		// straight to p=0 or 1.
		this.isHeader = isHeader;
        setDisabled(this.isHeader);
        if (mSlidingScrollHelper != null) {
		    mSlidingScrollHelper.updateHeaderState(animate);
        }
        Timber.d("setHeaderFromBase:isHeader[%b], slideHelper[%s], model[%s]", isHeader, mSlidingScrollHelper, getModel());
		if (!animate) {
			onSlide(isHeader ? 0 : 1);
		}
	}

	public void setHeader(boolean isHeader) {
		setHeader(isHeader, false);
	}

	public void updateIsHeader(boolean isHeader) {
		isNotifyHeader = false;
		setHeader(isHeader);
	}

	private void clearView() {
		if (source != null) {
			source.setText("");
		}
		if (titleHeader != null) {
			titleHeader.setText("");
		}
		if (titleHeaderEnd != null) {
			titleHeaderEnd.setText("");
		}
		if (body != null) {
			body.setText("");
		}
	}

	public void onBitmapLoaded(String url, final Bitmap bmp, ImageView view) {
		Timber.d("onBitmapLoaded:%s, bmp=%s", url, bmp);
		try {
			final IContent feed = getModel();
			// A colour is picked only when tinting is on, a bitmap exists and the item has none.
			// The palette runs in an AsyncTask, and the result is stored on the item and applied
			// on the main thread; a result of 0 changes nothing.
			if ((isImageTintColor || isHeaderTintColor) && bmp != null && feed.getColor() == 0) {
				Timber.d("onBitmapLoaded populateMDColor");
				new AsyncTask<Void, Void, Integer>() {
					@Override protected Integer doInBackground(Void... params) {
						return feed != null && bmp != null ? MaterialColorPopulator.get().populate(bmp) : 0;
					}

					@Override protected void onPostExecute(Integer res) {
						super.onPostExecute(res);
						if (res!=0 && feed!=null) {
							feed.setColor(res);
							setContentColor(feed.getColor());
						}
					}
				}.execute();
			} else {
				Timber.d("onBitmapLoaded DON'T populateMDColor");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setTextHtml(IContent feed) {
		if (body == null || getContext() == null) {
			return;
		}

		// Items from the INSTAGRAM stream, and items with empty text, get a hidden body.
		if (feed == null || feed.getStream() == ContentStream.INSTAGRAM.ordinal() || !StringUtils.isNotEmpty(feed.getText())) {
			body.setText("");
			body.setVisibility(View.GONE);
			return;
		}
		String htmlContent = feed.getText();
		if (htmlContent == null || TextUtils.isEmpty(htmlContent)) {
			body.setText("");
			body.setVisibility(View.GONE);

			return;
		} else {
			// Each <img ...> tag is cut out before parsing, so no image reaches Html.fromHtml.
			// Example: a<img src=x>b becomes ab.
			int imgStartPos = htmlContent.indexOf("<img");
			while (imgStartPos >= 0) {
				Timber.d("setTextHtml: %s", htmlContent);
				String beforeImg = htmlContent.substring(0, imgStartPos);
				String fromImg = htmlContent.substring(imgStartPos);
				int imgEndPos = fromImg.indexOf(">") + 1;
				// an unclosed <img tag is dropped together with the rest of the text
				htmlContent = imgEndPos > 0 ? beforeImg + fromImg.substring(imgEndPos) : beforeImg;
				imgStartPos = htmlContent.indexOf("<img");
			}
			Timber.d("setTextHtml:[%s]", htmlContent);
			// A body that contained only images is hidden.
			if (htmlContent.trim().length() <= 0) {
				body.setText("");
				body.setVisibility(View.GONE);
				return;
			}
			// The old spans lose their click listener before mHtmlSpan is replaced.
			clearSpans();
			mHtmlSpan = (Spannable) Html.fromHtml(htmlContent, null, null);
			if (getContext() != null) {
                mHtmlSpan = CommonUtils.removeUnderlineFromSpan(mHtmlSpan,
				        getContext().getApplicationContext().getResources()
                                .getColor(R.color.colorAccent), mOnUrlSpanClickListener);
			}
			body.setText(mHtmlSpan);
			body.setOnTouchListener(bodyTextOnTouchListener);
			body.setVisibility(View.VISIBLE);
		}
	}

	private void updateShareButtons() {
		IContent feed = getModel();
		if (feed != null) {
			if (body != null) {
				boolean visible = false;

				// Hide share button if not enough text
				if (body.getLayout() != null) {
					// The bottom action bar shows only for long bodies: more than 20 laid-out
					// lines, or, before layout, more than 1000 characters. Example: 21 lines shows
					// it and 20 hides it.
					int lineCount = body.getLayout().getLineCount();
					Timber.d("updateShareButtons Body lineCount=%d visible [%s]", lineCount, feed);
					if (lineCount > 20) {
						visible = true;
					}
				} else {
					int l = body.getText()==null?0:body.getText().length();
					Timber.w("updateShareButtons body layout is null. textSize=%d, [%s]", l, feed);
					if (l > 1000) {
						visible = true;
					} else {
						visible = false;
					}
				}
				ViewUtils.setVisible(actionBarBottom, visible);
			}
		}
	}

	/**
	 * Method that unbinds the view during recycling
	 * */

	@Override public void recycle() {
		// Releases listeners, spans, the Glide request, the helper and the bitmap, nulls the
		// views, and marks the view recycled so onAttachedToWindow runs init. Methods that call
		// mSlidingScrollHelper without a null check, such as setSlideProgress and
		// addOnSlideChangeListener, need init to have run again first.
		Timber.d("PostViewMagazine recycle");
		clearView();
		if (body != null) {
			body.setOnTouchListener(null);
		}
		if (titleHeader != null && titleHeader.getAutofitHelper() != null) {
			titleHeader.getAutofitHelper().addOnTextSizeChangeListener(null);
			titleHeader.getAutofitHelper().setEnabled(false);
			titleHeader.stop();
		}
		clearSpans();
		mHtmlSpan = null;
		if (imageTarget != null) {
			Glide.clear(imageTarget);
		}
		if (mSlidingScrollHelper != null) {
			mSlidingScrollHelper.stop();
		}
		mSlidingScrollHelper = null;
		setImageBitmap(null);
		imageTarget = null;
		setLayerType(View.LAYER_TYPE_NONE, null);
		mPage = null;
		if (timestampView != null) {
			timestampView.setSinceTime(-1);
			timestampView.setVisibility(View.GONE);
			timestampView = null;
		}
		unbindViews();
		super.recycle();
		recycled = true;
	}

	/***
	 * When title is too long we have to detect if there is text end which is not displayed and display if for user
	 ****/
	private void checkTitleEnd(float newTextSize) {
		try {
			Timber.d("onTextSizeChange: tS=%f,minTS=%f",
					newTextSize, minFontSize);

			// Overflow is taken only when the text is already at the minimum size and fills the
			// line limit; the end view then gets everything after the last allowed line. Example:
			// headerMaxLines=5 takes the text from getLineEnd(4) onward.
			if (titleHeader.getLayout() != null && (newTextSize <= minFontSize) && (titleHeader.getLineCount() >= headerMaxLines)) {
				int end = titleHeader.getLayout().getLineEnd(headerMaxLines - 1);
				Timber.d("onTextSizeChange: titleHeaderEnd end=%d, lineCount=%d", end, titleHeader.getLineCount());
				String titleEndText = titleHeader.getText().toString().substring(end);
				Timber.d("onTextSizeChange: titleHeaderEnd setText:%b", titleEndText);
				titleHeaderEnd.setText(titleEndText);
			} else {
				titleHeaderEnd.setText("");
			}
		} catch (Exception e) {
			Timber.w(e, "onTextSizeChange warning");
			titleHeaderEnd.setText("");
		}
	}

	private Page mPage;

	public void setPage(Page p) {
		// mPage is held only for getPage and is cleared on recycle.
		mPage = p;
	}

	public Page getPage() {
		return mPage;
	}

	public void setSlideProgress(float slideProgress) {
		mSlidingScrollHelper.setProgress(slideProgress);
	}

	public void addOnSlideChangeListener(SlidingScrollHelper.OnSlideChangeListener listener) {
		mSlidingScrollHelper.addListener(listener);
	}

	public boolean isHeader() {
		return isHeader;
	}

	/**
	 * Clears references to resources.
	 */
	protected void clearSpans() {
		if (mHtmlSpan != null) {
			URLSpan[] urlSpans = mHtmlSpan.getSpans(0, mHtmlSpan.length(), URLSpan.class);
			for (URLSpan span : urlSpans) {
				if (span instanceof URLSpanNoUnderline) {
					((URLSpanNoUnderline) span).setClickListener(null);
				}
			}
		}
	}

    private void postFB() {
        /**Please populate FB post flow here**/
		AnalyticsManager.getInstance().trackEvent("UI","click_post_to_fb", "feed");
    }

    private void openWebView(View v) {
        /**
         * Get the coordinates of button click to show a circular reveal starting from exactly where user clicked
         * */
        Timber.d("openWebView onClick");
        v.getLocationOnScreen(startingLocation);
        // startingLocation becomes the centre of the button on screen, which the web panel uses as
        // its start point.
        startingLocation[0] = startingLocation[0] + v.getWidth() / 2;
        startingLocation[1] = startingLocation[1] + v.getHeight() / 2;

        WebPanel.getInstance().show(getModel(), startingLocation);
    }

	public float getImageAlpha(float p) {
		// Example: tintMaxAlpha 0.6 at p=0.5 gives 0.3.
		return tintMaxAlpha * (1 - p);
	}


	private float getProgress() {
		// Without a helper, as after recycle, progress follows isHeader: 0 for the header state, 1
		// otherwise.
		return mSlidingScrollHelper != null ? mSlidingScrollHelper.getProgress() : isHeader ? 0 : 1;
	}

	public void setContentColor(int color) {
		setContentColor(color, getProgress());
	}

	public void setContentColor(int color, float p) {
		if (headerBackgound != null) {
			// The header background's alpha follows p unless header tint is on. The image overlay
			// tint fades as the page opens, and each call resets the main background to opaque
			// white.
			headerBackgound.setColor(color, isHeaderTintColor ? 1 : p);
			triangle.setTriangleColor(color);
			if (isImageTintColor) {
				imageOverlayBackground.setColor(color, getImageAlpha(p));
			}
			if (isHeaderTintColor) {
				titleEndTint.setColor(color, 1 - p);
			}
			background.setColor(0xffffffff, 1f);
		}
	}

	public interface IHeaderCallbacks {
		void onChanged(boolean isHeader, Object model);
	}
	IHeaderCallbacks mHeaderCallbacks;

	public void onSlide(float p) {
		// Nothing changes until the height is known.
		if (height == 0) {
			return;
		}
		// A header flip means p crossing 1, since any p below 1 counts as header state. Callbacks
		// hear of the flip unless updateIsHeader suppressed this one.
		if (mHeaderCallbacks != null && isHeader != p < 1) {
			Timber.d("onSlide mHeaderCallbacks(%b) mHeaderCallbacks[%b]", p < 1, isNotifyHeader);
			if (isNotifyHeader) {
				mHeaderCallbacks.onChanged(p < 1, getModel());
			} else {
				isNotifyHeader = true;
			}
		}
		isNotifyHeader = true;
		isHeader = p < 1;
        // Touch is disabled only at exactly p=0.
        setDisabled(p==0);

		Timber.d("onSlide p[%f], i[%s]", p, background);
		setImageHeight(p);
		changeImageOverlay(p);
		changeHeader(p);
        ViewCompat.postInvalidateOnAnimation(this);
	}

    private void setDisabled(boolean disabled) {
        Timber.d("setDisabled[%b]", disabled);
        if (mDisabled!=disabled) {
            mDisabled = disabled;
		    mSlidingScrollHelper.setIntercept(!mDisabled);
        }
    }

	private void changeHeader(float p) {
		if (headerBar != null) {
			// The header bar grows from 0 to full height as p goes from 0 to 1 and pushes the
			// image down by the same amount, while the header box shrinks from the closed title
			// height to 0.
			int h = getProgressValue(p, 0, headerBarHeight);
			ViewUtils.setHeight(headerBar, h);
			ViewUtils.setVisible(headerBar, h > 0);
			ViewUtils.setMarginTop(image, h);
		}

		if (headerBox != null) {
			int h = getProgressValue(p, headerHeightClose, 0);
			// The box is moved up by its own height only while the view height is unknown.
			headerBox.setTranslationY(height <= 0 ? -h : 0);
			ViewUtils.setHeight(headerBox, h);
			ViewUtils.setVisible(headerBar, height <= 0 ? false : true);
		}
	}

	private void changeImageOverlay(float p) {
		float alpha = getImageAlpha(p);
		Timber.d("onSlide changeImageOverlay p[%f], alpha[%f], triangle[%s], imageOverlay[%s]", p, alpha, triangle, imageOverlay);
		if (imageOverlayBackground != null) {
			ViewUtils.setAlpha(imageOverlayBackground, alpha);
		}
		if (triangle != null && isHeaderTintColor) {
			ViewUtils.setHeight(triangle, (int) ((1 - p) * triangleHeight));
			triangle.requestLayout();
		} else {
			Timber.w("onSlide changeImageOverlay p[%f], alpha[%f] triangle is null", p, alpha);
		}
		if (imageOverlay != null) {
			ViewCompat.postInvalidateOnAnimation(imageOverlay);
		} else {
			Timber.w("onSlide changeImageOverlay p[%f], alpha[%f] overlay is null", p, alpha);
		}
	}

	private int getProgressValue(float p, int heightClosed, int heightOpen) {
		// Linear interpolation: heightClosed at p=0 and heightOpen at p=1. Example: heightClosed=1000,
		// heightOpen=400 at p=0.25 gives 850.
		return (int) (heightClosed * (1 - p) + heightOpen * p);
	}

	public int getImageHeight(float p) {
		Timber.d("onSlide getImageHeight progress[%f][%d,%d]", p, imageHeightClose, imageHeightOpen);
		return getProgressValue(p, imageHeightClose, imageHeightOpen);
	}

	public int getImageHeightFull(float p) {
		Timber.d("onSlide getImageHeightFull progress[%f][%d,%d]", p, imageHeightClose - headerHeightClose, imageHeightOpen);
		return getProgressValue(p, imageHeightClose - headerHeightClose, imageHeightOpen);
	}

	private void setImageHeight(float p) {
		int h = getImageHeight(p);
		int ih = h;
		// Without header tint, the overlay's closed height leaves out the header. Example:
		// imageHeightClose 1920, headerHeightClose 300 and imageHeightOpen 810 at p=0.5 give an
		// image of 1365 and an overlay of 1215.
		if (!isHeaderTintColor) {
			ih = getImageHeightFull(p);
		}
		Timber.d("onSlide setImageHeight progress[%f][%d,%d]", p, h, ih);
		if (image != null) {
			if (isImageLoading && h == 0) {
				ViewUtils.setHeight(image, 10);
			} else {
				ViewUtils.setHeight(image, h);
			}
		}
		if (imageOverlay != null) {
			ViewUtils.setHeight(imageOverlay, ih);
		}
	}

	@Override public boolean hasOverlappingRendering() {
		return false;
	}

	public void onPageChanged(boolean im) {
		// not implemented yet
	}

	public void onPageScrolled(float progress) {
		// not implemented yet
	}

	public void onPageFocusChanged(boolean hasFocus) {
		if (mSlidingScrollHelper!=null) {
			Timber.d("onPageFocusChanged %b imageH[%d,%d],slideProgress[%f],feed[%s]", hasFocus,
					imageHeightOpen, imageHeightClose, getProgress(), getModel());
			// Only reset state if the focus state has actually changed. This will
			// prevent unnecessary state resets.
			if (hasFocus) {
				// On gaining focus, the header is resized at the current progress. A full onSlide
				// runs only when focus was previously lost.
				changeHeader(getProgress());
				if (mHasFocus != hasFocus) {
					onSlide(getProgress());
					mFocusHasChanged = false;
				}
			}
			mHasFocus = hasFocus;
		}
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Each intercepted event feeds the gesture detector, and outside the header state the
		// stream toolbar may claim it. Otherwise the result is false and children receive the
		// event.
		return onTouchEvent2(ev);
	}

	public boolean onTouchEvent2(@NonNull MotionEvent ev) {
		boolean res = false;

		getGestureDetector().onTouchEvent(ev);

		if (mStreamToolbar != null && !isHeader()) {
			Timber.d("MagazineFeedStyle: onInterceptTouchEvent ev[%s]", ev);
			res = mStreamToolbar.onTouchEvent(ev);
		}

		return res;
	}

	public void reset(boolean trackChanges) {
	}

	public void setHeaderCallbacks(IHeaderCallbacks callbacks) {
		mHeaderCallbacks = callbacks;
	}

	@Override public boolean onDoubleClick() {
		Timber.d("onDoubleClick!!! header[%b]", isHeader);
		// Toggles between the header and open states with animation.
		setHeader(!isHeader, true);
		return true;
	}

	@Override public boolean onLongClick() {
		Timber.d("onLongClick!!! header[%b]", isHeader);
		return false;
	}

	@Override public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	private void initStreamToolbar() {
		if (mStreamToolbar == null) {
			return;
		}
		Presenter presenter = Presenter.getInstance();
		if (!presenter.isConnectedToAtLeastOneStream()) {
			return;
		}
		Stream[] connectedStreams = presenter.getConnectedStreams();

		Timber.d("updateStreamsCount() %d connected", connectedStreams.length);

		// The pin menu is kept only with more than one connected stream: one pin per stream,
		// tagged with its Stream, plus a central show button. With a single stream, the menu is
		// removed from the view.
		if (connectedStreams.length > 1) {
			mStreamToolbar.setPinClickListener(mStreamListener);

			View[] pinViews = new View[connectedStreams.length];
			int index = 0;

			for (Stream stream : connectedStreams) {
				pinViews[index] = createCircleImage(stream.getResourceIconDark(), "", Color.BLACK);
				pinViews[index].setTag(stream);
				index++;
			}

			mStreamToolbar.addShowView(mStreamToolbarSize,
					createCircleImage(R.drawable.ic_all_chanels_white_24dp, "", ResUtils.getColor(getContext(), R.color.semi_black60))
					, pinViews);

		} else {
			removeView(mStreamToolbar);
			mStreamToolbar = null;
		}
	}

    public View createCircleImage(int icon, String title, int color) {
		CircleImageView childView = new CircleImageView(getContext());
		childView.setBorderWidth(0);
		childView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		childView.setFillColor(color);
		childView.setImageResource(icon);
		// title is stored as the view's tag; initStreamToolbar replaces it with the Stream for
		// each pin.
		childView.setTag(title);
        return childView;
    }
}
