/*
 * Contract for views bound to a model, covering showing, hiding, binding a model and attaching to
 * or detaching from a parent view.
 */
package com.lantaro.core.base.mvp;

import android.support.annotation.NonNull;
import android.view.View;

public interface IView<Model> {

    void show(final boolean animated);

    void hide(final boolean animated);

    void bind(final Model model);

    Model getModel();

    void attach(final @NonNull View parent, int viewId);

    void dettach();
}
