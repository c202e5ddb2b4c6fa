package com.jetbrains.launcher;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Application diagnostic service. */
public interface DiagnosticService {

  /** Dumps thread state to a string. */
  @NotNull String dumpThreads();

  /**
   * Dumps thread state to specific file.
   *
   * @param file output file
   */
  void dumpThreadsTo(@NotNull File file) throws IOException;

  /** Dumps thread state to a file and returns that file. */
  @NotNull File dumpThreadsToFile() throws IOException;

  /**
   * Dumps heap to specific file.
   *
   * @param file output file
   */
  void dumpHeapTo(@NotNull File file) throws IOException;

  /** Dumps heap to a file and returns that file. */
  @NotNull File dumpHeapToFile() throws IOException;
}
