/* Stand-in for the Avocarrot SDK's AvocarrotCustomListener (not on Maven Central): callbacks for a
 * native ad request. A class with empty methods, so subclasses override only what they need and may
 * call super. */
package com.avocarrot.androidsdk;

import java.util.List;

public class AvocarrotCustomListener {

    public void onAdLoaded(List<CustomModel> ads) {
    }

    public void onAdError(AdError error, String description) {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }
}
