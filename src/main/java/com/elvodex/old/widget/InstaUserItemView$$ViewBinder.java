/*
 * Fills the four ButterKnife-annotated view fields of InstaUserItemView from the icon, name,
 * full_name and show_on_lock ids, and clears them in unbind.
 */
package com.elvodex.old.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elvodex.android.R;

public class InstaUserItemView$$ViewBinder<T extends com.elvodex.old.widget.InstaUserItemView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Each view is required; findRequiredView fails with the quoted field name if the id is
    // absent.
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'iconView'");
    target.iconView = finder.castView(view, R.id.icon, "field 'iconView'");
    view = finder.findRequiredView(source, com.elvodex.android.R.id.name, "field 'nameView'");
    target.nameView = finder.castView(view, com.elvodex.android.R.id.name, "field 'nameView'");
    view = finder.findRequiredView(source, com.elvodex.android.R.id.full_name, "field 'fullNameView'");
    target.fullNameView = finder.castView(view, com.elvodex.android.R.id.full_name, "field 'fullNameView'");
    view = finder.findRequiredView(source, com.elvodex.android.R.id.show_on_lock, "field 'showOnLockView'");
    target.showOnLockView = finder.castView(view, com.elvodex.android.R.id.show_on_lock, "field 'showOnLockView'");
  }

  @Override
  public void unbind(T target) {
    // Nulls the fields so the target stops referencing its child views; they cannot be used after
    // this.
    target.iconView = null;
    target.nameView = null;
    target.fullNameView = null;
    target.showOnLockView = null;
  }
}
