/*
 * Shortens a string for logs to a few characters from each end joined by one asterisk, keeping
 * fewer as the string gets shorter.
 */
package app.log;

import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * 字符串掩码工具类
 *
 */
public class StringMasker {

    @NonNull
    public static String mask(String value) {
        // Null or empty input returns the word "empty" rather than a masked form.
        if (TextUtils.isEmpty(value)) {
            return "empty";
        } else {
            // For example, "abcdefghijkl" gives "abcd*ijkl", "abcdef" gives "ab*ef", "abc" gives
            // "a*c", and one or two characters give "*".
            if (value.length() >= 12) { // 12：字符串长度大于等于12时处理
                return value.substring(0, 4) + "*" + value.substring(value.length() - 4); // 4对称两端4位字符
            } else if (value.length() >= 6) { // 6：字符串长度大于等于6时处理
                return value.substring(0, 2) + "*" + value.substring(value.length() - 2); // 2对称两端2位字符
            } else if (value.length() >= 3) { // 3：字符串长度大于等于3时处理
                return value.charAt(0) + "*" + value.substring(value.length() - 1);
            } else {
                return "*";
            }
        }
    }

}
