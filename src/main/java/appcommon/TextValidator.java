/*
 * Tests whether a value is a String with at least one character.
 */
package appcommon;

import android.text.TextUtils;

public class TextValidator {
    public static boolean isNonEmptyString(Object o) {
        return o instanceof String && !TextUtils.isEmpty((String) o);
    }
}
