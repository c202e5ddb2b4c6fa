/*
 * Reports dev mode: true only when the launcher.dev.mode system property equals "true", ignoring
 * case.
 */
package com.jetbrains.launcher.util;

import org.jetbrains.annotations.NotNull;

public class DevUtil {
  @NotNull public static final String LAUNCHER_DEV_MODE_PROP = "launcher.dev.mode";

  public static boolean isDevMode() {
    return Boolean.getBoolean(LAUNCHER_DEV_MODE_PROP);
  }
}
