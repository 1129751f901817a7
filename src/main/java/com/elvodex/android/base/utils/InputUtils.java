package com.elvodex.android.base.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputUtils {

	/**
	 * Finishes the current input of the input method manager via reflection<br>
	 * Can be called multiple times<br>
	 */
	public static void fixInputMethodManager(@NonNull Activity activity) {
        fixInputMethodManager(activity, true);
    }

	/**
	 * Calls startGettingWindowFocus of the input method manager via reflection<br>
	 * Can be called multiple times<br>
	 */
	public static void startGettingWindowFocus(@NonNull Activity activity) {
        fixInputMethodManager(activity, false);
    }

	public static void fixInputMethodManager(@NonNull Activity activity, boolean isOnDestroy) {
        final InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This typed token is built but not passed to either reflective call.
        final Reflector.TypedObject mDecorToken =
                new Reflector.TypedObject(activity.getWindow().getDecorView().getWindowToken(), IBinder.class);
        // true calls finishInputLocked, meant for onDestroy. false calls startGettingWindowFocus
        // with a null View typed argument.
        if (isOnDestroy) {
            // Reflection failures are swallowed, so calling this repeatedly or on a platform
            // without the method has no effect.
            Reflector.invokeMethodExceptionSafe(imm, "finishInputLocked");
        } else {
            Reflector.TypedObject mDecor = new Reflector.TypedObject(null, View.class);
            Reflector.invokeMethodExceptionSafe(imm, "startGettingWindowFocus", mDecor);
        }
    }

	/**
	 * Hide input method
	 * 
	 * @param context
	 *            A context to get the input management service from
	 */
	public static void hideInputMethod(Activity context) {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputManager != null) {
			View view = context.getCurrentFocus();
			// Nothing happens when no view in the activity has focus, because the hide call needs
			// that view's window token.
			if (view != null)
				inputManager.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void hideInputMethod(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) view
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);

			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(
						view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Show input method for view.
	 * 
	 * @param view
	 *            View that need to start InputMethod UI
	 */
	public static void showInputMethod(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) view
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.showSoftInput(view, 0);
			}
		}
	}

	/**
	 * Show input method for the focused view of the activity
	 * 
	 * @param context
	 *            Activity that need to start InputMethod UI
	 */
	public static void showInputMethod(Activity context) {
		if (context != null) {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				View view = context.getCurrentFocus();
				if (view != null) {
					// With no focused view, the keyboard is not shown.
					inputManager.showSoftInput(view, 0);
				}
			}
		}
	}

	public interface InputMethodCallbacks {
		/**
		 * keyboard hide callback
		 * 
		 * @param rootView
		 *            root window view
		 */
		void hide(View rootView);

		/**
		 * keyboard show callback
		 * 
		 * @param rootView
		 *            root window view
		 */
		void show(View rootView);
	}
}
