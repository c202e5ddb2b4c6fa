/*
 * Sends launcher diagnostics to two places: init errors go to the console through ConsoleLogger,
 * while app, internal and debug messages go to a log4j logger. Every message carries PREFIX, and
 * most pass through UserMessageTransformer first.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.util.ExceptionUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppWrapperLoggerImpl implements AppWrapperLoggerEx {

  @NotNull
  public static final String PREFIX = "[APP-WRAPPER] ";

  @NotNull
  private final Logger LOG = Logger.getLogger(AppWrapperLoggerImpl.class);

  /**
   * App init error is printed to the console
   * ready to be 'directly' shown to user
   *
   * @param initException exception
   */
  public void initError(@NotNull InitException initException) {
    ConsoleLogger.error(buildMessage(initException.getMessage()));

    Throwable cause = initException.getCause();
    if (cause != null) {
      // The cause's stack trace is printed after the user-facing message, so the console shows
      // both.
      ConsoleLogger.error(PREFIX, cause);
    }
  }

  /**
   * App error is printed to the log
   *
   * @param t exception
   */
  @Override
  public void appError(@NotNull Throwable t) {
    ExceptionUtil.logError(LOG, t);
  }

  @Override
  public void internalError(@Nullable String message) {
    LOG.error(buildMessage(message));
  }

  @Override
  public void internalError(@NotNull String description, @NotNull Throwable t) {
    ExceptionUtil.logError(LOG, PREFIX + description, t);
  }

  @Override
  public void debug(@NotNull String message) {
    LOG.debug(buildMessage(message));
  }

  /**
   * Unlike debug, this logs the message as given, without UserMessageTransformer.
   */
  public void _debug(@NotNull String message) {
    LOG.debug(PREFIX + message);
  }

  @Override
  public void debug(@NotNull String description, @NotNull Throwable t) {
    ExceptionUtil.logDebug(LOG, PREFIX + description, t);
  }

  @NotNull
  private static String buildMessage(@Nullable String text) {
    // A null text is not transformed, and string concatenation then yields "[APP-WRAPPER] null".
    return PREFIX + (text == null ? null : UserMessageTransformer.transform(text));
  }
}
