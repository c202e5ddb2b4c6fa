/*
 * Immutable record of one process run: start and finish times, whether an exit flag was seen, and
 * the exit code. It holds only what the constructor receives and offers no setters or derived
 * values.
 */
package com.jetbrains.launcher.run;

public class ProcessExecutionInfo {
  private final long myStarted;
  private final long myFinished;
  private final boolean myHasExitFlag;
  private final int myExitCode;


  public ProcessExecutionInfo(long started, long finished, boolean hasExitFlag, int exitCode) {
    myStarted = started;
    myFinished = finished;
    myHasExitFlag = hasExitFlag;
    myExitCode = exitCode;
  }

  public long getStarted() {
    return myStarted;
  }

  public long getFinished() {
    return myFinished;
  }

  public boolean hasExitFlag() {
    return myHasExitFlag;
  }

  public int getExitCode() {
    return myExitCode;
  }
}
