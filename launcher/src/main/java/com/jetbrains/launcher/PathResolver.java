package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** Resolves paths given by the user against the application home. */
public interface PathResolver {
  /**
   * Implementations must return a File for every path, never null.
   */
  @NotNull
  File resolvePath(@NotNull String path);
}
