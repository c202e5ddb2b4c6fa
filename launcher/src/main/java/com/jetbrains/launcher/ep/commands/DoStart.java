/*
 * Makes the "do start" form of Start, which is classified as a system command and always delegates
 * its work to a new Run command instead of choosing by arguments.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.ep.Command;

import org.jetbrains.annotations.NotNull;

public class DoStart extends Start {
  @Override
  @NotNull
  public String getFullName() {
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
    return new Run();
  }
}
