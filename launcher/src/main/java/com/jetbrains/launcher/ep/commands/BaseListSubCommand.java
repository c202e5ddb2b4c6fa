package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.LoggerMode;

import org.jetbrains.annotations.NotNull;

/**
 * Base for "list <name>" commands: developer commands whose listing is the only regular output, so
 * only errors reach the console beside it.
 */
abstract class BaseListSubCommand extends BaseCommand {
  @Override
  @NotNull
  public String getFullName() {
    // The full name is ListCommand.NAME, a space, then this subcommand's own name.
    return ListCommand.NAME + " " + getName();
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull final Arguments args) {
    return Command.CommandType.DEV_COMMAND;
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull final Arguments args) {
    // Used for every argument combination; args is not consulted.
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }
}
