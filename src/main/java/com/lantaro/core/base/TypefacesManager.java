/*
 * Loads six Roboto faces from the app's assets into public fields and nulls them on release. The
 * constructor loads them right away. Each field is filled only while it is null, so calling
 * loadTypefaces again after release() reloads them, and otherwise it changes nothing.
 */
package com.lantaro.core.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.google.android.gms.common.api.Releasable;

import timber.log.Timber;

public class TypefacesManager implements Releasable {
	public static final String TAG = "TypefacesManager";
	public Typeface robotoMedium;
	public Typeface robotoLight;
	public Typeface robotoRegular;
	public Typeface robotoSlabRegular;
	public Typeface robotoThin;
	public Typeface robotoBold;

	public TypefacesManager(Context context) {
		loadTypefaces(context);
	}

	public void loadTypefaces(Context context) {
		try {

			// Without a context there is no AssetManager, so nothing is loaded, a warning is
			// logged and the fields keep their current values.
			if(context != null) {
				AssetManager mgr = context.getAssets();
				if (robotoMedium == null)
					robotoMedium = Typeface.createFromAsset(mgr, "Roboto-Medium.ttf");
				if (robotoLight == null)
					robotoLight = Typeface.createFromAsset(mgr, "Roboto-Light.ttf");
				if (robotoRegular == null)
					robotoRegular = Typeface.createFromAsset(mgr, "Roboto-Regular.ttf");
				if (robotoSlabRegular == null)
					robotoSlabRegular = Typeface.createFromAsset(mgr, "RobotoSlab-Regular.ttf");
				if (robotoThin == null)
					robotoThin = Typeface.createFromAsset(mgr, "Roboto-Thin.ttf");
				if (robotoBold == null)
					robotoBold = Typeface.createFromAsset(mgr, "Roboto-Bold.ttf");
			} else {
				Timber.tag(TAG).w("Can not load typefaces Context is null");
			}
		} catch (Exception e) {
			// An asset that fails to load ends the sequence. Faces loaded before it are kept, and
			// later ones stay null until the next call fills them.
			Timber.e(e, "Can not load typefaces Context is null");
		}
	}

	@Override public void release() {
		robotoMedium = null;
		robotoLight = null;
		robotoRegular = null;
		robotoSlabRegular = null;
		robotoThin = null;
		robotoBold = null;
	}
}
