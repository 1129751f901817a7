/*
 * Turns an ad SDK CustomModel into an AdContent tagged with the ADS stream. It copies the ad's
 * text, URLs, rating and call-to-action text, and converts its image and icon creatives into
 * ContentMedia through fromCreativeModel. The timestamp is taken when the conversion runs, not
 * from the ad, and the source model is kept on the result.
 */
package com.lantaro.core.models.converters;

import android.support.annotation.NonNull;

import com.avocarrot.androidsdk.CreativeModel;
import com.avocarrot.androidsdk.CustomModel;
import com.lantaro.core.models.AdContent;
import com.lantaro.core.models.ContentStream;
import com.lantaro.core.models.IContent;

import timber.log.Timber;

public class AvocarrotContentConverter extends ContentConverter<CustomModel> {

    @Override
    public IContent convert(@NonNull CustomModel ad) {
        Timber.d("convert AvoAd %s", ad);
        // The third and fourth arguments are fixed literals, and the last is the current clock, so
        // the time records when conversion happened.
        AdContent content = new AdContent(ad.getId()
                , ad.getTitle()
                , "avoAd"
                , ""
                , ad.getDescription()
                , ad.getDestinationUrl()
                , ad.getImageUrl()
                ,System.currentTimeMillis()

        );
        content.setSourceIcon(ad.getIconUrl());
        // Each creative is passed to fromCreativeModel only when present; a missing image or icon
        // is left unset.
        if (ad.getImage() != null) {
            content.setContentImage(fromCreativeModel(ad.getImage()));
        }
        if (ad.getIcon() != null) {
            content.setSourceImage(fromCreativeModel(ad.getIcon()));
        }
        content.setCTAText(ad.getCTAText());
        content.setRating(ad.getRating());
        content.setStream(ContentStream.ADS.ordinal());
        // The original ad object is stored in the content's model field, so it stays reachable
        // after conversion.
        content.model = ad;
        return content;
    }

    /**
     * Copies only height, width and URL. The creative must be non-null, which convert checks
     * before each call.
     */
    public com.lantaro.core.models.ContentMedia fromCreativeModel(CreativeModel creativeModel) {
        com.lantaro.core.models.ContentMedia contentMedia = new com.lantaro.core.models.ContentMedia();
        contentMedia.setHeight(creativeModel.getHeight());
        contentMedia.setWidth(creativeModel.getWidth());
        contentMedia.setUrl(creativeModel.getUrl());
        return contentMedia;
    }

}
