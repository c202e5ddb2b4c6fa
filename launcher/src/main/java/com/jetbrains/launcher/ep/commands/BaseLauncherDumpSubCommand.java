/*
 * Provides the base for developer "launcher dump" subcommands, which run an external tool against
 * the running launcher process and hand its output to the subclass. doRun checks that the launcher
 * is running and looks up its PID through the lock checker. It then runs the subclass's command
 * line under the subclass's timeout and logs each stderr line as an error. Stdout goes to
 * processOutput. Exceptions from building the command, running it or processing the output all end
 * in ERROR.
 */
package com.jetbrains.launcher.ep.commands;

import com.jetbrains.launcher.Arguments;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ep.Command;
import com.jetbrains.launcher.lock.AppLockFactory;
import com.jetbrains.launcher.lock.AppState;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ProcessUtil;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseLauncherDumpSubCommand extends BaseCommand {
  /**
   * Launcher parameter name that is both registered in collectPossibleArgs and tested by isShort,
   * so the two stay in step.
   */
  @NotNull
  protected static final String SHORT = "short";

  @NotNull
  private final Logger LOG = Logger.getLogger(BaseLauncherDumpSubCommand.class);

  @Override
  @NotNull
  public String getFullName() {
    // Prefixes the subclass name, so a subcommand whose getName returns "x" is reported as
    // "launcher dump x".
    return "launcher dump " + getName();
  }

  @Override
  @NotNull
  public Command.CommandType getType(@NotNull final Arguments args) {
    return Command.CommandType.DEV_COMMAND;
  }

  @Override
  protected void collectPossibleArgs(@NotNull Set<String> possibleArgs) {
    possibleArgs.add(SHORT);
  }

  @Override
  @NotNull
  protected LauncherExitCode doRun(@NotNull final LauncherContextEx context) throws InitException {
    AppState state = context.getAppState();
    // A null state means the launcher is not running, so this returns ILLEGAL_STATE before any PID
    // lookup is tried.
    if (state == null) {
      LOG.error("Cannot dump launcher " + getName() + ": launcher is not running");
      return LauncherExitCode.ILLEGAL_STATE;
    }

    Integer pid = AppLockFactory.createLockChecker(context).getLauncherPid();
    // The launcher runs but its PID is unknown, which is reported as a general ERROR instead of
    // ILLEGAL_STATE.
    if (pid == null) {
      LOG.error("Failed to determine launcher PID");
      return LauncherExitCode.ERROR;
    }

    try {
      // run the external dump tool against the launcher process
      ProcessUtil.ExecutionResult result = ProcessUtil.runCommand(getTimeoutSeconds(), createCmdLine(context, pid));
      // Stderr lines are only logged and do not change the result, so a run that writes to stderr
      // still returns OK.
      for (String err : result.getStderr()) {
        LOG.error(err);
      }

      processOutput(context, result.getStdout());

      return LauncherExitCode.OK;
    }
    catch (Exception ex) {
      ExceptionUtil.logError(LOG, "Failed to dump launcher " + getName(), ex);
      return LauncherExitCode.ERROR;
    }
  }

  @Nullable
  protected abstract Integer getTimeoutSeconds();

  @NotNull
  protected abstract String[] createCmdLine(@NotNull LauncherContextEx context, int pid) throws IOException;

  protected abstract void processOutput(@NotNull LauncherContextEx context, @NotNull List<String> lines) throws IOException;

  /**
   * Static so that subclasses can test the flag on any Arguments they are given.
   */
  protected static boolean isShort(@NotNull Arguments args) {
    return args.containsLauncherParam(SHORT);
  }
}
