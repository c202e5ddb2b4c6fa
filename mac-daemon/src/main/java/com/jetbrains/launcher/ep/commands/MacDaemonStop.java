/*
 * Unloads a running macOS daemon. runUnderRoot checks that the daemon is loaded, runs the generic
 * Stop command and sets up this command's logging again. It then runs the base implementation with
 * the script command unload and logs success on OK.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MacDaemonStop extends BaseMacDaemonSubCommand {
  @NotNull
  private static final String NAME = "stop";

  @NotNull
  private final Logger LOG = Logger.getLogger(MacDaemonStop.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected String getMacDaemonScriptCommand() {
    return "unload";
  }

  @Override
  protected boolean requiresInstalledService() {
    return true;
  }

  @NotNull
  @Override
  protected LauncherExitCode runUnderRoot(@NotNull LauncherContextEx launcherContext) throws InitException {
    // Unloading a daemon that is not loaded ends with ILLEGAL_STATE before anything is stopped.
    if (!serviceLoaded(launcherContext, true)) {
      LOG.error(launcherContext.getAppConfig().getAppName().getCapitalizedName() + " daemon is not loaded");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    // The exit code of Stop is not checked, so the unload below is attempted even if stopping
    // failed.
    new Stop().reinitLogsAndDoRun(launcherContext);
    // Stop reinitialised logs for its own run, so logging is set up again for this command before
    // the unload.
    initLogs(launcherContext);

    final LauncherExitCode exitCode = super.runUnderRoot(launcherContext);
    if (exitCode == LauncherExitCode.OK) {
      LOG.info(launcherContext.getAppConfig().getAppName().getCapitalizedName() + " daemon was unloaded");
    }
    return exitCode;
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext launcherContext) {
    final String name = launcherContext.getAppConfig().getAppName().getName();
    printer.print(getFullName(), "stops " + name + " daemon and unloads it");
  }
}
