package com.jetbrains.launcher;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a running application ask for its own shutdown or restart; obtained from the startup
 * context.
 */
public interface ShutdownService {

  /**
   * Initiates application shutdown sequence.
   *
   * @param exitCode application exit code (cannot be <code>null</code>)
   */
  void requestShutdown(@NotNull AppExitCode exitCode);

  /**
   * Initiates application shutdown sequence. The boolean determines whether the shutdown is soft
   * (see {@link com.jetbrains.launcher.contexts.ShutdownContext#isSoft()}) or not.
   *
   * @param exitCode application exit code (cannot be <code>null</code>)
   * @param soft whether the shutdown is envisioned to be soft
   */
  void requestShutdown(@NotNull AppExitCode exitCode, boolean soft);

  /**
   * Stores the restart state till the next startup.
   *
   * @see com.jetbrains.launcher.contexts.StartupContext#getRestartState()
   * @see com.jetbrains.launcher.contexts.ShutdownContext#getRestartState()
   */
  void requestRestart(@NotNull Map<String, String> restartState);
}
