/*
 * Marker interface for presenters; it declares no methods.
 */
package com.lantaro.core.base.mvp;

public interface IPresenter {
}
