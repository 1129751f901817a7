/*
 * Extends the parent binder: binds the inherited list views first, then the search box layout and
 * its text field; unbind clears both groups the same way.
 */
package com.elvodex.android.fragments.feedly;

import android.view.View;
import android.widget.AutoCompleteTextView;

import butterknife.ButterKnife;

import com.elvodex.android.R;
import com.elvodex.old.widget.SearchEditTextLayout;

public class SearchFragment$$ViewBinder<T extends SearchFragment> extends SubscriptionsFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // Both ids are required, so a layout missing either one fails at bind time.
    view = finder.findRequiredView(source, R.id.search_edittext, "field 'mSearchBox'");
    target.mSearchBox = finder.castView(view, R.id.search_edittext, "field 'mSearchBox'");
    view = finder.findRequiredView(source, R.id.search_view, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_view, "field 'mSearchView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mSearchBox = null;
    target.mSearchView = null;
  }
}
