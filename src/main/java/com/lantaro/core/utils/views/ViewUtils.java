/*
 * Static helpers for Android views: detaching a view from its parent, depth-first search by type,
 * chaining click listeners by reading the view's private listener through reflection, clamped
 * alpha and visibility toggles, padding, margin and size changes, scale-and-translate resizing,
 * synthetic taps, view ids and safe pointer coordinates. The location and hit-test helpers reuse
 * static buffers (mTmpLocation, mRect), so a returned array is overwritten by the next call to
 * either location method. The fallback id counter sNextGeneratedId is created on first use. Compat
 * picks its API-level implementation once, when the class is initialised, and every later call
 * goes to that one object.
 */
package com.lantaro.core.utils.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lantaro.core.base.utils.Device;
import com.lantaro.core.utils.power.PowerSaveDetector;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ViewUtils {
    @NonNull
    public static View removeViewParent(@NonNull View view) {
        // Level 1 means the view itself is detached from its direct parent.
        return removeViewParent(view, 1);
    }

    @NonNull
    public static View removeViewParent(@NonNull View view, int levels) {
        // Climbs levels - 1 parents, each cast to View. For example, levels 3 climbs twice and
        // detaches the grandparent, which is then returned. With levels of 1 or less there is no
        // climb.
        for (int i = 1; i < levels; i++) {
            view = (View) view.getParent();
        }
        // A view with no parent is returned unchanged and nothing is removed.
        final ViewParent vp = view.getParent();
        if (vp != null) {
            ((ViewGroup) vp).removeView(view);
        }
        return view;
    }

    @Nullable
    public static View findViewByType(@NonNull View view, @NonNull Class clazz) {
        // Depth-first, pre-order search. The view itself is returned when it is an instance of
        // clazz or of a subclass of it; otherwise the children are searched in index order and the
        // first match wins.
        if (!clazz.isAssignableFrom(view.getClass())) {
            if (view instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup) view;
                final int length = vg.getChildCount();
                for (int i = 0; i < length; i++) {
                    view = findViewByType(vg.getChildAt(i), clazz);
                    if (view != null) {
                        return view;
                    }
                }
            }
            // No match anywhere in this subtree, so null is returned to the caller or to the
            // parent's loop.
            view = null;
        }
        return view;
    }

    @Nullable
    public static View.OnClickListener getOnClickListener(@NonNull View view) {
        View.OnClickListener prev = null;
        try {
            Field f;
            // get the listener info from the view
            f = View.class.getDeclaredField("mListenerInfo");
            f.setAccessible(true);
            final Object object = f.get(view);

            // get the click listener
            f = Class.forName(View.class.getName() + "$ListenerInfo").getDeclaredField("mOnClickListener");
            f.setAccessible(true);
            prev = (View.OnClickListener) f.get(object);

        } catch (Exception ex) {
        }
        return prev;
    }

    /**
     * Adds the given listener to the view's current OnClickListener:
     * the existing listener (if any) is called first, then the given one.
     *
     * @param view     - view whose click listener is extended
     * @param listener - listener called after the view's existing listener
     */
    public static void mergeOnClickListener(@NonNull View view,
                                            @NonNull final View.OnClickListener listener) {
        // The listener is read before it is replaced, so the wrapper below holds the earlier one.
        final View.OnClickListener prev = getOnClickListener(view);

        // Null covers both "no listener set" and "lookup failed"; either way the given listener is
        // set directly.
        if (prev == null) {
            view.setOnClickListener(listener);
        } else {
            // Merging again wraps this wrapper, so listeners keep running in the order they were
            // merged, earliest first.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prev.onClick(v);
                    listener.onClick(v);
                }
            });
        }
    }

    /**
     * Coordinates are in the parent's space, since they are compared with getLeft/getTop. The slop
     * widens every side, and the right and bottom edges are exclusive. For example, left 10, right
     * 50 and slop 5 accept x from 5 up to but not including 55.
     */
    public static boolean pointInView(@NonNull View view, float localX, float localY, float slop) {
        return localX >= view.getLeft() - slop && localX < view.getRight() + slop &&
                localY >= view.getTop() - slop && localY < view.getBottom() + slop;
    }

    @SuppressLint("NewApi")
    public static boolean isLaidOut(@NonNull View view) {
        // Below the KitKat Watch API there is no isLaidOut, so the view is treated as laid out.
        return Device.hasKitKatWatchApi() ? view.isLaidOut() : true;
    }

    /**
     * Check if power saving is off and the view has been laid out.
     *
     * @param view
     * @return true if not power saving and the view is laid out
     */
    public static boolean isAnimatable(@NonNull View view) {
        return PowerSaveDetector.isNotPowerSaving() && isLaidOut(view);
    }

    public static boolean isNotAnimatable(@NonNull View view) {
        // True when power saving is on or the view is not yet laid out.
        return PowerSaveDetector.isPowerSaving() || !isLaidOut(view);
    }

    /**
     * Measures the height the view wants at its current width, with the width exact and the height
     * unconstrained. forceLayout makes measure run even if a cached result exists. The view's
     * measured size is overwritten as a side effect, and a view not yet laid out measures at width
     * 0.
     */
    public static int measureHeight(@NonNull View view) {
        final int width = view.getWidth();
        view.forceLayout();
        final int widthMS = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        final int heightMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMS, heightMS);
        return view.getMeasuredHeight();
    }

    public static void drawOval(Canvas canvas, Rect rect, Paint paint) {
        // The float overload exists from Lollipop; older APIs need a RectF, which is allocated on
        // each call.
        if (Device.hasLollipopApi()) {
            canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, paint);
        } else {
            canvas.drawOval(new RectF(rect.left, rect.top, rect.right, rect.bottom), paint);
        }
    }

    public static void setPaddingDimension(@NonNull View view, int paddingDimensionRes) {
        // getDimension returns pixels as a float; the cast truncates the fraction.
        final int paddingInPx = (int) view.getResources().getDimension(paddingDimensionRes);
        setPadding(view, paddingInPx);
    }

    /**
     * The argument is in dp despite its name. It is multiplied by the screen density and
     * truncated; for example, 10 dp at density 2.75 gives 27.5, which becomes 27 px.
     */
    public static int dpToPx(@NonNull View view, int dimenPx) {
        final DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (int) (metrics.density * dimenPx);
    }

    public static void setPaddingInDp(@NonNull View view, int paddingInDp) {
        setPadding(view, dpToPx(view, paddingInDp));
    }

    public static void setPadding(@NonNull View view, int paddingInPx) {
        view.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
    }

    public static void setTopPadding(@NonNull View view, int topPadding) {
        view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setMarginsInDp(@NonNull View view, int marginDp) {
        setMargin(view, dpToPx(view, marginDp));
    }

    /**
     * Requires MarginLayoutParams; any other params type throws ClassCastException, and a view
     * without params throws NullPointerException. The params are changed in place and no layout is
     * requested here.
     */
    public static void setMarginTop(@NonNull View view, int topMarginPx) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(params.leftMargin, topMarginPx, params.rightMargin, params.bottomMargin);
    }

    public static void setMargin(@NonNull View view, int marginPx) {
        // Same precondition as setMarginTop; all four margins get the same pixel value.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
    }

    public static void setAlpha(@NonNull View v, float alpha) {
        // Clamps alpha to the range 0 to 1, then writes it only when it differs from the current
        // value.
        alpha = alpha < 0f ? 0f : alpha;
        alpha = alpha > 1f ? 1f : alpha;
        if (v.getAlpha() != alpha) {
            v.setAlpha(alpha);
        }
    }

    public static void setAlphaVisible(@NonNull View v, float alpha) {
        // An alpha of exactly 0 makes the view GONE, and any positive alpha makes it VISIBLE.
        setAlpha(v, alpha);
        setVisible(v, alpha > 0f);
    }

    public static void setAlphaInVisible(@NonNull View v, float alpha) {
        // Like setAlphaVisible, but zero alpha gives INVISIBLE, so the view keeps its space in the
        // layout.
        setAlpha(v, alpha);
        setVisibleInvisible(v, alpha > 0f);
    }

    public static void setVisible(@NonNull View view, boolean val) {
        // The lock only excludes other callers of setVisible on the same view. Visibility is
        // written only when it would change, and an INVISIBLE view asked to hide becomes GONE.
        synchronized (view) {
            if (view.getVisibility() != View.GONE && !val) {
                view.setVisibility(View.GONE);
            } else if (view.getVisibility() != View.VISIBLE && val) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void setVisibleInvisible(@NonNull View view, boolean val) {
        if (view.getVisibility() != View.INVISIBLE && !val) {
            view.setVisibility(View.INVISIBLE);
        } else if (view.getVisibility() != View.VISIBLE && val) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void changeSize(@NonNull View view, int width, int height,
                                  float scale, float relativeAnchorX, float relativeAnchorY) {
        // Scales around the view's pivot, then translates so the relative anchor point stays put.
        // Example: width 100, scale 1.2 and anchor X 0 give newWidth 120 and transX 20 * 0.5 = 10,
        // so the left edge stays fixed. Anchor 0.5 gives 0 and anchor 1 gives -10. Width and
        // height come from the caller, not from the view.
        if (view != null) {
            int newWidht = (int) (width * scale);
            int newHeight = (int) (height * scale);
            float transX = (newWidht - width) * (0.5f - relativeAnchorX);
            float transY = (newHeight - height) * (0.5f - relativeAnchorY);
            if (scale != ViewCompat.getScaleX(view)) {
                ViewCompat.setScaleX(view, scale);
            }
            if (scale != ViewCompat.getScaleY(view)) {
                ViewCompat.setScaleY(view, scale);
            }
            if (transX != ViewCompat.getTranslationX(view)) {
                ViewCompat.setTranslationX(view, transX);
            }
            if (transY != ViewCompat.getTranslationY(view)) {
                ViewCompat.setTranslationY(view, transY);
            }
        }
    }

    public static void changeSizeY(@NonNull View view, float scale,
                                   float relativeAnchorY) {
        // Vertical-only form of the anchored resize, using the view's current height; anchor Y 1
        // with height 100 and scale 0.5 gives transY (50 - 100) * -0.5 = 25.
        if (view != null) {
            int width = view.getWidth();
            int height = view.getHeight();

            int newHeight = (int) (height * scale);
            float transY = (newHeight - height) * (0.5f - relativeAnchorY);

            if (scale != ViewCompat.getScaleY(view)) {
                ViewCompat.setScaleY(view, scale);
            }

            if (transY != ViewCompat.getTranslationY(view)) {
                ViewCompat.setTranslationY(view, transY);
            }
        }
    }


    public static void changeSize(@NonNull View view, int oldWidth, int newWidth,
                                  int oldHeight, int newHeight) {
        // Scale is old / new, so a view laid out at the new size looks like the old size; old 200
        // and new 100 give scale 2. The translation uses integer division before widening, so old
        // 201 and new 100 give 50, not 50.5.
        if (view != null) {
            float scaleX = (float) oldWidth / newWidth;
            float scaleY = (float) oldHeight / newHeight;
            float pivotX = (oldWidth - newWidth) / 2;
            float pivotY = (oldHeight - newHeight) / 2;
            if (scaleX != ViewCompat.getScaleX(view)) {
                ViewCompat.setScaleX(view, scaleX);
            }
            if (scaleY != ViewCompat.getScaleY(view)) {
                ViewCompat.setScaleY(view, scaleY);
            }
            if (pivotX != ViewCompat.getTranslationX(view)) {
                ViewCompat.setTranslationX(view, pivotX);
            }
            if (pivotY != ViewCompat.getTranslationY(view)) {
                ViewCompat.setTranslationY(view, pivotY);
            }

        }
    }

    /**
     * Created lazily by generateViewIdSupport; null until the first fallback id is requested.
     */
    private static AtomicInteger sNextGeneratedId;

    public static void setHeight(@NonNull View view, int heightPx) {
        // Needs existing layout params, otherwise NullPointerException. Writing them back and
        // requesting layout applies the new height on the next pass.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = heightPx;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    public static void setWidth(@NonNull View view, int widthPx) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = widthPx;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    public static void setSize(@NonNull View view, int widthPx, int heightPx) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = widthPx;
        params.height = heightPx;
        view.setLayoutParams(params);
        view.requestLayout();
    }


    public static void emulateClick(View view, float X, float Y, long duration) {
        if (view != null) {
            // Both events share downTime; only the UP event is stamped duration ms later. X and Y
            // are passed as given, so they must be in the view's local coordinates.
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + duration;
            int metaState = 0;
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    downTime,
                    MotionEvent.ACTION_DOWN,
                    X,
                    Y,
                    metaState
            );
            view.dispatchTouchEvent(motionEvent);

            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    X,
                    Y,
                    metaState
            );
            view.dispatchTouchEvent(motionEvent);

        }
    }

    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable drawable) {
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Device.hasTargetApi(16)) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setScale(View view, float size) {
        view.setScaleX(size);
        view.setScaleY(size);
    }

    public static void fixBackgroundRepeat(View view) {
        // Only a BitmapDrawable background is changed; a missing background is logged and left
        // alone.
        Drawable bd = view.getBackground();
        if (bd != null) {
            fixDrawableRepeat(bd);
        } else {
            Timber.w("fixDrawableRepeat imageView is Null");
        }
    }

    public static void fixDrawableRepeat(Drawable bd) {
        if (bd instanceof BitmapDrawable) {
            BitmapDrawable bmp = (BitmapDrawable) bd;
            bmp.mutate(); // make sure that we aren't sharing state anymore
            // REPEAT on both axes tiles the bitmap across the bounds instead of stretching it.
            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } else {
            Timber.w("fixDrawableRepeat bd is Not BitmapDrawable");
        }
    }


    /**
     * Shared result buffer for both location methods. Callers that keep a result past the next
     * call must copy it.
     */
    public static int[] mTmpLocation;

    public static int[] getCenterLocationOnScreen(@NonNull View v) {
        if (mTmpLocation == null) {
            mTmpLocation = new int[2];
        }

        v.getLocationOnScreen(mTmpLocation);

        // Offsets the top-left corner by half the size, using integer division; width 101 adds 50.
        mTmpLocation[0] += v.getWidth() / 2;
        mTmpLocation[1] += v.getHeight() / 2;

        return mTmpLocation;
    }

    public static int[] getLocationOnScreen(@NonNull View v) {
        if (mTmpLocation == null) {
            mTmpLocation = new int[2];
        }
        v.getLocationOnScreen(mTmpLocation);
        return mTmpLocation;
    }

    @SuppressLint("NewApi")
    public static int generateViewId() {
        final int id;
        if (Device.hasJellyBeanApi()) {
            id = View.generateViewId();
        } else {
            id = generateViewIdSupport();
        }
        return id;
    }

    private static int generateViewIdSupport() {
        // Lock-free loop: read the current id, compute the next one and retry if another thread
        // changed the counter meanwhile. The value read is returned, so ids run from 1 to
        // 0xFFFFFF. At 0xFFFFFF that value is returned and the counter wraps to 1.
        if (sNextGeneratedId == null) {
            sNextGeneratedId = new AtomicInteger(1);
        }
        int result;
        int newValue;
        do {
            result = sNextGeneratedId.get();
            newValue = result + 1;
            if (newValue > 0xFFFFFF) { // 24 bit always.
                newValue = 1;
            }
        } while (!sNextGeneratedId.compareAndSet(result, newValue));

        return result;
    }

    private static Rect mRect;

    public static boolean containsMotionEvent(@NonNull View v, @NonNull MotionEvent e) {
        // The rect is reused across calls. It holds the view's visible area in global coordinates,
        // so the event's X and Y must be in that same space; they are rounded to the nearest pixel
        // before the test.
        if (mRect == null) {
            mRect = new Rect();
        }

        v.getGlobalVisibleRect(mRect);
        return mRect.contains(Math.round(e.getX()), Math.round(e.getY()));
    }

    /**
     * Falls back to the first pointer's X when pointerIndex is negative or the lookup throws
     * IllegalArgumentException. pointerIndex is a pointer index (as from findPointerIndex or
     * getActionIndex), not a pointer id.
     */
    public static float getPointerX(MotionEvent ev, int pointerIndex) {
        float x = ev.getX();
        if (pointerIndex >= 0) {
            try {
                x = MotionEventCompat.getX(ev, pointerIndex);
            } catch (IllegalArgumentException e) {
                Timber.w("Can not getX(%d)", pointerIndex);
            }
        } else {
            Timber.w("Can not getX(%d<0)", pointerIndex);
        }
        return x;
    }

    public static float getPointerY(MotionEvent ev, int pointerIndex) {
        // Same fallback rules as getPointerX, applied to Y.
        float y = ev.getY();
        if (pointerIndex >= 0) {
            try {
                y = MotionEventCompat.getY(ev, pointerIndex);

            } catch (IllegalArgumentException e) {
                Timber.w("Can not getY(%d)", pointerIndex);
            }
        } else {
            Timber.w("Can not getY(%d<0)", pointerIndex);
        }
        return y;
    }

    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        // Recurses into nested groups so every descendant gets the state; the group passed in is
        // not changed itself.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    public static class Compat {
        /**
         * Chosen once in the static block: CompatJb from Jelly Bean, otherwise CompatIcs.
         */
        @NonNull
        private final static ICompat IMPL;

        static {
            if (Device.hasJellyBeanApi()) {
                IMPL = new CompatJb();
            } else {
                IMPL = new CompatIcs();
            }
        }

        public static int getMinimumHeight(@NonNull View view) {
            return IMPL.getMinimumHeight(view);
        }

        @SuppressWarnings("deprecation")
        public static void setBackground(@NonNull View view, @Nullable Drawable drawable) {
            IMPL.setBackground(view, drawable);
        }
    }

    private interface ICompat {
        int getMinimumHeight(@NonNull View view);

        void setBackground(@NonNull View view, @Nullable Drawable drawable);
    }

    private static class CompatIcs implements ICompat {
        @Override
        public int getMinimumHeight(@NonNull View view) {
            // Below Jelly Bean there is no getMinimumHeight, so the private mMinHeight field is
            // read through reflection; any failure returns 0.
            int height = 0;
            try {
                final Field field = View.class.getDeclaredField("mMinHeight");
                field.setAccessible(true);
                height = (int) field.get(view);
            } catch (Exception ignored) {
            }
            return height;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setBackground(@NonNull View view, @Nullable Drawable drawable) {
            view.setBackgroundDrawable(drawable);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static class CompatJb extends CompatIcs {
        private CompatJb() {

        }

        @Override
        public int getMinimumHeight(@NonNull View view) {
            return view.getMinimumHeight();
        }

        @Override
        public void setBackground(@NonNull View view, @Nullable Drawable drawable) {
            view.setBackground(drawable);
        }
    }
}
