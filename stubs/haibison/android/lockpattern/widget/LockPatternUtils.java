/* Stand-in for the lock-pattern library's LockPatternUtils (not on Maven Central): turns a drawn
 * pattern into the SHA-1 text that is stored and compared. */
package haibison.android.lockpattern.widget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

    private LockPatternUtils() {
    }

    /**
     * SHA-1 (lower-case hex) of the pattern's cells, one byte per cell: row * 3 + column.
     */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        final byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) pattern.get(i).getId();
        }
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            final StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
