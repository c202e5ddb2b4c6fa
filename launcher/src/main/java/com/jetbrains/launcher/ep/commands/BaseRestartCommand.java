/*
 * Implements restart as a stop followed by a start, with log re-initialisation before each step.
 * doRun logs a message built by the subclass, runs a fresh Stop and then the subclass's start
 * command. The start step runs only when stop returns OK; otherwise the stop result is returned
 * and an error is logged. doRestart is public and static, so callers can pair other stop and start
 * commands and add text to the failure message.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.log.LoggerMode;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class BaseRestartCommand extends BaseSoftModeSupportingCommand {
  @NotNull
  private final Logger LOG = Logger.getLogger(BaseRestartCommand.class);

  @Override
  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    // Uses an empty suffix, so a failure logs just "Failed to stop " followed by the application
    // name.
    return doRestart(context, getMessage(context.getAppConfig().getAppName()), new Stop(), getStartCommand(), LOG, "");
  }

  @NotNull
  protected abstract String getMessage(@NotNull AppName appName);

  @NotNull
  protected abstract BaseCommand getStartCommand();

  @NotNull
  public static LauncherExitCode doRestart(@NotNull LauncherContextEx context,
                                              @NotNull String message,
                                              @NotNull BaseCommand stopCommand,
                                              @NotNull BaseCommand startCommand,
                                              @NotNull Logger log,
                                              @NotNull String textSuffix) throws InitException {
    log.info(message);

    // start only if stopping succeeded
    LauncherExitCode exitCode = stopCommand.reinitLogsAndDoRun(context);
    // Any non-OK stop result, such as ILLEGAL_STATE, is passed back unchanged and the start
    // command is never run.
    if (exitCode != LauncherExitCode.OK) {
      log.error("Failed to stop " + context.getAppConfig().getAppName().getName() + textSuffix);
      return exitCode;
    }

    // The start command's result becomes the result of the whole restart.
    return startCommand.reinitLogsAndDoRun(context);
  }
}
