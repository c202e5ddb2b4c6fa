/*
 * Per-context overlay of environment variables: values set here take precedence, and lookups fall
 * back to the real process environment.
 */
package com.jetbrains.launcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessEnvironment {
  @NotNull
  private static final ProcessContext.Key<ProcessEnvironment> ENV_KEY = new ProcessContext.Key<ProcessEnvironment>() {
    @Override
    @NotNull
    public ProcessEnvironment createDefaultValue() {
      return new ProcessEnvironment();
    }
  };

  @NotNull
  private final Map<String, String> myEnv;

  private ProcessEnvironment() {
    myEnv = new HashMap<String, String>();
  }

  @NotNull
  private static ProcessEnvironment get() {
    return ProcessContext.get().getOrCreateValue(ENV_KEY);
  }

  public static void set(@NotNull final Map<String, String> env) {
    final Map<String, String> ownEnv = get().myEnv;
    // Replaces the whole overlay, so names missing from env fall back to System.getenv again.
    ownEnv.clear();
    ownEnv.putAll(env);
  }

  @Nullable
  public static String get(@NotNull final String name) {
    final String value = get().myEnv.get(name);
    // Only a missing overlay entry falls back, and System.getenv may still return null for unknown
    // names.
    return (value == null) ? System.getenv(name) : value;
  }

  @NotNull
  public static Map<String, String> getOwn() {
    // Read-only view of just the overlay, without the real process environment.
    return Collections.unmodifiableMap(get().myEnv);
  }
}
