package com.jetbrains.launcher.ep;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherArgumentsParser;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherExitCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A launcher command; it is also a parser state, so the parser can move from one command to its
 * subcommands.
 */
public interface Command extends LauncherArgumentsParser.State {
  public static enum CommandType {
    USER_COMMAND,
    DEV_COMMAND,
    SYSTEM_COMMAND
  }

  @NotNull
  String getName();

  @NotNull
  String getFullName();

  /**
   * The arguments are passed in, so the same command can report a different type from one
   * invocation to the next.
   */
  @NotNull
  CommandType getType(@NotNull Arguments arguments);

  /**
   * @return key used to order commands
   */
  @NotNull
  String getOrderId();

  /**
   * The arguments are passed in, so whether a command is offered can vary from one invocation to
   * the next.
   */
  boolean isAvailable(@NotNull Arguments arguments);

  /**
   * Returns null when this command has no subcommand with the given name.
   */
  @Nullable
  Command findSubCommand(@NotNull String name, @NotNull Arguments arguments);

  @NotNull
  LauncherExitCode run(@NotNull Arguments arguments);

  /**
   * The printer receives each entry as a command plus its description.
   */
  void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context);

  /**
   * Prints the usage of this command when it is shown on its own.
   *
   * @param printer printer callback
   * @param context launcher context
   */
  void printStandaloneUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context);

  public static interface UsagePrinter {
    void print(@NotNull String command, @NotNull String description);
  }
}
