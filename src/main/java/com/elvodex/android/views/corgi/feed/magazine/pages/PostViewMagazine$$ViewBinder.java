/*
 * Connects each view field of a PostViewMagazine to its child view in the inflated layout, and
 * clears those fields again. bind looks up every required id through the ButterKnife Finder and
 * casts the view to the field's type wherever the field is narrower than View. unbind sets the
 * same twenty fields back to null. The fields are assigned directly, so they must stay non-private
 * in the same package. bind must run after the layout has been inflated into the source, because
 * findRequiredView throws on an id it cannot find.
 */
package com.elvodex.android.views.corgi.feed.magazine.pages;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.elvodex.android.R;
import com.elvodex.android.views.SolidAlphaView;
import com.elvodex.android.views.TimestampView;
import com.elvodex.android.views.corgi.feed.magazine.autofit.AutofitTextView;
import com.elvodex.android.views.corgi.feed.magazine.sliding.SlidingScroll;
import com.elvodex.android.views.post.CardActionBar;
import com.elvodex.android.views.post.CardHeaderBar;
import com.elvodex.old.widget.TriangleView;

public class PostViewMagazine$$ViewBinder<T extends PostViewMagazine> implements ButterKnife.ViewBinder<T> {
  /**
   * Lookups run in declaration order, so the first missing id or wrong type stops binding and
   * leaves every later field unset.
   */
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The third argument only names the field in the error message; the id and the cast type are
    // what must match the layout.
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = (ImageView) finder.castView(view, R.id.image, "field 'image'");
    // imageOverlay is declared as a plain View, so the found view is assigned without a castView
    // check, just like titleLayout and titlePadding below.
    view = finder.findRequiredView(source, R.id.image_overlay, "field 'imageOverlay'");
    target.imageOverlay = view;
    view = finder.findRequiredView(source, R.id.post_background, "field 'background'");
    target.background = (SolidAlphaView) finder.castView(view, R.id.post_background, "field 'background'");
    view = finder.findRequiredView(source, R.id.image_overlay_background, "field 'imageOverlayBackground'");
    target.imageOverlayBackground = (SolidAlphaView) finder.castView(view, R.id.image_overlay_background, "field 'imageOverlayBackground'");
    view = finder.findRequiredView(source, R.id.triangle, "field 'triangle'");
    target.triangle = (TriangleView) finder.castView(view, R.id.triangle, "field 'triangle'");
    view = finder.findRequiredView(source, R.id.header_box, "field 'headerBox'");
    target.headerBox = (RelativeLayout) finder.castView(view, R.id.header_box, "field 'headerBox'");
    view = finder.findRequiredView(source, R.id.header_solid_background, "field 'headerBackgound'");
    target.headerBackgound = (SolidAlphaView) finder.castView(view, R.id.header_solid_background, "field 'headerBackgound'");
    view = finder.findRequiredView(source, R.id.source, "field 'source'");
    target.source = (TextView) finder.castView(view, R.id.source, "field 'source'");
    view = finder.findRequiredView(source, R.id.feed_title_layout, "field 'titleLayout'");
    target.titleLayout = view;
    view = finder.findRequiredView(source, R.id.title_header, "field 'titleHeader'");
    target.titleHeader = (AutofitTextView) finder.castView(view, R.id.title_header, "field 'titleHeader'");
    view = finder.findRequiredView(source, R.id.title_header_end, "field 'titleHeaderEnd'");
    target.titleHeaderEnd = (TextView) finder.castView(view, R.id.title_header_end, "field 'titleHeaderEnd'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.title_end_tint, "field 'titleEndTint'");
    target.titleEndTint = (SolidAlphaView) finder.castView(view, R.id.title_end_tint, "field 'titleEndTint'");
    // The layout id titleBottom feeds the field titlePadding. Renaming either side means changing
    // this pair and the matching @Bind annotation together.
    view = finder.findRequiredView(source, R.id.titleBottom, "field 'titlePadding'");
    target.titlePadding = view;
    // The date id is bound to timestampView, so castView requires the layout to use a
    // TimestampView there.
    view = finder.findRequiredView(source, R.id.date, "field 'timestampView'");
    target.timestampView = (TimestampView) finder.castView(view, R.id.date, "field 'timestampView'");
    view = finder.findRequiredView(source, R.id.action_bar_top, "field 'actionBarTop'");
    target.actionBarTop = (CardActionBar) finder.castView(view, R.id.action_bar_top, "field 'actionBarTop'");
    view = finder.findRequiredView(source, R.id.action_bar_bottom, "field 'actionBarBottom'");
    target.actionBarBottom = (CardActionBar) finder.castView(view, R.id.action_bar_bottom, "field 'actionBarBottom'");
    view = finder.findRequiredView(source, R.id.header_bar, "field 'headerBar'");
    target.headerBar = (CardHeaderBar) finder.castView(view, R.id.header_bar, "field 'headerBar'");
    view = finder.findRequiredView(source, R.id.scroll, "field 'scroll'");
    target.scroll = (SlidingScroll) finder.castView(view, R.id.scroll, "field 'scroll'");
    view = finder.findRequiredView(source, R.id.body, "field 'body'");
    target.body = (TextView) finder.castView(view, R.id.body, "field 'body'");
  }

  /**
   * Drops every reference set in bind, so the target stops holding the view tree. This list must
   * stay in step with bind when fields are added or removed.
   */
  @Override
  public void unbind(T target) {
    target.image = null;
    target.imageOverlay = null;
    target.background = null;
    target.imageOverlayBackground = null;
    target.triangle = null;
    target.headerBox = null;
    target.headerBackgound = null;
    target.source = null;
    target.titleLayout = null;
    target.titleHeader = null;
    target.titleHeaderEnd = null;
    target.title = null;
    target.titleEndTint = null;
    target.titlePadding = null;
    target.timestampView = null;
    target.actionBarTop = null;
    target.actionBarBottom = null;
    target.headerBar = null;
    target.scroll = null;
    target.body = null;
  }
}
