/*
 * Web panel contract for opening content or a URL, closing, and reporting open state through
 * onOpen and onClose.
 */
package com.elvodex.android.interfaces;

import com.lantaro.core.models.IContent;

public interface IWebPanel {

    void show(IContent content, int[] outLocation);

    void show(String url, int[] outLocation);

    void hide();

    boolean isOpen();

    void onOpen();

    void onClose();
}
