/* Stand-in for the lock-pattern library's AlpSettings (not on Maven Central): the pattern and the
 * auto-save switch are kept in the library's own SharedPreferences file. The pattern is stored as
 * the SHA-1 text of LockPatternUtils.patternToSha1, as characters. */
package haibison.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AlpSettings {

    private static final String PREFS_NAME = "haibison.android.lockpattern.settings";

    private AlpSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static class Security {

        private static final String KEY_AUTO_SAVE_PATTERN = "security.auto_save_pattern";
        private static final String KEY_PATTERN = "security.pattern";

        private Security() {
        }

        /**
         * When on, LockPatternActivity stores the pattern it creates.
         */
        public static void setAutoSavePattern(Context context, boolean autoSave) {
            prefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        /**
         * @return the stored pattern (its SHA-1 text), or null when none is stored.
         */
        public static char[] getPattern(Context context) {
            final String pattern = prefs(context).getString(KEY_PATTERN, null);
            return pattern == null ? null : pattern.toCharArray();
        }

        /**
         * Stores the pattern; null removes it.
         */
        public static void setPattern(Context context, char[] pattern) {
            final SharedPreferences.Editor editor = prefs(context).edit();
            if (pattern == null) {
                editor.remove(KEY_PATTERN);
            } else {
                editor.putString(KEY_PATTERN, new String(pattern));
            }
            // Committed at once, so a lock screen in another process reads the new pattern.
            editor.commit();
        }
    }
}
