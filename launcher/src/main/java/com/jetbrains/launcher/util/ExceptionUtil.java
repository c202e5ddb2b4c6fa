/*
 * Logs throwables through a log4j Logger at error, warning or debug level. buildMessage joins an
 * optional prefix with the exception message and passes the result through
 * UserMessageTransformer.transform. That message is logged once without a stack trace, then
 * logStackTrace logs it again with the throwable. The throwable goes out at the requested level
 * only when Loggers.getLogLevel() reports debug enabled, and otherwise at debug.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.log.Loggers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExceptionUtil {
  public static void logError(@NotNull Logger log, @NotNull Throwable e) {
    logError(log, null, e);
  }

  public static void logError(@NotNull Logger log, @Nullable String messagePrefix, @NotNull Throwable e) {
    final String message = buildMessage(messagePrefix, e);

    log.error(message);
    logStackTrace(log, message, Level.ERROR, e);
  }

  public static void logWarning(@NotNull Logger log, @NotNull Throwable e) {
    logWarning(log, null, e);
  }

  public static void logWarning(@NotNull Logger log, @Nullable String messagePrefix, @NotNull Throwable e) {
    final String message = buildMessage(messagePrefix, e);

    log.warn(message);
    logStackTrace(log, message, Level.WARN, e);
  }

  public static void logDebug(@NotNull Logger log, @Nullable String messagePrefix, @NotNull Throwable e) {
    final String message = buildMessage(messagePrefix, e);

    log.debug(message);
    logStackTrace(log, message, Level.DEBUG, e);
  }

  @NotNull
  public static String buildMessage(@Nullable String messagePrefix, @NotNull Throwable e) {
    // A null prefix adds nothing, so prefix "Start" with message "timeout" gives "Start: timeout"
    // before transformation, and a null exception message shows as "null".
    final String prefix = messagePrefix == null ? "" : (messagePrefix + ": ");
    final String message = prefix + e.getMessage();
    return UserMessageTransformer.transform(message);
  }

  public static void logCommandFailure(@NotNull Logger log, @NotNull String message, @Nullable Throwable e, boolean logError, boolean isUserAction) {
    if (logError) {
      log.error(message);
    }

    // The stack trace is logged only for a user action with a throwable, even when logError is
    // false and the plain message was skipped.
    if (isUserAction && e != null) {
      logStackTrace(log, message, e);
    }
  }

  public static void logStackTrace(@NotNull Logger log, @NotNull String message, @NotNull Throwable e) {
    logStackTrace(log, message, Level.ERROR, e);
  }

  public static void logStackTrace(@NotNull Logger log, @NotNull String message, @NotNull Level logLevel, @NotNull Throwable e) {
    if (Loggers.getLogLevel().isDebugEnabled()) {
      log.log(logLevel, message, e);
    }
    else {
      log.debug(message, e);
    }
  }
}
