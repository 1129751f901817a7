/*
 * Sizes an ImageView's height from its width and the shown image's aspect ratio. Width comes in
 * through onMeasure and onSizeChanged into updateViewSize. Image dimensions come in early from
 * content metadata in bind, or from the real bitmap in setImageDrawable. Both paths end in
 * resizeImageSize, which stores the dimensions, sets the height and picks a scale type. Images
 * more than twice as tall as wide are capped at half the width, center-cropped and marked for a
 * zig-zag strip that onDraw paints along the bottom edge.
 */
package com.lantaro.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.lantaro.core.R;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.IContentMedia;
import com.lantaro.core.utils.views.ViewUtils;

import timber.log.Timber;

public class AutoResizedImageView extends ImageView {

    /**
     * Only TYPE_FIXED_WIDTH is handled; updateViewSize throws for any other value.
     */
    int type = TYPE_FIXED_WIDTH;
    static final int TYPE_FIXED_WIDTH = 1;
    static final int TYPE_FIXED_HEIGHT = 2;
    /**
     * Last width used for sizing; resizeImageSize treats values under 10 as not yet laid out.
     */
    int viewWidth;
    /**
     * Last known source image size (with bitmapHeight), kept so a later width change can recompute
     * through resizeImageSize().
     */
    int bitmapWidth;
    int viewHeight;
    int bitmapHeight;
    private BitmapDrawable mZipZagDrawable;
    private int mZipZagSize;
    boolean drawZipZagLine = false;
    /**
     * True once a height has been applied for the current width and image size; cleared whenever
     * either changes so the next call recomputes.
     */
    boolean isResized = false;
    private IThumbnailDetector mListener;
    private IContent mContent;
    private int mPosition;

    public AutoResizedImageView(Context context) {
        super(context);
    }

