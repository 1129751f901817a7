/*
 * Empty presenter base implementing the IPresenter marker interface.
 */
package com.lantaro.core.base.mvp;

public class BasePresenter implements IPresenter {

    public BasePresenter() {
    }
}
