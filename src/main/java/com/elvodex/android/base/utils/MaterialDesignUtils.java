/*
 * Keeps a fixed palette of fifteen Material colors, each with its HSV computed once, and maps any
 * color to its nearest palette entry either by hue or by raw packed value; it also blends two
 * colors channel by channel. The static block fills the list in id order, so the MDC_ values
 * double as list indexes for getMDColor. Both lookups scan the whole list, keep a best and a
 * runner-up candidate, then may switch to the runner-up by a second test.
 */
package com.elvodex.android.base.utils;

import android.graphics.Color;

import java.util.ArrayList;

public class MaterialDesignUtils {
    /**
     * Filled once by the static block; position i holds the entry whose id is i, which getMDColor
     * relies on.
     */
    private static ArrayList<MDColor>   sColors = new ArrayList<>();

    public static class MDColor {
        public final int        id;
        public final int        color;
        public final float[]    hsv;

        public MDColor(int id, int color) {
            this.id = id;
            this.color = color;
            hsv = new float[3];
            Color.colorToHSV(color, hsv);
        }

        @Override
        public String toString() {
            return "{Color=" + color + ", hsv=[" + hsv[0] + ";" + hsv[1] + ";" + hsv[2] + "]}";
        }
    }

    /**
     * These ids are mutable statics and must stay equal to the order of the add calls below, since
     * getMDColor uses an id as a list index.
     */
    public static int   MDC_GREEN        = 0;
    public static int   MDC_RED          = 1;
    public static int   MDC_PINK         = 2;
    public static int   MDC_PURPLE       = 3;
    public static int   MDC_DEEP_PURPLE  = 4;
    public static int   MDC_INDIGO       = 5;
    public static int   MDC_BLUE         = 6;
    public static int   MDC_LIGHT_BLUE   = 7;
    public static int   MDC_CYAN         = 8;
    public static int   MDC_TEAL         = 9;
    public static int   MDC_DEEP_ORANGE  = 10;
    public static int   MDC_BROWN        = 11;
    public static int   MDC_GREY         = 12;
    public static int   MDC_BLUE_GREY    = 13;
    public static int   MDC_LIGHT_GREEN  = 14;

    static {
        sColors.add(new MDColor(MDC_GREEN, Color.parseColor("#43A047")));
        sColors.add(new MDColor(MDC_RED, Color.parseColor("#E53935")));
        sColors.add(new MDColor(MDC_PINK, Color.parseColor("#D81B60")));
        sColors.add(new MDColor(MDC_PURPLE, Color.parseColor("#9C27B0")));
        sColors.add(new MDColor(MDC_DEEP_PURPLE, Color.parseColor("#673AB7")));
        sColors.add(new MDColor(MDC_INDIGO, Color.parseColor("#3F51B5")));
        sColors.add(new MDColor(MDC_BLUE, Color.parseColor("#1565C0")));
        sColors.add(new MDColor(MDC_LIGHT_BLUE, Color.parseColor("#0277BD")));
        sColors.add(new MDColor(MDC_CYAN, Color.parseColor("#0097A7")));
        sColors.add(new MDColor(MDC_TEAL, Color.parseColor("#00897B")));
        sColors.add(new MDColor(MDC_DEEP_ORANGE, Color.parseColor("#F4511E")));
        sColors.add(new MDColor(MDC_BROWN, Color.parseColor("#6D4C41")));
        sColors.add(new MDColor(MDC_GREY, Color.parseColor("#424242")));
        sColors.add(new MDColor(MDC_BLUE_GREY, Color.parseColor("#546E7A")));
        sColors.add(new MDColor(MDC_LIGHT_GREEN, Color.parseColor("#558B2F")));
    }

    /**
     * Throws IndexOutOfBoundsException for ids outside 0 to getMDColorsCount()-1.
     */
    public static final MDColor getMDColor(int id) {
        return sColors.get(id);
    }

    public static final int getMDColorsCount() {
        return sColors.size();
    }

    public static MDColor findColorByHue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hue = hsv[0];
        VLog.d("MDColor", "findColorByHue: hsv=[" + hsv[0] + ";" + hsv[1] + ";" + hsv[2] +
                "];;;c=" + color);

        MDColor c;

        MDColor c2 = c = null;
        float dif = 0.0F;
        float dif2 = 0.0F;

