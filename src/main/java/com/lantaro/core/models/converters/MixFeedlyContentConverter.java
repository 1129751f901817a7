/*
 * Turns a FeedFeedly item into a MixContent, held as Content, tagged with the MIX stream. Apart
 * from the class and the stream it follows the same steps as FeedlyContentConverter. The source
 * icon prefers the image of the matching subscription from the ContentManager feedlySources DAO.
 * It falls back to the item's own icon when the subscription is missing or its image is empty.
 */
package com.lantaro.core.models.converters;

import android.support.annotation.NonNull;

import com.lantaro.core.api.feedly.models.FeedFeedly;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.base.utils.ImageUtils;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.MixContent;
import com.lantaro.core.provider.ContentManager;

import timber.log.Timber;

public class MixFeedlyContentConverter extends ContentConverter<FeedFeedly> {

    @Override
    public IContent convert(@NonNull FeedFeedly f) {
        Content content = new MixContent(f.server_id, f.getSource(), f.getSourceId(), f.title, f.getText(), f.getUrl(), f.getImageUrl(), f.date);
        SubscriptionFeedly source = (SubscriptionFeedly) ContentManager.getInstance().feedlySources().get(f.getSourceId());
        Timber.d("convert source %s - %s", f.getSourceId(), source);
        if (source != null && ImageUtils.isNotEmpty(source.getImage())) {
            content.setSourceIcon(source.getImage());
        } else {
            content.setSourceIcon(f.getSourceIcon());
        }
        content.setContentImage(f.getImageContent());
        content.setEngagement(f.engagement);
        content.setStream(ContentStream.MIX.ordinal());
        return content;
    }

}
