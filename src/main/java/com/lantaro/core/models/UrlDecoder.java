package com.lantaro.core.models;

/**
 * Reduces a feed URL to its host.
 */
public class UrlDecoder {
    public static String decodeSourceUrl(String feedUrl) {
        String contentUrl = feedUrl;
        try {
            if (contentUrl.contains("//"))
                contentUrl = contentUrl.substring(contentUrl.indexOf("//") + 2);
            if (contentUrl.contains("www."))
                contentUrl = contentUrl.substring(contentUrl.indexOf("www.") + 4);
            if (contentUrl.lastIndexOf("/feed/") > 0)
                contentUrl = contentUrl.substring(0, contentUrl.indexOf("/feed/"));
            // Cuts at the first slash, so any remaining path is dropped.
            if (contentUrl.lastIndexOf("/") > 0)
                contentUrl = contentUrl.substring(0, contentUrl.indexOf("/"));
        } catch (Exception ex) {
        }

        return contentUrl;
    }
}
