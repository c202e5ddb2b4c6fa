package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppExitCode;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Context passed to {@link com.jetbrains.launcher.RunningService#shutdown(ShutdownContext)} method. */
public interface ShutdownContext extends CommonContext {
  /**
   * Returns whether this shutdown considered soft.
   */
  boolean isSoft();

  /** Returns suggested exit code. */
  @NotNull AppExitCode getSuggestedExitCode();

  /**
   * Fetches the restart state stored during the
   * {@link com.jetbrains.launcher.ShutdownService#requestRestart(Map)} call.
   *
   * @see com.jetbrains.launcher.ShutdownService#requestRestart(Map)
   */
  @Nullable
  Map<String, String> getRestartState();
}
