/*
 * Prints the process ID of the running launcher as a single console line. It first requires that
 * the context has an application state. Then it asks a lock checker built from the context for the
 * launcher PID. Each failure logs an error and returns its own exit code.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LauncherPid extends BaseLauncherSubCommand {
  @NotNull
  private static final String NAME = "pid";

  @SuppressWarnings("UnusedDeclaration")
  @NotNull
  private final Logger LOG = Logger.getLogger(LauncherPid.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx ctx) throws InitException {
    AppState appState = ctx.getAppState();
    // A missing application state is treated as the launcher not running, reported with the
    // capitalized app name and ILLEGAL_STATE.
    if (appState == null) {
      LOG.error(ctx.getAppConfig().getAppName().getCapitalizedName() + " launcher is not running");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    Integer launcherPid = AppLockFactory.createLockChecker(ctx).getLauncherPid();
    // The state exists but the PID is unknown; the ERROR exit code keeps this apart from the
    // not-running case.
    if (launcherPid == null) {
      LOG.error("Failed to determine launcher PID");
      return LauncherExitCode.ERROR;
    }

    ConsoleLogger.system(String.valueOf(launcherPid));
    return LauncherExitCode.OK;
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext ctx) {
    printer.print(getFullName(), "prints " + ctx.getAppConfig().getAppName().getName() + " launcher process ID");
  }
}
