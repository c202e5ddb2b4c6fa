/*
 * Receives a process's output in parts, with separate callbacks for the standard output and error
 * streams.
 */
package com.jetbrains.launcher.util.process;

import org.jetbrains.annotations.NotNull;

public interface ProcessOutputListener {
  void output(@NotNull final ProcessOutputPart outputPart);

  void error(@NotNull final ProcessOutputPart outputPart);
}
