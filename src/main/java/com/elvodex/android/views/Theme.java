package com.elvodex.android.views;

/**
 * Colour scheme of a card's controls: LIGHT cards get dark-grey icons and text, DARK cards white
 * ones.
 */
public enum Theme {
    LIGHT,
    DARK
}
