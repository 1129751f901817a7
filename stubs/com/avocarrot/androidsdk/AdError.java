/* Stand-in for the Avocarrot SDK's AdError (not on Maven Central): the reason passed to
 * AvocarrotCustomListener.onAdError. Only the "no fill" case is reported by this stand-in. */
package com.avocarrot.androidsdk;

public enum AdError {
    NO_FILL
}
