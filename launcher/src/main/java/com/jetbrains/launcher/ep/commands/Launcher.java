/*
 * Groups the pid, dump and version subcommands under the "launcher" command. It is always classed
 * as a dev command, whatever the arguments.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;

import org.jetbrains.annotations.NotNull;

public class Launcher extends BaseCompositeCommand {
  @NotNull
  public static final String NAME = "launcher";

  public Launcher() {
    super(new LauncherPid(), new LauncherDump(), new LauncherVersion());
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "d";
  }

  @NotNull
  @Override
  public CommandType getType(@NotNull Arguments args) {
    return CommandType.DEV_COMMAND;
  }
}
