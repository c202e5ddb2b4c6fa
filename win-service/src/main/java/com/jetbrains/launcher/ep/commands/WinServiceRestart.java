/*
 * Restarts the application's Windows service by reusing the stop and start subcommands rather than
 * running a process of its own. doRun builds a progress message from the app name. It passes that
 * message, new stop and start instances, this class's logger and a suffix to
 * BaseRestartCommand.doRestart, and returns the exit code it gets back.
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
import org.jetbrains.annotations.Nullable;

/**
 * {@code WinServiceRestart} restarts winservice of the content app
 */
public class WinServiceRestart extends BaseWinServiceSubCommand {
  @NotNull private static final String NAME = "restart";

  @NotNull private final Logger LOG = Logger.getLogger(WinServiceRestart.class);

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @Nullable protected List<String> buildProcessCmdLine(@NotNull final LauncherContext context) {
    return null;
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    final String message = "Restarting " + context.getAppConfig().getAppName().getName() + " service...";
    return BaseRestartCommand.doRestart(context, message, new WinServiceStop(), new WinServiceStart(), LOG, " service");
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(getFullName(), "restarts " + context.getAppConfig().getAppName().getName() + " service");
  }
}
