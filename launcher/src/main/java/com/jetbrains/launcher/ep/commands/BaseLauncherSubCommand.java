package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.ep.Command;

import org.jetbrains.annotations.NotNull;

/**
 * Base for "launcher <name>" commands, which are developer commands about the launcher process itself.
 */
abstract class BaseLauncherSubCommand extends BaseCommand {
  @Override
  @NotNull
  public String getFullName() {
    // The full name is Launcher.NAME, a space, then this subcommand's own name.
    return Launcher.NAME + " " + getName();
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull final Arguments args) {
    return Command.CommandType.DEV_COMMAND;
  }
}
