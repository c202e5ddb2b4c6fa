/*
 * Makes Windows service names and macOS daemon labels consist of ASCII letters and digits only,
 * using '_' or '.' respectively as the replacement character.
 */
package com.jetbrains.launcher.util;

import org.jetbrains.annotations.NotNull;

public class NameUtil {
    @NotNull
    public static String fixWinServiceName(@NotNull String winServiceName) {
        return fixName(winServiceName, '_');
    }

    @NotNull
    public static String fixMacDaemonLabel(@NotNull String macDaemonLabel) {
        return fixName(macDaemonLabel, '.');
    }

    // Replaces every character that is not an ASCII letter or digit; a leading digit gets the replacement prepended.
    @NotNull
    private static String fixName(@NotNull String name, char defaultChar) {
        final char[] chars = name.toCharArray();
        char[] fixed = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Any char outside these three ASCII ranges is replaced one-for-one, including
            // non-ASCII letters, so the length is kept.
            fixed[i] = !isDigit(c) && !isLowerCaseLetter(c) && !isUpperCaseLetter(c) ?
                    defaultChar :
                    c;
        }
        // Example: "1my-svc" with '_' becomes "_1my_svc". The length check stops an empty name
        // from reading chars[0], so an empty name comes back empty.
        return chars.length > 0 && isDigit(chars[0]) ? defaultChar + new String(fixed) : new String(fixed);
    }

    private static boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    private static boolean isLowerCaseLetter(char c) {
        return 'a' <= c && c <= 'z';
    }

    private static boolean isUpperCaseLetter(char c) {
        return 'A' <= c && c <= 'Z';
    }
}
