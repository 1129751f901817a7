/*
 * Shows and hides the soft keyboard through InputMethodManager, either for a given view or for an
 * activity's focused view. It also calls hidden InputMethodManager methods by name through
 * Reflector. The view-based helpers do nothing for a null view. The show and hide helpers skip the
 * call when no manager is returned.
 */
package com.lantaro.core.base.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputUtils {
	public interface InputMethodCallbacks {
		public void hide(View v);

		public void show(View v);
	}

	public static void fixInputMethodManager(@NonNull Activity activity) {
		// Finishing variant: invokes finishInputLocked on the service.
		fixInputMethodManager(activity, true);
	}

	public static void startGettingWindowFocus(@NonNull Activity activity) {
		// Invokes startGettingWindowFocus with a null View argument.
		fixInputMethodManager(activity, false);
	}

	// Calls hidden InputMethodManager methods via reflection
	public static void fixInputMethodManager(@NonNull Activity activity, boolean isOnDestroy) {
		// Method names are plain strings here, so the compiler cannot check that these hidden
		// methods exist.
		Object service = activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		Reflector.TypedObject windowToken = new Reflector.TypedObject(activity.getWindow().getDecorView().getWindowToken(), IBinder.class);

		if (isOnDestroy) {
			Reflector.invokeMethodExceptionSafe(service, "finishInputLocked");
		} else {
			// Pairs a null value with View.class as the argument.
			Reflector.TypedObject view = new Reflector.TypedObject(null, View.class);

			Reflector.invokeMethodExceptionSafe(service, "startGettingWindowFocus", view);
		}
	}

	public static void showInputMethod(final View view) {
		if (view == null) return;

		InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null)
			manager.showSoftInput(view, 0);
	}

	public static void showInputMethod(final Activity context) {
		if (context == null) return;

		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			// Uses whichever view has focus now; with no focused view nothing is shown.
			View focusView = context.getCurrentFocus();
			if (focusView != null)
				manager.showSoftInput(focusView, 0);
		}
	}

	/**
	 * Uses hideSoftInputFromWindow with no flags. This differs from the Activity overload, which
	 * passes HIDE_NOT_ALWAYS.
	 */
	public static void hideInputMethod(final View view) {
		if (view == null) return;

		InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null)
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void hideInputMethod(final Activity context) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			final View focusView = context.getCurrentFocus();
			// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED. Unlike the
			// other helpers, this one requires a non-null context.
			if (focusView != null)
				manager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
