/*
 * Loads an installed macOS daemon through the daemon script's load command. runUnderRoot first
 * refuses if the daemon is already loaded, then lets Run.checkState veto the start. Only after
 * both checks does it run the base implementation, logging success when that returns OK.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MacDaemonStart extends BaseMacDaemonSubCommand {
  @NotNull
  private static final String NAME = "start";

  @NotNull
  private final Logger LOG = Logger.getLogger(MacDaemonStart.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected String getMacDaemonScriptCommand() {
    return "load";
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @NotNull
  @Override
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx launcherContext) throws InitException {
    // Starting a loaded daemon again is an error: this check ends with ILLEGAL_STATE before the
    // script runs.
    if (serviceLoaded(launcherContext, false)) {
      LOG.error(launcherContext.getAppConfig().getAppName().getCapitalizedName() + " daemon is already loaded");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    // A non-null result from the state check is an exit code that stops the start; null means
    // continue.
    final LauncherExitCode rc = Run.checkState(launcherContext, launcherContext.getAppConfig().getAppName(), LOG);
    if (rc != null) {
      return rc;
    }

    // Runs the script with load and returns its exit code unchanged.
    final LauncherExitCode exitCode = super.runUnderRoot(launcherContext);
    if (exitCode == LauncherExitCode.OK) {
      LOG.info(launcherContext.getAppConfig().getAppName().getCapitalizedName() + " daemon was loaded");
    }
    return exitCode;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext launcherContext) {
    final String name = launcherContext.getAppConfig().getAppName().getName();
    printer.print(getFullName(), "loads " + name + " daemon and starts it");
  }
}
