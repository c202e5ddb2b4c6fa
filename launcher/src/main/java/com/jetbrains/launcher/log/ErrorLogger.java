package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Separates application or usage failures from launcher bugs; only the message-only internalError
 * accepts null, while the overload with a cause requires a non-null message.
 */
public interface ErrorLogger {

  /**
   * Logs exception caused by application launcher code execution failure (e.g. invalid usage, insufficient permissions etc.)
   *
   * @param e exception caused by application failure
   */
  void appError(@NotNull Throwable e);

  /**
   * Logs launcher internal error (e.g. invalid data, launcher code failure etc.).
   *
   * @param message error message
   */
  void internalError(@Nullable String message);

  /**
   * Logs launcher internal error (e.g. invalid data, launcher code failure etc.).<br/>
   * <b>NOTE:</b> this method should be used to report launcher bugs.
   *
   * @param message error message
   * @param e       exception caused by failure
   */
  void internalError(@NotNull String message, @NotNull Throwable e);
}
