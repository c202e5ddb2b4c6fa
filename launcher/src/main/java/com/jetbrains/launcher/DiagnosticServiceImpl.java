/*
 * Implements DiagnosticService by handing thread and heap dumps to DiagnosticUtil. The variants
 * that take a file write to that file. The no-argument file variants pass the stored application
 * files and return the file DiagnosticUtil produced.
 */
package com.jetbrains.launcher;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class DiagnosticServiceImpl implements DiagnosticService {

  @NotNull
  private final AppFiles myAppFiles;

  /**
   * Starts DiagnosticUtil.init on a separate thread named for it, so the constructor returns
   * without waiting for initialization to finish.
   */
  public DiagnosticServiceImpl(@NotNull final AppFiles appFiles) {
    myAppFiles = appFiles;

    // Initialize diagnostic util on a separate thread
    JLThread.start("Diagnostic Util Initializer", true, new Runnable() {
      @Override
      public void run() {
        DiagnosticUtil.init();
      }
    });
  }

  @Override
  @NotNull
  public String dumpThreads() {
    return DiagnosticUtil.dumpThreads();
  }

  public void dumpThreadsTo(@NotNull final File dumpFile) throws IOException {
    DiagnosticUtil.dumpThreadsToFile(dumpFile);
  }

  @NotNull
  public File dumpThreadsToFile() throws IOException {
    return DiagnosticUtil.dumpThreadsToFile(myAppFiles);
  }

  public void dumpHeapTo(@NotNull final File dumpFile) throws IOException {
    DiagnosticUtil.dumpHeapToFile(dumpFile);
  }

  @Override
  @NotNull
  public File dumpHeapToFile() throws IOException {
    return DiagnosticUtil.dumpHeapToFile(myAppFiles);
  }
}
