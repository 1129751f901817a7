/*
 * Builds share text and ACTION_SEND intents for content items. It checks, with a HEAD request,
 * whether a page's X-Frame-Options header lets it be framed. It also downloads a content image
 * through Glide off the main thread, and the Uri that prepareImage emits fits shareIntent's
 * uriStream parameter. All state is static and set when the class loads.
 */
package com.elvodex.android.corgi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.lantaro.core.Appz;
import com.lantaro.core.base.utils.CommonUtils;
import com.lantaro.core.models.IContent;
import com.lantaro.core.utils.network.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class CorgiSharer {
	public static final boolean SEND_VIA_LANTARO_URL = false;

	/**
	 * The %s receives the content URL, query-encoded.
	 */
	private static String sSharePrefix = "http://share-site.example/site?src=%s";
	/**
	 * Used by shareUrl(IContent): the first %s takes the title chopped by CommonUtils.choppedStr
	 * with limit 60, and the second takes the unencoded content URL.
	 */
	private static String sShareFormat = "%s... %s via share-site.example";
	private static String[] sMessengersApps = new String[]{	"com.whatsapp", // WhatsApp
			"com.facebook.orca", // Facebook Messenger
			"com.tencent.mobileqqi", // QQ
			"com.tencent.mm", // WeChat
			"com.skype.raider", // Skype
			"com.viber.voip", // Viber
			"jp.naver.line.android", // LINE
			"kik.android", // Kik
			"com.bbm", // BlackBerry Messenger
			"com.kakao.talk", // KakaoTalk
			"com.google.android.talk", // Google+ Hangouts
            "com.p1.chompsms", // Chomp SMS
            "com.sgiggle.production", // Tango
            "com.oovoo", // ooVoo
            "com.enflick.android.TextNow", // TextNow
            "com.pinger.textfree", // Pinger Text Free
            "com.gogii.textplus", // Text Plus
            "com.timehop", // Timehop
            "com.chatous.chatous", // Chatous

            "com.facebook.katana", // Facebook
            "com.twitter.android", // Twitter
            "com.linkedin.android", // LinkedIn
            "com.tumblr", // Tumblr
            "com.pinterest", // Pinterest

            "com.google.android.apps.plus", //Google+
	};
	
	/**
	 * Leaves the intent unchanged.
	 * @return always true
	 */
	public static boolean shareLantaroUrl(@NonNull Intent intent, IContent content){
		return true;
	}
	
	public static Intent shareIntent(IContent content, Uri uriStream){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareUrl(content));

		if (uriStream != null){
			intent.putExtra(Intent.EXTRA_STREAM, uriStream);
			intent.setType("image/*");
		}

		return intent;
	}

	public static String shareUrl(IContent content){
		return String.format(sShareFormat, CommonUtils.choppedStr(content.getTitle(), 60), content.getUrl());
	}

	public static String shareUrl(IContent content, boolean wCorgi){
		// With wCorgi, the content URL is percent-encoded by Uri.encode and placed into
		// sSharePrefix; without it, the raw URL is used. Unlike shareUrl(IContent), the title is
		// not shortened here.
		final String corgiSharePrefix = wCorgi ? String.format(sSharePrefix, Uri.encode(content.getUrl())) : content.getUrl();
		return content.getTitle() + " " + corgiSharePrefix;
	}

	// Validating
	public static boolean isValidForIFrame(String url, Context context){
		boolean res = false;

		if (NetworkUtil.isNetworkAvailable(context)){
			try {
				Timber.v("isValidForIFrame url[%s]", url);

				URL obj = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
				conn.setRequestMethod("HEAD");

				// getResponseCode sends the HEAD request, so this is where the connection actually
				// happens.
				Timber.v("isValidForIFrame getResponseCode[%s]", conn.getResponseCode());
				Timber.v("isValidForIFrame getResponseMessage[%s]", conn.getResponseMessage());
				Timber.v("isValidForIFrame getHeaders[%s]", conn.getHeaderFields());

				String xFrameOption = conn.getHeaderField("X-Frame-Options");
				Timber.v("isValidForIFrame 'X-Frame-Options'=[%s]", xFrameOption);
				// A missing or empty header gives true, as does any value containing ALLOW
				// (case-sensitive). Values such as DENY or SAMEORIGIN give false.
				res = (!TextUtils.isEmpty(xFrameOption) && !xFrameOption.contains("ALLOW")) ? false: true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Timber.v("isValidForIFrame res[%b]", res);
		return res;
	}
	
	/**
	 * Emits exactly one Uri and then completes; the Uri is null if the download is interrupted or
	 * fails. subscribeOn(io) runs the blocking get() on an IO thread, and observeOn delivers to
	 * uriSubscriber on the main thread.
	 */
	public static void prepareImage(final IContent content, final Subscriber<Uri> uriSubscriber) {
		Observable.create(new Observable.OnSubscribe<Uri>() {
			@Override
			public void call(Subscriber<? super Uri> subscriber) {
				Uri uri = null;

				FutureTarget<File> futureTarget = Glide.with(Appz.getAppContext())
						.load(content.getImage())
						.downloadOnly(300, 300);
				try {
					File cacheFile = futureTarget.get();
					uri = (cacheFile != null) ? Uri.fromFile(cacheFile) : null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				subscriber.onNext(uri);
				subscriber.onCompleted();
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(uriSubscriber);
	}
	
}
