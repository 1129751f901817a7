// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android, not on Maven Central). It takes
// the given kits locally; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private final List<Kit> mKits = new ArrayList<>();

    private Fabric() {
    }

    /**
     * Takes each kit once; a second call adds only kits of classes not taken yet.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        if (kits != null) {
            for (Kit kit : kits) {
                if (kit != null && !sInstance.hasKit(kit.getClass())) {
                    sInstance.mKits.add(kit);
                    Log.i(TAG, "Started kit " + kit.getClass().getSimpleName());
                }
            }
        }
        return sInstance;
    }

    private boolean hasKit(Class<? extends Kit> type) {
        for (Kit kit : mKits) {
            if (kit.getClass() == type) {
                return true;
            }
        }
        return false;
    }
}
