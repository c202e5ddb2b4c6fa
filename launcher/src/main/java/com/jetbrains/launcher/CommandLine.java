package com.jetbrains.launcher;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Command line wrapper */
public interface CommandLine {

  /** Returns application arguments. */
  @NotNull List<String> getApplicationArguments();
}
