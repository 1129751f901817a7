/*
 * Contract for showing, hiding, expanding and collapsing a floating toolbar, with state queries.
 */
package com.lantaro.core.interfaces;

public interface IFloatingActionToolbar {
    void show();
    void hide();
    void showExpand(boolean withTitle);
    boolean isFabShown();
    void expand();
    void collapse();
    boolean isExpanded();
}
