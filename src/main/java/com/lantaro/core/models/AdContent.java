/*
 * Ad item in the content model: a Content subclass that always reports the ADS stream. It carries
 * ad extras (call-to-action text, rating, tracker list) plus two SDK objects that Cupboard's
 * @Ignore keeps out of persistence.
 */
package com.lantaro.core.models;

import com.avocarrot.androidsdk.AvocarrotCustom;
import com.avocarrot.androidsdk.CustomModel;

import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class AdContent extends Content {
    @Ignore
    public AvocarrotCustom avocarrot;
    @Ignore
    public CustomModel model;
    public String ctaText;
    public double rating;
    public List<String> trackers;
    private static String tag = AdContent.class.getSimpleName();

    public AdContent() {
        super();
    }

    public AdContent(String serverId, String source, String sourceId, String ttl,
                     String txt, String url, String imageUrl, Long created_time) {
        super(serverId, source, sourceId, ttl, txt, url, imageUrl, created_time);
    }

    /**
     * Returns 7, the position of ADS in ContentStream.
     */
    @Override
    public int getStream() {
        return ContentStream.ADS.ordinal();
    }

    public void setCTAText(String cta) {
        ctaText = cta;
    }

    /**
     * Stores the caller's list reference as given.
     */
    public void setTrackers(List<String> trackers) {
        this.trackers = trackers;
    }

    public void setRating(double r) {
        rating = r;
    }

    public CustomModel getCustomModel() {
        return model;
    }
}
