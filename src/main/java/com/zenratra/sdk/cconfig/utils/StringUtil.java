/*
 * Null-safe emptiness checks: isEmpty counts a whitespace-only value as present, while isBlank and
 * isNotBlank treat it as empty.
 */
package com.zenratra.sdk.cconfig.utils;

public class StringUtil {
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isBlank(value);
    }
}
