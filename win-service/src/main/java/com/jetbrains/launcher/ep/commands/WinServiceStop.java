/*
 * Stops the installed Windows service. The base class runs the command line that getNetExeCmdLine
 * builds from the stop name, with no extra checks before it.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.ep.Command;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * {@code WinServiceStop} stops winservice of the content app
 */
public class WinServiceStop extends BaseWinServiceSubCommand {
  @NotNull private static final String NAME = "stop";

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected List<String> buildProcessCmdLine(@NotNull final LauncherContext context) {
    return getNetExeCmdLine(context, NAME);
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    return 2;
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(getFullName(), "stops " + context.getAppConfig().getAppName().getName() + " service");
  }
}
