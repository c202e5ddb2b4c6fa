/*
 * Stores the console log level per process context under one key. Until init sets a level,
 * getLogLevel falls back to the key's default, TransportConstants.DEFAULT_LOG_LEVEL. init changes
 * the level only for the current process context.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.transport.TransportConstants;

import org.jetbrains.annotations.NotNull;

/** The console log level of the current process context. */
public class Loggers {
  @NotNull
  private static final ProcessContext.Key<LogLevel> LOG_LEVEL_KEY = new ProcessContext.Key<LogLevel>() {
    @Override
    @NotNull
    public LogLevel createDefaultValue() {
      return TransportConstants.DEFAULT_LOG_LEVEL;
    }
  };

  public static void init(@NotNull LogLevel logLevel) {
    ProcessContext.get().setValue(LOG_LEVEL_KEY, logLevel);
  }

  @NotNull
  public static LogLevel getLogLevel() {
    return ProcessContext.get().getOrCreateValue(LOG_LEVEL_KEY);
  }
}
