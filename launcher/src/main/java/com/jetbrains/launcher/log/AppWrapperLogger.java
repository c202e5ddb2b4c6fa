/*
 * Logging contract that reports application throwables apart from internal errors, which come with
 * or without a cause.
 */
package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AppWrapperLogger {
  void appError(@NotNull Throwable e);

  void internalError(@Nullable String message);

  void internalError(@NotNull String message, @NotNull Throwable e);
}
