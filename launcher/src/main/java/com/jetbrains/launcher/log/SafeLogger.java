/*
 * Routes messages to a log4j logger once LoggersEx reports initialization and to ConsoleLogger
 * before that, so callers can log during startup without checking logger state.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.util.StringUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SafeLogger {
  @NotNull private final Logger myLog;

  public SafeLogger(@NotNull Logger log) {
    myLog = log;
  }

  public void safeError(@Nullable String message) {
    // Null or empty messages are dropped on both paths.
    if (StringUtil.isEmpty(message)) return;
    if (LoggersEx.isInitialized()) {
      myLog.error(message);
    }
    else {
      ConsoleLogger.error(message);
    }
  }

  public void safeDebug(@Nullable String message) {
    if (StringUtil.isEmpty(message)) return;
    if (LoggersEx.isInitialized()) {
      myLog.debug(message);
    }
    else {
      ConsoleLogger.debug(message);
    }
  }

  public void safeInitError(@NotNull InitException e) {
    String message = e.getMessage();
    Throwable cause = e.getCause();
    if (LoggersEx.isInitialized()) {
      // The message is logged alone first and again with the cause when one exists, so an error
      // with a cause appears twice.
      myLog.error(message);
      if (cause != null) {
        myLog.error(message, cause);
      }
    }
    else {
      ConsoleLogger.error(message);
      if (cause != null) {
        ConsoleLogger.error(cause);
      }
    }
  }
}
