/*
 * Runs the agent in a supervision loop: each pass starts a status watcher, launches the process
 * through AgentProcess, and decides from its exit information whether to stop the launcher or
 * launch again. The StartKind passed to each launch says whether it is the first start, a restart
 * after a crash, or a restart the application asked for. The exit decision weighs the exit flag,
 * the launcher's destroy state, known exit codes and, for unknown codes, the run time.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.FatalException;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.util.ExceptionUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgentRunner {
  @NotNull private final Logger LOG = Logger.getLogger(AgentRunner.class);

  @NotNull private final UpToDateLauncherContext myContext;

  @NotNull private final AgentProcess myAgentProcess;

  public AgentRunner(@NotNull UpToDateLauncherContext context) {
    myContext = context;
    myAgentProcess = new AgentProcess(myContext);
  }

  @NotNull
  public LauncherExitCode run() {
    // Only the first launch uses FIRST_START; after any completed launch the kind becomes
    // RESTART_AFTER_CRASH unless the application requested the restart.
    StartKind startKind = StartKind.FIRST_START;
    while (true) {

      // A fresh watcher per pass, cancelled in finally, so wasRunning() reflects only the current
      // run.
      AgentStatusWatcher statusWatcher = startWatchingAgentStatus();
      try {
        final ProcessExecutionInfo executionInfo = myAgentProcess.launch(startKind, statusWatcher);
        startKind = StartKind.RESTART_AFTER_CRASH;

        final ExitAction exitAction = analyzeExecutionInfo(executionInfo);
        switch (exitAction) {
          case EXIT:
            LOG.info("Launcher is exiting");
            return LauncherExitCode.OK;
          case RESTART_BY_LAUNCHER:
            LOG.info("Launcher is restarting " + myContext.getAppConfig().getAppName().getName() + " process");
            break;
          case RESTART_BY_APPLICATION:
            startKind = StartKind.REQUESTED_RESTART;
            // A requested restart is logged only if the process had reached RUNNING status.
            if (statusWatcher.wasRunning()) {
              LOG.info("Launcher is restarting " + myContext.getAppConfig().getAppName().getName() + " process");
            }
            break;
          default:
            throw new IllegalStateException("Unexpected state: " + exitAction);
        }
      } catch (FatalException e) {
        ExceptionUtil.logError(LOG, "Failed to start " + myContext.getAppConfig().getAppName().getName(), e);
        return LauncherExitCode.ERROR;
      } catch (Throwable e) {
        ExceptionUtil.logError(LOG, "Unexpected error", e);
      } finally {
        statusWatcher.cancel();
      }
    }
  }

  @NotNull
  private AgentStatusWatcher startWatchingAgentStatus() {
    // The started marker is printed only for a Windows service start.
    return new AgentStatusWatcherImpl(myContext,
                                      SystemInfo.isWindows && myContext.getArguments().isStartedFromService());
  }

  @NotNull
  private ExitAction analyzeExecutionInfo(@Nullable ProcessExecutionInfo info) {
    if (info == null) {
      return ExitAction.EXIT;
    }

    int exitCode = info.getExitCode();
    AppName appName = myContext.getAppConfig().getAppName();
    LOG.debug(appName.getCapitalizedName() + " has exited with code: " + exitCode + " (" + getExitCodeDescription(exitCode) + ")");

    // An exit flag or ongoing destroy means the stop was intended, so the exit code is not
    // examined further.
    if (info.hasExitFlag() || Destroyer.get().isDestroying()) {
      LOG.debug("Exit flag is set, launcher is exiting");
      return ExitAction.EXIT;
    }

    ExitAction exitAction = checkKnownExitCodes(exitCode);
    if (exitAction != null) return exitAction;

    LOG.debug("Unexpected exit code, most likely " + appName.getName() + " has crashed");

    // A crash restarts only after more than 1000 ms of run time: 1500 ms logs "1.5 sec." and
    // restarts, while exactly 1000 ms or less exits as a likely installation problem.
    boolean shouldRestart = info.getFinished() - info.getStarted() > 1000;
    String executionTime = "" + (info.getFinished() - info.getStarted()) / 1000.0 + " sec.";

    if (shouldRestart) {
      LOG.error("Unexpected exit. Restarting. Run time was: " + executionTime);
      return ExitAction.RESTART_BY_LAUNCHER;
    } else {
      LOG.error("Too short run time, most likely there is some installation problem: " + executionTime);
      return ExitAction.EXIT;
    }
  }

  @NotNull
  private static String getExitCodeDescription(int exitCode) {
    for (AppExitCode appExitCode : AppExitCode.values()) {
      if (appExitCode.getValue() == exitCode) {
        return appExitCode.name();
      }
    }
    return "unknown";
  }

  @Nullable
  private ExitAction checkKnownExitCodes(int exitCode) {
    if (exitCode == AppExitCode.RESTART.getValue()) {
      return ExitAction.RESTART_BY_APPLICATION;
    }

    if (exitCode == AppExitCode.RESTART_ERROR.getValue()) {
      return ExitAction.RESTART_BY_LAUNCHER;
    }

    if (exitCode == AppExitCode.EXIT.getValue()) {
      return ExitAction.EXIT;
    }

    return null;
  }

}
