/*
 * Shows one Content item full-screen: a photo, a coloured title bar with a triangle and a dim
 * overlay, an HTML body, the source, the date, share and open-in-web buttons, and a swipe-tutorial
 * panel. Vertical drags and flings all move one offset, currentScrollY. Between 0 and
 * scrollHeaderHeight the photo shrinks from imageHeightClose to imageHeightOpen while the dim and
 * triangle fade; past that point the remaining offset scrolls the inner CustomScrollView. Touches
 * pass through GestureDetectorCompat; flings and snap-backs run on a ScrollerCompat that
 * computeScroll and ScrollRunnable poll. Each move ends in recomputePhotoAndScrollingMetrics,
 * which resizes views, notifies the page listener and reports header state to SwipeBase. init must
 * run before bind, and bind before any touch, because the gesture handlers read feed.id.
 */
package com.elvodex.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elvodex.android.R;
import com.elvodex.android.SwipeAppz;
import com.elvodex.android.activity.SwipeBase;
import com.elvodex.android.models.Content;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.utils.MaterialDesignUtils;
import com.elvodex.android.utils.SettingsUtils;
import com.elvodex.android.utils.VLog;
import com.elvodex.android.widget.CustomScrollView;

import java.util.Date;
import java.util.Random;

public class FeedView extends RelativeLayout implements URLSpanNoUnderline.OnUrlSpanClickedListener, View.OnClickListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Log tag used by every VLog call in this class.
     */
    public static String tag = FeedView.class.getSimpleName();

    /**
     * Placeholder images shown when an item has no photo or its load fails. The array is indexed
     * in step with no_photos_color.
     */
    static int[] no_photos = new int[]{
            R.drawable.nophoto_1, R.drawable.nophoto_2, R.drawable.nophoto_3, R.drawable.nophoto_4, R.drawable.nophoto_5,
            R.drawable.nophoto_6, R.drawable.nophoto_7, R.drawable.nophoto_8, R.drawable.nophoto_9,
            R.drawable.nophoto_10, R.drawable.nophoto_11, R.drawable.nophoto_12, R.drawable.nophoto_13, R.drawable.nophoto_14,
            R.drawable.nophoto_15, R.drawable.nophoto_16, R.drawable.nophoto_17};

    /**
     * Colours paired by index with no_photos. init draws one random index for both arrays, so the
     * two must keep the same length (17 entries each).
     */
    static int[] no_photos_color = new int[]{MaterialDesignUtils.MDC_BLUE, MaterialDesignUtils.MDC_RED,
            MaterialDesignUtils.MDC_BLUE_GREY, MaterialDesignUtils.MDC_GREEN, MaterialDesignUtils.MDC_DEEP_ORANGE,
            MaterialDesignUtils.MDC_TEAL, MaterialDesignUtils.MDC_DEEP_ORANGE, MaterialDesignUtils.MDC_PINK, MaterialDesignUtils.MDC_RED,
            MaterialDesignUtils.MDC_BROWN, MaterialDesignUtils.MDC_LIGHT_BLUE, MaterialDesignUtils.MDC_LIGHT_GREEN, MaterialDesignUtils.MDC_CYAN,
            MaterialDesignUtils.MDC_INDIGO, MaterialDesignUtils.MDC_LIGHT_BLUE,
            MaterialDesignUtils.MDC_DEEP_PURPLE, MaterialDesignUtils.MDC_PINK};

    /**
     * Placeholder drawable and title-bar colour for this view instance. init replaces both with a
     * random matching pair; bind and the Glide callbacks use them whenever no bitmap arrives.
     */
    private int noPhotoRes = R.drawable.cat_news;
    private int noPhotosColor = Color.BLACK;

    /**
     * True while the page sits in the header state at offset 0. setHeaderToBase and
     * onScrollFinished change it, and setHeaderToBase mirrors each change to SwipeBase.
     */
    boolean isHeader = true;

    @InjectView(R.id.scroll)
    CustomScrollView scroll;

    @InjectView(R.id.feed_layout)
    ViewGroup layout;

    @InjectView(R.id.feed_image)
    ImageView image;
    @InjectView(R.id.image_wrapper)
    View imageWrapper;

    @InjectView(R.id.feed_title_layout)
    View titleLayout;

    @InjectView(R.id.feed_title)
    TextView title;

    @InjectView(R.id.feed_title_end)
    TextView titleEnd;

    @InjectView(R.id.feed_body)
    TextView body;
    @InjectView(R.id.feed_source)
    TextView source;

    @InjectView(R.id.dim)
    View dim;

    @InjectView(R.id.triangle)
    TriangleView triangle;

    @InjectView(R.id.wizard_panel)
    View wizardPanel;

    @InjectView(R.id.wiz_arrow)
    View wizArrow;

    @InjectView(R.id.wiz_text)
    TextView wizText;

    @InjectView(R.id.open_in_web)
    ImageView openInWeb;

    @InjectView(R.id.date)
    TextView date;
    @InjectView(R.id.share_button)
    Button shareButton;
    @InjectView(R.id.feed_footer)
    View feedFooter;

    /**
     * Current Glide target for the photo. bind clears it before starting a new load, so an earlier
     * request cannot deliver its bitmap into this view after it is bound to another item.
     */
    private BitmapImageViewTarget imageTarget;

    private ValueAnimator scrollAnimator = null;
    /**
     * Drives the ScrollerCompat animation started by startScrollTo, polling it every 10 ms on the
     * UI thread.
     */
    private ScrollRunnable scrollRunnable = new ScrollRunnable();

    /**
     * Guards inflation, so a repeated init call does not inflate feed_view a second time. It stays
     * false if both inflation attempts run out of memory.
     */
    private boolean mAttached = false;

    /**
     * Last size seen by computePhotoAndScrollingMetrics; a measured size that differs from these
     * triggers a recalculation. imageHeightClose is the photo height in the header state (height -
     * headerHeight). imageHeightOpen is the expanded photo height, which the bitmap's aspect ratio
     * sets.
     */
    private int height = 800;
    private int width = 300;
    private int imageHeightClose = height - 200;
    private int imageHeightOpen = 300;
    private int imageHeight = 300;
    /**
     * Largest body height seen so far. mesureBodyHeight only ever raises it, and it feeds
     * updateTotalHeight.
     */
    private int bodyHeight = 0;

    private int scrollHeaderHeight = 0; //height of one header

    private int scrollTotalHeight = 0;  // scrollHeaderHeight+bodyHeight+....

    public int headerHeight = 0; // title height

    /**
     * Values from 0 to scrollHeaderHeight animate the header. Values above it move the inner
     * scroll view by the excess.
     */
    private int currentScrollY = 0; // offset from the init to current header

    /**
     * Both stay 0 here and are added into each child's width spec in measureChild and
     * measureChildWithMargins.
     */
    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;

    /**
     * Set when fling hands a velocity to the scroller, and cleared by the next drag step. While it
     * is set, onScrollFinished does not snap the header.
     */
    private boolean isFlingStarted = false;

    /**
     * Number of title lines shown before the overflow text moves into titleEnd. init reads it from
     * resources.
     */
    private int headerMaxLines = 3;

    /**
     * Set at the end of each recomputePhotoAndScrollingMetrics, so the next onLayout passes
     * changed=true and children are laid out again with their new sizes.
     */
    boolean isOnLayout = false;

    @ViewDebug.ExportedProperty
    private Content feed;
    SwipeBase swipeBase;
    private GestureDetectorCompat mGestureDetector;

    /**
     * Extra distance the scroller may overshoot past maxY. ScrollRunnable snaps back when a scroll
     * ends less than this far past scrollHeaderHeight. AUTO_SCROLL_DURATION is the snap length in
     * milliseconds.
     */
    private static final int OVERSCROLL_HEIGHT = 100;
    private static final int AUTO_SCROLL_DURATION = 300;

    /**
     * All three constructors end in init, which inflates and wires the view.
     */
    public FeedView(Context context) {
        super(context);
        init(context);
    }

    public FeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: inflation must precede ButterKnife.inject, inject must precede every use
     * of an injected view, and mScroller is created before stopScrolling uses it. The inner scroll
     * view is passed setScrollable(false); in this class its position changes only through
     * scrollTo calls.
     */
    public void init(Context context) {
        headerMaxLines = getResources().getInteger(R.integer.header_max_lines);
        if (!mAttached) {
            try {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.feed_view, this);
                mAttached = true;
            } catch (OutOfMemoryError e) {
                VLog.e(tag, "init() OutOfMemoryError 1");
                Glide.get(getContext()).clearMemory();
                System.gc();
                try {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    inflater.inflate(R.layout.feed_view, this);
                    mAttached = true;
                } catch (OutOfMemoryError e1) {
                    VLog.e(tag, "init() OutOfMemoryError 2");
                }
            }
        }

        ButterKnife.inject(this);

        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);

        mScroller = ScrollerCompat.create(context);
        stopScrolling();

        scroll.setScrollable(false);

        triangleHeight = getResources().getDimensionPixelSize(R.dimen.triangle_height);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.feed_title);

        // Before the first measure, getMeasuredWidth returns 0. That differs from the starting
        // width of 300, so the metrics are set from a 0×0 size here; real values arrive from
        // onMeasure and onSizeChanged.
        computePhotoAndScrollingMetrics(true, getMeasuredWidth(), getMeasuredHeight());

        setLayerType(View.LAYER_TYPE_NONE, null);
        currentScrollY = 0;

        initWizard();

        // 386.0878 is standard gravity in inches per second squared. Multiplied by pixels per inch
        // and 0.84, it gives the physical scale used by the fling spline formulas. Example:
        // density 2 gives 320 ppi and a coefficient of about 103,780.
        float density = context.getResources().getDisplayMetrics().density;
        float ppi = density * 160.0f;
        mPhysicalCoeff = 386.0878f * ppi * 0.84f;

        // A single random index picks both the placeholder drawable and its colour, so the two
        // stay matched.
        int random = new Random().nextInt(no_photos.length);
        noPhotoRes = no_photos[random];
        noPhotosColor = MaterialDesignUtils.getMDColor(no_photos_color[random]).color;

        // Only the open-in-web listener is set here; bind sets the share button's listener.
        openInWeb.setOnClickListener(this);
    }

    /**
     * Hides the tutorial panel, then shows at most one step. Position 0 shows the first unfinished
     * step in the order up, left, right; position 1 shows only the right step. The arrow turns to
     * -90 for up, 180 for left and 0 for right, and pulses with an endlessly reversing 800 ms
     * fade. While feed is null, as on the call from init, the panel stays hidden.
     */
    private void initWizard() {
        VLog.d(tag, "initWizard()");
        wizardPanel.setVisibility(GONE);
        if (feed != null) {
            if (feed.position == 0) {
                if (!SettingsUtils.getWizard3SwipeUpDone()) {
                    wizArrow.setRotation(-90);
                    wizText.setText(R.string.swipe_up);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
                    anim.setDuration(800);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    wizArrow.startAnimation(anim);
                    wizardPanel.setVisibility(VISIBLE);
                } else if (!SettingsUtils.getWizard3SwipeLeftDone()) {
                    wizArrow.setRotation(180);
                    wizText.setText(R.string.swipe_left);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
                    anim.setDuration(800);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    wizArrow.startAnimation(anim);
                    wizardPanel.setVisibility(VISIBLE);
                } else if (!SettingsUtils.getWizard3SwipeRightDone()) {
                    wizArrow.setRotation(0);
                    wizText.setText(R.string.swipe_right);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
                    anim.setDuration(800);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    wizArrow.startAnimation(anim);
                    wizardPanel.setVisibility(VISIBLE);
                }
            } else if (feed.position == 1) {
                if (!SettingsUtils.getWizard3SwipeRightDone()) {
                    wizArrow.setRotation(0);
                    wizText.setText(R.string.swipe_right);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
                    anim.setDuration(800);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    wizArrow.startAnimation(anim);
                    wizardPanel.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * ORs isOnLayout into changed, so children are laid out again after a metric change even when
     * this view's own bounds did not move, then clears the flag.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(isOnLayout || changed, left, top, right, bottom);
        isOnLayout = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (computePhotoAndScrollingMetrics(true, getMeasuredWidth(), getMeasuredHeight())) {
            recomputePhotoAndScrollingMetrics(false);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (computePhotoAndScrollingMetrics(true, w, h)) {
            recomputePhotoAndScrollingMetrics(false);
        }

    }

    /**
     * Returns true when the stored size changed: any width change, or a height change when both
     * sides are positive. Example: at 1080×1776 with a 200 px title, scrollHeaderHeight becomes
     * 592 and imageHeightClose becomes 1576. When reset is set and the page is at offset 0,
     * imageHeight is also set to the closed height.
     */
    boolean computePhotoAndScrollingMetrics(boolean reset, int w, int h) {
        boolean res = false;
        if (width != w || (height != h && w > 0 && h > 0)) {
            res = true;
            width = w;
            height = h;
            VLog.d(tag, "computePhotoAndScrollingMetrics:" + width + "-" + height);
            headerHeight = getResources().getDimensionPixelSize(R.dimen.feed_title);
            scrollHeaderHeight = height / 3;
            VLog.d(tag, "computePhotoAndScrollingMetrics: headerHeight=" + headerHeight);
            imageHeightClose = height - headerHeight;
            updateTotalHeight();

            if (reset && currentScrollY == 0) {
                imageHeight = imageHeightClose;
                scrollHeaderHeight = height / 3;
            }
        }
        return res;
    }

    /**
     * The scroll range is one header third plus whatever part of the expanded content overflows
     * the screen. Example: body 1500, open photo 600, title 200 and screen 1800 overflow by 500,
     * so with a 600 px header third the total is 1100; content that fits adds 0.
     */
    private void updateTotalHeight() {
        int scrollHeaderHeight = this.scrollHeaderHeight;
        scrollTotalHeight = scrollHeaderHeight +
                ((bodyHeight + imageHeightOpen + headerHeight - height > 0)
                        ? bodyHeight + imageHeightOpen + headerHeight - height
                        : 0);
    }

    /**
     * After this, the injected fields stay null until ButterKnife.inject runs again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ButterKnife.reset(this);
    }

    /**
     * Clears the old text first. An item with id -4 hides the whole view and nothing else is
     * bound. Otherwise the image takes one of three paths: a URL starts a Glide load; a negative
     * id without a URL shows a wallpaper and hides the title, body, footer and triangle; anything
     * else shows the random placeholder. Every visible bind ends back in the header state at
     * offset 0, requests a layout and reruns the tutorial check for the new position.
     */
    public void bind(Content feed, SwipeBase swipeBase) {
        this.swipeBase = swipeBase;
        this.feed = feed;
        clearView();
        if (feed.id == -4) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            title.setText(feed.title);

            String notDisplayed = "";
            // The title has no Layout until it has been laid out, so the overflow text is cleared
            // here and computed later in recomputePhotoAndScrollingMetrics. Example: a
            // 50-character title whose last laid-out line ends at 40 gets characters 41 to 49 as
            // titleEnd.
            if (this.title.getLayout() != null) {
                int end;
                end = this.title.getLayout().getLineEnd(title.getLineCount() - 1);
                // When the last line ends at or past the title's full length, nothing is left
                // over and titleEnd is set empty.
                notDisplayed = end < feed.title.length() ? feed.title.substring(end + 1) : "";
                titleEnd.setText(notDisplayed);
            } else {
                titleEnd.setText("");
            }

            VLog.d(tag, "bind feed: title=" + feed.title + ", titleEnd=" + notDisplayed);

            // A colorBright of 0 counts as no colour and falls back to grey_mat. The title bar,
            // triangle and dim get the same colour so they read as one band.
            int color = feed.colorBright;
            if (feed.colorBright == 0) {
                color = getResources().getColor(R.color.grey_mat);
            }

            titleLayout.setBackgroundColor(color);

            triangle.setTriangleColor(color);
            dim.setBackgroundColor(color);

            title.setTypeface(SwipeAppz.robotoRegular);
            titleEnd.setTypeface(SwipeAppz.robotoRegular);

            date.setTypeface(SwipeAppz.robotoRegular);
            date.setText(CommonUtils.getAgoStringFromDate(new Date(feed.date), getContext()));

            shareButton.setTypeface(SwipeAppz.robotoMedium);
            shareButton.setOnClickListener(this);

            body.setVisibility(VISIBLE);
            triangle.setVisibility(VISIBLE);
            setTextHtml(feed);
            source.setText(feed.getSource());

            final String url = feed.getImageUrl();

            if (url != null && url.length() > 0) {
                VLog.e(tag, "image load: start url=" + url);
                titleLayout.setVisibility(VISIBLE);
                feedFooter.setVisibility(VISIBLE);
                if (imageTarget != null) {
                    Glide.clear(imageTarget);
                }

                // image is checked for null because reset may clear it before Glide calls back. On
                // success, the open height keeps the bitmap's aspect at the view width, using
                // integer maths: width 1080 and an 800×600 bitmap give 1080*600/800 = 810.
                imageTarget = new com.bumptech.glide.request.target.BitmapImageViewTarget(image) {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        VLog.e(tag, "image load error : onLoadFailed: " + e + " url=" + url);
                        if (image != null) {
                            image.setImageResource(noPhotoRes);
                            updateColor(noPhotosColor);
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        super.onResourceReady(bitmap, anim);
                        if (bitmap != null) {
                            int bitmapHeight = bitmap.getHeight();
                            int bitmapWidth = bitmap.getWidth();
                            imageHeight = width * bitmapHeight / bitmapWidth;
                            imageHeightOpen = imageHeight;
                            setImageBitmap(bitmap);
                            onBitmapLoaded(url, bitmap, image);
                        } else {
                            VLog.e(tag, "image load error : bitmap is null: url=" + url);
                            if (image != null) {
                                image.setImageResource(noPhotoRes);
                                updateColor(noPhotosColor);
                            }
                        }
                    }
                };
                // Loading with the application context ties the request to the application rather
                // than to an activity's lifecycle.
                Glide.with(getContext().getApplicationContext()).load(url).asBitmap().into(imageTarget);
            } else if (feed.id < 0) {
                updateColor(Color.BLACK);
                image.setImageResource(R.drawable.mat_wallpaper);
                titleLayout.setVisibility(GONE);
                body.setVisibility(GONE);
                feedFooter.setVisibility(GONE);
                triangle.setVisibility(GONE);
            } else {
                VLog.e(tag, "image load no image. url=" + url);
                image.setImageResource(noPhotoRes);
                updateColor(noPhotosColor);
                titleLayout.setVisibility(VISIBLE);
                feedFooter.setVisibility(VISIBLE);
            }

            // Requests a layout so the new text and image sizes get measured.
            isHeader = true;
            currentScrollY = 0;

            requestLayout();

            initWizard();
        }
    }

    private void setImageBitmap(Bitmap bitmap) {
        if (image != null) {
            image.setImageBitmap(bitmap);
        }
    }

    /**
     * Takes the header state from SwipeBase, so each page opens in the state the user last left.
     * The expanded state puts the offset exactly at scrollHeaderHeight. The recompute passes
     * false, so this does not write the same state back to SwipeBase.
     */
    public void setHeaderFromBase() {
        if (swipeBase != null) {
            isHeader = swipeBase.isContentHeader();
            currentScrollY = (isHeader ? 0 : scrollHeaderHeight);
        } else {
            VLog.d(tag, "setHeaderFromBase: swipeBase=" + swipeBase);
            isHeader = true;
            currentScrollY = 0;
        }

        VLog.d(tag, "setHeaderFromBase:" + feed + ", isHeader=" + isHeader + ", currentScrollY=" + currentScrollY);
        recomputePhotoAndScrollingMetrics(false);
        ViewCompat.postInvalidateOnAnimation(FeedView.this);
    }

    private void clearView() {
        source.setText("");
        title.setText("");
        body.setText("");
    }

    /**
     * A white background appears behind a loaded bitmap and a transparent one when there is none.
     * When feed.colorTest is 0, populateMDColor extracts colours on a background thread and
     * onPostExecute applies colorBright on the UI thread. feed is checked again there because
     * onDestroy may null it in between. Exceptions are printed and not thrown on.
     */
    public void onBitmapLoaded(final String url, final Bitmap bitmap, ImageView imageView) {
        VLog.d(tag, "onBitmapLoaded:" + url + ", btmp=" + bitmap);
        if (imageView != null) {
            try {
                if (bitmap == null) {
                    imageView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                } else {
                    imageView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (bitmap != null && feed.colorTest == 0) {
                VLog.d(tag, "onBitmapLoaded populateMDColor");
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return (feed != null && bitmap != null) ? feed.populateMDColor(bitmap) : false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result && feed != null) {
                            updateColor(feed.colorBright);
                        }
                    }
                }.execute();
            } else {
                VLog.d(tag, "onBitmapLoaded DONT populateMDColor");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every view is checked for null because Glide and AsyncTask callbacks can arrive after reset.
     */
    private void updateColor(int color) {
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(color);
        }
        if (dim != null) {
            dim.setBackgroundColor(color);
        }
        if (triangle != null) {
            triangle.setTriangleColor(color);
        }
    }

    /**
     * Each loop pass cuts from the first "<img" through the next ">", or to the end of the text
     * when no ">" follows; for example "a<img src=x>b" becomes "ab". The rest is parsed with
     * Html.fromHtml. Its link spans are restyled with the accent colour and report clicks to this
     * view through onUrlSpanClicked.
     */
    private void setTextHtml(Content feed) {
        if (body != null && feed != null) {
            if (feed.getText() != null && getContext() != null) {

                String htmlContent = feed.getText();

                // strip <img> tags from the body text
                for (int imgStart = htmlContent.indexOf("<img"); imgStart >= 0; imgStart = htmlContent.indexOf("<img")) {
                    VLog.d(tag, "setTextHtml:" + htmlContent);
                    String before = htmlContent.substring(0, imgStart);
                    String fromImg = htmlContent.substring(imgStart);
                    int imgEnd = fromImg.indexOf(">");
                    htmlContent = before + (imgEnd >= 0 ? fromImg.substring(imgEnd + 1) : "");
                }

                VLog.d(tag, "setTextHtml:[" + htmlContent + "]");

                // A blank body is hidden, but the code below still parses it and sets it.
                if (htmlContent.trim().length() <= 0) {
                    body.setText("");
                    body.setVisibility(View.GONE);
                }


                Spannable htmlSpan = (Spannable) Html.fromHtml(htmlContent, null, null);


                if (getContext() != null) {
                    htmlSpan = CommonUtils.removeUnderlineFromSpan(htmlSpan, getContext().getApplicationContext().getResources().getColor(R.color.colorAccent),
                            this);
                }
                body.setText(htmlSpan);
                body.setTypeface(SwipeAppz.robotoSlabRegular);

                body.setOnTouchListener(bodyTextOnTouchListener);


            }

        }
    }

    /**
     * Maps a touch to a character: padding is subtracted, the text's scroll is added, the line
     * comes from y and the offset from x. A down on a ClickableSpan records the time. An up within
     * 200 ms clicks the span and first stores the touch's screen point in startingLocation for
     * onUrlSpanClicked. It returns true only over a link, so other touches reach this view's
     * gesture handling.
     */
    View.OnTouchListener bodyTextOnTouchListener = new View.OnTouchListener() {
        long downTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            CharSequence text = ((TextView) v).getText();
            Spannable stext = Spannable.Factory.getInstance()
                    .newSpannable(text);
            TextView widget = (TextView) v;
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = stext.getSpans(off, off,
                        ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        downTime = System.currentTimeMillis();
                    } else if (action == MotionEvent.ACTION_UP) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - downTime < 200) {
                            v.getLocationOnScreen(startingLocation);
                            startingLocation[0] += x;
                            startingLocation[1] += y;
                            VLog.d(tag, "onClick = " + x + " - " + y);
                            link[0].onClick(widget);
                            downTime = 0;
                        }
                    }
                    ret = true;
                }
            }
            return ret;
        }
    };

    /**
     * Measures the body once at the current width with unbounded height if it has no measured
     * height yet. bodyHeight only grows, and each increase recomputes scrollTotalHeight.
     */
    void mesureBodyHeight() {
        if (body != null) {
            if (body.getMeasuredHeight() <= 0) {
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                body.measure(widthMeasureSpec, heightMeasureSpec);
            }
            if (body.getMeasuredHeight() > 0 && bodyHeight < body.getMeasuredHeight()) {
                bodyHeight = body.getMeasuredHeight();
                updateTotalHeight();
                VLog.d(tag, "width=" + width + ", bodyHeight=" + bodyHeight + ", getHeight=" + body.getHeight());
            } else if (body.getHeight() > 0 && bodyHeight < body.getHeight()) {
                bodyHeight = body.getMeasuredHeight();
                updateTotalHeight();
                VLog.d(tag, "width=" + width + ", bodyHeight=" + bodyHeight + ", getHeight=" + body.getHeight());
            }
        }
    }

    @Override
    public void onUrlSpanClicked(String url) {
        if (getContext() != null) {
            VLog.d(tag, "onUrlSpanClicked=" + url);
            if (swipeBase != null) {
                swipeBase.openWebView(feed, url, startingLocation);
            }
        }
    }


    /**
     * Cancels Glide, drops the bitmap and releases the item, host, views and scrolling objects.
     * mGestureDetector and mScroller are null afterwards, so the view expects no further binding
     * or touches. stopScrolling runs before mScroller is set to null, while it can still abort the
     * scroller.
     */
    public void onDestroy() {
        VLog.d(tag, "FeedView  onDestroy");
        if (imageTarget != null) {
            Glide.clear(imageTarget);
        }
        setImageBitmap(null);

        imageTarget = null;
        feed = null;
        swipeBase = null;
        ButterKnife.reset(this);
        stopScrolling();
        scrollAnimator = null;
        mGestureDetector = null;
        mScroller = null;
        scrollRunnable = null;
    }


    /**
     * Full triangle height, read in init; setTriangleSize scales it down to 0.
     */
    private int triangleHeight;

    /**
     * Scratch reference to the layout params last edited by setImageSize or setTriangleSize.
     */
    private ViewGroup.LayoutParams params;

    /**
     * Blends the two photo heights linearly: 0 gives imageHeightClose and 1 gives imageHeightOpen.
     * Example: 1576 and 810 at 0.5 give 1193. A bound item with a negative id fills the parent
     * instead. A blended height of 0 or less, as before a real measure, leaves the size unchanged.
     */
    private void setImageSize(float normalizeDelta) {
        int h = ViewGroup.LayoutParams.MATCH_PARENT;
        if (feed == null || feed.id >= 0) {
            h = (int) (imageHeightClose * (1 - normalizeDelta) + imageHeightOpen * normalizeDelta);
            if (h <= 0) {
                return;
            }
        }

        VLog.d(tag, "setImageSize" + normalizeDelta + ", h=" + h + ", hMax=" + imageHeightClose + ", hMin=" + imageHeightOpen);
        params = imageWrapper.getLayoutParams();
        params.height = h;
        imageWrapper.setLayoutParams(params);

        imageWrapper.requestLayout();
    }

    /**
     * The triangle shrinks linearly and reaches height 0 at fraction 1.
     */
    private void setTriangleSize(float normalizeDelta) {
        params = triangle.getLayoutParams();
        params.height = (int) (triangleHeight * (1 - normalizeDelta));
        triangle.setLayoutParams(params);
    }


    /**
     * Measures how tall the given text would be at the given pixel size, using a temporary
     * TextView at most deviceWidth wide with unbounded height.
     */
    public static int getHeight(Context context, String text, int textSize, int deviceWidth) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.AT_MOST);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return textView.getMeasuredHeight();
    }


    /**
     * onScroll receives the raw offset and its fraction of the header range, clamped to 1.
     */
    public interface OnPageChangeListener {
        void onPageSelect(int position);

        void onScroll(float scrollY, float normalizedScroll);
    }

    private OnPageChangeListener onPageScrollListener;
    /**
     * Screen point handed to openWebView. Link taps store the touch point here; the open-in-web
     * button stores its own centre.
     */
    int[] startingLocation = new int[2];

    public void setOnPageScrollListener(OnPageChangeListener listener) {
        onPageScrollListener = listener;
    }

    /**
     * The open-in-web button reports its centre. Example: a 96×96 button at screen (900, 100)
     * gives (948, 148).
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open_in_web) {
            if (swipeBase != null) {
                v.getLocationOnScreen(startingLocation);
                startingLocation[0] += (v.getWidth() / 2);
                startingLocation[1] += (v.getHeight() / 2);
                swipeBase.openWebView(feed, feed.getUrl(), startingLocation);
            }
        } else if (v.getId() == R.id.share_button) {
            if (swipeBase != null) {
                swipeBase.shareFeed(feed);
            }
        }
    }

    public boolean isHeader() {
        return isHeader;
    }

    /**
     * The gesture detector sees every event first. On up or cancel, onScrollFinished may start a
     * snap and consume the event. super gets the event only when neither handled it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = mGestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
            retVal |= onScrollFinished();
        }

        if (!retVal) {
            retVal = super.onTouchEvent(event);
        }

        return retVal;
    }

    private void releaseEdgeEffects() {
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {


        private float distanceY = 0;
        private int scrollNum = 0;

        // Returning true from onDown keeps the detector receiving the rest of the gesture; any
        // running scroll or snap is stopped when the finger lands.
        @Override
        public boolean onDown(MotionEvent e) {
            distanceY = 0;
            scrollNum = 0;
            releaseEdgeEffects();
            stopScrolling();
            ViewCompat.postInvalidateOnAnimation(FeedView.this);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return false;
        }

        // The first onScroll of a gesture only records its distance; the second adds that amount
        // to its own, so no movement is lost. Example: 5 then 7 moves the offset by 12. The offset
        // never drops below 0, and items with a negative id do not scroll.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float dy) {
            boolean handled = false;
            if (feed.id < 0) return handled;
            if (scrollNum == 0) {
                distanceY = dy;
                scrollNum = 1;
                handled = true;
            } else {
                if (scrollNum == 1) dy += distanceY;
                scrollNum = 2;

                isFlingStarted = false;

                int currY = Math.max(0, (int) (currentScrollY + dy));
                boolean b = canScrollVerticaly(currY);
                VLog.d(tag, "mGestureListener onScrollUpdate dY=" + dy + ";currY=" + currY + ",b=" + b + ",tH=" + scrollTotalHeight);
                if (b && currY != currentScrollY) {
                    currentScrollY = currY;
                    VLog.d(tag, "mGestureListener onScrollUpdate recomputePhotoAndScrollingMetrics");
                    recomputePhotoAndScrollingMetrics(true);
                    ViewCompat.postInvalidateOnAnimation(FeedView.this);
                }
                handled = true;
            }

            return handled;
        }

        // The velocity is negated because an upward finger movement, which has negative velocity,
        // must increase the offset.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            if (feed.id < 0) return handled;
            fling(0, (int) -velocityY);
            handled = true;

            return handled;
        }
    };


    private float mFlingFriction = ViewConfiguration.getScrollFriction();

    private static final float START_TENSION = 0.5f;
    private static final float END_TENSION = 1.0f;
    private static final float INFLEXION = 0.35f;
    /**
     * About 2.358. Together with INFLEXION and mPhysicalCoeff, it shapes the spline formulas
     * below.
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));

    /**
     * Gives the velocity treated as enough to travel distance: sign(distance)·scrollHeaderHeight +
     * distance/0.35·e^0.576. Example: distance 300 with a 592 px header third gives about 2116.
     * Zero returns 0.
     */
    private int getVelocityFling(double distance) {
        if (distance == 0) {
            return 0;
        }

        final double result2 = (distance / INFLEXION * Math.exp(Math.abs((DECELERATION_RATE - 1.0) / DECELERATION_RATE)));

        return (int) ((distance > 0 ? 1 : -1) * scrollHeaderHeight + result2);
    }

    /**
     * Gives friction·coeff·exp(D/(D-1)·l), where getSplineDeceleration supplies l as ln(0.35·|v| /
     * (friction·coeff)).
     */
    private double getSplineFlingDistance(int velocity) {
        final double l = getSplineDeceleration(velocity);
        final double decelMinusOne = DECELERATION_RATE - 1.0;
        return mFlingFriction * mPhysicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
    }

    private double getSplineDeceleration(int velocity) {
        return Math.log(INFLEXION * Math.abs(velocity) / (mFlingFriction * mPhysicalCoeff));
    }

    private float mPhysicalCoeff;
    private ScrollerCompat mScroller;


    /**
     * Inside the header zone, a weak fling is raised to the velocity needed to reach an edge:
     * upward (velocityY >= 0, including 0) toward scrollHeaderHeight, downward toward 0. Example:
     * offset 200 with a 592 px third needs 392 px upward. The header zone bounds the fling to [0,
     * scrollHeaderHeight]. Past it, the bounds are from scrollHeaderHeight to the inner view's
     * fling maximum plus the difference between the two photo heights.
     */
    private void fling(int velocityX, int velocityY) {

        releaseEdgeEffects();
        stopScrolling();

        if (currentScrollY < scrollHeaderHeight) {
            double needDistance = scrollHeaderHeight;
            if (velocityY >= 0) {
                needDistance -= currentScrollY;
            } else {
                needDistance = -currentScrollY;
            }
            int minVelocity = getVelocityFling(needDistance);
            VLog.d(tag, "scroll fling:" + velocityY + "-" + minVelocity);

            if (Math.abs(velocityY) < Math.abs(minVelocity)) {
                velocityY = minVelocity;
                VLog.d(tag, "scroll fling 2:" + needDistance + "-" + minVelocity + "-" + velocityY);
            }
        }

        if (velocityY != 0) {
            int minY = 0;
            int maxY = scrollHeaderHeight;
            if (currentScrollY >= scrollHeaderHeight) {
                minY = scrollHeaderHeight;
                maxY = Math.max(0, (scroll.getFlingMax() + Math.abs(imageHeightClose - imageHeightOpen)));
            }
            VLog.d(tag, "scroll fling 3:" + velocityY + " minY=" + minY + " maxY=" + maxY);

            isFlingStarted = true;
            mScroller.fling(0, currentScrollY, 0, velocityY, 0, 0, minY, maxY, 0, OVERSCROLL_HEIGHT);
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean isCompute = mScroller.computeScrollOffset();
        VLog.d(tag, "computeScroll():" + isCompute + "-" + currentScrollY);
        if (isCompute) {
            onScrollUpdate();
        }
    }

    /**
     * Offsets inside the header zone are always allowed. Beyond it, the inner scroll view decides,
     * and when allowed it is moved by the excess as a side effect. Example: a 592 px third and
     * offset 800 scroll it to 208.
     */
    private boolean canScrollVerticaly(int newScrollY) {
        boolean b = newScrollY <= scrollHeaderHeight;
        if (!b) {
            b = scroll.canScroll();
            if (b) {
                scroll.scrollTo(0, newScrollY - scrollHeaderHeight);
            }
        }
        return b;
    }

    /**
     * Reads the scroller's position, clamped at 0, and applies it only if it is allowed and
     * differs from the current offset. It returns whether the offset moved.
     */
    private boolean onScrollUpdate() {
        boolean b = false;
        int currY = Math.max(0, mScroller.getCurrY());
        if (canScrollVerticaly(currY)) {
            VLog.d(tag, "onScrollUpdate : can scroll -" + currY + "-" + scrollTotalHeight);
            if (currY != currentScrollY) {
                b = true;
            } else {
                b = false;
            }
            if (b) {
                currentScrollY = currY;
                VLog.d(tag, "onScrollUpdate : recomputePhotoAndScrollingMetrics");
                recomputePhotoAndScrollingMetrics(true);
            }
        } else {
            VLog.d(tag, "onScrollUpdate : can NOT scroll -" + currY + "-" + scrollTotalHeight);
        }
        if (b) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return b;
    }


    /**
     * Snaps a drag left mid-header (0 < offset < third) once no fling is running and the scroller
     * is idle. The threshold is 60 px. Example with a 592 px third: from the header state, offset
     * 50 returns to 0 while 70 goes to 592; from the expanded state, offset 500 goes to 0 while
     * 550 returns to 592. isHeader is set before the animation starts.
     */
    boolean onScrollFinished() {
        boolean scrolled = true;
        if (!isFlingStarted && currentScrollY > 0 && currentScrollY < scrollHeaderHeight && (mScroller.isFinished() || mScroller.getCurrVelocity() == 0)) {
            boolean isToHeader = (isHeader && currentScrollY <= 60) ||
                    (!isHeader && scrollHeaderHeight - currentScrollY > 60);
            stopScrolling();
            int to = isToHeader ? 0 : scrollHeaderHeight;
            VLog.d(tag, "startScroll from=" + currentScrollY + ";to=" + to);
            isHeader = isToHeader;
            startScrollTo(currentScrollY, to, AUTO_SCROLL_DURATION);
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            scrolled = false;
        }
        return scrolled;
    }


    /**
     * Halts every scroll source: the scroller, the animator and any pending ScrollRunnable post.
     * mScroller may be null after onDestroy.
     */
    void stopScrolling() {
        if (mScroller != null) {
            mScroller.abortAnimation();
        }
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        removeCallbacks(scrollRunnable);
    }


    /**
     * The scroller moves from currentScrollY to to over duration ms, and ScrollRunnable applies
     * its positions.
     */
    private void startScrollTo(int from, int to, int duration) {
        VLog.d(tag, "startScrollTo animator " + from + "-" + to + "-" + duration);
        stopScrolling();

        mScroller.startScroll(0, currentScrollY, 0, to - currentScrollY, duration);
        scrollRunnable.start();
    }

    /**
     * Applies the current offset to the views and schedules another frame.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        VLog.d(tag, "onAnimationUpdate" + currentScrollY);
        recomputePhotoAndScrollingMetrics(true);
        ViewCompat.postInvalidateOnAnimation(FeedView.this);
    }

    /**
     * Items with a negative id keep a full-size photo and no triangle. Otherwise the offset
     * becomes a 0–1 fraction of the header range. Example: offset 296 of a 592 px third gives 0.5,
     * so the photo is halfway, the triangle half-height, the dim at half its resource alpha and
     * the open-in-web button at alpha 0.5.
     */
    private void recomputePhotoAndScrollingMetrics(boolean isSetHeader) {
        if (feed != null && feed.id < 0) {
            setImageSize(0);
            triangle.setVisibility(View.GONE);
        } else {
            VLog.d(tag, "recomputePhotoAndScrollingMetrics s=" + currentScrollY + ";h=" + scrollHeaderHeight);
            float normalizedImageScroll = Math.abs((float) currentScrollY / scrollHeaderHeight);
            if (normalizedImageScroll > 1) {
                normalizedImageScroll = 1;
            }
            if (currentScrollY < scrollHeaderHeight) {
                // Only offset exactly 0 re-enters the header state, and only when called with
                // isSetHeader. Any offset at or past the range leaves it.
                if (isSetHeader && currentScrollY == 0) {
                    setHeaderToBase(true);
                }
                setImageSize(normalizedImageScroll);
                setTriangleSize(normalizedImageScroll);
                float alpha = (1 - normalizedImageScroll) * getResources().getFraction(R.fraction.dim_alpha, 1, 1);
                VLog.d(tag, "recomputePhotoAndScrollingMetrics isHeader=" + isHeader + "; n=" + normalizedImageScroll + "; a=" + alpha);
                dim.setAlpha(alpha);
                if (alpha > 0) {
                    dim.setVisibility(View.VISIBLE);
                }
                openInWeb.setAlpha(normalizedImageScroll);
                // Inside the header zone, the inner scroll view is kept at its top.
                scroll.scrollTo(0, 0);
            } else {
                setImageSize(1);
                if (isSetHeader) {
                    setHeaderToBase(false);
                }
                setTriangleSize(1);
                dim.setVisibility(View.GONE);
                openInWeb.setAlpha(1);
                VLog.d(tag, "recomputePhotoAndScrollingMetrics isHeader=" + isHeader + "; bH=" + bodyHeight + "; trY=" + layout.getTranslationY());
            }

            if (onPageScrollListener != null) {
                onPageScrollListener.onScroll(currentScrollY, normalizedImageScroll);
            }

            if ((titleEnd.getText() == null || titleEnd.getText().length() == 0) && this.title.getLineCount() >= headerMaxLines) {
                int end;
                if (this.title.getLayout() != null) {
                    end = this.title.getLayout().getLineEnd(headerMaxLines - 1);
                    if (feed.title != null && feed.title.length() > end) {
                        String notDisplayed = feed.title.substring(end);

                        titleEnd.setText(notDisplayed);

                        VLog.d(tag, "bind feed: title=" + feed.title + ", titleEnd=" + notDisplayed
                                + ", end=" + end + ", lineCount=" + this.title.getLineCount());
                    }
                } else {
                    VLog.d(tag, "bind feed: title.getLayOut() is null, lineCount=" + this.title.getLineCount());
                }
            }

            // With overflow text, the title bar wraps its content, and titleEnd appears (alpha 1)
            // only once the offset passes 10 px. Without it, titleEnd is gone and the bar returns
            // to the fixed title height.
            if (titleEnd.getText() != null && titleEnd.getText().length() > 0) {

                if (titleEnd.getVisibility() == View.GONE) {
                    titleEnd.setVisibility(View.VISIBLE);
                    titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    titleLayout.setLayoutParams(titleLayout.getLayoutParams());
                }

                if (currentScrollY > 10) {
                    if (titleEnd.getAlpha() < 1) {
                        titleEnd.setAlpha(1);
                    }
                } else {
                    if (titleEnd.getAlpha() > 0) {
                        titleEnd.setAlpha(0);
                    }
                }
            } else {
                titleEnd.setVisibility(View.GONE);
                titleLayout.getLayoutParams().height = headerHeight;
                titleLayout.setLayoutParams(titleLayout.getLayoutParams());
            }
            isOnLayout = true;
        }
    }

    /**
     * Acts only on a real change and syncs SwipeBase. Entering the expanded state reports fraction
     * 1 to the listener. The first time it happens, it also marks the swipe-up tutorial step done
     * and reruns initWizard to show the next step.
     */
    private void setHeaderToBase(boolean b) {
        VLog.d(tag, "recomputePhotoAndScrollingMetrics setHeaderToBase header=" + b + "-" + isHeader);
        if (isHeader != b) {
            isHeader = b;
            if (swipeBase != null) {
                swipeBase.setContentHeader(isHeader);
            }
            if (!isHeader) {
                if (onPageScrollListener != null) {
                    onPageScrollListener.onScroll(currentScrollY, 1);
                }
                if (!SettingsUtils.getWizard3SwipeUpDone()) {
                    VLog.d(tag, "recomputePhotoAndScrollingMetrics setWizardSwipeUpDonetrue");
                    SettingsUtils.setWizardSwipeUpDone(true);
                    initWizard();
                }
            }
        }
    }

    /**
     * Negative offsets from the superclass are reported as 0.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        return Math.max(0, super.computeVerticalScrollOffset());
    }

    /**
     * Measures a child taking the horizontal padding of the parent into account;
     * the child's height is left unspecified.
     *
     * @param child                   The child view to measure
     * @param parentWidthMeasureSpec  The width requirements for this view
     * @param parentHeightMeasureSpec The height requirements for this view
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
                                int parentHeightMeasureSpec) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                mPaddingLeft + mPaddingRight, lp.width);
        // With an UNSPECIFIED height, a child's measured height is its full content height rather
        // than one capped at this view's height.
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Measures a child taking the horizontal padding and margins into account;
     * the child's height is left unspecified.
     *
     * @param child The child to measure
     * @param parentWidthMeasureSpec The width requirements for this view
     * @param widthUsed Extra space that has been used up by the parent
     *        horizontally (possibly by other children of the parent)
     * @param parentHeightMeasureSpec The height requirements for this view
     * @param heightUsed Extra space that has been used up by the parent
     *        vertically (possibly by other children of the parent)
     */
    @Override
    protected void measureChildWithMargins(View child,
                                           int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                mPaddingLeft + mPaddingRight + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * While the scroller runs, this applies its position and reposts itself every 10 ms. Once the
     * scroller has finished it stops reposting. If the final position is less than
     * OVERSCROLL_HEIGHT past the header range, it snaps to exactly scrollHeaderHeight (final 640
     * with a 592 px third gives 592); otherwise it applies the final position once. After
     * onDestroy it does nothing.
     */
    private class ScrollRunnable implements Runnable {

        ScrollRunnable() {
        }

        /**
         * Removing any pending post first means at most one copy of this runnable is queued.
         */
        void start() {
            removeCallbacks(this);
            post(this);
        }

        @Override
        public void run() {
            if (mScroller != null) {
                if (mScroller.isFinished()) {
                    boolean b = mScroller.computeScrollOffset();
                    Log.i(tag, "computeScroll runnable scroller is finished, done with runnable" + b);
                    if (mScroller.getCurrY() > scrollHeaderHeight && mScroller.getCurrY() - scrollHeaderHeight < OVERSCROLL_HEIGHT) {
                        currentScrollY = scrollHeaderHeight;
                        VLog.d(tag, "computeScroll runnable : recomputePhotoAndScrollingMetrics");
                        recomputePhotoAndScrollingMetrics(true);
                        ViewCompat.postInvalidateOnAnimation(FeedView.this);
                    } else {
                        onScrollUpdate();
                    }
                } else {
                    boolean b = mScroller.computeScrollOffset();
                    VLog.d(tag, "computeScroll runnable:" + b + "-" + currentScrollY);
                    if (b) {
                        onScrollUpdate();
                    }
                    postDelayed(this, 10);
                }
            }
        }
    }

    /**
     * Sets the offset alone; the views change only at the next recompute.
     */
    public void setCurrentScrollY(int val) {
        this.currentScrollY = val;
    }

}
