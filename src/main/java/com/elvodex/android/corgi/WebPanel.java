/*
 * Forwards web panel calls to the IWebPanel registered with setWebPanel, which is held weakly, or
 * to a do-nothing panel when none is available, so callers need no null check. Showing a URL hides
 * the status bar first through StatusBarManager.
 */
package com.elvodex.android.corgi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lantaro.core.models.IContent;
import com.elvodex.android.interfaces.IWebPanel;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class WebPanel implements IWebPanel {
	private static WebPanel sPresenter;

	private Reference<IWebPanel> mWebPanelRef = new WeakReference<>(null);
	/**
	 * isOpen reports false, and every show or hide is dropped.
	 */
	private IWebPanel mWebPanelEmpty = new IWebPanel() {
		@Override
		public void show(IContent content, int[] location) {
		}

		@Override
		public void show(String url, int[] location) {
		}

		@Override
		public void hide() {
		}

		@Override
		public void onOpen() {
		}

		@Override
		public void onClose() {
		}

		@Override
		public boolean isOpen() {
			return false;
		}
	};

	private WebPanel() {
	}

	@NonNull
	public static WebPanel getInstance() {
		if (sPresenter == null) {
			sPresenter = new WebPanel();
		}

		return sPresenter;
	}

	public void setWebPanel(@Nullable IWebPanel webPanel) {
		mWebPanelRef = new WeakReference<>(webPanel);
	}

	@Nullable
	public IWebPanel getWebPanel() {
		return mWebPanelRef.get();
	}

	@Override
	public void show(IContent content, int[] location) {
		Timber.d("show WebPanel feed[%s], location[%s]", content, location);
		// Passes on only the content's URL; the content object itself is not forwarded.
		show(content.getUrl(), location);
	}

	@Override
	public void show(String url, int[] location) {
		Timber.d("show WebPanel feed[%s], location[%s]", url, location);
		// The status bar is hidden even when no panel is registered and nothing gets shown.
		StatusBarManager.getInstance().hide();

		getWP().show(url, location);
	}

	@Override
	public void hide() {
		getWP().hide();
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose() {
	}

	@Override
	public boolean isOpen() {
		return getWP().isOpen();
	}

	// Private -------------------------------------------------------------------------------------
	@NonNull
	private IWebPanel getWP() {
		IWebPanel wp = getWebPanel();
		return wp != null ? wp : mWebPanelEmpty;
	}
}
