/*
 * isBlank is true for null, and for text that trim() leaves empty, such as " ".
 */
package com.xiaomi.infra.galaxy.common.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
