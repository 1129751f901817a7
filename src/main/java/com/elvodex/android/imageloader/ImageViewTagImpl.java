/*
 * Holds one url as an ImageView tag; isValidUrl accepts only that exact url.
 */
package com.elvodex.android.imageloader;

public class ImageViewTagImpl implements ImageLoaderSV.ImageViewTagObject {
    
    private String url;
    
    public ImageViewTagImpl(String url) {
        this.url = url;
    }
    
    @Override
    public boolean isValidUrl(String url) {
        return url.equals(this.url);
    }
    
}
