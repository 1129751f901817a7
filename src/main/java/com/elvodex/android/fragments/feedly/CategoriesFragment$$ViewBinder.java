/*
 * Looks up the four views a CategoriesFragment needs in its inflated layout and stores them in the
 * fragment's fields, then clears those fields again on unbind.
 */
package com.elvodex.android.fragments.feedly;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.elvodex.android.R;
import com.elvodex.old.widget.SearchEditTextLayout;

public class CategoriesFragment$$ViewBinder<T extends CategoriesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent from source,
    // so every id used here must exist in the layout.
    view = finder.findRequiredView(source, R.id.recycler, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.empty_container, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = finder.findRequiredView(source, R.id.search_edittext, "field 'mSearchBox'");
    target.mSearchBox = finder.castView(view, R.id.search_edittext, "field 'mSearchBox'");
    view = finder.findRequiredView(source, R.id.search_button, "field 'mSearchButton'");
    target.mSearchButton = view;
  }

  /**
   * Nulls every bound reference so the fragment keeps no views after its layout goes away.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mEmptyView = null;
    target.mSearchBox = null;
    target.mSearchButton = null;
  }
}
