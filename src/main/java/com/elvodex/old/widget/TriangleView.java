/*
 * Draws a solid right triangle whose corners are the view's top-left, bottom-right and
 * bottom-left. The triangle's path is rebuilt only when the view's size differs from the cached
 * width and height. This check runs both after measuring and before each draw, and the draw fills
 * that path with one shared paint whose color follows the color field.
 */
package com.elvodex.old.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lantaro.core.utils.colors.MaterialColors;

public class TriangleView extends View {
    protected static final String tag = TriangleView.class.getName();

    /**
     * Size the path was last built for. Starting at 0 means a view that stays 0x0 keeps an empty
     * path and draws nothing.
     */
    int width = 0, height = 0;
    /**
     * Paint is set from this field at construction, and setTriangleColor updates both.
     */
    private int color = MaterialColors.getColor(MaterialColors.MDC_GREY).color;
    private Path pth = new Path();

    /**
     * Anti-aliasing smooths the diagonal edge, and the paint's default fill style fills the closed
     * path.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ObjectAnimator anim;
    private float animationFrame = 0f;


    public TriangleView(Context context) {
        super(context);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    }

    private void init() {
        paint.setColor(color);
    }

    public void setTriangleColor(int color) {
        this.color = color;
        paint.setColor(this.color);
        invalidate();
    }

    public int getTriangleColor() {
        return color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth and getHeight still report the bounds from the last layout here, not the size
        // just measured, so the later call in onDraw is what picks up a new size.
        resize();
    }

    private void resize() {
        if (height == getHeight() && width == getWidth()) return;

        height = getHeight();
        width = getWidth();

        // 0,0 defaults to top left, and then diagonal line to bottom right
        // if no line, the path wouldn't be a triangle
        pth.reset();
        pth.moveTo(0, 0);
        // For example, a 200x100 view gives the points (0,0), (200,100) and (0,100), filling the
        // half below the diagonal.
        pth.lineTo(width, height);
        pth.lineTo(0, height);
        pth.close();
    }

    // todo how much does calling resize here effect performance?
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        resize();

        drawTriangle(canvas);
    }

    protected void drawTriangle(Canvas canvas) {
        canvas.drawPath(pth, paint);
    }

    public void cancleAnimation() {
        // Does nothing while anim is null.
        if (anim != null) anim.cancel();
    }
}
