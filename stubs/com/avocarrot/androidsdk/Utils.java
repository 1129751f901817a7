/* Stand-in for the Avocarrot SDK's Utils (not on Maven Central): triggerTracker fires each tracking
 * URL with a plain GET on a background thread, ignoring failures. */
package com.avocarrot.androidsdk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static void triggerTracker(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        final List<String> copy = new ArrayList<>(urls);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : copy) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Exception ignored) {
                        // a failed tracker call is dropped
                    }
                }
            }
        }).start();
    }
}
