package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes straight to the {@link Console}, without log4j: for output that is the result of a command,
 * and for messages before logging is set up.
 */
public class ConsoleLogger {
  /** Prints a result line to the output stream. */
  public static void system(@NotNull String message) {
    Console.getOut().println(message);
  }

  /**
   * Prints the same way as system: always to the output stream, whatever the debug level.
   */
  public static void info(@NotNull String message) {
    Console.getOut().println(message);
  }

  /** Prints the message to the output stream only when the debug level is on. */
  public static void debug(@Nullable String message) {
    if (Loggers.getLogLevel().isDebugEnabled()) {
      Console.getOut().println(message);
    }
  }

  /**
   * Prints an empty line to the error stream.
   */
  public static void error() {
    Console.getErr().println();
  }

  /**
   * A null message is printed as the text "null".
   */
  public static void error(@Nullable String message) {
    Console.getErr().println(message);
  }

  public static void error(@NotNull Throwable e) {
    e.printStackTrace(Console.getErr());
  }

  /**
   * The message is printed first, then the stack trace, both to the error stream.
   */
  public static void error(@NotNull String message, @NotNull Throwable e) {
    error(message);
    error(e);
  }
}
