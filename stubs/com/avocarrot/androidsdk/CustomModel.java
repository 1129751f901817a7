/* Stand-in for the Avocarrot SDK's CustomModel (not on Maven Central): the data of one native ad.
 * The stand-in SDK never loads ads, so no instance is ever filled in. */
package com.avocarrot.androidsdk;

import java.util.List;

public class CustomModel {
    String id;
    String title;
    String description;
    String destinationUrl;
    String imageUrl;
    String iconUrl;
    String ctaText;
    double rating;
    CreativeModel image;
    CreativeModel icon;
    List<String> clickUrls;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCTAText() {
        return ctaText;
    }

    public double getRating() {
        return rating;
    }

    public CreativeModel getImage() {
        return image;
    }

    public CreativeModel getIcon() {
        return icon;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }
}
