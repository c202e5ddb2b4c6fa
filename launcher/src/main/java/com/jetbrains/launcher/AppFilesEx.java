package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/**
 * Combines app file access with config files of one running instance.
 */
public interface AppFilesEx extends AppFiles, AppConfigFilesEx {

  /**
   * Returns the base files this instance is derived from.
   */
  @NotNull AppFilesEx getBaseFiles();

}
