/*
 * Groups the start and restart subcommands under the name "do" as a system command. Its order id
 * "z" is the one this composite supplies in place of the base class's throwing getOrderId.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.ep.Command;

import org.jetbrains.annotations.NotNull;

/**
 * Composite command grouping the start and restart subcommands.
 */
public class Do extends BaseCompositeCommand {
  @NotNull public static final String NAME = "do";

  public Do() {
    super(new DoStart(), new DoRestart());
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "z";
  }

  @NotNull
  @Override
  public CommandType getType(@NotNull Arguments args) {
    return CommandType.SYSTEM_COMMAND;
  }
}
