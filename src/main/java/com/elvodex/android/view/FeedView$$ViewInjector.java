/*
 * Binds each view field of a FeedView to the child found under its layout id, and clears those
 * fields again. inject looks every id up in source through the given finder, casts the result to
 * the field's declared type and stores it on target. reset sets the same eighteen fields back to
 * null, so the target stops holding its child views.
 */
package com.elvodex.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elvodex.android.R;
import com.elvodex.android.widget.CustomScrollView;

public class FeedView$$ViewInjector {
  /**
   * ButterKnife's findRequiredView throws when an id is not found, and its message names the field
   * from the description string. A cast throws ClassCastException if the layout puts a different
   * view type under an id. Either way, no later field is filled.
   */
  public static void inject(ButterKnife.Finder finder, final FeedView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scroll, "field 'scroll'");
    target.scroll = (CustomScrollView) view;
    view = finder.findRequiredView(source, R.id.feed_layout, "field 'layout'");
    target.layout = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.feed_image, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.image_wrapper, "field 'imageWrapper'");
    target.imageWrapper = view;
    view = finder.findRequiredView(source, R.id.feed_title_layout, "field 'titleLayout'");
    target.titleLayout = view;
    view = finder.findRequiredView(source, R.id.feed_title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.feed_title_end, "field 'titleEnd'");
    target.titleEnd = (TextView) view;
    view = finder.findRequiredView(source, R.id.feed_body, "field 'body'");
    target.body = (TextView) view;
    view = finder.findRequiredView(source, R.id.feed_source, "field 'source'");
    target.source = (TextView) view;
    view = finder.findRequiredView(source, R.id.dim, "field 'dim'");
    target.dim = view;
    view = finder.findRequiredView(source, R.id.triangle, "field 'triangle'");
    target.triangle = (TriangleView) view;
    view = finder.findRequiredView(source, R.id.wizard_panel, "field 'wizardPanel'");
    target.wizardPanel = view;
    view = finder.findRequiredView(source, R.id.wiz_arrow, "field 'wizArrow'");
    target.wizArrow = view;
    view = finder.findRequiredView(source, R.id.wiz_text, "field 'wizText'");
    target.wizText = (TextView) view;
    view = finder.findRequiredView(source, R.id.open_in_web, "field 'openInWeb'");
    target.openInWeb = (ImageView) view;
    view = finder.findRequiredView(source, R.id.date, "field 'date'");
    target.date = (TextView) view;
    view = finder.findRequiredView(source, R.id.share_button, "field 'shareButton'");
    target.shareButton = (Button) view;
    view = finder.findRequiredView(source, R.id.feed_footer, "field 'feedFooter'");
    target.feedFooter = view;
  }

  /**
   * ButterKnife.reset(this) in FeedView's onDetachedFromWindow and onDestroy reaches this method.
   * Afterwards every injected field is null, which is why FeedView helpers such as updateColor and
   * setImageBitmap check for null before touching a view.
   */
  public static void reset(FeedView target) {
    target.scroll = null;
    target.layout = null;
    target.image = null;
    target.imageWrapper = null;
    target.titleLayout = null;
    target.title = null;
    target.titleEnd = null;
    target.body = null;
    target.source = null;
    target.dim = null;
    target.triangle = null;
    target.wizardPanel = null;
    target.wizArrow = null;
    target.wizText = null;
    target.openInWeb = null;
    target.date = null;
    target.shareButton = null;
    target.feedFooter = null;
  }
}
