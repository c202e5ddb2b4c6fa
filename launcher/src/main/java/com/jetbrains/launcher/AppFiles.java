package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** All files of the application: the fixed ones and those that the configuration places. */
public interface AppFiles extends AppFixedFiles, AppConfigFiles {
  @NotNull
  File getBaseFolder();

  @NotNull
  File getAppLibFolder();

  @NotNull
  File getAppLogsFolder();

  /**
   * When given as a relative path, this folder resolves against the application logs folder, not
   * the home.
   */
  @NotNull
  File getLauncherLogsFolder();

  /** Returns the configuration folder inside the home, wherever the configuration itself is kept. */
  @NotNull
  File getAppInternalConfFolder();

  /**
   * The hint file sits in the internal configuration folder, so it stays under the home even when
   * the configuration moves.
   */
  @NotNull
  File getJavaHintFile();

  /** Returns the files that this instance is derived from. */
  @NotNull
  AppFiles getBaseFiles();
}
