package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/**
 * An error that retrying cannot mend, such as a wrong launch configuration; the launcher stops
 * instead of restarting the application.
 */
public class FatalException extends Exception {
  public FatalException(@NotNull String message) {
    super(message);
  }

  /**
   * The message is stored as given, unlike InitException, which transforms it first.
   */
  public FatalException(@NotNull String message, @NotNull Throwable cause) {
    super(message, cause);
  }
}
