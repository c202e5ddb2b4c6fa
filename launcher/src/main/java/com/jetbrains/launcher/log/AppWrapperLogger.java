package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AppWrapperLogger {
  void appError(@NotNull Throwable t);

  void internalError(@Nullable String internalError);

  void internalError(@NotNull String format, @NotNull Throwable e);
}
