/* Stand-in for the lock-pattern library's LockPatternActivity (not on Maven Central). Create mode:
 * the user draws a pattern (at least 4 dots) twice; when both match it is returned (extra
 * EXTRA_PATTERN, the SHA-1 text as chars) with RESULT_OK, and stored when auto-save is on.
 * Compare mode: the drawn pattern is checked against the given one (or the stored one); a match
 * gives RESULT_OK, MAX_RETRIES misses give RESULT_CANCELED. */
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import haibison.android.lockpattern.util.AlpSettings;
import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "haibison.android.lockpattern.compare_pattern";
    /** The pattern: in compare intents the one to match, in results the created one. */
    public static final String EXTRA_PATTERN = "haibison.android.lockpattern.pattern";

    public static final int MIN_WIRED_DOTS = 4;
    public static final int MAX_RETRIES = 5;
    private static final long DELAY_CLEAR_WRONG = 1000L;

    private LockPatternView mPatternView;
    private TextView mMessageView;
    private boolean mCreating;
    /** Create mode: the first drawing, waiting for its confirmation. */
    private String mFirstPattern;
    /** Compare mode: the pattern to match. */
    private char[] mExpected;
    private int mRetryCount;

    private final Runnable mClearPattern = new Runnable() {
        @Override
        public void run() {
            mPatternView.clearPattern();
        }
    };

    public static Intent newIntentToCreatePattern(Context context) {
        return new Intent(ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
    }

    /**
     * @param pattern the pattern to match (SHA-1 text as chars); null compares with the stored
     *                one.
     */
    public static Intent newIntentToComparePattern(Context context, char[] pattern) {
        final Intent intent = new Intent(ACTION_COMPARE_PATTERN, null, context, LockPatternActivity.class);
        if (pattern != null) {
            intent.putExtra(EXTRA_PATTERN, pattern);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCreating = !ACTION_COMPARE_PATTERN.equals(getIntent().getAction());
        if (!mCreating) {
            mExpected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (mExpected == null) {
                mExpected = AlpSettings.Security.getPattern(this);
            }
            if (mExpected == null) {
                // Nothing is stored, so there is nothing to prove.
                setResult(RESULT_OK);
                finish();
                return;
            }
        }
        setContentView(buildContent());
        mMessageView.setText(mCreating ? "Draw an unlock pattern" : "Draw your pattern");
    }

    private View buildContent() {
        final float density = getResources().getDisplayMetrics().density;
        final int padding = Math.round(24 * density);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        root.setPadding(padding, padding, padding, padding);

        mMessageView = new TextView(this);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setTextSize(18);
        mMessageView.setGravity(Gravity.CENTER);
        root.addView(mMessageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mPatternView = new LockPatternView(this);
        mPatternView.setTactileFeedbackEnabled(false);
        mPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                mPatternView.removeCallbacks(mClearPattern);
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            }

            @Override
            public void onPatternCleared() {
                mPatternView.removeCallbacks(mClearPattern);
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                if (mCreating) {
                    onCreatePattern(pattern);
                } else {
                    onComparePattern(pattern);
                }
            }
        });
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        lp.topMargin = padding;
        lp.bottomMargin = padding;
        root.addView(mPatternView, lp);

        final Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_CANCELED, null);
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void onCreatePattern(List<LockPatternView.Cell> pattern) {
        if (pattern.size() < MIN_WIRED_DOTS) {
            showWrong("Connect at least " + MIN_WIRED_DOTS + " dots, try again");
            return;
        }
        final String sha1 = LockPatternUtils.patternToSha1(pattern);
        if (mFirstPattern == null) {
            mFirstPattern = sha1;
            mPatternView.clearPattern();
            mMessageView.setText("Draw the pattern again to confirm");
        } else if (mFirstPattern.equals(sha1)) {
            final char[] chars = sha1.toCharArray();
            if (AlpSettings.Security.isAutoSavePattern(this)) {
                AlpSettings.Security.setPattern(this, chars);
            }
            final Intent data = new Intent();
            data.putExtra(EXTRA_PATTERN, chars);
            finishWith(RESULT_OK, data);
        } else {
            mFirstPattern = null;
            showWrong("The patterns don't match, draw a new one");
        }
    }

    private void onComparePattern(List<LockPatternView.Cell> pattern) {
        final char[] drawn = LockPatternUtils.patternToSha1(pattern).toCharArray();
        if (Arrays.equals(drawn, mExpected)) {
            finishWith(RESULT_OK, new Intent());
            return;
        }
        mRetryCount++;
        if (mRetryCount >= MAX_RETRIES) {
            finishWith(RESULT_CANCELED, new Intent());
        } else {
            showWrong("Wrong pattern, try again");
        }
    }

    private void showWrong(CharSequence message) {
        mMessageView.setText(message);
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        mPatternView.postDelayed(mClearPattern, DELAY_CLEAR_WRONG);
    }

    private void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
