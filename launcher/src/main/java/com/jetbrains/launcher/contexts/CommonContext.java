package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.AppName;
import com.jetbrains.launcher.LauncherVersion;

import org.jetbrains.annotations.NotNull;

/** Root context interface */
public interface CommonContext {

  /** Returns application name wrapper. */
  @NotNull
  AppName getAppName();

  /** Returns application files wrapper. */
  @NotNull
  AppFiles getAppFiles();

  /**
   * Returns the version of the launcher running the application.
   */
  @NotNull
  LauncherVersion getLauncherVersion();
}
