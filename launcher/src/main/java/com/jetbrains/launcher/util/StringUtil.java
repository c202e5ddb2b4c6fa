/*
 * Small static, stateless string helpers for emptiness tests, null defaults, capitalization,
 * joining, splitting off a suffix and checking for integers. Most of them accept null only where
 * the parameter is marked nullable.
 */
package com.jetbrains.launcher.util;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringUtil {
  @Contract("null -> true")
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  @NotNull
  public static String notNullize(@Nullable String s) {
    return notNullize(s, "");
  }

  @NotNull
  public static String notNullize(@Nullable String s, @NotNull String defaultValue) {
    return s == null ? defaultValue : s;
  }

  /**
   * Returns the first of the two values that is not null, else the default.
   */
  @NotNull
  public static String notNullize(@Nullable String s1, @Nullable String s2, @NotNull String defaultValue) {
    // notNullize(null, "b", "c") gives "b", and notNullize(null, null, "c") gives "c".
    return s1 != null ? s1 : notNullize(s2, defaultValue);
  }

  @NotNull
  public static String capitalize(@NotNull String s) {
    // The empty string comes back as it is, since charAt(0) would throw on it.
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  @NotNull
  public static String capitalizeAllWords(@NotNull String s) {
    StringBuilder sb = new StringBuilder(s.length());
    boolean wordStart = true;
    for (char c : s.toCharArray()) {
      sb.append(wordStart ? Character.toUpperCase(c) : c);
      // A character is upper-cased when it starts the string or follows whitespace: "hello  big
      // world" gives "Hello  Big World". Letters after "-" stay as they are, and existing capitals
      // are not lowered.
      wordStart = Character.isWhitespace(c);
    }
    return sb.toString();
  }

  /**
   * Appends the value, preceded by the separator unless the builder is still empty.
   */
  public static void append(@NotNull StringBuilder sb, @NotNull String separator, @NotNull String value) {
    if (sb.length() > 0) sb.append(separator);
    sb.append(value);
  }

  @NotNull
  public static String join(@NotNull List<String> values, @NotNull String separator) {
    // An empty list gives "" and a single value comes back without a separator.
    return String.join(separator, values);
  }

  @NotNull
  public static String[] toStringArray(@NotNull List<String> values) {
    return values.toArray(new String[values.size()]);
  }

  @NotNull
  public static String trimSuffix(@NotNull String s, @NotNull String suffix) {
    // Only one occurrence is removed: trimSuffix("a.jar.jar", ".jar") gives "a.jar", and an empty
    // suffix leaves s unchanged.
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  public static boolean isIntegerNumber(@NotNull String s) {
    try {
      // Accepts what Integer.parseInt accepts: "-12" and "+7" are true, while " 7", "" and values
      // beyond the int range are false.
      Integer.parseInt(s);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }
}
