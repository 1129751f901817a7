/*
 * Draws four gradient-filled triangles anchored at the view's corners, with their slopes driven by
 * an animation frame in the range 0 to 1. The triangles use a bright and dark color pair, which
 * the setters take from a fixed scheme, a Palette, a random Material color or a computed hue, and
 * every setter forces a redraw. animate drives the frame through an ObjectAnimator bound by name
 * to setAnimationFrame. getVisibleRect repeats the triangle geometry at frame 1 to find the
 * horizontal band the triangles leave open. After every draw that happens while the view is
 * visible, onDraw notifies the registered OnMesureListener.
 */
package com.elvodex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.view.ViewCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.PaletteItem;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.elvodex.android.R;
import com.elvodex.android.utils.CommonUtils;
import com.elvodex.android.utils.MaterialDesignUtils;

import java.util.Random;

public class SuprematismView extends View {

    protected static final String tag = SuprematismView.class.getName();
    /**
     * Single listener, called at the end of each onDraw that actually paints.
     */
    private OnMesureListener mOnMesureListeners;
    /**
     * Kept within 0 to 1 by setAnimationFrame; at 1 the triangles are flattest.
     */
    private Float animationFrame = 1.0F;
    /**
     * Gradient end colors, boxed and unboxed in onDraw and the getters, so a setter must run
     * first; the constructor ensures this.
     */
    private Integer colorBright;
    private Integer colorDark;
    /**
     * -1 after any fixed-pair setter; otherwise the caller's value or the Palette swatch color. It
     * is only read by getColorTest.
     */
    private Integer colorTest = -1;
    /**
     * Last animator started by animate, kept so cancleAnimation can stop it.
     */
    private ObjectAnimator anim;
    private static final int MAX_FRAMES = 1;
    private Random random = new Random();

    public static final int COLOR_SCHEMA_GREEN = 0;
    public static final int COLOR_SCHEMA_PINK = 1;
    public static final int COLOR_SCHEMA_WHITE = 2;
    private int colorSchema;

    static final int OTYPE_NONE = 0;
    static final int OTYPE_LAYER = 1;
    static final int OTYPE_CONTRAST = 2;
    int mObscureType;
    int widht = 0;
    int height = 0;

