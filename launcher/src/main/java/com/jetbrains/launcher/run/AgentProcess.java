/*
 * Runs the agent process once and reports its start and finish times, exit code and exit flag.
 * launch calls beforeRun and starts the process through the agent facade. It then pipes the output
 * to a dedicated logger through a ProcessHandler and blocks in waitFor. The handler's destroy
 * callback runs doDestroy, which stops the process and sets myWasTerminated; the waiting launch
 * sees that flag and returns null. Both paths go through AgentProcessFinalizer, which runs
 * afterRun exactly once, on whichever path reaches it first.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.FatalException;
import com.jetbrains.launcher.StartKind;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.process.ProcessHandler;
import com.jetbrains.launcher.util.process.ProcessUtilEx;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgentProcess {
  @NotNull
  private final Logger LOG = Logger.getLogger(AgentProcess.class);

  @NotNull
  private final UpToDateLauncherContext myContext;

  /**
   * Volatile because doDestroy writes it from the handler's destroy callback while launch reads it
   * after waitFor returns.
   */
  private volatile boolean myWasTerminated = false;

  public AgentProcess(@NotNull UpToDateLauncherContext context) {
    myContext = context;
  }

  /**
   * Returns null when the launcher itself destroyed the process. If waitFor is interrupted, the
   * finally still finishes the handler and finalizes before the exception propagates.
   */
  @Nullable
  public ProcessExecutionInfo launch(@NotNull StartKind startKind, @NotNull AgentStatusWatcher statusWatcher)
    throws IOException, FatalException, InterruptedException {
    LOG.debug(new Date().toString() + " ==> Start launch");

    AgentRuntimeHelper agentRuntimeHelper = new AgentRuntimeHelper(myContext);
    agentRuntimeHelper.beforeRun();

    AppName appName = myContext.getAppConfig().getAppName();

    final long started = System.currentTimeMillis();
    final Process process = myContext.createAgentFacade().startProcess(myContext.getArguments(), startKind);

    Logger agentProcessOutputLogger = Logger.getLogger("com.jetbrains.launcher.AGENT_PROCESS");
    agentProcessOutputLogger.debug("================================================================ (start)");
    agentProcessOutputLogger.fatal("================================================================ (start)");

    // The finalizer is built before the handler because the onDestroy callback needs it. The
    // handler is handed over afterwards, once it exists.
    final AgentProcessFinalizer agentProcessFinalizer = new AgentProcessFinalizer(agentRuntimeHelper, agentProcessOutputLogger);
    ProcessHandler processHandler = ProcessUtilEx.toLog(ProcessHandler.builder(process), agentProcessOutputLogger)
                                                 .withStderrPrefix("[" + appName.getCapitalizedName() + " Error] ")
                                                 .onDestroy(new Runnable() {
        @Override
        public void run() {
          doDestroy(process, agentProcessFinalizer);
        }
      })
      .build();

    // Set before start so that a destroy arriving after start can cancel the handler.
    agentProcessFinalizer.setProcessHandler(processHandler);
    processHandler.start();

    int exitCode;
    long finished;
    boolean hasExitFlag;
    try {
      exitCode = process.waitFor();

      // the process was destroyed by the launcher itself
      if (myWasTerminated) {
        LOG.info("Launcher has terminated " + appName.getName() + " process");
        return null;
      }

      // The finish is logged unless the exit code equals AppExitCode.RESTART and
      // statusWatcher.wasRunning() is false.
      if (exitCode != AppExitCode.RESTART.getValue() || statusWatcher.wasRunning()) {
        LOG.info(appName.getCapitalizedName() + " process finished");
      }
    } finally {
      // Taken in finally, so the timing is recorded even on the terminated path that returns null.
      finished = System.currentTimeMillis();

      processHandler.finish();
      // false here because the handler was already finished normally. If doDestroy finalized
      // first, this just returns the cached flag.
      hasExitFlag = agentProcessFinalizer.finalizeProcess(false);
    }

    return new ProcessExecutionInfo(started, finished, hasExitFlag, exitCode);
  }

  /**
   * An early return for a dead process still reaches the finally, so finalization with cancel
   * always happens. The flag is set before stopping so the waiting launch sees it when waitFor
   * returns. Process.destroy is used only when stopOrKill returns false.
   */
  private void doDestroy(@NotNull Process process, @NotNull AgentProcessFinalizer agentProcessFinalizer) {
    try {
      if (!ProcessUtil.isAlive(process)) {
        return;
      }

      LOG.info("Destroying " + myContext.getAppConfig().getAppName().getName() + " process...");
      myWasTerminated = true;

      if (!myContext.createAgentFacade().stopOrKill()) {
        process.destroy();
      }
    } finally {
      agentProcessFinalizer.finalizeProcess(true);
    }
  }

  private static class AgentProcessFinalizer {
    @NotNull
    private final AgentRuntimeHelper myAgentRuntimeHelper;

    @NotNull
    private final Logger myAgentProcessOutputLogger;

    /**
     * Volatile because setProcessHandler is not synchronized and writes on the launch thread,
     * while finalizeProcess may read it on the destroy path.
     */
    @Nullable
    private volatile ProcessHandler myProcessHandler;

    /**
     * null - finalizing has not been initiated
     */
    @Nullable
    private Boolean myHasExitFlag;

    private AgentProcessFinalizer(
        @NotNull AgentRuntimeHelper agentRuntimeHelper, @NotNull Logger agentProcessOutputLogger) {
      myAgentRuntimeHelper = agentRuntimeHelper;
      myAgentProcessOutputLogger = agentProcessOutputLogger;
    }

    private void setProcessHandler(@NotNull ProcessHandler processHandler) {
      myProcessHandler = processHandler;
    }

    /**
     * Synchronized so that the concurrent launch and destroy paths run afterRun once. Every later
     * call returns the stored result.
     */
    private synchronized boolean finalizeProcess(boolean cancelProcessHandler) {
      // idempotent
      if (myHasExitFlag == null) {
        // Only the destroy path cancels the handler; the normal path has already called finish.
        if (cancelProcessHandler) {
          cancelIfNotNull(myProcessHandler);
        }
        myHasExitFlag = myAgentRuntimeHelper.afterRun();

        myAgentProcessOutputLogger.debug("================================================================ (finish)");
        myAgentProcessOutputLogger.fatal("================================================================ (finish)");
      }

      return myHasExitFlag;
    }

    private static void cancelIfNotNull(@Nullable ProcessHandler processHandler) {
      if (processHandler != null) {
        processHandler.cancel();
      }
    }
  }
}
