/*
 * Instagram content item; it adds nothing to Content except reporting the INSTAGRAM stream,
 * ordinal 2, and passes both constructors straight through.
 */
package com.lantaro.core.models;

public class InstaContent extends Content {

    public InstaContent() {
        super();
    }

    public InstaContent(String serverId, String source, String sourceId, String ttl,
                        String txt, String url, String imageUrl, Long created_time) {
        super(serverId, source, sourceId, ttl, txt, url, imageUrl, created_time);
    }

    @Override
    public int getStream() {
        return ContentStream.INSTAGRAM.ordinal();
    }
}
