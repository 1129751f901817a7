/*
 * Callbacks for double, single and long clicks, each returning whether the event was handled.
 */
package com.lantaro.core.base.listeners;

public interface OnDoubleClickListener {

    boolean onDoubleClick();

    boolean onSingleClick();

    boolean onLongClick();
}
