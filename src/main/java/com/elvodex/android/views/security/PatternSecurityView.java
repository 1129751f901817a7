/*
 * Asks for a lock pattern drawn on a child LockPatternView, found after inflation under the id
 * pattern. When a pattern is finished, its SHA-1 string is compared with the stored pattern on a
 * background task. A match confirms the base class callback once and, in independent mode, starts
 * the forward hide animation. A mismatch shows the wrong mode and clears the pattern a second
 * later. The base class animation hooks also drive the pattern view's progress, enabled state and
 * vertical offset. Each time the view is shown, stealth and vibration settings are reapplied from
 * Cfg.
 */
package com.elvodex.android.views.security;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.lantaro.core.cfg.Cfg;
import com.elvodex.android.R;
import com.elvodex.android.async.AsyncTask;

import haibison.android.lockpattern.util.AlpSettings;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class PatternSecurityView extends SecurityView {
    /** Time to wait between wrong attempt and pattern view reload. */
    private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000L; //[ms]
    /** Runnable that clears pattern in lock pattern view. */
    @NonNull
    private final Runnable mLockPatternViewCleaner = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
        }
    };
    /**
     * The pending check, held so onDetachedFromWindow can stop it; set back to null when the
     * result arrives.
     */
    private AsyncTask mAsyncTask;
    private LockPatternView mLockPatternView;

    public PatternSecurityView(Context context) {
        super(context);
    }

    public PatternSecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatternSecurityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PatternSecurityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every later method uses mLockPatternView without a null check, so the inflated layout
        // must contain a LockPatternView with this id.
        mLockPatternView = (LockPatternView) findViewById(R.id.pattern);

        mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                // remove the clearPattern() callback, if any
                mLockPatternView.removeCallbacks(mLockPatternViewCleaner);

                // setup the display mode
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            }

            @Override
            public void onPatternCleared() {
                // Clearing is handled like a new start, which drops any delayed clear and resets
                // the display mode.
                onPatternStart();
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(final List<LockPatternView.Cell> pattern) {
                // A null pattern starts no check.
                if (pattern != null) {
                    final Context context = getContext().getApplicationContext();

                    // The stored pattern is read on the calling thread and captured by the task.
                    final char[] patternCurrent = AlpSettings.Security.getPattern(context);

                    mAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                        protected Boolean doInBackground(Void... args) {
                            // When no pattern is stored (null), any drawn pattern passes;
                            // otherwise the characters of the SHA-1 string must equal the stored
                            // ones exactly.
                            return (patternCurrent == null ||
                                          Arrays.equals(LockPatternUtils.patternToSha1(pattern).toCharArray(), patternCurrent));
                        }

                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            // Cleared first so that a detach after this point has no finished task
                            // to stop.
                            mAsyncTask = null;
                            if(result){
                                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                                mLockPatternView.clearPattern();

                                if (mCallback != null) {
                                    mCallback.onIdentityConfirmed();
                                    // The callback is one-shot; a later match without a new
                                    // request only logs.
                                    mCallback = null;

                                    if (mIndependent) {
                                        // Only an independent view runs its own hide animation
                                        // after success.
                                        startHideForwardAnimation();
                                    }
                                } else {
                                    Timber.i("Failed identity confirmed event: no callback;");
                                }
                            } else {
                                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);

                                // Clear the pattern after a small delay.
                                // However, we should keep the mistake pattern for a while, in order to
                                // the user can see what he/she did.
                                mLockPatternView.postDelayed(mLockPatternViewCleaner, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AsyncTask.stop(mAsyncTask);
    }

    @Override
    public void performUnlockAnimation(float progress) {
        super.performUnlockAnimation(progress);

        mLockPatternView.setAnimationProgress(progress);
        // Input is accepted only once progress reaches 0.999, that is, at the very end of the show
        // animation.
        mLockPatternView.setEnabled(progress >= 0.999f);

        // as we don't use translation here, do it manually
        float y = mAnimOffsetY * (1.0f - progress);
        mLockPatternView.setTranslationY(y);
    }

    @Override
    public void performUnlockPostAnimation(float progress) {
        super.performUnlockPostAnimation(progress);

        // Post progress 0 to 1 is passed on as 2 down to 1.
        mLockPatternView.setAnimationProgress(2.0f - progress);
        mLockPatternView.setEnabled(progress >= 0.999f);

        // as we don't use translation here, do it manually
        float y = (-mAnimOffsetY) * progress;
        mLockPatternView.setTranslationY(y);
    }

    @Override
    protected void performShowOrHide(boolean shown) {
        super.performShowOrHide(shown);

        if (shown) {
            final Cfg cfg = Cfg.getInstance();

            // Stealth mode is the negation of the path-visible setting, although the variable is
            // named for visibility.
            boolean lockPatternVisibility = !cfg.getBoolean("keyguard_pattern_path_visible");
            boolean tactileFeedback = cfg.getBoolean("keyguard_pattern_vibrate");

            mLockPatternView.setInStealthMode(lockPatternVisibility);
            mLockPatternView.setTactileFeedbackEnabled(tactileFeedback);
            // Leftover input is wiped every time the view becomes shown.
            mLockPatternView.clearPattern();
        }
    }
}
