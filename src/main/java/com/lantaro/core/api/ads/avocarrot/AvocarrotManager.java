/*
 * Loads native ads from the Avocarrot SDK and hands them to an RxJava subscriber as AdContent
 * items. getAds defers the work to loadNative, which builds a new AvocarrotCustom, converts the
 * loaded CustomModel list and attaches that same SDK instance to every item. bindView and clickApp
 * later read the attached instance back from an item, so they rely on items that came through
 * loadNative.
 */
package com.lantaro.core.api.ads.avocarrot;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.avocarrot.androidsdk.AdError;
import com.avocarrot.androidsdk.AvocarrotCustom;
import com.avocarrot.androidsdk.AvocarrotCustomListener;
import com.avocarrot.androidsdk.CustomModel;
import com.avocarrot.androidsdk.Utils;
import com.lantaro.core.models.AdContent;
import com.lantaro.core.models.IContent;
import com.lantaro.core.models.converters.AvocarrotContentConverter;
import com.lantaro.core.models.converters.ContentConverter;
import com.lantaro.core.provider.ContentManager;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class AvocarrotManager {

    private static AvocarrotManager sInstance = null;

    /**
     * Creates the single instance lazily on the first call and returns that same object on every
     * later call.
     */
    public static AvocarrotManager getInstance() {
        if (null == sInstance) {
            sInstance = new AvocarrotManager();
        }
        return sInstance;
    }

    private AvocarrotCustom getAvocarrot(Context context) {
        String pubId = "YOUR_AVOCARROT_PUB_ID";
        String appId = "YOUR_AVOCARROT_APP_ID";
        AvocarrotCustom avocarrot = new AvocarrotCustom(context, pubId, appId);
        avocarrot.setSandbox(false);
        avocarrot.setLogger(true, "ALL");
        return avocarrot;
    }

    /**
     * Each call makes its own SDK instance. An onAdLoaded callback emits the converted list as one
     * onNext followed by onCompleted, and onAdError emits onError instead. Impression and click
     * callbacks are only logged.
     */
    public void loadNative(Context context, final Subscriber<? super List<AdContent>> sub) {
        Timber.d("ads Avocarrot loadNative[]");
        final AvocarrotCustom avocarrot = getAvocarrot(context);
        avocarrot.setListener(new AvocarrotCustomListener() {
            @Override
            public void onAdLoaded(List<CustomModel> ads) {
                super.onAdLoaded(ads);
                ContentConverter<CustomModel> converter = new AvocarrotContentConverter();
                // The cast through the raw List treats the converter's result as AdContent items
                // without checking the elements.
                List<AdContent> adsList = (List<AdContent>) (List) converter.convert(ads);
                for (AdContent adContent : adsList) {
                    // Keeping the loading SDK instance on each item lets bindView and clickApp act
                    // on the instance that produced the model.
                    adContent.avocarrot = avocarrot;
                }
                Timber.d("Avocarrot adsNative onAdLoaded {%s}", adsList);
                sub.onNext(adsList);
                sub.onCompleted();
            }

            @Override
            public void onAdError(AdError errorCode, String errorDescription) {
                super.onAdError(errorCode, errorDescription);
                Timber.d("Avocarrot adsNative onAdError {%s}", errorDescription);
                // Concatenating with "" turns a null description into the text "null" rather than
                // passing null to the Exception.
                sub.onError(new Exception("" + errorDescription));
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Timber.d("Avocarrot adsNative onAdImpression");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Timber.d("Avocarrot adsNative onAdClicked");
            }
        });
        // The listener is set before loadAd so that the load result reaches the subscriber.
        avocarrot.loadAd();
    }

    /**
     * Takes the SDK instance stored on the item by loadNative. It records the display, lets the
     * SDK handle the click on the model, then fires the model's click tracking URLs.
     */
    public void clickApp(AdContent ad) {
        AvocarrotCustom mAvocarrot = ad.avocarrot;
        mAvocarrot.displayAd();
        mAvocarrot.handleClick(ad.model);
        Utils.triggerTracker(ad.model.getClickUrls());
    }


    /**
     * Persists the content through the ads feed of the shared ContentManager.
     */
    public void save(IContent content){
        ContentManager.getInstance().adsFeed().update(content);
    }


    public void bindView(AdContent contentAd, View mView){
        AvocarrotCustom mAvocarrot = contentAd.avocarrot;
        mAvocarrot.bindView(contentAd.model, mView);
    }


    /**
     * Nothing loads until subscription. Each subscriber starts its own loadNative call with a new
     * SDK instance.
     */
    public Observable<List<AdContent>> getAds(@NonNull final Context context){
        return Observable.create(new Observable.OnSubscribe<List<AdContent>>() {
            @Override
            public void call(final Subscriber<? super List<AdContent>> sub) {
                loadNative(context, sub);
            }
        });
    }

}
