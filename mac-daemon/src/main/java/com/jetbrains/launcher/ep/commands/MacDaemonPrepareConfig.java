/*
 * Implements the developer-only prepare-config subcommand, which creates the daemon configuration
 * and has no daemon script command of its own. It plugs into the base subcommand flow as a
 * Configure.ServiceConfig. Logging is limited to console errors, the logs folder is not touched,
 * no process command line is built, and no installed service is required. The work after
 * configuration is left to afterServiceConfiguredForPrepareConfig.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.LoggerMode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacDaemonPrepareConfig extends BaseMacDaemonSubCommand implements Configure.ServiceConfig {
  @NotNull
  private static final String NAME = "prepare-config";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public Command.CommandType getType(@NotNull final Arguments arguments) {
    return Command.CommandType.DEV_COMMAND;
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull final Arguments arguments) {
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @Override
  protected boolean readsFromOrWritesToLogsFolder() {
    return false;
  }

  @Nullable
  @Override
  protected List<String> buildProcessCmdLine(@NotNull final LauncherContext launcherContext) {
    // Null because no separate process command line is built for this subcommand.
    return null;
  }

  @NotNull
  @Override
  protected String getMacDaemonScriptCommand() {
    // No script command exists for this subcommand, so any call fails with
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  protected boolean requiresInstalledService() {
    return false;
  }

  @Nullable
  @Override
  protected LauncherExitCode afterServiceConfigured(@NotNull LauncherContextEx launcherContext) {
    return afterServiceConfiguredForPrepareConfig(launcherContext);
  }

  @Override
  public void printUsage(@NotNull Command.UsagePrinter printer, @NotNull LauncherContext launcherContext) {
    final String name = launcherContext.getAppConfig().getAppName().getName();
    printer.print(getFullName(), "creates daemon configuration for " + name);
  }
}
