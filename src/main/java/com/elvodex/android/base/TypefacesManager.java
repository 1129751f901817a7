/*
 * Loads six Roboto typefaces from the app's asset files into public fields that callers read
 * directly. Loading happens in the constructor and can be repeated through loadTypefaces, which
 * only fills fields that are still null. release drops all six references, after which the fields
 * are null until loadTypefaces runs again with a non-null context.
 */
package com.elvodex.android.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.google.android.gms.common.api.Releasable;

import timber.log.Timber;

public class TypefacesManager implements Releasable{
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
    
    /**
     * Each font is created only if its field is null, so a second call reloads only what release
     * cleared. A null context just logs a warning and leaves every field as it was.
     */
    public void loadTypefaces(Context context) {
        if(context != null) {
            AssetManager m = context.getAssets();
            if (robotoMedium == null) robotoMedium = Typeface.createFromAsset(m, "Roboto-Medium.ttf");
            if (robotoLight == null) robotoLight = Typeface.createFromAsset(m, "Roboto-Light.ttf");
            if (robotoRegular == null) robotoRegular = Typeface.createFromAsset(m, "Roboto-Regular.ttf");
            if (robotoSlabRegular == null) robotoSlabRegular = Typeface.createFromAsset(m, "RobotoSlab-Regular.ttf");
            if (robotoThin == null) robotoThin = Typeface.createFromAsset(m, "Roboto-Thin.ttf");
            if (robotoBold == null) robotoBold = Typeface.createFromAsset(m, "Roboto-Bold.ttf");
        }else {
            Timber.tag(TAG).w("Can not load typefaces Context is null");
        }
    }

    /**
     * Fields read after this call are null; call loadTypefaces again before using them.
     */
    @Override
    public void release() {
        robotoMedium = null;
        robotoLight = null;
        robotoRegular = null;
        robotoSlabRegular = null;
        robotoThin = null;
        robotoBold = null;
    }
}
