/*
 * Mixed-stream content item reporting the MIX stream, ordinal 9. Its full constructor calls the
 * no-arg super and assigns the inherited fields itself, taking ttl as the title and a primitive
 * long date.
 */
package com.lantaro.core.models;

public class MixContent extends Content {

    private static String tag = MixContent.class.getSimpleName();

    public MixContent() {
        super();
    }

    public MixContent(String serverId, String source, String sourceId, String ttl,
                      String txt, String url, String imageUrl, long date) {
        super();

        this.serverId = serverId;
        this.source = source;
        this.sourceId = sourceId;
        this.title = ttl;
        this.text = txt;
        this.url = url;
        this.imageUrl = imageUrl;
        this.date = date;
    }

    @Override
    public int getStream() {
        return ContentStream.MIX.ordinal();
    }
}
