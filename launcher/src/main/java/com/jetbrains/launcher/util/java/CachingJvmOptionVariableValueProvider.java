/*
 * Lazily computes a JVM option variable value once through doGet and returns the cached string on
 * every later call.
 */
package com.jetbrains.launcher.util.java;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CachingJvmOptionVariableValueProvider implements JvmOptionVariableValueProvider {
  @Nullable
  private String myValue;

  @Override
  @NotNull
  public final String get() throws InvalidJvmOptionException {
    // If doGet throws, nothing is stored, so the next call retries.
    if (myValue == null) {
      myValue = doGet();
    }
    return myValue;
  }

  @NotNull
  protected abstract String doGet() throws InvalidJvmOptionException;
}