    public AutoResizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initZipZag();
    }

    private void initZipZag() {
        // mutate() gives this instance its own drawable state, so setting the tile mode does not
        // affect other drawables loaded from the same resource.
        mZipZagDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.zig_zag);
        mZipZagDrawable.mutate();
        mZipZagDrawable.setTileModeX(Shader.TileMode.REPEAT);
        mZipZagSize = getResources().getDimensionPixelSize(R.dimen.zip_zag_size);
        ViewUtils.fixDrawableRepeat(mZipZagDrawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measurement runs before onSizeChanged, so this lets the first layout pass size the view
        // as early as possible.
        updateViewSize(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateViewSize(w, h);
    }

    private void updateViewSize(int w, int h) {
        if (type == TYPE_FIXED_WIDTH) {
            // Only a width change triggers work; clearing isResized forces resizeImageSize past
            // its same-size shortcut.
            if (viewWidth != w) {
                viewWidth = w;
                isResized = false;
                resizeImageSize();
            }
        } else {
            throw new RuntimeException("Invalid AutoResize ");
        }
    }

    /**
     * calculates expected image size against the view size
     */
    public void resizeImageSize() {
        resizeImageSize(bitmapWidth, bitmapHeight);
    }

    /**
     * calculates expected image size against the view size
     *
     * @param bW bitmap width
     * @param bH bitmap height
     */
    public void resizeImageSize(int bW, int bH) {
        Timber.v("resizeImageSize[%dx%d]", bW, bH);

        // Nothing to size before any image size is known, as when both fields are still at their
        // initial 0.
        if(bW <= 0 && bH <= 0) {
            return;
        }

        // A repeat call with the same size after a successful resize is skipped, so bind and
        // setImageDrawable do not redo the same layout.
        if (isResized && bitmapWidth == bW && bitmapHeight == bH) {
            return;
        }
        bitmapWidth = bW;
        bitmapHeight = bH;
        isResized = false;

        // With no usable width the method returns with isResized still false, so the next width
        // from updateViewSize retries with the stored bitmap size.
        if (viewWidth < 10) {
            //try to get the width direct from the view
            viewWidth = getWidth();
            //if width is still too small, not much we can do
            if (viewWidth < 10) {
                Timber.w("resizeImageSize width < 10");
                return;
            }
        }

        //does the image need a resizing?
        viewHeight = (viewWidth * bH) / bW;
        if (viewHeight > (viewWidth * 2)) {
            viewHeight = viewWidth / 2;
            setScaleType(ScaleType.CENTER_CROP);
            drawZipZagLine = true;
        } else {
            setScaleType(ScaleType.FIT_CENTER);
            drawZipZagLine = false;
        }

        //adjust the view height
        if (viewHeight != getHeight()) {
            Timber.d("resizeImageSize [bimap:%dx%d] - [image:%dx%d]", bW, bH, viewWidth, viewHeight);
            ViewUtils.setHeight(this, viewHeight);
            requestLayout();
        }
        isResized = true;
    }

    /**
     * layers the zig zag line drawable over the given drawable
     *
     * @param source
     * @return the layered drawable, or null if source is null
     */
    private Drawable drawZipZagLine(Drawable source) {
        Drawable result = source;
        if (source != null) {
            result = new LayerDrawable(new Drawable[]{source, mZipZagDrawable});
        }
        return result;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        //trigger image resizing if it holds a bitmap
        if(drawable != null) {
            // Both plain and Glide bitmap drawables are unwrapped; any other drawable leaves b
            // null and is shown without resizing.
            Bitmap b = null;
            if (drawable instanceof BitmapDrawable) {
                b = ((BitmapDrawable) drawable).getBitmap();
            }

            if (drawable instanceof GlideBitmapDrawable) {
                b = ((GlideBitmapDrawable) drawable).getBitmap();
            }

            if(b != null) {
                Timber.d("setImageDrawable() bitam %s", drawable);
                // Resizing runs before super.setImageDrawable, so the new height is requested
                // together with the new image.
                resizeImageSize(b.getWidth(), b.getHeight());

                if(mContent != null) {
                    IContentMedia image = mContent.getContentImage();

                    //make sure image has correct height and width values
                    if(image.getHeight() != b.getHeight()) {
                        image.setHeight(b.getHeight());
                    }
                    if(image.getWidth() != b.getWidth()) {
                        image.setWidth(b.getWidth());
                    }

                    if(mListener != null && image.isThumbnail()) {
                        mListener.onThumbnailDetected(mPosition);
                    }
                }
            } else {
                Timber.w("setImageDrawable() NOT a bitamDrawable %s", drawable);
            }

        }

        super.setImageDrawable(drawable);
    }

    /**
     * Sizes from metadata so the view can take its height before the bitmap arrives; zero or
     * negative metadata is ignored and sizing waits for setImageDrawable.
     */
    public void bind(IContent content) {
        mContent = content;
        IContentMedia image = mContent.getContentImage();

        Timber.v("bind() image[%s]", image);
        if (image.getWidth() > 0 && image.getHeight() > 0) {
            resizeImageSize(image.getWidth(), image.getHeight());
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image, so the strip sits on top of its bottom edge.
        if (drawZipZagLine) {
            drawZipZagLine(canvas);
        }
    }

    private void drawZipZagLine(Canvas canvas) {
        // A view built in code has had no onFinishInflate.
        if (mZipZagDrawable == null) {
            initZipZag();
        }
        // Translate to lower left.
        canvas.translate(0, this.getHeight() - mZipZagSize);

        // The canvas is already shifted to the bottom strip, so bounds start at 0; the drawable
        // repeats horizontally across the full width.
        mZipZagDrawable.setBounds(0, 0, getWidth(), mZipZagSize);
        mZipZagDrawable.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Receives the view's stored position when setImageDrawable loads a bitmap whose bound content
     * image is flagged as a thumbnail.
     */
    interface IThumbnailDetector {
        void onThumbnailDetected(int position);
    }

}
