/*
 * Prints the launcher version read through ManifestUtil as one console line and returns OK. If
 * reading the version throws IOException, it logs the failure and returns ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ManifestUtil;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LauncherVersion extends BaseLauncherSubCommand {
  @NotNull
  private static final String NAME = "version";

  @SuppressWarnings("UnusedDeclaration")
  @NotNull
  private final Logger LOG = Logger.getLogger(LauncherVersion.class);

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    // This is the same errors-only mode as the pid command; the version itself is written with
    // ConsoleLogger.system in doRun.
    return LoggerMode.CONSOLE_ERROR_ONLY;
  }

  @NotNull
  @Override
  protected LauncherExitCode doRun(@NotNull LauncherContextEx ctx) {
    try {
      ConsoleLogger.system(ManifestUtil.getVersion());
    }
    catch (IOException e) {
      // The exception is passed to ExceptionUtil.logError with the message instead of being
      // rethrown, and the command ends with ERROR instead of OK.
      ExceptionUtil.logError(LOG, "Failed to determine the JetLauncher version", e);
      return LauncherExitCode.ERROR;
    }
    return LauncherExitCode.OK;
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull LauncherContext ctx) {
    printer.print(getFullName(), "prints the version of the bundled JetLauncher");
  }
}
