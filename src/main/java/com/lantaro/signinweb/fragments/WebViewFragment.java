/*
 * Empty support-library Fragment with no views or behaviour of its own.
 */
package com.lantaro.signinweb.fragments;

import android.support.v4.app.Fragment;

public class WebViewFragment extends Fragment {
}
