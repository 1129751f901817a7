package com.elvodex.android.dialogs;

/**
 * The dialog manager is to manipulate dialogs, which are realised by {@link com.afollestad.materialdialogs.MaterialDialog}.
 * <h1>Rules for Dialogs design</h1>
 * <ul>
 * <li>A dialog extends {@link com.afollestad.materialdialogs.MaterialDialog}.
 * </ul>
 */
final class ReadMe {
}
