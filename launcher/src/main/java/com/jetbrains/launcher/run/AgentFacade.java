package com.jetbrains.launcher.run;

import com.jetbrains.launcher.StatusDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controls a running agent. The diagnostic and restart facades are nullable, so callers must check
 * for null before using either one.
 */
public interface AgentFacade {

  /**
   * Returns the agent status.
   *
   * @return non null status
   */
  @NotNull
  StatusDescriptor getStatus();

  /**
   * Returns the agent status.
   *
   * @param isUserAction true when a user asked for the status, so a failure logs its stack trace
   * @return non null status
   */
  @NotNull
  StatusDescriptor getStatus(boolean isUserAction);

  /**
   * @return agent diagnostic facade
   */
  @Nullable
  AgentDiagnosticFacade getDiagnosticFacade();

  /**
   * @return agent restart facade
   */
  @Nullable
  AgentRestartFacade getRestartFacade();

  /**
   * Request to stop the agent.
   *
   * @return true if the agent is stopped
   */
  boolean stop();

  /**
   * Request to stop the agent.
   *
   * @param useForce if true, the stop is forced
   * @return true if the agent is stopped
   */
  boolean stop(boolean useForce);

  /**
   * Wait till the agent exits.
   *
   * @param timeoutSeconds how long to wait, in seconds
   * @return true if the agent exited
   */
  boolean waitForExit(int timeoutSeconds);

  /**
   * @return true if the agent process was killed
   */
  boolean kill();

  /**
   * Try to stop and if not successful then kill process.
   *
   * @return true if the agent is not running anymore (stopped or killed)
   */
  boolean stopOrKill();
}
