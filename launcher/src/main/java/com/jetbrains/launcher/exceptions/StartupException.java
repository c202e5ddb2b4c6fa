package com.jetbrains.launcher.exceptions;

import com.jetbrains.launcher.AppExitCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Startup exception. */
@SuppressWarnings("unused")
public class StartupException extends ApplicationFacadeException {

  /**
   * Exit code reported when startup fails; never null, set once in every constructor.
   */
  private final @NotNull AppExitCode myExitCode;

  /** Constructs exception with given message. */
  public StartupException(@Nullable String message) {
    // Without an explicit code, a failed startup reports AppExitCode.EXIT.
    this(AppExitCode.EXIT, message);
  }

  /** Constructs exception with given message and cause. */
  public StartupException(@Nullable String message, @Nullable Throwable cause) {
    // Same default exit code as the message-only constructor.
    this(AppExitCode.EXIT, message, cause);
  }

  /** Constructs exception with given message and exit code. */
  public StartupException(@NotNull AppExitCode exitCode, @Nullable String message) {
    super(message);
    // Stored as given; callers must pass a non-null code.
    myExitCode = exitCode;
  }

  /** Constructs exception with given message, cause and exit code. */
  public StartupException(
      @NotNull AppExitCode exitCode, @Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
    myExitCode = exitCode;
  }

  /** Returns the exit code of this exception. */
  public @NotNull AppExitCode getExitCode() {
    // Lets the caller end the process with the code chosen at construction.
    return myExitCode;
  }
}
