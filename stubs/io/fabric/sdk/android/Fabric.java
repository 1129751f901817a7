// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android, not on Maven Central). It starts
// the given kits locally; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private final List<Kit> mKits = new ArrayList<>();

    private Fabric() {
    }

    /**
     * Starts each kit once; a second call adds only kits of classes not started yet.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        if (kits != null) {
            for (Kit kit : kits) {
                if (kit != null && !sInstance.hasKit(kit.getClass())) {
                    kit.start(context);
                    sInstance.mKits.add(kit);
                    Log.i(TAG, "Started kit " + kit.getClass().getSimpleName());
                }
            }
        }
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    private boolean hasKit(Class<? extends Kit> type) {
        for (Kit kit : mKits) {
            if (kit.getClass() == type) {
                return true;
            }
        }
        return false;
    }

    public List<Kit> getKits() {
        return Collections.unmodifiableList(mKits);
    }
}
