package com.jetbrains.launcher.exceptions;

import org.jetbrains.annotations.Nullable;

/** Facade exception. */
public class ApplicationFacadeException extends Exception {

  /**
   * Constructs exception with given message.
   */
  public ApplicationFacadeException(@Nullable String message) {
    // The message may be null, as the annotation allows.
    super(message);
  }

  /**
   * Constructs exception with given message and cause.
   */
  public ApplicationFacadeException(@Nullable String message, @Nullable Throwable cause) {
    // Both message and cause may be null; the cause is kept for the stack trace.
    super(message, cause);
  }
}
