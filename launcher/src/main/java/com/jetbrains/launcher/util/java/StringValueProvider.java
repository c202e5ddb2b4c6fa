package com.jetbrains.launcher.util.java;

import org.jetbrains.annotations.NotNull;

/**
 * A JVM option variable whose value is known in advance.
 */
public class StringValueProvider implements JvmOptionVariableValueProvider {
  @NotNull private final String myValue;

  public StringValueProvider(@NotNull String value) {
    myValue = value;
  }

  @Override
  @NotNull
  public String get() {
    // Returns the string given to the constructor, unchanged, on every call.
    return myValue;
  }
}
