/*
 * Signals an invalid JVM option as a FatalException, with a message and optionally an underlying
 * cause.
 */
package com.jetbrains.launcher.util.java;

import com.jetbrains.launcher.FatalException;

public class InvalidJvmOptionException extends FatalException {

  public InvalidJvmOptionException(String message) {
    super(message);
  }

  public InvalidJvmOptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
