/*
 * Null-safe string checks: blank, empty, and 11 digits starting with 1.
 */
package com.jalvivik.aframework.util;

import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

    public static boolean isBlank(String str) {
        // Whitespace-only counts as blank, unlike IsEmptyOrNullString.
        return str == null || str.trim().length() == 0;
    }

    public static boolean IsEmptyOrNullString(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * An 11-digit mainland mobile number.
     */
    public static boolean isMobile(String str) {
        return str != null && MOBILE.matcher(str).matches();
    }
}
