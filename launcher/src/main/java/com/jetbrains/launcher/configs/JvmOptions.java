/*
 * Read access to a set of JVM options and environment system properties.
 */
package com.jetbrains.launcher.configs;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface JvmOptions {
  @NotNull List<String> getJvmOptions();

  @NotNull Map<String, String> getEnvSystemProperties();
}
