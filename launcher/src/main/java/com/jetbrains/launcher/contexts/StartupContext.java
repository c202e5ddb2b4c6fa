package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.ShutdownService;
import com.jetbrains.launcher.StartKind;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Context passed to {@link com.jetbrains.launcher.RunningService#start(StartupContext)} method. */
public interface StartupContext extends ApplicationContext {

  /**
   * Returns {@link StartKind} for current startup.
   *
   * @see StartKind
   */
  @NotNull
  StartKind getStartKind();

  /**
   * Fetches the previous restart state collected by
   * the {@link ShutdownService#requestRestart(Map)} call.
   *
   * @see ShutdownService#requestRestart(Map)
   */
  @Nullable
  Map<String, String> getRestartState();

  /**
   * Returns shutdown service. It can be used for the application to request its shutdown.
   */
  @NotNull
  ShutdownService getShutdownService();
}
