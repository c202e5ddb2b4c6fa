package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/** Log setting service contract */
public interface LogSettings {

  /**
   * Returns current log level
   */
  @NotNull LogLevel getLogLevel();
}
