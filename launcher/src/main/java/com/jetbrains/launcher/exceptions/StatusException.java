package com.jetbrains.launcher.exceptions;

import org.jetbrains.annotations.Nullable;

/** Status exception. */
public class StatusException extends ApplicationFacadeException {
  /**
   * Constructs exception with given message.
   */
  public StatusException(@Nullable String message) {
    // The message may be null.
    super(message);
  }

  /**
   * Constructs exception with given message and cause.
   */
  public StatusException(@Nullable String message, @Nullable Throwable cause) {
    // Keeps the cause of the failed status request.
    super(message, cause);
  }
}
