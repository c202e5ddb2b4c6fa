package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.ep.Command;

import org.jetbrains.annotations.NotNull;

/**
 * System-level restart, what "restart" runs in the background launcher process once the
 * application has stopped: it always delegates to Run, whatever arguments are given.
 */
public class DoRestart extends Restart {
  @Override
  @NotNull
  public String getFullName() {
    // The "do " prefix matches Do.NAME, so the two must change together.
    return "do " + getName();
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull final Arguments args) {
    return Command.CommandType.SYSTEM_COMMAND;
  }

  @Override
  @NotNull
  protected BaseCommand getActualCommand(@NotNull final Arguments args) {
    // A new Run is created on each call, ignoring the arguments.
    return new Run();
  }
}
