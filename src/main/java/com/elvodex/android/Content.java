/*
 * Holds one feed item's data and derives theme colors for it from a bitmap. populateMDColor picks
 * a single Palette swatch and maps its RGB through MaterialDesignUtils.findColorByHue. It stores
 * the raw swatch color in colorTest and two shades of the matched color in colorBright and
 * colorDark. populateMDColorAsync runs the same work on a background thread and then notifies a
 * listener.
 */
package com.elvodex.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.PaletteItem;
import android.util.Log;

import com.elvodex.android.utils.MaterialDesignUtils;

import java.util.List;

public class Content {
	public long id;
	public long sourceId;
	/**
	 * colorTest stays 0 until populateMDColor finds a swatch, and other code treats 0 as "colors
	 * not derived yet".
	 */
	public int colorSchema = 0;
	public int colorTest = 0;
	public int colorBright;
	public int colorDark;
	public long date;
	public int position;
	public int seen;
	public String url;
	public String title = "";
	public String text = "";
	public String imageRes1 = null;
	public String imageRes2 = null;
	public String imageUrl;
	public String source = "";

	private static String tag = Content.class.getSimpleName();
	
	public Content() {
	}
	
	public Content(String source, String ttl, String txt, String ires, int csc) {
		this.source = source;
		this.title = ttl;
		this.text = txt;
		this.imageRes1 = ires;
		this.colorSchema = csc;
	}

	@Override
	public String toString() {
		return "Content:id=" + id + ",title=" + title + ".";
	}

	/**
	 * Runs populateMDColor on an AsyncTask background thread, then calls the listener on the UI
	 * thread with a null Palette. Listeners must therefore read the result from this object's
	 * color fields, not from the argument.
	 */
	public void populateMDColorAsync(final Bitmap bitmap,
			final Palette.PaletteAsyncListener asyncListener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				populateMDColor(bitmap);

				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				asyncListener.onGenerated(null);
			};
		}.execute();
	}

	/**
	 * Returns true only when a swatch was found and all three color fields were written. A null
	 * bitmap, no swatch at all, or any exception returns false, and exceptions are logged, not
	 * rethrown.
	 */
	public boolean populateMDColor(final Bitmap bitmap) {
		boolean isGenerated = false;
		PaletteItem paletteItem = null;

		try {
			if (bitmap != null) {
				// First asks for a palette limited to one color. If that yields no items, it
				// regenerates with the default color count and takes the first item of that list.
				Palette palette = Palette.generate(bitmap, 1);

				if (palette != null) {
					List<PaletteItem> palleteItems = palette.getPallete();
					if (palleteItems != null && palleteItems.size() > 0) {
						paletteItem = palleteItems.get(0);
					} else {
						palette = Palette.generate(bitmap);
						palleteItems = palette.getPallete();
						if (palleteItems != null && palleteItems.size() > 0) {
							paletteItem = palleteItems.get(0);
						}
					}

					// If neither list produced an item, falls back through the named swatches in a
					// fixed order: vibrant, dark vibrant, muted, dark muted, light vibrant, then
					// light muted.
					if (paletteItem == null) {
						paletteItem = palette.getVibrantColor();

						if (paletteItem == null) {
							paletteItem = palette.getDarkVibrantColor();
							if (paletteItem == null) {
								paletteItem = palette.getMutedColor();
								if (paletteItem == null) {
									paletteItem = palette.getDarkMutedColor();
									if (paletteItem == null) {
										paletteItem = palette
												.getLightVibrantColor();
										if (paletteItem == null) {
											paletteItem = palette
													.getLightMutedColor();
										}
									}
								}
							}
						}
					}


					if (paletteItem != null) {
						// Index 7 of the matched color's shade array becomes colorBright and index
						// 9 becomes colorDark.
						MaterialDesignUtils.MDColor color = MaterialDesignUtils
								.findColorByHue(paletteItem.getRgb());
						colorTest = paletteItem.getRgb();
						colorBright = color.colors[7];
						colorDark = color.colors[9];
						isGenerated = true;
					}
				}
			}
		} catch (Exception ex) {
			Log.w(tag, "Content: Error while populateMDColor:" + ex.getMessage());
			ex.printStackTrace();
		}

		return isGenerated;
	}
}
