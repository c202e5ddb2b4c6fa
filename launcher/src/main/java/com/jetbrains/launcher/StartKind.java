package com.jetbrains.launcher;

/** Why the application is being started; the ordinal is passed to the application process. */
public enum StartKind {
  /**
   * The ordinal goes to the application process, so reordering these constants changes what it
   * receives.
   */
  FIRST_START, REQUESTED_RESTART, RESTART_AFTER_CRASH;

  public boolean isRestart() {
    return this != FIRST_START;
  }
}
