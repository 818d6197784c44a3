package appcommon;

import android.text.TextUtils;

public class StringMaskUtils {
    public static String maskMiddle(String rawValue) {
            // Values shorter than 5 stay unmasked; "abcdefghijk" gives "abcde*******ghijk". Under 10
            // characters the two 5-character ends would cover the whole value, so 2 are kept instead.
            if (TextUtils.isEmpty(rawValue) || rawValue.length() < 5) {
                return rawValue;
            }
            int keep = rawValue.length() >= 10 ? 5 : 2;
            return rawValue.substring(0, keep) + "*******" + rawValue.substring(rawValue.length() - keep);
    }
}
