/*
 * Blends two colors channel by channel by a ratio; the alpha of both inputs is dropped.
 */
package com.lantaro.core.base.utils;

import android.graphics.Color;

public class MaterialDesignUtils {

	public static int colorTransmission(int colorSt, int colorEnd, float ratio){
		int red = interpolate(Color.red(colorSt), Color.red(colorEnd), ratio);
		int green = interpolate(Color.green(colorSt), Color.green(colorEnd), ratio);
		int blue = interpolate(Color.blue(colorSt), Color.blue(colorEnd), ratio);
		return Color.rgb(red,green,blue);
	}

	public static int interpolate(int a, int b, double proportion) {
		// The proportion weights a, so 1 gives a and 0 gives b. Example: a=200, b=100, proportion
		// 0.25 gives 50 + 75 = 125.
		return (int) Math.abs(a * proportion + (1.0 - proportion) * b);
	}
}
