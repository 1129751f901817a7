/* Stand-in for the CircularReveal library's RevealFrameLayout (not on Maven Central): a
 * FrameLayout that, below API 21, clips the child being revealed to the circle set by
 * ViewAnimationUtils. From API 21 the platform reveal does the clipping and this is a plain
 * FrameLayout. */
package io.codetail.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    private final Path mClipPath = new Path();
    private View mTarget;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    private boolean mClipping;

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clips the target child to a circle (in the child's coordinates) until clearReveal.
     */
    public void setReveal(View target, float centerX, float centerY, float radius) {
        mTarget = target;
        mCenterX = centerX;
        mCenterY = centerY;
        mRadius = radius;
        mClipping = true;
        invalidate();
    }

    public void clearReveal() {
        mClipping = false;
        mTarget = null;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (!mClipping || child != mTarget) {
            return super.drawChild(canvas, child, drawingTime);
        }
        final int state = canvas.save();
        mClipPath.reset();
        mClipPath.addCircle(child.getLeft() + mCenterX, child.getTop() + mCenterY, mRadius,
                Path.Direction.CW);
        canvas.clipPath(mClipPath, Region.Op.INTERSECT);
        final boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(state);
        return result;
    }
}