        boolean isFist = true;
        float d;
        for (MDColor mdColor : sColors) {
            // Skips entries whose saturation is zero when the input's isn't, or the reverse,
            // because colorToHSV gives hue 0 for greys, so a grey hue can't be compared with a
            // real one.
            if ((hsv[1] == 0) ? (mdColor.hsv[1] != 0) : (mdColor.hsv[1] == 0))
                // it can be if hsv[1] != 0 and mdc.s == 0 - HUE will be 0!
                // OR hsv[1] == 0 and mdc.s != 0 - HUE will be calculated!
                continue;
            if (isFist) {
                if (mdColor != null) {
                    c = mdColor;
                    // Hue distance wraps around the circle: for input hue 350 and entry hue 10,
                    // |350-10| is 340 and 360-340 is 20, so the distance is 20.
                    dif = Math.min(Math.abs(hue - mdColor.hsv[0]), 360 - Math.abs(hue - mdColor.hsv[0]));
                    isFist = false;
                    VLog.d("MDColor", "dif==: " + dif + "c=" + mdColor);
                }
            } else {
                if (mdColor != null) {
                    d = Math.min(Math.abs(hue - mdColor.hsv[0]), 360 - Math.abs(hue - mdColor.hsv[0]));

                    // Strict less-than keeps the earlier entry on a tie, and the displaced best
                    // becomes the runner-up.
                    if ((d < dif) && (mdColor.hsv[1] != 0)) {
                        if (c != null) {
                            c2 = c;
                            dif2 = dif;
                        }
                        dif = d;
                        c = mdColor;
                        VLog.d("MDColor", "dif==: " + dif + "c=" + mdColor);
                    } else {
                        // Otherwise the entry becomes runner-up if it beats the current one or
                        // none is set yet.
                        if ((d < dif2) || (c2 == null)) {
                            c2 = mdColor;
                            dif2 = d;
                        }
                        VLog.d("MDColor", "d==: " + d + "c=" + mdColor);
                    }
                }
            }
        }

        VLog.d("MDColor", "c=" + c +",dif==: " + dif + ";;;;; c2=" + c2 + "dif2==: " + dif2);
        float diffHue;
        float diffSaut;
        if ((c2 != null) && (c != null)) {
            diffHue = Math.abs(dif - dif2);
            diffSaut = Math.abs(Math.abs(hsv[1] - c.hsv[1]) - Math.abs(hsv[1] - c2.hsv[1]));
            VLog.d("MDColor", "diffHue=" + diffHue + ",diffSat==" + diffSaut);
            // When best and runner-up are under 2 degrees apart in hue distance and their
            // saturation gaps to the input differ by more than 0.1, the runner-up is returned. The
            // result is null only if no entry passed the saturation filter.
            if ((diffHue < 2) && (diffSaut > 0.1F)) {
                VLog.d("MDColor", "pick color2");
                c = c2;
            }
        }

        return c;
    }

    public static MDColor findColorByRgb(int color) {
        MDColor c = null;
        MDColor c2 = null;
        int dif = 0;

        boolean isFist = true;
        int d;
        for (MDColor mdColor : sColors) {
            if (isFist) {
                if (mdColor != null) {
                    c = mdColor;
                    // Compares packed ARGB ints as numbers, so a difference in a higher byte
                    // (alpha, then red) outweighs any in green or blue.
                    dif = Math.abs(color - mdColor.color);
                    isFist = false;
                }
            } else {
                if (mdColor != null) {
                    d = Math.abs(color - mdColor.color);
                    if (d < dif) {
                        if (c != null) {
                            c2 = c;
                        }
                        dif = d;
                        c = mdColor;
                    } else if (c2 == null) {
                        c2 = mdColor;
                    }
                }
            }
        }
        if ((c2 != null) && (c != null)) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            float hue = hsv[0];

            // This last check uses plain hue difference, without the wrap-around used in
            // findColorByHue.
            if (Math.abs(hue - c2.hsv[0]) < Math.abs(hue - c.hsv[0]))
                c = c2;
        }
        return c;
    }

    /**
     * The result is always opaque because alpha is not carried over; ratio 1 gives colorSt and
     * ratio 0 gives colorEnd.
     */
    public static int colorTransmition( int colorSt, int colorEnd, float ratio ) {
        int r = interpolate (ratio, Color.red   (colorSt), Color.red   (colorEnd));
        int g = interpolate (ratio, Color.green (colorSt), Color.green (colorEnd));
        int b = interpolate (ratio, Color.blue  (colorSt), Color.blue  (colorEnd));
        return Color.rgb (r, g, b);
    }

    public static int interpolate (double ratio, int value1, int value2 ) {
        // Weights value1 by ratio and value2 by 1-ratio, then truncates: ratio 0.25 with 200 and
        // 40 gives 50+30, so 80.
        return (int) Math.abs (value1 * ratio + (1 - ratio) * value2);
    }
}
