/*
 * Debug-level logging sink that the transport server sends its messages to.
 */
package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;

public interface ServerLogger {
  void debug(@NotNull String message);

  void debug(@NotNull String message, @NotNull Throwable throwable);
}
