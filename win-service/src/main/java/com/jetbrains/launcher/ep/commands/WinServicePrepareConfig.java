/*
 * Defines the hidden prepare-config developer command, which writes the JetService XML
 * configuration even when no service is installed. It logs only errors to the console, stays out
 * of the logs folder and starts no external process. Once the shared configuration step is done,
 * afterServiceConfigured hands the work to afterServiceConfiguredForPrepareConfig.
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

/**
 * A hidden utility command that creates the JetService XML configuration without requiring an installed service.
 */
public class WinServicePrepareConfig extends BaseWinServiceSubCommand implements Configure.ServiceConfig {
  @NotNull private static final String NAME = "prepare-config";

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public Command.CommandType getType(@NotNull final Arguments args) {
    return Command.CommandType.DEV_COMMAND;
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull final Arguments args) {
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @Override
  protected boolean readsFromOrWritesToLogsFolder() {
    return false;
  }

  @Override
  @Nullable protected List<String> buildProcessCmdLine(@NotNull final LauncherContext context) {
    return null;
  }

  @Override
  protected boolean requiresInstalledService() {
    return false;
  }

  @Override
  @Nullable
  protected LauncherExitCode afterServiceConfigured(@NotNull final LauncherContextEx context) {
    return afterServiceConfiguredForPrepareConfig(context);
  }

  @Override
  protected int getIllegalStateExitCodeValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(getFullName(), "creates JetService XML configuration for " + context.getAppConfig().getAppName().getName());
  }
}
