/*
 * Turns Feedly feed objects into content items, one at a time or as a list. convert copies the
 * server id, source, source id, title, text, URL, image URL and date into the content constructor.
 * convertList builds a new list of the same size in input order, so an empty input yields an empty
 * list.
 */
package com.elvodex.android.models.converters;

import android.support.annotation.NonNull;

import com.elvodex.android.api.feedly.models.FeedFeedly;
import com.elvodex.android.models.Content;
import com.elvodex.android.models.IContent;

import java.util.ArrayList;
import java.util.List;

public class ContenConverter {


    public static IContent convert(@NonNull FeedFeedly f) {
        IContent content = new Content(f.server_id, f.getSource(), f.getSourceId(), f.title, f.getText(), f.getUrl(), f.getImageUrl(), f.date);
        return content;
    }

    public static List<IContent> convertList(@NonNull List<FeedFeedly> feeds) {
        List<IContent> res = new ArrayList<>(feeds.size());
        for(int i = 0; i < feeds.size(); i++){
            res.add(i, convert(feeds.get(i)));
        }
        return res;
    }

}
