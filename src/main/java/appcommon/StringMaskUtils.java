package appcommon;

import android.text.TextUtils;

public class StringMaskUtils {
    public static String maskMiddle(String rawValue) {
            // Values shorter than 5 stay unmasked; "abcdef" gives "abcde*******bcdef".
            return !TextUtils.isEmpty(rawValue) && rawValue.length() >= 5
                    ? rawValue.substring(0, 5) + "*******" + rawValue.substring(rawValue.length() - 5)
                    : rawValue;
    }
}
