package com.jetbrains.launcher;

/** Console log level; the name is used as the log4j level. */
public enum LogLevel {
  DEBUG, INFO, WARN;

  /**
   * Only DEBUG reports true; INFO and WARN both return false.
   */
  public boolean isDebugEnabled() {
    return this == DEBUG;
  }
}
