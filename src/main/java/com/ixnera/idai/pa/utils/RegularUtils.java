/*
 * Static validators for Chinese mobile numbers, user names, 15- and 18-digit ID cards and
 * all-Chinese text. Each one tests the whole string against one regex, and null input returns
 * false instead of throwing.
 */
package com.ixnera.idai.pa.utils;

import java.util.regex.Pattern;

public class RegularUtils {
    /**
     * Eleven digits, starting with 1 and then a digit from 3 to 9. For example, 13812345678
     * matches and 12812345678 does not.
     */
    private static final String REGEX_MOBILE_EXACT = "^1[3-9]\\d{9}$";
    /**
     * a-z, A-Z, 0-9, "_" and Chinese characters, 6 to 20 of them, not ending in "_".
     */
    private static final String REGEX_USERNAME = "^[\\w\\u4e00-\\u9fa5]{5,19}[a-zA-Z0-9\\u4e00-\\u9fa5]$";
    private static final String REGEX_ID_CARD15 = "^[1-9]\\d{7}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}$";
    /**
     * Six digits with no leading zero, a year 19xx or 20xx, a month 01 to 12, a day 01 to 31 (not
     * checked against the month, so 0231 passes), three digits, and a final 0-9, X or x matched by
     * form only.
     */
    private static final String REGEX_ID_CARD18 = "^[1-9]\\d{5}(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]$";
    private static final String REGEX_CHZ = "^[\\u4e00-\\u9fa5]+$";

    public static boolean isMobileExact(String input) {
        return matches(REGEX_MOBILE_EXACT, input);
    }

    public static boolean isUsername(String input) {
        return matches(REGEX_USERNAME, input);
    }

    public static boolean isIDCard15(String input) {
        return matches(REGEX_ID_CARD15, input);
    }

    public static boolean isIDCard18(String input) {
        return matches(REGEX_ID_CARD18, input);
    }

    public static boolean isChz(String input) {
        return matches(REGEX_CHZ, input);
    }

    private static boolean matches(String regex, String input) {
        // Pattern.matches compiles the regex on every call and requires the entire input to match.
        return input != null && Pattern.matches(regex, input);
    }
}
