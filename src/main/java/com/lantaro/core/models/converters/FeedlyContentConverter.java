/*
 * Builds a Content in the FEEDLY stream from a FeedFeedly item. The source icon comes from the
 * matching subscription, found through the ContentManager singleton's feedlySources DAO, when that
 * subscription has a non-empty image; otherwise it comes from the item itself.
 */
package com.lantaro.core.models.converters;

import android.support.annotation.NonNull;

import com.lantaro.core.api.feedly.models.FeedFeedly;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.base.utils.ImageUtils;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.provider.ContentManager;

import timber.log.Timber;

public class FeedlyContentConverter extends ContentConverter<FeedFeedly> {

    @Override
    public IContent convert(@NonNull FeedFeedly f) {
        com.lantaro.core.models.Content content = new com.lantaro.core.models.Content(f.server_id, f.getSource(), f.getSourceId(), f.title, f.getText(), f.getUrl(), f.getImageUrl(), f.date);
        // The first ContentManager access opens the database. The cast relies on the sources DAO
        // returning SubscriptionFeedly objects.
        SubscriptionFeedly source = (SubscriptionFeedly) ContentManager.getInstance().feedlySources().get(f.getSourceId());
        Timber.d("convert source %s - %s", f.getSourceId(), source);
        if (source != null && ImageUtils.isNotEmpty(source.getImage())) {
            content.setSourceIcon(source.getImage());
        } else {
            content.setSourceIcon(f.getSourceIcon());
        }
        content.setContentImage(f.getImageContent());
        content.setEngagement(f.engagement);
        content.setStream(ContentStream.FEEDLY.ordinal());
        return content;
    }

}
