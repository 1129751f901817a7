/* Stand-in for the Avocarrot SDK's AvocarrotCustom (not on Maven Central): a native ad loader that
 * loads NO ads. loadAd() always reports AdError.NO_FILL to the listener, so the app's no-ads path
 * runs. */
package com.avocarrot.androidsdk;

import android.content.Context;
import android.view.View;

public class AvocarrotCustom {
    private AvocarrotCustomListener listener;

    /** No ad service behind this stand-in, so the key and placement go nowhere. */
    public AvocarrotCustom(Context context, String apiKey, String placement) {
    }

    public void setSandbox(boolean sandbox) {
    }

    public void setLogger(boolean enabled, String level) {
    }

    public void setListener(AvocarrotCustomListener listener) {
        this.listener = listener;
    }

    /** No ad service behind this stand-in: always answers "no fill". */
    public void loadAd() {
        if (listener != null) {
            listener.onAdError(AdError.NO_FILL, "No ad available (no fill)");
        }
    }

    /** Nothing is ever loaded, so there is nothing to display. */
    public void displayAd() {
    }

    public void handleClick(CustomModel ad) {
        if (ad != null && listener != null) {
            listener.onAdClicked();
        }
    }

    public void bindView(CustomModel ad, View view) {
        if (ad != null && view != null && listener != null) {
            listener.onAdImpression();
        }
    }
}
