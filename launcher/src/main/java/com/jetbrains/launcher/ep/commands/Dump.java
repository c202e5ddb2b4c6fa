/*
 * Groups the thread-dump and heap-dump sub-commands under the name "dump". The command is offered
 * only when the arguments describe a Java application, and its usage text names the application
 * and appends the composite-command usage text.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;

import org.jetbrains.annotations.NotNull;

public class Dump extends BaseCompositeCommand {
  @NotNull
  public static final String NAME = "dump";

  public Dump() {
    super(new DumpThreads(), new DumpHeap());
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "i";
  }

  @Override
  public boolean isAvailable(@NotNull final Arguments args) {
    return args.isJavaApplication();
  }

  @Override
  @NotNull
  protected String getUsageDescription(@NotNull final LauncherContext context) {
    return "provides some " + context.getAppConfig().getAppName().getName() + " debug info, " + getComplexCommandUsageText();
  }
}
