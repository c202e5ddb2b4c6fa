/*
 * Restarts an installed macOS daemon by composing the stop and start subcommands instead of
 * running a script command of its own. runUnderRoot hands fresh MacDaemonStop and MacDaemonStart
 * instances to BaseRestartCommand.doRestart, together with a progress message and this class's
 * logger, and returns whatever exit code that produces.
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

public class MacDaemonRestart extends BaseMacDaemonSubCommand {
  @NotNull
  private static final String NAME = "restart";

  @NotNull
  private final Logger LOG = Logger.getLogger(MacDaemonRestart.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Nullable
  @Override
  protected List<String> buildProcessCmdLine(@NotNull LauncherContext launcherContext) {
    return null;
  }

  @Override
  protected boolean requiresInstalledService() {
    // The daemon must already be installed, since a restart stops it and then loads it again.
    return true;
  }

  @NotNull
  @Override
  protected String getMacDaemonScriptCommand() {
    // This class's runUnderRoot does not call the base implementation; a call here throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx launcherContext) throws InitException {
    final String message = "Restarting " + launcherContext.getAppConfig().getAppName().getName() + " daemon...";
    return BaseRestartCommand.doRestart(launcherContext, message, new MacDaemonStop(), new MacDaemonStart(), LOG, " daemon");
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext launcherContext) {
    final String name = launcherContext.getAppConfig().getAppName().getName();
    printer.print(getFullName(), "reloads and restarts " + name + " daemon");
  }
}
