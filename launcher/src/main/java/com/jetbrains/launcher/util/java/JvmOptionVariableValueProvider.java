/*
 * Supplies a non-null string on demand; getting it may throw InvalidJvmOptionException.
 */
package com.jetbrains.launcher.util.java;

import org.jetbrains.annotations.NotNull;

public interface JvmOptionVariableValueProvider {
  @NotNull
  String get() throws InvalidJvmOptionException;
}
