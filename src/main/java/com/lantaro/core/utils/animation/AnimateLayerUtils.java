/*
 * Starts a view's property animation with a listener that puts the view on a chosen layer type
 * while it runs and drops that layer afterwards. The listener then forwards the callbacks to an
 * optional client listener. The animate overloads default to a hardware layer and return the
 * animator, so calls can be chained.
 */
package com.lantaro.core.utils.animation;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.lang.ref.WeakReference;

/**
 * Sets the layer type when performing View animations, and resets the
 * layer type to none after the animation is finished.
 */
@SuppressWarnings("unused")
public class AnimateLayerUtils {
	private static boolean OPT_HARDWARE_ACCELERATION = false;

	public static ViewPropertyAnimator animate(@NonNull View view) {
		return animate(view, null, View.LAYER_TYPE_HARDWARE);
	}

	public static ViewPropertyAnimator animate(@NonNull View view, AnimatorListener listener) {
		return animate(view, listener, View.LAYER_TYPE_HARDWARE);
	}

	public static ViewPropertyAnimator animate(@NonNull View view, AnimatorListener listener, int layerType) {
		// When OPT_HARDWARE_ACCELERATION is true, a software layer replaces the requested one; the
		// flag is false here, so layerType is passed through unchanged.
		AnimateLayerListener animatorListener =
				new AnimateLayerListener(view, listener,
						OPT_HARDWARE_ACCELERATION ? View.LAYER_TYPE_SOFTWARE : layerType);
		// A ViewPropertyAnimator holds a single listener, so this replaces any listener set
		// earlier on the same view's animator.
		return view.animate().setListener(animatorListener);
	}

	static class AnimateLayerListener implements AnimatorListener {
		int mViewLayerType = View.LAYER_TYPE_NONE;
		int mAnimLayerType = View.LAYER_TYPE_HARDWARE;
		/**
		 * The view is held weakly so that a pending or retained listener does not keep a detached
		 * view alive.
		 */
		WeakReference<View> mViewRef = null;
		AnimatorListener mAnimListener = null;

		public AnimateLayerListener(View view, AnimatorListener listener, int animLayerType) {
			mViewRef = new WeakReference<>(view);
			if (listener != null) {
				mAnimListener = listener;
			}
			mAnimLayerType = animLayerType;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			if (mViewRef.get() != null) {
				mViewRef.get().setLayerType(mAnimLayerType, null);
			}
			if (mAnimListener != null) {
				mAnimListener.onAnimationStart(animation);
			}
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (mViewRef.get() != null) {
				mViewRef.get().setLayerType(mViewLayerType, null);
				// Clearing the view reference and the client listener turns a second end or cancel
				// callback into a no-op.
				mViewRef.clear();
			}
			if (mAnimListener != null) {
				mAnimListener.onAnimationEnd(animation);
				mAnimListener = null;
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			if (mViewRef.get() != null) {
				mViewRef.get().setLayerType(mViewLayerType, null);
				mViewRef.clear();
			}
			if (mAnimListener != null) {
				mAnimListener.onAnimationEnd(animation);
				mAnimListener = null;
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}
}
