/*
 * Picks, from the configured set of user material colors, the one that best matches a bitmap.
 * populate takes a dominant swatch from the support Palette library and falls back through a chain
 * of swatch types if none is found. It maps the swatch's RGB to the nearest user color by hue
 * through MaterialColors. Grey is returned when no swatch is found, when the bitmap is null or
 * when extraction throws. One lazily created instance is shared.
 */
package com.lantaro.core.utils.colors;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.graphics.Palette;

import java.util.List;

import timber.log.Timber;

public class MaterialColorPopulator implements IColorPopulator {
    static MaterialColorPopulator sInstance = null;

    private MaterialColorPopulator() {

    }

    public static IColorPopulator get() {
        if (sInstance == null) {
            sInstance = new MaterialColorPopulator();
        }
        return sInstance;
    }

	/**
     * Returns Material Design color populated from given bitmap
     * <p>
     * Returns grey color if exception occur.
     *
     * @param bitmap bitmap
     *
     * @return Material Design color
     */
    @Override
    public int populate(@NonNull Bitmap bitmap) {
        Timber.d("populateMDColor(bitmap:%s)", bitmap);
        // Grey is the default and is returned unchanged on every path that finds no usable swatch.
        int res = MaterialColors.getColor(MaterialColors.MDC_GREY).color;
        if (bitmap != null) {
            try {
	            // A one-color palette is tried first; only if it yields no swatch is a full
	            // palette generated, and its first swatch is taken.
	            Palette palette = Palette.generate(bitmap, 1);
	            List<Palette.Swatch> paletteItems = palette.getSwatches();
                Timber.d("populateMDColor paletteItems=%s", paletteItems);
                String colorName = "-";
                Palette.Swatch color = null;
	            if (paletteItems.size() > 0) {
		            color = paletteItems.get(0);
                    colorName = "first";
                } else {
                    palette = Palette.generate(bitmap);
                    paletteItems = palette.getSwatches();
                    if (paletteItems.size() > 0) {
                        color = paletteItems.get(0);
                        colorName = "first";
                    }
                }
                // This is reached only when neither palette produced any swatch. The named
                // swatches are then read from the second palette in this order: vibrant, dark
                // vibrant, muted, dark muted, light vibrant, light muted.
                if (color == null) {
                    colorName = "V";
                    color = palette.getVibrantSwatch();
                    if (color == null) {
	                    colorName = "DV";
	                    color = palette.getDarkVibrantSwatch();
	                    if (color == null) {
		                    colorName = "M";
		                    color = palette.getMutedSwatch();
		                    if (color == null) {
			                    colorName = "DM";
			                    color = palette.getDarkMutedSwatch();
			                    if (color == null) {
				                    colorName = "LV";
				                    color = palette.getLightVibrantSwatch();
				                    if (color == null) {
					                    colorName = "MV";
					                    color = palette.getLightMutedSwatch();
				                    }
			                    }
		                    }
	                    }
                    }
                }
	            Timber.d("populateMDColor color= %s colorName=%s", color, colorName);
                if (color != null) {
	                // Only the swatch's RGB is used. findUserColorByHue throws if the user color
	                // set is empty, and the catch below turns that into the grey default.
	                res = MaterialColors.findUserColorByHue(color.getRgb()).color;
                }

            } catch (Exception e) {// If something went wrong - keep the default color
	            Timber.e(e, "Content: Error while populateMDColor: %s", e.getMessage());
            }
        }

        return res;
    }

    public void populateAsync(Bitmap bitmap, Palette.PaletteAsyncListener asyncListener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                populate(bitmap);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                asyncListener.onGenerated(null);
            }
        }.execute();
    }
}
