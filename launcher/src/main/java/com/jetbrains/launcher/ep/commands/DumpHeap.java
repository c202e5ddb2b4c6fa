/*
 * Asks the diagnostic facade to write a heap dump to a file and reports where it went. With the
 * short argument, logging is limited to errors and only the file's absolute path is printed, so
 * that path is the console's whole output.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.AgentDiagnosticFacade;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class DumpHeap extends BaseDumpSubCommand {
  @NotNull
  public static final String NAME = "heap";

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  protected LoggerMode getLoggerMode(@NotNull final Arguments args) {
    // Short mode drops non-error console logging so that nothing but the printed path appears.
    return isShort(args) ? LoggerMode.CONSOLE_ERROR_ONLY : LoggerMode.CONSOLE_ONLY;
  }

  @Override
  protected void dump(@NotNull final Arguments args, @NotNull final AgentDiagnosticFacade diagnosticFacade) throws IOException {
    // Any IOException from creating the dump propagates to the caller instead of being reported
    // here.
    final File file = diagnosticFacade.dumpHeapToFile();
    if (isShort(args)) {
      ConsoleLogger.system(file.getAbsolutePath());
    }
    else {
      ConsoleLogger.info("Heap was dumped to the file: " + file.getAbsolutePath());
    }
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    printer.print(getFullName(), "dumps " + context.getAppConfig().getAppName().getName() + " heap, " + getComplexCommandUsageText());
  }

  @Override
  public void printStandaloneUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();
    printer.print(getFullName(), "dumps " + appName + " heap to the file under the logs directory");
    // Documents the short variant as a second usage line beside the plain form.
    printer.print(getFullName() + ' ' + SHORT, "same as \"" + getFullName() + "\", but prints to the console nothing but the absolute path of the created file");
  }
}
