package com.jetbrains.launcher.exceptions;

import com.jetbrains.launcher.LauncherExitCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Configuration exception */
public class ConfiguringException extends ApplicationFacadeException {
  
  /**
   * Constructs exception with given message.
   */
  public ConfiguringException(@Nullable String message) {
    // The message may be null.
    super(message);
  }

  /**
   * Constructs exception with given message and cause.
   */
  public ConfiguringException(@Nullable String message, @Nullable Throwable cause) {
    // Keeps the cause so the underlying failure stays visible.
    super(message, cause);
  }

  /** Returns the launcher exit code for this exception. */
  public @NotNull LauncherExitCode getExitCode() {
    // Every configuring failure maps to the same launcher exit code; subclasses may override to
    // report another.
    return LauncherExitCode.ERROR;
  }
}
