/*
 * Reports whether the application is alive. doRun fetches the status from the context and prints
 * it in one of two ways. With the "short" launcher parameter, ConsoleLogger.system prints the
 * parsable form. Otherwise LOG.info writes the human-readable form, headed by the capitalized app
 * name. Aliveness becomes exit code OK or NO. An optional parent command name lets the same
 * command appear as a subcommand, which changes its full name and its usage text.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.log.ConsoleLogger;
import com.jetbrains.launcher.log.LoggerMode;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Status extends BaseCommand {
  @NotNull public static final String NAME = "status";
  @NotNull private static final String SHORT = "short";

  @NotNull private final Logger LOG = Logger.getLogger(Status.class);

  /**
   * Null when used standalone; otherwise it prefixes the full name, e.g. parent "service" gives
   * "service status".
   */
  @Nullable private final String myParentCommandName;

  public Status() {
    this(null);
  }

  public Status(@Nullable final String parentCommandName) {
    myParentCommandName = parentCommandName;
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getFullName() {
    return myParentCommandName == null ? getName() : myParentCommandName + " " + getName();
  }

  @Override
  @NotNull
  public String getOrderId() {
    return "e";
  }

  @Override
  protected void collectPossibleArgs(@NotNull final Set<String> possibleArgs) {
    // Declares "short" as an argument this command accepts.
    possibleArgs.add(SHORT);
  }

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull final Arguments args) {
    // Short mode restricts console logging to errors; the full mode keeps console logging, which
    // carries the LOG.info report.
    return isShort(args) ? LoggerMode.CONSOLE_ERROR_ONLY : LoggerMode.CONSOLE_ONLY;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    final StatusDescriptor status = context.getStatus(true);

    if (isShort(context.getArguments())) {
      ConsoleLogger.system(status.asString());
    }
    else {
      LOG.info(status.asHumanReadableString(context.getAppConfig().getAppName().getCapitalizedName()));
    }

    // Alive gives OK, otherwise NO; the standalone usage text describes these as exit codes 0 and
    // 1.
    return status.isAlive() ? LauncherExitCode.OK : LauncherExitCode.NO;
  }

  private static boolean isShort(@NotNull final Arguments args) {
    return args.containsLauncherParam(SHORT);
  }

  @Override
  public void printUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    // As a standalone command it describes itself; as a subcommand it only points to the plain
    // "status" command.
    if (myParentCommandName == null) {
      printer.print(getFullName(), "prints " + context.getAppConfig().getAppName().getName() + " status, " + getComplexCommandUsageText());
    }
    else {
      printer.print(getFullName(), "same as \"status\" command");
    }
  }

  @Override
  public void printStandaloneUsage(@NotNull final Command.UsagePrinter printer, @NotNull final LauncherContext context) {
    final String appName = context.getAppConfig().getAppName().getName();
    // Prints two usage lines, one for the full report and one for the "short" form.
    printer.print(getFullName(), "prints " + appName + " status (exits with code 0 if " + appName + " is alive, 1 otherwise)");
    printer.print(getFullName() + " " + SHORT, "prints short and parsable " + appName + " status (exits with code 0 if " + appName + " is alive, 1 otherwise)");
  }
}
