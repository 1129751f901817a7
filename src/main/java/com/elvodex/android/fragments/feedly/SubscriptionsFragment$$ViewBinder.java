/*
 * Connects the fragment's views to its fields and its button to a handler. bind looks up the
 * recycler and the refresh layout by id, requires each to exist, and casts it into the target's
 * field. It also gives the floating button a debounced click listener that calls search(). unbind
 * clears only the two view fields.
 */
package com.elvodex.android.fragments.feedly;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.elvodex.android.R;

public class SubscriptionsFragment$$ViewBinder<T extends SubscriptionsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.refresher, "field 'mRefreshLayout'");
    target.mRefreshLayout = finder.castView(view, R.id.refresher, "field 'mRefreshLayout'");
    view = finder.findRequiredView(source, R.id.fab, "method 'search'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.search();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // The click listener set in bind is not removed here; only the field references are cleared.
    target.mRecyclerView = null;
    target.mRefreshLayout = null;
  }
}
