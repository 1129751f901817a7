// Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android, not on Maven Central): the base of the
// services that Fabric.with() starts. It only keeps the application context it was started with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context mContext;

    /**
     * Called by Fabric.with() once per kit.
     */
    void start(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        onStart();
    }

    protected void onStart() {
    }

    public Context getContext() {
        return mContext;
    }
}
