/*
 * Base LinearLayout for views that display a model. After XML inflation it binds child views with
 * ButterKnife and then re-applies any model it already holds through bind. Attachment to a window
 * is tracked in mAttached, and recycle clears the model and unbinds the views so the instance can
 * be reused.
 */
package com.lantaro.core.base.mvp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.lantaro.core.interfaces.IRecyclable;
import com.lantaro.core.utils.views.ViewUtils;

public abstract class BaseLinearView<Model> extends LinearLayout implements IView<Model>, IRecyclable {

    protected Model mModel;

    protected boolean mAttached = false;
    protected boolean mInflated = false;
    protected boolean mViewBound = false;

    public BaseLinearView(Context context) {
        super(context);
    }

    public BaseLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLinearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseLinearView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Views are bound before bind(getModel()) so subclass overrides of bind can reach them. A
     * model set before inflation finished is applied here.
     */
    protected void init() {
        bindViews();

        if (getModel() != null) {
            bind(getModel());
        }
    }

    private void setVisible(final boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }


    //IView methods

    @Override
    public void show(final boolean animated) {
        if (!animated) {
            setVisible(true);
        } else {
            setVisible(true);
        }
    }

    @Override
    public void hide(final boolean animated) {
        if (!animated) {
            setVisible(false);
        } else {
            setVisible(false);
        }
    }

    @Override
    public void bind(final Model Model) {
        mModel = Model;
    }

    @Override
    public Model getModel() {
        return mModel;
    }

    /**
     * A view is detached first only if it is already attached to a window. dettach does nothing
     * here, so subclasses decide what detaching means.
     */
    @Override
    public void attach(final @NonNull View parent, final int viewId) {
        if (mAttached) {
            dettach();
        }
    }

    @Override
    public void dettach() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Afterwards mViewBound is false, and getModel returns null until views and a model are bound
     * again.
     */
    @Override
    public void recycle() {
        mModel = null;
        unbindViews();
    }

    protected void bindViews() {
        ButterKnife.bind(this);
        mViewBound = true;
    }

    protected void unbindViews() {
        mViewBound = false;
        ButterKnife.unbind(this);
    }

}