    public SuprematismView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);

        // Gives both colors a value before the first onDraw unboxes them.
        this.setColorSchema(COLOR_SCHEMA_GREEN);
        random = new Random();
    }

    private void init(AttributeSet attrs){
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect visRect = new Rect();
        this.getGlobalVisibleRect(visRect);
        // Painting happens only when part of the view is on screen and it is VISIBLE, so hidden
        // instances do no work and don't fire the listener.
        if (visRect != null && visRect.height() > 0 && visRect.width() > 0 && !visRect.isEmpty() && this.getVisibility() == View.VISIBLE) {

            int w = getWidth();
            int h = getHeight();

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Path pth = new Path();
            double angle;
            int x1,y1,x2,y2,x3,y3;

            // Top triangle: its slope goes from 60° at frame 0 to 30° at frame 1. With w=100 at
            // frame 1, tan30·100 puts the right-edge vertex at y≈57.
            angle = 60f - 30f * this.animationFrame;
            x1 = 0;
            y1 = 0;
            x2 = w;
            y2 = 0;
            x3 = w;
            y3 = (int) (Math.tan(Math.toRadians(angle)) * w);

            pth.moveTo(x1, y1);//TopLeft
            pth.lineTo(x2, y2);//TopRight
            pth.lineTo(x3, y3);//Right edge
            pth.lineTo(x1, y1);//TopLeft
            p.setColor(colorBright);
            LinearGradient shader = new LinearGradient(x1, y1, x2, x2, colorBright, colorDark, Shader.TileMode.CLAMP);
            p.setShader(shader);
            canvas.drawPath(pth, p);

            Path pth1 = new Path();
            // Left triangle, 45° at frame 0 down to 15° at frame 1; with h=200 the top vertex
            // moves from x=200 to x≈53.
            angle = 45f - 30f * this.animationFrame;
            x1 = 0;
            y1 = 0;
            x2 = 0;
            y2 = h;
            x3 = (int) (Math.tan(Math.toRadians(angle)) * h);
            y3 = 0;
            pth1.moveTo(x1, y1);//TopLeft
            pth1.lineTo(x2, y2);//BottomLeft
            pth1.lineTo(x3, y3);//Top edge
            pth1.lineTo(x1, y1);//TopLeft
            p.setColor(colorBright);
            LinearGradient shader1 = new LinearGradient(x1, h/2, x3, y3, colorBright, colorDark, Shader.TileMode.CLAMP);
            p.setShader(shader1);
            canvas.drawPath(pth1, p);

            Path pth2 = new Path();
            // Bottom triangle rising from the bottom-left corner to the right edge; at frame 1 the
            // angle is 45°, so with w=100 the vertex sits 100 px above the bottom.
            angle = 60f - 15f * this.animationFrame;
            x1 = 0;
            y1 = h;
            x2 = w;
            y2 = h;
            x3 = w;
            y3 = h - (int) (Math.tan(Math.toRadians(angle)) * w);
            pth2.moveTo(x1, y1);//BottomLeft
            pth2.lineTo(x2, y2);//BottomRight
            pth2.lineTo(x3, y3);//Right edge
            pth2.lineTo(x1, y1);//BottomLeft
            LinearGradient shader2;
            p.setColor(colorBright);
            shader2 = new LinearGradient(x3, y3, w/2, h, colorDark, colorBright, Shader.TileMode.CLAMP);
            p.setShader(shader2);
            canvas.drawPath(pth2, p);

            Path pth3 = new Path();
            // Mirror of the previous triangle, rising from the bottom-right corner to the left
            // edge at the same height.
            angle = 60f - 15f * this.animationFrame;
            x1 = w;
            y1 = h;
            x2 = 0;
            y2 = h;
            x3 = 0;
            y3 = h - (int) (Math.tan(Math.toRadians(angle)) * w);
            pth3.moveTo(x1, y1);//BottomRight
            pth3.lineTo(x2, y2);//BottomLeft
            pth3.lineTo(x3, y3);//Left edge
            pth3.lineTo(x1, y1);//BottomRight
            LinearGradient shader3;
            p.setColor(colorBright);
            shader3 = new LinearGradient(x2, y2, 0, 0, colorDark, colorBright, Shader.TileMode.CLAMP);
            p.setShader(shader3);
            canvas.drawPath(pth3, p);

            if (mOnMesureListeners != null) {
                mOnMesureListeners.onMeasureDone();
            }
        }
    }

    // Utility methods

    public float getAnimationFrame() {
        return animationFrame;
    }

    /**
     * Clamps to 0..1, and only a changed value schedules a redraw on the next animation frame, so
     * this can be called every animator tick.
     */
    public void setAnimationFrame(float value) {
        if(value > 1.0F) value = 1.0F;
        if(value < 0.0F) value = 0.0F;
        if(value != animationFrame) {
            synchronized(this.animationFrame) {
                animationFrame = value;
                ViewCompat.postInvalidateOnAnimation(SuprematismView.this);
            }
        }
    }

    public void animate(float value, long duration) {
        // ObjectAnimator locates setAnimationFrame by the property name, so renaming it stops the
        // animation. It starts from the current frame and runs half the given duration, e.g.
        // animate(0, 1000) lasts 500 ms.
        anim = ObjectAnimator.ofFloat(this, "animationFrame", animationFrame, value);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(duration/2);
        anim.start();
    }

    public void cancleAnimation() {
        if (anim != null)
            anim.cancel();
    }

    /**
     * Green comes from resources and pink and white are literal ARGB values. Any other number is
     * stored but leaves the colors unchanged.
     */
    public void setColorSchema(int schema) {
        this.colorSchema = schema;
        if (this.colorSchema == COLOR_SCHEMA_GREEN) {
            this.setColors(getResources().getColor(R.color.suprematizm_green_1), getResources().getColor(R.color.suprematizm_green_2));
        }
        else if (this.colorSchema == COLOR_SCHEMA_PINK) {
            this.setColors(0xffb00052, 0xff93003c);
        }
        else if (this.colorSchema == COLOR_SCHEMA_WHITE) {
            this.setColors(0xffffffff, 0xffdfdfdf);
        }
    }

    public void setColors(int colorBright, int colorDark) {
        this.colorTest = -1;
        this.colorBright = colorBright;
        this.colorDark = colorDark;
        // Every color setter ends with this visibility toggle and invalidate, so the next draw
        // uses the new pair.
        this.setVisibility(View.INVISIBLE);
        this.setVisibility(View.VISIBLE);
        this.invalidate();
    }

    public void setColors(int colorBright, int colorDark, int colorTest) {
        this.colorTest = colorTest;
        this.colorBright = colorBright;
        this.colorDark = colorDark;
        this.setVisibility(View.INVISIBLE);
        this.setVisibility(View.VISIBLE);
        this.invalidate();
    }

    /**
     * Falls back to a random Material color when the palette is null or has neither a vibrant nor
     * a muted swatch, and otherwise prefers the vibrant swatch. colorTest must be set after
     * setColors(c), because that call resets it to -1.
     */
    public void setColors(Palette palette) {

        if(palette == null) {
            setRandomColors();
            return;
        }


        PaletteItem vColor = palette.getVibrantColor();
        PaletteItem mColor = palette.getMutedColor();

        if(mColor == null && vColor == null) {
            setRandomColors();
            return;
        }

        if(vColor == null) {
            vColor = mColor;
        }

        MaterialDesignUtils.MDColor c = MaterialDesignUtils.findColorByHue(vColor.getRgb());
        setColors(c);
        colorTest = vColor.getRgb();

        this.setVisibility(View.INVISIBLE);
        this.setVisibility(View.VISIBLE);
        this.invalidate();

    }

    public void setRandomColors() {
        if(random == null) {
            random = new Random();
        }

        // Uniform index in [0, count), so the Material color count must be positive.
        int id = random.nextInt(MaterialDesignUtils.getMDColorsCount());
        MaterialDesignUtils.MDColor c = MaterialDesignUtils.getMDColor(id);

        setColors(c);
    }

    public void setColors(MaterialDesignUtils.MDColor color) {

        this.colorTest = -1;
        // Shades at indexes 7 and 9 of the chosen color's array become the bright and dark ends.
        this.colorBright = color.colors[7];
        this.colorDark = color.colors[9];
        this.setVisibility(View.INVISIBLE);
        this.setVisibility(View.VISIBLE);
        this.invalidate();
    }

    /**
     * Here mColor holds the vibrant swatch and vColor the muted one. Bright is taken in order from
     * light vibrant, vColor, dark vibrant (third component forced to 0.9), light muted, mColor and
     * dark muted (forced to 0.9). With no swatch, the method falls back to a random hue scheme.
     */
    public void setColorsOld(Palette palette) {

        if(palette == null)
        {
            if(random == null) {
                random = new Random();
            }
            // Index 0 to 26 maps to hue 30 to 290 in setColorsOld(int).
            setColorsOld(random.nextInt(27));
            return;
        }

        PaletteItem mColor = palette.getVibrantColor();
        PaletteItem vColor = palette.getMutedColor();

        PaletteItem lvColor = palette.getLightVibrantColor();
        PaletteItem dvColor = palette.getDarkVibrantColor();

        PaletteItem lmColor = palette.getLightMutedColor();
        PaletteItem dmColor = palette.getDarkMutedColor();

        float hsl[];

        colorBright = null;
        if (lvColor != null) {
            colorBright = lvColor.getRgb();
        } else if (vColor != null) {
            colorBright = vColor.getRgb();
        } else if (dvColor != null) {
            hsl = dvColor.getHsl();
            hsl[2] = 0.9f;
            colorBright = Color.HSVToColor(hsl);
        } else if (lmColor != null) {
            colorBright = lmColor.getRgb();
        } else if (mColor != null) {
            colorBright = mColor.getRgb();
        } else if (dmColor != null) {
            hsl = dmColor.getHsl();
            hsl[2] = 0.9f;
            colorBright = Color.HSVToColor(hsl);
        }

        // A result of 0 counts as missing, the same as no swatch. The random branch needs no
        // redraw here because setColorsOld(int) does it.
        if (colorBright == null || colorBright == 0) {

            if(random == null) {
                random = new Random();
            }
            setColorsOld(random.nextInt(27));

        } else {

            // Dark is taken in order from dark muted, mColor and light muted (third component set
            // to 0.4); failing those, it is colorBright's hue and saturation at value 0.4.
            if (dmColor != null) {
                colorDark = dmColor.getRgb();
            } else if (mColor != null) {
                colorDark = mColor.getRgb();
            } else if (lmColor != null) {
                hsl = lmColor.getHsl();
                hsl[2] = 0.4f;
                colorDark = Color.HSVToColor(hsl);
            } else {
                hsl = new float[3];
                Color.colorToHSV(colorBright, hsl);
                hsl[2] = 0.4f;
                colorDark = Color.HSVToColor(hsl);
            }

            this.setVisibility(View.INVISIBLE);
            this.setVisibility(View.VISIBLE);
            this.invalidate();
        }

    }

    public void setColorsOld(int colorSchema) {
        this.colorSchema = colorSchema;
        // Hue is 30 + 10·index, e.g. index 5 gives hue 80; bright uses saturation 0.6 and value
        // 0.9, dark uses 0.5 and 0.4.
        float hsl[] = {30 + colorSchema*10, 0.6f, 0.9f};
        colorBright = Color.HSVToColor(hsl);
        hsl[0] = 30 + colorSchema*10;
        hsl[1] = 0.5f;
        hsl[2] = 0.4f;
        colorDark = Color.HSVToColor(hsl);
        this.setVisibility(View.INVISIBLE);
        this.setVisibility(View.VISIBLE);
        this.invalidate();
    }

    public int  getColorBright() {
        return colorBright;
    }

    public int  getColorDark() {
        return colorDark;
    }

    public void setOnMesureListener(OnMesureListener listener) {
        mOnMesureListeners = listener;
    }

    public Rect getVisibleRect() {
        return getVisibleRect(null);
    }

    /**
     * Uses the fixed angles 30°, 15° and 45°, which are the onDraw angles at frame 1, so the
     * result ignores the current frame. Returns null when the size is unusable or either crossing
     * point is missing.
     */
    public Rect getVisibleRect(Canvas canvas) {


        int w = getWidth();
        int h = getHeight();

        // Returns early only when both sizes are non-positive; a zero width with a positive height
        // still goes on.
        if (w <= 0 && h <= 0)
            return null;

        int x1,y1,x2,y2,x3,y3;
        double angle;

        angle = 30;
        x1 = 0;
        y1 = 0;
        x2 = w;
        y2 = (int) (Math.tan(Math.toRadians(angle)) * w);
        Point p1 = new Point(x1,y1);
        Point p2 = new Point(x2,y2);

        // Угол между лучом и стороной
        angle = 15;
        // Координаты нижней точки луча
        x1 = 0;
        y1 = h;
        // Координаты правой точки луча
        x2 = (int) (Math.tan(Math.toRadians(angle)) * h);
        y2 = 0;

        Point p3 = new Point(x1,y1);
        Point p4 = new Point(x2,y2);


        // Верхняя точка пересечения лучей
        Point pointTop = CommonUtils.getInterseptionPoint(p2, p1, p4, p3);


        // Нижняя точка пересечения лучей
        angle = 45;
        x1 = 0;
        y1 = h;
        x2 = w;
        y2 = h - (int) (Math.tan(Math.toRadians(angle)) * w);
        Point p5 = new Point(x1,y1);
        Point p6 = new Point(x2,y2);

        angle = 45;
        x1 = w;
        y1 = h;
        x2 = 0;
        // p7 sits on the left edge at h - w and p8 at the bottom-right corner, the mirror of p5
        // and p6.
        y2 = h - (int) (Math.tan(Math.toRadians(angle)) * w);
        Point p7 = new Point(x2,y2);
        Point p8 = new Point(x1,y1);

        Point pointBottom = CommonUtils.getInterseptionPoint(p5, p6, p7, p8);


        if(pointTop == null || pointBottom == null) {
            return null;
        }

        // Full-width band between the two crossing heights, ordered by min and max. For w=100 and
        // h=200, the top rays cross near y≈27 and the bottom rays at (50,150), giving 0,27 to
        // 100,150.
        Rect visibleRect = new Rect(0, Math.min(pointTop.y, pointBottom.y), w, Math.max(pointBottom.y, pointTop.y));

        // DEBUG
        if(canvas != null)
        {
            Paint p = new Paint();
            p.setColor(getContext().getResources().getColor(R.color.pink));
            p.setStrokeWidth(10f);
            canvas.drawPoint(pointTop.x, pointTop.y, p);
            canvas.drawPoint(pointBottom.x, pointBottom.y, p);

            p.setColor(getContext().getResources().getColor(R.color.orange));
            canvas.drawPoint(p1.x,p1.y, p);
            canvas.drawPoint(p2.x,p2.y, p);
            canvas.drawPoint(p3.x,p3.y, p);
            canvas.drawPoint(p4.x,p4.y, p);

            p.setColor(getContext().getResources().getColor(R.color.white));
            canvas.drawPoint(p5.x,p5.y, p);
            canvas.drawPoint(p6.x,p6.y, p);
            canvas.drawPoint(p7.x,p7.y, p);
            canvas.drawPoint(p8.x,p8.y, p);
        }

        return visibleRect;
    }


    public int getColorTest() {
        return colorTest;
    }

    /**
     * Callback that onDraw fires after each draw made while visible, not from onMeasure.
     */
    public interface OnMesureListener {

        void onMeasureDone();

    }

}
