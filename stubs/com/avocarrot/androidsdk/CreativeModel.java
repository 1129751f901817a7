/* Stand-in for the Avocarrot SDK's CreativeModel (not on Maven Central): one image of a native ad
 * (its url and pixel size). */
package com.avocarrot.androidsdk;

public class CreativeModel {
    int width;
    int height;
    String url;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getUrl() {
        return url;
    }
}
