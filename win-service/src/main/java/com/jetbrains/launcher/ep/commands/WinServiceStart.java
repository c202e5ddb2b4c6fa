/*
 * Starts the installed Windows service of the application. doRun first asks Run.checkState about
 * the app. A non-null exit code from it is returned at once; otherwise the base class runs the
 * command line that getNetExeCmdLine builds from the start name.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * {@code WinServiceStart} starts winservice of the content app
 */
public class WinServiceStart extends BaseWinServiceSubCommand {
  @NotNull private static final String NAME = "start";

  @NotNull private final Logger LOG = Logger.getLogger(WinServiceStart.class);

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
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    // The check runs before anything is launched, so when checkState reports an exit code no
    // process is started.
    final LauncherExitCode exitCode = Run.checkState(context, context.getAppConfig().getAppName(), LOG);
    if (exitCode != null) return exitCode;
    return super.doRun(context);
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    return 2;
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(getFullName(), "starts " + context.getAppConfig().getAppName().getName() + " service");
  }
}
