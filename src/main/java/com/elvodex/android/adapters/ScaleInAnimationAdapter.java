/*
 * Wraps another adapter so that each item view fades in from half opacity while sliding up 150
 * pixels into place.
 */
package com.elvodex.android.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import jp.wasabeef.recyclerview.animators.adapters.AnimationAdapter;

public class ScaleInAnimationAdapter extends AnimationAdapter {

  /**
   * Constructor
   *
   * @param adapter The adapter to apply animations to
   */
  public ScaleInAnimationAdapter(RecyclerView.Adapter adapter) {
    super(adapter);
  }

  /**
   * Both animators are handed to the AnimationAdapter base class to run on the item view; the
   * slide decelerates, while the fade keeps the default interpolator.
   */
  @Override protected Animator[] getAnimators(View view) {
    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1f);
    ObjectAnimator translation = ObjectAnimator.ofFloat(view, "translationY", 150, 0);
    translation.setInterpolator(new DecelerateInterpolator());

    return new ObjectAnimator[] { alpha, translation};
  }
}
