/*
 * Contract for views that report whether they are expanded and can expand or collapse, with or
 * without animation.
 */
package com.elvodex.android.interfaces;

public interface IExpandable {
    boolean isExpanded();

    void expand(boolean animate);

    void collapse(boolean animate);
}
