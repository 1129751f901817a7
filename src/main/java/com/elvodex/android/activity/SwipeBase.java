/*
 * Callbacks a hosting activity offers to the pager adapters, which cast their Context to this
 * type: a shared content-header flag, content lookup, supr color updates, web view and sharing
 * actions, and the overlay view, image loader and typefaces.
 */
package com.elvodex.android.activity;

import android.view.MotionEvent;
import android.view.View;

import com.elvodex.android.base.TypefacesManager;
import com.elvodex.android.imageloader.ImageLoaderSV;
import com.elvodex.android.models.IContent;

public interface SwipeBase {

	void refreshViews();

	boolean isContentHeader();

	boolean isPin();

	void setIsWebOpen(boolean isWebOpen);

	void unlock();

	String getTrackLabel();

	void openWebView(IContent c, String link, int[] supolor);

	IContent getContentById(int id);

	void shareFeed(IContent content);

	void updateSuprColor(int color);

	boolean shouldInterseptTouch(int action, MotionEvent ev);

	void changeSuprColors(IContent c);

	void setContentHeader(boolean b);

	View getOverlayView();

	ImageLoaderSV getImageLoader();

	TypefacesManager getTypefacesManager();
}
