package com.jetbrains.launcher.run;

/**
 * Restarts the agent, either by sending a request or by killing the process.
 */
public interface AgentRestartFacade {
  /**
   * Requests a restart of the agent.
   *
   * @param waitForAvailable if true will wait for restart
   * @return true if the agent restarting right now or restart request was processed
   */
  boolean requestRestart(boolean waitForAvailable);

  /**
   * Kills the agent process so that it can be restarted.
   *
   * @return true if process was killed
   */
  boolean killForRestart();
}
