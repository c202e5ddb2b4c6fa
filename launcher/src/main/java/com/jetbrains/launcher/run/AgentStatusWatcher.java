/*
 * Reports whether an agent reached running status; cancel stops watching.
 */
package com.jetbrains.launcher.run;

public interface AgentStatusWatcher {

  boolean wasRunning();

  void cancel();

}
