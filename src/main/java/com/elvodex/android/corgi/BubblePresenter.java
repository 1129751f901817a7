/*
 * Keeps one shared floating bubble and its companion close target, creating both lazily on show,
 * moving the close target to follow drags, and destroying both on close. Callers reach it through
 * getInstance, and an optional IBubble listener hears each show and close.
 */
package com.elvodex.android.corgi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.lantaro.core.Appz;
import com.lantaro.core.base.analytics.AnalyticsManager;
import com.elvodex.android.App;
import com.elvodex.android.views.bubble.BubbleView;
import com.elvodex.android.views.bubble.CloseView;

import timber.log.Timber;

public class BubblePresenter {
	private static BubblePresenter sPresenter;
	private IBubble callbacks;
	BubbleView bubbleView;
	CloseView closeView;

	/**
	 * One-shot flag read by isShownBubble: it starts true, and each onClick sets it back to true.
	 */
	private boolean isJustOpened = true;
	
    private BubblePresenter() {
    }

    @NonNull
    public synchronized static BubblePresenter getInstance() {
        if (sPresenter == null) {
            sPresenter = new BubblePresenter();
        }
        return sPresenter;
    }

	/**
	 * Returns true at most once per opening. With a bubble present and the flag set, the first
	 * call returns true and clears the flag, so a second call returns false until onClick sets it
	 * again.
	 */
	public boolean isShownBubble(){
		boolean res = bubbleView != null && isJustOpened;
		isJustOpened = false;
		return res;
	}
	
	public boolean isVisible(){
		return bubbleView != null && bubbleView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Only hides the view. Both views stay alive, so a later show reuses them.
	 */
	public void hideBubble(boolean isScreenOff){
		if (bubbleView != null){
			bubbleView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads bubbleView directly, so call it only after show has created the bubble.
	 */
	public int[] getLocation(){
		return new int[]{bubbleView.getCurrentX(), bubbleView.getCurrentY()};
	}

	public void close(){
		Timber.d("BubblePresenter close()");
		if (bubbleView != null){
			bubbleView.destroy();
			bubbleView = null;
		}

		if (closeView != null){
			closeView.destroy();
			closeView = null;
		}

		if (callbacks != null){
			callbacks.onClose();
		}
	}
	
	public void setCount(int unreadCount){
		if(bubbleView != null) bubbleView.setCount(unreadCount);
	}
	
	public void show(){
		show(Appz.getAppContext(), true);
	}

	public void show(Context ctx, boolean animate){
		Timber.i("BubblePresenter show(%b)", animate);

		// Both views are created together on the first show and reused afterwards, so ctx only
		// matters for that first call.
		if (bubbleView == null){
			bubbleView = new BubbleView(ctx);
			closeView = new CloseView(ctx);
		}

		bubbleView.show(animate);

		if (callbacks != null){
			callbacks.onShow();
		}
	}

	public void onClick(){
		isJustOpened = true;
		App.startShowLockIntent(Appz.getAppContext());

		AnalyticsManager.getInstance().trackEvent("UI", "click_bubble", "ok");
	}
	
	public void onDrag() {
		if (closeView != null) {
			closeView.show();
			// Centres the close target on the bubble: x 100 and width 60 give 130. bubbleView is
			// set whenever closeView is, because both are created and cleared together.
			closeView.move(bubbleView.getCurrentX() + bubbleView.getWidth() / 2, bubbleView.getCurrentY() + bubbleView.getHeight() / 2);
		}
	}

	public void onDragDone() {
		if (closeView != null) {
			closeView.hide();
		}
	
		AnalyticsManager.getInstance().trackEvent("UI", "close_bubble", "ok");
	}
	
	public int[] getCloseViewLocation(){
		return (closeView != null) ? closeView.getCrossViewPosition() : null;
	}

	public void zoomCrossInCircle(double per){
		if (closeView != null){
			closeView.setZoom(per);
		}
	}

    public void setCallbacks(IBubble callbacks) {
        this.callbacks = callbacks;
    }

	public interface IBubble {
        void onShow();
        void onOpen();
		void onClose();
    }

}
