/* Stand-in for palette-v7's Palette (not on Maven Central here): samples a bitmap's pixels, buckets
 * them into 5-bit-per-channel colour cells, keeps the most frequent cells (up to numColors) as
 * swatches, and picks vibrant/muted, dark/light swatches by HSL saturation and lightness. */
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Palette {
    private static final int DEFAULT_COLORS = 16;
    private static final int MAX_SAMPLES = 10000;

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    public static final class Swatch {
        private final int rgb;
        private final int population;
        private final float[] hsl;

        Swatch(int rgb, int population) {
            this.rgb = rgb;
            this.population = population;
            this.hsl = toHsl(rgb);
        }

        public int getRgb() {
            return rgb;
        }

        @Override
        public String toString() {
            return "Swatch[#" + Integer.toHexString(rgb) + ", population=" + population + "]";
        }
    }

    private final List<Swatch> swatches;
    private final int maxPopulation;

    private Palette(List<Swatch> swatches) {
        this.swatches = swatches;
        int max = 1;
        for (Swatch s : swatches) {
            max = Math.max(max, s.population);
        }
        this.maxPopulation = max;
    }

    public static Palette generate(Bitmap bitmap) {
        return generate(bitmap, DEFAULT_COLORS);
    }

    public static Palette generate(Bitmap bitmap, int numColors) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int step = Math.max(1, (int) Math.sqrt((double) w * h / MAX_SAMPLES));
        // cell key -> {count, red sum, green sum, blue sum}
        Map<Integer, int[]> cells = new HashMap<>();
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) < 128) {
                    continue;
                }
                float l = toHsl(c)[2];
                if (l < 0.05f || l > 0.95f) {
                    continue; // near black or white says little about the image's colour
                }
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                int key = (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3);
                int[] cell = cells.get(key);
                if (cell == null) {
                    cell = new int[4];
                    cells.put(key, cell);
                }
                cell[0]++;
                cell[1] += r;
                cell[2] += g;
                cell[3] += b;
            }
        }
        List<Swatch> list = new ArrayList<>();
        for (int[] cell : cells.values()) {
            int n = cell[0];
            list.add(new Swatch(Color.rgb(cell[1] / n, cell[2] / n, cell[3] / n), n));
        }
        Collections.sort(list, new Comparator<Swatch>() {
            @Override
            public int compare(Swatch a, Swatch b) {
                return b.population - a.population;
            }
        });
        if (list.size() > numColors) {
            list = new ArrayList<>(list.subList(0, Math.max(0, numColors)));
        }
        return new Palette(list);
    }

    public List<Swatch> getSwatches() {
        return Collections.unmodifiableList(swatches);
    }

    public Swatch getVibrantSwatch() {
        return find(0.3f, 0.5f, 0.7f, 0.35f, 1f, 1f);
    }

    public Swatch getDarkVibrantSwatch() {
        return find(0f, 0.26f, 0.45f, 0.35f, 1f, 1f);
    }

    public Swatch getLightVibrantSwatch() {
        return find(0.55f, 0.74f, 1f, 0.35f, 1f, 1f);
    }

    public Swatch getMutedSwatch() {
        return find(0.3f, 0.5f, 0.7f, 0f, 0.3f, 0.4f);
    }

    public Swatch getDarkMutedSwatch() {
        return find(0f, 0.26f, 0.45f, 0f, 0.3f, 0.4f);
    }

    public Swatch getLightMutedSwatch() {
        return find(0.55f, 0.74f, 1f, 0f, 0.3f, 0.4f);
    }

    /** Best swatch inside the lightness and saturation ranges, scored by closeness and population. */
    private Swatch find(float minL, float targetL, float maxL, float minS, float targetS, float maxS) {
        Swatch best = null;
        float bestScore = -1f;
        for (Swatch s : swatches) {
            float sat = s.hsl[1];
            float light = s.hsl[2];
            if (sat < minS || sat > maxS || light < minL || light > maxL) {
                continue;
            }
            float score = 3f * (1f - Math.abs(sat - targetS))
                    + 6f * (1f - Math.abs(light - targetL))
                    + (float) s.population / maxPopulation;
            if (score > bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    /** {hue in degrees, saturation 0..1, lightness 0..1} of an ARGB colour. */
    static float[] toHsl(int color) {
        float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float l = (max + min) / 2f;
        float h = 0f, s = 0f;
        if (d > 0f) {
            s = d / (1f - Math.abs(2f * l - 1f));
            if (max == r) {
                h = ((g - b) / d) % 6f;
            } else if (max == g) {
                h = (b - r) / d + 2f;
            } else {
                h = (r - g) / d + 4f;
            }
            h = (h * 60f + 360f) % 360f;
        }
        return new float[]{h, s, l};
    }
}
