/* Stand-in for the ripple backport's LollipopDrawablesCompat (not on Maven Central): loads a
 * drawable resource with the platform loader and wraps it in a LollipopDrawable that draws it and
 * passes state, bounds and (API 21+) hotspot on to it. */
package codetail.graphics.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class LollipopDrawablesCompat {

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Resources res, int id) {
        return new Wrapper(res.getDrawable(id));
    }

    private static class Wrapper extends LollipopDrawable implements Drawable.Callback {
        private final Drawable inner;

        Wrapper(Drawable inner) {
            this.inner = inner;
            inner.setCallback(this);
        }

        @Override
        public void draw(Canvas canvas) {
            inner.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            inner.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            inner.setColorFilter(filter);
        }

        @SuppressWarnings("deprecation")
        @Override
        public int getOpacity() {
            return inner.getOpacity();
        }

        @Override
        public boolean isStateful() {
            return inner.isStateful();
        }

        @Override
        protected boolean onStateChange(int[] state) {
            return inner.setState(state);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            inner.setBounds(bounds);
        }

        @Override
        public int getIntrinsicWidth() {
            return inner.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return inner.getIntrinsicHeight();
        }

        @Override
        public void jumpToCurrentState() {
            inner.jumpToCurrentState();
        }

        @Override
        public void setHotspot(float x, float y) {
            if (Build.VERSION.SDK_INT >= 21) {
                inner.setHotspot(x, y);
            }
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
