/*
 * Groups the thread and heap dump subcommands under a dev-only composite. Its full name is
 * hardcoded as "launcher dump" rather than derived.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;

import org.jetbrains.annotations.NotNull;

public class LauncherDump extends BaseCompositeCommand {
  @NotNull
  public static final String NAME = "dump";

  @NotNull
  public static final String FULL_NAME = "launcher " + NAME;

  public LauncherDump() {
    super(2, new LauncherDumpThreads(), new LauncherDumpHeap());
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getFullName() {
    return FULL_NAME;
  }

  @NotNull
  @Override
  public CommandType getType(@NotNull Arguments args) {
    return CommandType.DEV_COMMAND;
  }

  @NotNull
  @Override
  protected String getUsageDescription(@NotNull LauncherContext context) {
    // The description is fixed text plus the composite usage text, with no app name.
    return "provides some launcher debug info, " + getComplexCommandUsageText();
  }
}
