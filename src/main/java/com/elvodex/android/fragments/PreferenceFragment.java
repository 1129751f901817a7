/*
 * An abstract subclass that adds nothing to PreferenceFragmentBase.
 */
package com.elvodex.android.fragments;

@SuppressWarnings("unused")
public abstract class PreferenceFragment extends PreferenceFragmentBase
{

}
