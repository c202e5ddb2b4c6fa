package com.jetbrains.launcher.run;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Diagnostics on the agent process. Every operation can fail with an IOException, so callers must
 * handle a request that does not go through.
 */
public interface AgentDiagnosticFacade {

  /**
   * Requests a thread dump of the agent.
   *
   * @return thread dump as plain text
   * @throws IOException if thread dump creation request fails
   */
  @NotNull
  String dumpThreads() throws IOException;

  /**
   * Requests a thread dump of the agent and saves it to a file.
   *
   * @return the file with the thread dump
   * @throws IOException if thread dump creation request fails
   */
  @NotNull
  File dumpThreadsToFile() throws IOException;

  /**
   * Requests a heap dump of the agent and saves it to a file.
   *
   * @return the file with the heap dump
   * @throws IOException if heap dump creation request fails
   */
  @NotNull
  File dumpHeapToFile() throws IOException;

  /**
   * Attach to the agent process.
   *
   * @return a running process
   * @throws IOException if attaching fails
   */
  @NotNull
  Process attach() throws IOException;
}
