/*
 * Gson-mapped model of one feed entry, with nested types for the entry's content, image, origin,
 * alternate links and enclosures. The getters for source, source id, text, URL and image URL
 * return a value set locally through the matching setter first and otherwise fall back to the
 * parsed response fields. getUrl and getImageUrl store the value they derive in the local field,
 * so later calls return that stored value. Two entries compare equal by their server id when both
 * have one.
 */
package com.elvodex.android.api.feedly.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import timber.log.Timber;

public class FeedFeedly {
    private static String tag = FeedFeedly.class.getSimpleName();

    @SerializedName("title")
    public String title;
    @SerializedName("published")
    public long date;
    @SerializedName("id")
    public String server_id;

    /**
     * Has no SerializedName annotation, unlike the response fields around it.
     */
    public int color;

    @SerializedName("origin")
    public OriginSource origin;

    @SerializedName("summary")
    public ContentResponce summaryResponce;

    @SerializedName("content")
    public ContentResponce contentResponce;

    @SerializedName("visual")
    public Visual visual;

    @SerializedName("alternate")
    List<AlternateHref> alternates;

    @SerializedName("imageUrls")
    public List<String> imageUrls;

    @SerializedName("enclosure")
    public List<Enclosure> enclosure;

    @SerializedName("unread")
    public boolean unread;
    public int read;
    public int seen;

    /**
     * Local overrides for the getters below; null means the getter derives its value from the
     * parsed response.
     */
    private String source = null;
    private String sourceId = null;
    private String text = null;
    private String url = null;
    private String imageUrl = null;
    
    /**
     * A set source wins; otherwise origin's title is returned, and null comes back when both
     * source and origin are null.
     */
    public String getSource() {
        if (source == null && origin != null) {
            Timber.v("getSource %s - %s", source, origin.title);
            return origin.title;
        } else {
            Timber.v("getSource %s" + source);
            return source;
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Same fallback as getSource, but uses origin's stream id.
     */
    public String getSourceId() {
        if (sourceId == null && origin != null) {
            Timber.v("getSourceId %s", origin.streamId);
            return origin.streamId;
        } else {
            Timber.v("getSourceId %s", sourceId);
            return sourceId;
        }
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Full content is preferred over summary: with text null and both present, content.content is
     * returned. If contentResponce exists but its content is null, the result is null and summary
     * is not tried.
     */
    public String getText() {
        if (text == null && contentResponce != null) {
            return contentResponce.content;
        } else if (text == null && summaryResponce != null) {
            return summaryResponce.content;
        } else {
            return text;
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Stores the first alternate's href in url, so later changes to alternates are not seen unless
     * setUrl replaces it; an empty or null list leaves url null.
     */
    public String getUrl() {
        if (url == null && alternates != null && alternates.size() > 0) {
            url = alternates.get(0).href;
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Candidates are tried in order: visual, first imageUrls entry, then first enclosure, each
     * only if isImage accepts it. Only element 0 of each list is checked. A found value is stored,
     * so later calls skip the search; if none qualifies, imageUrl stays null and the search
     * repeats next call.
     */
    public String getImageUrl() {
        Timber.v("getImage: %s,%s,%s,%s", imageUrl, visual, imageUrls, enclosure);
        if (imageUrl == null) {
            if (visual != null && isImage(visual.url)) {
                imageUrl = visual.url.replace("https", "http");
            } else if (imageUrls != null && imageUrls.size() > 0 && isImage(imageUrls.get(0))) {
                imageUrl = imageUrls.get(0);
            } else if (enclosure != null && enclosure.size() > 0 && enclosure.get(0) != null && isImage(enclosure.get(0).url)) {
                imageUrl = enclosure.get(0).url;
            }
        }
        if(imageUrl != null) {
            imageUrl.replace("https", "http");
        }
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        return "C:id=" + server_id + "," + seen;
    }

    /**
     * Equal when both server ids are non-null and match, for example two copies of the same entry
     * loaded separately; otherwise falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && ((FeedFeedly) o).server_id != null && server_id != null) {
                return server_id.equals(((FeedFeedly) o).server_id);
            }else {
            return super.equals(o);
        }

    }


    /**
     * Text body of the entry, used for both the content and summary response fields.
     */
    public static class ContentResponce {
        @SerializedName("direction")
        public String direction;
        @SerializedName("content")
        public String content;

        @Override
        public String toString() {
            return String.format("ContentResponce[%s,%s]", direction, content);
        }
    }

    public static class Visual {
        @SerializedName("contentType")
        public String contentType;
        @SerializedName("width")
        public int width;
        @SerializedName("height")
        public int height;
        @SerializedName("url")
        public String url;
        @SerializedName("processor")
        public String processor;

        @Override
        public String toString() {
            return String.format("Visual[%s,%dx%d,%s,%s]", url, height, width, processor, contentType);
        }
    }

    public static class OriginSource {
        @SerializedName("streamId")
        public String streamId;
        @SerializedName("title")
        public String title;
        @SerializedName("htmlUrl")
        public String htmlUrl;

        @Override
        public String toString() {
            return String.format("OriginSource[%s,%s,%s]", streamId, title, htmlUrl);
        }
    }

    public static class AlternateHref {
        @SerializedName("href")
        public String href;
        @SerializedName("type")
        public String type;
    }

    /**
     * The url field is filled from the JSON key "href".
     */
    public static class Enclosure {
        @SerializedName("length")
        public int length;
        @SerializedName("type")
        public String type;
        @SerializedName("href")
        public String url;

        @Override
        public String toString() {
            return String.format("Enclosure[%s,%s,%d]", url, type, length);
        }
    }

    /**
     * Rejects null, empty and the literal strings "none" or "null" in any case, so "NONE" gives
     * false and "a.jpg" gives true.
     */
    private boolean isImage(String imageUrl){
        return !TextUtils.isEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("none") && !imageUrl.equalsIgnoreCase("null");
    }
}
