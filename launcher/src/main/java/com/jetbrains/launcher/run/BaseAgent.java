/*
 * Shared stop and kill logic for agent facades: every stop or kill first writes the exit flag
 * file, then either delegates to a subclass's stop or kills the PID recorded in the application
 * files. waitForExit treats the flag file's removal as the sign that the agent has exited.
 */
package com.jetbrains.launcher.run;

import com.jetbrains.launcher.AppFilesEx;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.ProcessUtil;
import com.jetbrains.launcher.util.RuntimeUtil;
import com.jetbrains.launcher.util.WaitFor;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

abstract class BaseAgent implements AgentStartFacade {
  @NotNull private final Logger LOG = Logger.getLogger(BaseAgent.class);

  protected static final int DEFAULT_TIMEOUT_SECONDS = 30;

  @NotNull
  protected final AppFilesEx myAppFiles;

  protected BaseAgent(@NotNull AppFilesEx appFiles) {
    myAppFiles = appFiles;
  }

  @NotNull
  @Override
  public final StatusDescriptor getStatus() {
    return getStatus(false);
  }

  public final boolean stop() {
    return stop(false);
  }

  @Override
  public final boolean stop(boolean soft) {
    // A failed flag write is only logged, so stopping proceeds anyway.
    setExitFlag();
    return doStop(soft);
  }

  protected abstract boolean doStop(boolean soft);

  @Override
  public boolean waitForExit(int timeoutSeconds) {
    try {
      final File exitFlagFile = RuntimeUtil.getAppExitFlagFile(myAppFiles);
      // Polls until the flag file disappears; 1000L keeps the millisecond product in long, and any
      // exception thrown while waiting yields false.
      new WaitFor<RuntimeException>(timeoutSeconds * 1000L) {
        @Override
        protected boolean condition() throws RuntimeException {
          return !exitFlagFile.exists();
        }
      };
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public final boolean kill() {
    setExitFlag();
    return doKill();
  }

  protected final boolean doKill() {
    final int pid;
    try {
      pid = RuntimeUtil.loadAppPid(myAppFiles);
    } catch (IOException e) {
      // No readable PID counts as success, since there is nothing to kill.
      LOG.debug("Failed to load process ID from file. Probably process already exited or did not report its ID. Nothing to kill. " + e);
      return true;
    }

    try {
      // The kill command's exit code is only logged; success means the command ran.
      final int killCommandExitCode = ProcessUtil.kill(pid);
      LOG.debug("Kill command exited with code " + killCommandExitCode);
      return true;
    } catch (IOException e) {
      ExceptionUtil.logError(LOG, "Failed to kill process", e);
      return false;
    }
  }

  @Override
  public final boolean stopOrKill() {
    // kill runs only when stop returns false.
    return stop() || kill();
  }

  private void setExitFlag() {
    try {
      RuntimeUtil.setExitFlag(myAppFiles);
    } catch (IOException e) {
      ExceptionUtil.logWarning(LOG, "Failed to set exit flag", e);
    }
  }
}
