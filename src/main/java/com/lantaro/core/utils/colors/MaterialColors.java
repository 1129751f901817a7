/*
 * Defines a fixed table of sixteen material colors indexed by id, plus a user subset stored in Cfg
 * as a bit mask. getUserColors unpacks that mask and caches the array until the stored value
 * changes. findColorByHue maps any ARGB color to the nearest entry of a set using a weighted HSV
 * distance. packColors and unpackColors convert between color arrays and the mask.
 */
package com.lantaro.core.utils.colors;

import android.graphics.Color;
import android.support.annotation.NonNull;

import com.lantaro.core.cfg.Cfg;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MaterialColors {
	public static int MDC_GREEN = 0;
	public static int MDC_RED = 1;
	public static int MDC_PINK = 2;
	public static int MDC_PURPLE = 3;
	public static int MDC_DEEP_PURPLE = 4;
	public static int MDC_INDIGO = 5;
	public static int MDC_BLUE = 6;
	public static int MDC_LIGHT_BLUE = 7;
	public static int MDC_CYAN = 8;
	public static int MDC_TEAL = 9;
	public static int MDC_DEEP_ORANGE = 10;
	public static int MDC_BROWN = 11;
	public static int MDC_GREY = 12;
	public static int MDC_BLUE_GREY = 13;
	public static int MDC_LIGHT_GREEN = 14;
	public static int MDC_BLACK = 15;

	// Each entry's id equals its index in this array, which getColor and unpackColors rely on to
	// look colors up by id.
	private static final MaterialColor[] MD_COLORS = new MaterialColor[] {
			new MaterialColor(MDC_GREEN, -12345273),
			new MaterialColor(MDC_RED, -1754827),
			new MaterialColor(MDC_PINK, -2614432),
			new MaterialColor(MDC_PURPLE, -6543440),
			new MaterialColor(MDC_DEEP_PURPLE, -10011977),
			new MaterialColor(MDC_INDIGO, -12627531),
			new MaterialColor(MDC_BLUE, -15374912),
			new MaterialColor(MDC_LIGHT_BLUE, -16615491),
			new MaterialColor(MDC_CYAN, -16738393),
			new MaterialColor(MDC_TEAL, -16742021),
			new MaterialColor(MDC_DEEP_ORANGE, -765666),
			new MaterialColor(MDC_BROWN, -9614271),
			new MaterialColor(MDC_GREY, -14540254),
			new MaterialColor(MDC_BLUE_GREY, -11243910),
			new MaterialColor(MDC_LIGHT_GREEN, -11171025),
			new MaterialColor(MDC_BLACK, -16777216),
	};

	@NonNull
	public static MaterialColor getColor(int mdcId) {
		// Ids outside 0..15 throw ArrayIndexOutOfBoundsException.
		return MD_COLORS[mdcId];
	}

	@NonNull
	public static MaterialColor[] getColors() {
		return MD_COLORS;
	}

	private static int sColorsRaw;
	private static MaterialColor[] sColors;

	@NonNull
	public static MaterialColor[] getUserColors() {
		int colorsRaw = Cfg.getInstance().getGuiMaterialColorsRaw();
		// sColors starts out null, so the first call always unpacks; later calls unpack again only
		// when the stored mask differs from the cached one.
		if ((colorsRaw != sColorsRaw) || (sColors == null)) {
			sColors = unpackColors(colorsRaw);
			sColorsRaw = colorsRaw;
		}
		return sColors;
	}

	@NonNull
	public static MaterialColor getUserColorRandom() {
		MaterialColor[] colors = getUserColors();
		// With an empty mask the array is empty, and indexing it throws.
		return colors[(int) (Math.random() * colors.length)];
	}

	@NonNull
	public static MaterialColor findUserColorByHue(int color) {
		return findColorByHue(getUserColors(), color);
	}

	@NonNull
	public static MaterialColor findColorByHue(@NonNull MaterialColor[] colors, int color) {
		if (colors.length == 0) {
			throw new IllegalArgumentException("Must be not empty!");
		}

			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			float diff = Float.POSITIVE_INFINITY;
			MaterialColor choice = null;
			for (MaterialColor c : colors) {
				// divide by 360 to bring all values to [0;1] range
				float dHue = Math.abs(c.hsv[0] - hsv[0]) / 360f;

				// hue is measured in angles so e.g. 350 degree and 10 degree colors are almost the same
				if (dHue > 0.5f) {
					// For example, hues 350 and 10 give |340|/360 ≈ 0.944, which folds to 0.056,
					// the same as a 20 degree gap.
					dHue = 1f - dHue;
				}

				// sum component distances and select color with minimal diff
				float dSat = Math.abs(c.hsv[1] - hsv[1]);
				float dVal = Math.abs(c.hsv[2] - hsv[2]);

				// saturation and value weigh a third of the hue
				float d = (dSat / 3f) + dHue + (dVal / 3f);
				// The comparison is strictly greater, so on a tie the earlier color in the array
				// wins.
				if (diff > d) {
					diff = d;
					choice = c;
				}
			}

			assert choice != null;
		return choice;
	}

	public static int packColors(@NonNull MaterialColor[] colors) {
		int x = 0;
		for (MaterialColor color : colors) {
			// each color id is stored as a single bit of an int
			if (color.id >= 32) {
				throw new RuntimeException();
			}
			// Duplicate ids set the same bit and collapse into one; for example GREEN (0) and PINK
			// (2) pack to binary 101, that is 5.
			x |= 1 << color.id;
		}
		return x;
	}

	@NonNull
	public static MaterialColor[] unpackColors(int colorsRaw) {
		int n = Integer.bitCount(colorsRaw);
		// Bits are walked from the highest set one down to bit 0, so the result is ordered by
		// descending id: 5 unpacks to PINK, then GREEN. A mask of 0 returns an empty array, and a
		// set bit at 16 or above has no table entry and throws.
		int mask = Integer.highestOneBit(colorsRaw);
		int i = 0;
		MaterialColor[] res = new MaterialColor[n];
		while (true) {
			if ((colorsRaw & mask) != 0) {
				int id = Integer.numberOfTrailingZeros(mask);
				res[i++] = getColors()[id];
			}

			mask >>= 1;
			if (mask == 0) {
				return res;
			}
		}
	}

	public static class MaterialColor {
		public final int id;
		public final int color;
		// precomputed hsv values for fast color comparison
		public final float[] hsv;

		public MaterialColor(int id, int color) {
			this.id = id;
			this.color = color;
			hsv = new float[3];
			Color.colorToHSV(color, hsv);
		}

		@Override
		@NonNull
		public String toString() {
			return "{Color=" + color + ", hsv=[" + hsv[0] + ";" + hsv[1] + ";" + hsv[2] + "]}";
		}
	}
}
