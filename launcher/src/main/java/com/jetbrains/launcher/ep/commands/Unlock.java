/*
 * Implements a hidden system command that forcibly kills the launcher process whose PID the lock
 * checker reports. An app state must exist first, otherwise the result is ILLEGAL_STATE; an
 * unknown PID gives ERROR. After the kill call returns, it tries to take the app lock in the RUN
 * state and run the agent runtime helper's after-run step, ignoring any failure there. printUsage
 * prints nothing, so the command does not appear in usage output.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitAction;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContext;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.log.LoggerMode;
import com.jetbrains.launcher.run.AgentRuntimeHelper;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ProcessUtil;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Reserved (hidden) command that kills launcher.
 */
public class Unlock extends BaseCommand {
  @NotNull
  private static final String NAME = "unlock";
  @NotNull
  private final Logger LOG = Logger.getLogger(Unlock.class);

  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return "z";
  }

  @NotNull
  public CommandType getType(@NotNull Arguments args) {
    return CommandType.SYSTEM_COMMAND;
  }

  @NotNull
  protected LoggerMode getLoggerMode(@NotNull Arguments args) {
    return LoggerMode.LAUNCHER;
  }

  @NotNull
  protected LauncherExitCode doRun(@NotNull LauncherContextEx context) throws InitException {
    final AppState appState = context.getAppState();
    // Any recorded state is enough to continue, not only the run state; only a null state is
    // rejected.
    if (appState == null) {
      LOG.error(context.getAppConfig().getAppName().getCapitalizedName() + " is not locked");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    final Integer launcherPid = AppLockFactory.createLockChecker(context).getLauncherPid();
    if (launcherPid == null) {
      LOG.error("Failed to determine launcher PID");
      return LauncherExitCode.ERROR;
    }

    try {
      // The kill command's exit code is only logged; a non-zero code still leads to cleanup and
      // OK, and only an IOException gives ERROR.
      final int killCommandExitCode = ProcessUtil.kill(launcherPid);
      LOG.debug("Kill command exited with code " + killCommandExitCode);

      tryToDeleteLockAndRuntimeFiles(context);

      return LauncherExitCode.OK;
    } catch (IOException e) {
      ExceptionUtil.logError(LOG, "Failed to kill launcher process", e);
      return LauncherExitCode.ERROR;
    }
  }

  private static void tryToDeleteLockAndRuntimeFiles(@NotNull final LauncherContextEx context) {
    try {
      // Any exception here, including failure to get the lock, is swallowed, so doRun still
      // returns OK after a successful kill call.
      AppLockFactory.withLock(AppLockFactory.createLock(context.getAppFiles()), AppState.RUN, new InitAction() {
        @NotNull
        public LauncherExitCode run() {
          final UpToDateLauncherContext upToDateContext = new UpToDateLauncherContext(context);
          final AgentRuntimeHelper runtimeHelper = new AgentRuntimeHelper(upToDateContext);

          runtimeHelper.afterRun();
          return LauncherExitCode.OK;
        }
      });
    } catch (Exception ignore) {
      // best effort: failures are ignored, lock and runtime files may remain
    }
  }

  public void printUsage(@NotNull UsagePrinter printer, @NotNull LauncherContext context) {
    /** reserved */
  }

}
