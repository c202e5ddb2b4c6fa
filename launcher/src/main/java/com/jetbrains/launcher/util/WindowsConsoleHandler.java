/*
 * Installs a native Windows console ctrl-close callback that shuts the launcher down in an orderly
 * way. It notifies the agent runtime, starts a launcher with lock/stop and then another with
 * stop/no-launcher. It exits with OK, or with ERROR if any step throws or a child fails
 * immediately. The native library is loaded in the constructor, so setup must only be called after
 * construction.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.LauncherContextEx;
import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.run.AgentRuntimeHelper;
import com.jetbrains.launcher.run.UpToDateLauncherContext;
import com.jetbrains.launcher.util.process.ProcessUtilEx;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WindowsConsoleHandler {

  @NotNull
  private final Logger LOG = Logger.getLogger(WindowsConsoleHandler.class);

  @NotNull
  private final LauncherExecutor myLauncherExecutor;

  @NotNull
  private final AgentRuntimeHelper myAgentRuntimeHelper;

  @NotNull
  private final ProcessContext myProcessContext;

  public WindowsConsoleHandler(@NotNull LauncherContextEx context) {
    // Loaded first because setCtrlCloseHandler is a native method.
    SystemUtil.loadDll(context.getAppFiles().getLauncherBinFolder(), "JetBrains.ConsoleHandler");
    final UpToDateLauncherContext upToDateContext = new UpToDateLauncherContext(context);
    myLauncherExecutor = new LauncherExecutor(upToDateContext);
    myAgentRuntimeHelper = new AgentRuntimeHelper(upToDateContext);
    // Captured here and reused by setup's callback, so onCtrlClose runs inside the context that
    // was current at construction.
    myProcessContext = ProcessContext.get();
  }

  public void setup() {
    setCtrlCloseHandler(new Runnable() {
      public void run() {
        myProcessContext.runInContext(new Runnable() {
          public void run() {
            onCtrlClose();
          }
        });
      }
    });
  }

  private static native void setCtrlCloseHandler(@NotNull Runnable r);

  /**
   * Handle smooth shutdown caused by 'ctrl-close' on windows:
   * starts the lock and stop launcher processes and exits.
   */
  private void onCtrlClose() {
    LOG.info("Starting shutdown process in background...");
    try {
      myAgentRuntimeHelper.beforeStop();
      SystemUtil.setExitDelay(1000);
      // The lock launcher is started and checked before the stop launcher; a child that fails
      // immediately makes checkProcess exit with ERROR.
      checkProcess(LOG, myLauncherExecutor.startLauncher("lock", "stop"), "lock");
      checkProcess(LOG, myLauncherExecutor.startLauncher("stop", "no-launcher"), "shutdown");
      LOG.info("Exiting...");
      SystemUtil.exit(LauncherExitCode.OK.getValue());
    } catch (Exception e) {
      ExceptionUtil.logError(LOG, "Failed to start shutdown process", e);
      SystemUtil.exit(LauncherExitCode.ERROR.getValue());
    }
  }

  private static void checkProcess(@NotNull Logger log, @NotNull Process process, @NotNull String processName) {
    // The child's output is never read here, so all three streams are closed at once.
    FileUtil.close(process.getOutputStream());
    FileUtil.close(process.getInputStream());
    FileUtil.close(process.getErrorStream());

    if (!ProcessUtilEx.checkHasNotFailedImmediately(process, log, "[ctrl-close-stop] ", "Failed to start " + processName + " process")) {
      SystemUtil.exit(LauncherExitCode.ERROR.getValue());
    }
  }

}
